package contactlist;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.xmpp.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.AdsConfig;
import app.util.AppUtils;

import beltavel.google.android.ads.nativetemplates.TemplateView;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;

/**
 * Display a list of People. It can show either
 * all the users or the blocked ones
 */
public class PeopleFragment extends Fragment {

    public String query = ""; // Keeps the actual search
    ActionBar actionBar;
    /**
     * Must stay negative, like progressViewType, so it can never equal a data row's view type:
     * getItemViewType returns the position itself for data rows, and those positions start at 1.
     */
    private int adViewType = -1; // to identify the view type
    private Context context;
    private PeopleFragment.PeopleAdapter adapter;
    private SharedPreferences prefs;
    private int page; //  keeps the current page
    private int totalPeople; // to show a message when
    private int totalPages; // keeps the total of pages existing
    /**
     * Second reserved view type. It is kept apart from adViewType and from every positive position
     * used by data rows.
     */
    private int progressViewType = -2; // to identify the view type

    // the total of people in the list has ended
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private SearchView searchView; // displays the search box
    private ProgressBar progressBar; // displays a loading icon
    private String username; // keeps the current user
    private MenuInflater menuInflater; // inflates the menus
    private Menu menu; // the options menu in the top corners
    private NativeAd nativeAd; // native ad
    private Parcelable listState; // last position on the recycler view

    /**
     * progressBar is set only once the adapter creates the progress row's holder. Until then this
     * is a no-op, and that is why loads started from onCreate can call it safely.
     */
    private void showProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // posList is the data index sent from requestProfileInfo, which is adapter
                // position minus one. A negative value skips the update, and so does a profile
                // opened from another tab (this tab's menu is hidden then), so only a row in this
                // list is changed.
                if (intent.getExtras().getInt("posList") >= 0 && isMenuVisible()) {
                    adapter.people.getJSONObject(intent.getExtras().getInt("posList")).put("has_invited",
                            intent.getExtras().getBoolean("hasInvited"));
                    // An unblocked person no longer belongs in the blocked list. The row is
                    // dropped here, and the tabs are refreshed after 800 ms.
                    if (intent.getExtras().getBoolean("unBlocked")) {
                        // updates the list
                        adapter.people = AppUtils.removeJsonIndex(adapter.people, intent.getExtras().getInt("posList"));
                        new Handler().postDelayed(this::reloadTabLists, 800);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when the JSON update threw, so the list always redraws after a profile
            // result.
            recyclerView.getAdapter().notifyDataSetChanged();

        }

        /**
         * Reloads the lists of the tabs
         */
        private void reloadTabLists() {
            ((PrincipalTabs) getActivity()).refreshTabs(false, true);
        }
    };

    /**
     * to_username is the person being unblocked and from_username is the current user. The
     * parameter order matches requestConnection.
     */
    private void requestUnblock(String to_username, String from_username) {
        // Request the API to unblock the user in the server
        Map<String, Object> params = new HashMap<>();
        params.put("to_username", to_username);
        params.put("from_username", from_username);
        ApiClient.request(context, params, "unblockPerson");
    }

    private void sendLastSeen() {
        // It request the API to send when the current
        // user has connected to the app
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        ApiClient.request(context, params, "updateLastSeen");
    }

    /**
     * Makes the search menu available to
     * search users or clear the query
     */
    private void setupUsernameSearch() {
        // Associate searchable configuration with the SearchView
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Stores the shared searchView field. clearQuery, search and isSearchClosed use whichever
        // SearchView was set up last.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.username_topic));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        AppUtils.setSearchTextSize(searchView);
        // Returning false lets the touch still reach the search view, so its normal expand
        // handling is kept. The listener only hides the other menu items as a side effect.
        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchView.isIconified()) {
                    if (menu.findItem(R.id.filterPeople) != null)
                        menu.findItem(R.id.filterPeople).setVisible(false);
                    if (menu.findItem(R.id.blocked_people) != null)
                        menu.findItem(R.id.blocked_people).setVisible(false);
                    actionBar.setTitle(""); // removes the title
                }
                return false;
            }
        });
        // Returning false keeps SearchView's default close behaviour. This listener only restores
        // the filter and blocked items hidden by the touch listener.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // shows the normal menu
                if (menu.findItem(R.id.filterPeople) != null)
                    menu.findItem(R.id.filterPeople).setVisible(true);
                if (menu.findItem(R.id.blocked_people) != null)
                    menu.findItem(R.id.blocked_people).setVisible(true);
                actionBar.setTitle(getResources().getString(R.string.short_app_name)); // sets the title
                return false;
            }
        });
    }

    /**
     * Makes the search menu available to
     * search blocked users or clear the query
     */
    private void setupBlockedSearch() {
        // Associate searchable configuration with the SearchView
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        AppUtils.setSearchTextSize(searchView);
        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchView.isIconified()) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setTitle(""); // removes the title
                }
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // shows the normal menu
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.blocked_people)); // sets the title
                return false;
            }
        });
    }

    /**
     * Request for users on the API server with specific
     * filters to fit the actual user preferences
     */
    private void loadMembers() {
        // Every full members load also reports the current user's last-seen time, including each
        // later page requested while scrolling.
        sendLastSeen();
        showProgress();

        String orderBy; // how to order the list
        // retrieve the age range from the birthday of the user
        int[] ageRange = AppUtils.getAgeRange(prefs.getString("birthdayUser", ""));
        String filterFrom = prefs.getString("filterPeopleFrom", "all"); // retrieve the country filters
        String filterCity;
        // The return value is used as the subscription state. The city filter is sent only for
        // subscribed users, and everyone else gets an empty city filter.
        boolean subscribed = AppUtils.showSubscriptionDialog(false, getActivity());
        if (subscribed) // it's subscribed
            filterCity = prefs.getString("filterCityFrom", "");
        else filterCity = "";

        boolean invisible = prefs.getBoolean(getString(R.string.prefBeInvisible), false);

        // retrieve the search preferences
        boolean onlySimilarInterests = prefs.getBoolean("onlySimilarInterests", false);
        boolean matchingCity = prefs.getBoolean("matchingCities", false); // should city be the same?

        String peopleFilter = prefs.getString("people_list", "maleAndFemale"); // the gender preference
        orderBy = prefs.getString("order_people", "by_last_conn"); // get the list order preference
        // Only the "admin" account can use the stored order. Every other user is always ordered by
        // reputation, whatever order_people holds.
        if (!prefs.getString("usernameUser", "").equals("admin"))
            orderBy = "by_reputation"; // the order for the normal user

        Map<String, Object> params = new HashMap<>();
        params.put("orderBy", orderBy);
        params.put("filterCountry", filterFrom);
        params.put("filterCity", filterCity);

        // get all the topic where the current user is interested in
        Set<String> topicsUser = new TreeSet<>();
        // Sorting through a TreeSet gives a stable topic order on every request. The names are
        // then Base64-encoded before sending.
        topicsUser = prefs.getStringSet("topicsUser", topicsUser);
        // converts it to a list
        List<String> topicsList = new ArrayList<>(new TreeSet<>(topicsUser));
        topicsList = AppUtils.encodeBase64List(topicsList);

        params.put("username", username);
        params.put("gender", peopleFilter);
        params.put("isMatchingInterests", onlySimilarInterests);
        params.put("isMatchingCity", matchingCity);
        params.put("topics", topicsList);
        params.put("isInvisible", invisible);
        // Stored age filters win. If none is stored, the range derived from the user's birthday is
        // used. Both values are sent as strings.
        params.put("minAge", "" + prefs.getInt("prefMinAgeFilter", ageRange[0]));
        params.put("maxAge", "" + prefs.getInt("prefMaxAgeFilter", ageRange[1]));
        // page is 1 after resetList and goes up by one each time the last loaded row is bound.
        params.put("page", "" + page); // load the current page
        params.put("versionCode", AppUtils.getVersionCode(context));
        params.put("language", Locale.getDefault().getDisplayLanguage());
        ApiClient.request(context, params, "getMembers");
    }

    /**
     * Hides the progress bar
     */
    private void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads the list, depending on the
     * user preferences
     */
    private void loadPeople() {
        // When the activity was started with a "query" extra, nothing loads here.
        // onCreateOptionsMenu removes that extra and runs search(), which does the first load
        // instead. This avoids an unfiltered load followed by a filtered one.
        if (!getActivity().getIntent().hasExtra("query")) { // No filterings
            if (query.isEmpty()) { // doesn't need search for usernames
                if (prefs.getBoolean("only_blocked_people", false))
                    loadBlockedPeople(); // load the blocked users
                else loadMembers(); // load all the users
            } else loadFilteredUsers(); // Search for usernames
        }
    }

    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject object;
            try {
                String jsonResponse = intent.getStringExtra("list");
                // when the current user has been banned,
                // automatically logout of the session
                if ("error_banned_user".equals(jsonResponse)) {
                    AppUtils.logout(getActivity());
                    return;
                }
                object = new JSONObject(jsonResponse);
                // totalPeople is optional and defaults to 0. totalPages below uses getInt, so a
                // response without it throws. The catch below then leaves the list unchanged.
                totalPeople = object.optInt("totalPeople", 0);
                // loading finished
                hideProgress();
                totalPages = object.getInt("totalPages");
                // New page data is merged into the existing array rather than replacing it.
                // Pagination depends on this merge, and only resetList starts again from empty.
                adapter.people = AppUtils.copyJsonObjects(object.getJSONArray("data"), adapter.people);
                recyclerView.getAdapter().notifyDataSetChanged();

                // With an empty result and no query on the normal list, the activity is told so it
                // can swap the tab content. A search with no match shows a toast instead. An empty
                // blocked list without a query shows nothing.
                if (adapter.people.length() == 0) {
                    // should display a Toast Message
                    // showing an empty result, when
                    // the query and the filter are empty
                    if (query.isEmpty() && !prefs.getBoolean("only_blocked_people", false)) { //the list is empty
                        ((PrincipalTabs) getActivity()).peopleEmpty = true;
                        ((PrincipalTabs) getActivity()).pagerAdapter.notifyDataSetChanged();
                    } else if (!query.isEmpty()) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.peopleSearchEmpty), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Load the native ad for the People fragment
     */
    private void loadNativeAd() {
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdLoader.Builder builder = new AdLoader.Builder(getContext(), getString(R.string.native_ad_people));
        AdLoader adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAppInstallAd) {

                // A refresh loads a new ad. The previous NativeAd is destroyed before the field is
                // replaced, so it is not leaked.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }

                nativeAd = nativeAppInstallAd;
                // Rebinds the ad row at position 0 with the new ad.
                adapter.notifyDataSetChanged();
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Request for people filtering by specific username
     * or data of the profile like {name, city, country}
     */
    private void loadFilteredUsers() {
        // The same query hits a different endpoint depending on whether the blocked list is
        // active.
        if (!prefs.getBoolean("only_blocked_people", false))
            loadFilterUsers();
        else loadBlockedFilter();
    }

    /**
     * Request to establish a connection between two users
     *
     * @param toUser This is the username of the user who
     *               receives the invitation
     * @param fromUser This is the username of the user who
     *               sends the invitation
     */
    private void requestConnection(String toUser, String fromUser) {
        Map<String, Object> params = new HashMap<>();
        params.put("to_username", toUser);
        params.put("from_username", fromUser);
        ApiClient.request(context, params, "sendRequest");
    }

    /**
     * The adapter always starts empty. Rows arrive only through listReceiver.
     */
    private void setupRecyclerView() {
        // Set up the RecyclerView
        adapter = new PeopleFragment.PeopleAdapter(context, new JSONArray());

        // Set the layout manager
        // to position the items
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void showBlockedTitle() {
        actionBar.setTitle(getString(R.string.blocked_people));
        actionBar.setHomeAsUpIndicator(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showPeopleTitle() {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("TalkFi");
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Clear the actual query
     */
    public void clearQuery() {
        // Clearing the field first matters: onPrepareOptionsMenu and onCreateOptionsMenu decide
        // whether to show the clear item and restore the search text from query.
        query = "";
        // Passing false sets the text without submitting it as a new search.
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    /**
     * Clear all the data related
     * to the search and displays
     * the result again
     */
    public void resetSearch() {
        // removes the remote search
        // for users
        menu.removeItem(1);
        // shows again the normal filter list
        //or the list of the blocked users
        if (!prefs.getBoolean("only_blocked_people", false))
            reloadPeople();
        else reloadBlocked();

        // The reload is started before query is cleared. This works because neither loadMembers
        // nor loadBlockedPeople reads query.
        clearQuery(); // clears the search

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Displays a dialog to clear the blocked users
     */
    public void showClearBlockedDialog() {
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getString(R.string.diag_clear_blocked_list))
                .setPositiveButton(getString(R.string.yes), clearDialogListener)
                .setNegativeButton(R.string.no, clearDialogListener)
                .show();
    }

    private DialogInterface.OnClickListener clearDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Only the positive button acts. Dismissing or pressing no leaves the
                        // blocked list untouched.
                        case DialogInterface.BUTTON_POSITIVE:
                            clearBlockedList();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // NO button clicked
                            break;
                    }
                }
            };

    /**
     * Load the blocked users by the current user.
     * It requires the username of the current user
     * and the page
     */
    public void loadBlockedPeople() {
        showProgress(); // show a loading icon
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // Unlike loadMembers, page is sent here as an int, not a string.
        params.put("page", page);
        ApiClient.request(context, params, "getBlockedPeople");

        showBlockedTitle();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Request the API to retrieve a list of
     * the blocked users filtered by specific
     * username or data
     */
    public void loadBlockedFilter() {
        showProgress();
        // query: the specific user data
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("query", query);
        params.put("page", page); // the current page
        ApiClient.request(context, params, "filter_blocked_users");
    }

    /**
     * Request for people filtering by specific username, city, or country
     */
    public void loadFilterUsers() {
        showProgress();
        // query: the specific user data
        int[] ageRange = AppUtils.getAgeRange(prefs.getString("birthdayUser", "O"));
        String filterFrom = prefs.getString("filterPeopleFrom", "all"); // the country filter
        String peopleFilter = prefs.getString("people_list", "maleAndFemale"); // the gender filter

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("filterCountry", filterFrom);
        params.put("language", Locale.getDefault().getDisplayLanguage());
        params.put("query", query);
        params.put("page", page); // the current page
        params.put("gender", peopleFilter);
        params.put("minAge", "" + prefs.getInt("prefMinAgeFilter", ageRange[0]));
        params.put("maxAge", "" + prefs.getInt("prefMaxAgeFilter", ageRange[1]));

        ApiClient.request(context, params, "filter_users");
    }

    /**
     * Request to search by username
     */
    public void handleQueryIntent(Intent intent) {
        // Unlike onCreateOptionsMenu, this does not remove the extra from the intent.
        if (intent.hasExtra("query"))
            search(intent.getStringExtra("query"));
    }

    /**
     * Verify if the search menu is closed
     *
     * @return TRUE if the menu is closed,
     * otherwise FALSE
     */
    public boolean isSearchClosed() {
        return searchView.isIconified();
    }

    /**
     * Retrieves a list of people matching
     * with the username
     *
     * @param query The username looking for
     */
    public void search(String query) {
        ((PrincipalTabs) getActivity()).expandAppBar();
        // Stored before invalidating the menu, so the rebuilt menu shows the query and the clear
        // item.
        this.query = query;
        getActivity().invalidateOptionsMenu();
        // Clear the older list
        resetList();
        // The id check keeps the clear item from being added twice when onPrepareOptionsMenu has
        // already added it.
        if (menu.findItem(1) == null) {
            // adds a menu item to clear the query
            MenuItem clear = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.clear));
            clear.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Set the iconified
        searchView.setIconified(true);
        // Adds the query on the SearchView
        searchView.setQuery(this.query, false);
        // resetList above has set page to 1, so results start from the first page.
        loadFilteredUsers(); // search by username
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before context is assigned below, so the ad code reads getContext().
        loadNativeAd(); // load ad
        //Add this line in order for this fragment handle menu
        //events
        setHasOptionsMenu(true);

        // Order matters from here on. page, prefs, the receivers and username must all be set
        // before loadPeople, so the first request carries the right values and its response is not
        // missed.
        context = getActivity();
        page = 1; // initial page

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Register broadcast receiver to get the list of people
        LocalBroadcastManager.getInstance(context).registerReceiver(listReceiver,
                new IntentFilter("getListPeople"));
        //Register broadcast receiver to get the profile results
        LocalBroadcastManager.getInstance(context).registerReceiver(profileReceiver,
                new IntentFilter("profileResult"));


        // The cast assumes this fragment is always hosted by PrincipalTabs, as several other calls
        // here also do.
        actionBar = ((PrincipalTabs) getActivity()).getSupportActionBar();

        // return the current user
        username = prefs.getString("usernameUser", "");
        getActivity().invalidateOptionsMenu();

        loadPeople();
    }

    /**
     * The menu differs by mode: menu_people for the normal list and menu_blocked_people for the
     * blocked one. Both set the shared menu and searchView fields.
     */
    @Override
    public void onCreateOptionsMenu(Menu main_menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar
        menuInflater = inflater; // saves the menu inflater
        // shows a different menu when
        // is looking for blocked list
        if (!prefs.getBoolean("only_blocked_people", false)) {
            boolean isSearchClose = query.isEmpty();
            // show the menu to setup filtering search
            inflater.inflate(R.menu.menu_people, main_menu);
            menu = main_menu;

            //Setup username search
            setupUsernameSearch();

            // the search text shall be displayed
            if (!isSearchClose) {
                // When a query is active, the expanded search box is restored with its text. Focus
                // and the keyboard are dropped so the results stay visible.
                searchView.setIconified(false);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                AppUtils.hideKeyboard(getActivity());
                menu.findItem(R.id.filterPeople).setVisible(false);
                menu.findItem(R.id.blocked_people).setVisible(false);
            }
        } else {
            boolean isSearchClose = query.isEmpty();
            // show the menu to setup filtering search
            inflater.inflate(R.menu.menu_blocked_people, main_menu);
            menu = main_menu;

            setupBlockedSearch();

            // the search text shall be displayed
            if (!isSearchClose) {
                searchView.setIconified(false);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                AppUtils.hideKeyboard(getActivity());
            }
        }

        //Search intent handler
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("query")) {
            String query = intent.getStringExtra("query");
            // The extra is removed before searching. search() invalidates the options menu, which
            // calls this method again, and leaving the extra would repeat the search over and
            // over.
            intent.removeExtra("query");
            search(query);
        }

        super.onCreateOptionsMenu(main_menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        refreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        // Set the adapter
        recyclerView = (RecyclerView) refreshLayout.findViewById(R.id.recyclerview);
        setupRecyclerView();

        // A pull to refresh fetches a new ad, clears the rows and reloads page 1 for the current
        // mode. The spinner stops at once because the progress row shows the loading state.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNativeAd();
                resetList();
                loadPeople();
                refreshLayout.setRefreshing(false);
            }
        });

        // listState lives in a field, not in outState. It restores the scroll position only while
        // this fragment instance survives a view rebuild.
        if (listState != null) // restores the last list scroll position
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);

        return refreshLayout;
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered in onCreate, so they are unregistered here and not in
        // onDestroyView.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(profileReceiver);

        if (nativeAd != null)
            nativeAd.destroy(); // destroy the ad

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String title = (String) item.getTitle();
        int itemId = item.getItemId();
        // The clear item is matched by its title rather than by id 1.
        if (title != null && title.equals(getString(R.string.clear))) {
            // clear the search and loads the list
            resetSearch();
            return true;
        } else {
            if (itemId == android.R.id.home) {
                showNormalList();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // menu item shall be displayed when
        // a query is done
        if (!query.isEmpty()) {
            // onPrepareOptionsMenu runs on every invalidation, so the item is added only when id 1
            // is missing.
            if (menu.findItem(1) == null) { // not duplicate the remove result item
                // adds a menu item to clear the query
                MenuItem clear = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.clear));
                clear.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            // displays the title and back button
            if (prefs.getBoolean("only_blocked_people", false))
                showBlockedTitle();
        }
    }

    @Override
    public void onResume() {
        // Preferences are read again because filters may have changed while the fragment was in
        // the background.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // retrieve the last list scroll position
        if (recyclerView != null)
            listState = recyclerView.getLayoutManager().onSaveInstanceState();

        super.onSaveInstanceState(outState);
    }

    /**
     * Hide the blocked users title and displays the normal list
     */
    public void showNormalList() {
        // The members reload starts before only_blocked_people is set to false. loadMembers does
        // not read that flag, so the order is harmless.
        reloadPeople();
        showPeopleTitle();
        // stop showing only the blocked people
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("only_blocked_people", false);
        editor.apply();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Request the API to clear the blocked user
     * list. After that action, removes all the
     * users filtered by the search query
     */
    public void clearBlockedList() {
        // Rows are cleared locally straight away, without waiting for the server's reply.
        resetList(); // clears the list
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        ApiClient.request(context, params, "clear_blocked_people");
    }

    /**
     * Clear the adapter array. It will remove
     * the last search results
     */
    public void resetList() {
        // allows the end of list message
        // to be shown again
        SharedPreferences.Editor editor = prefs.edit();
        // Lets the end-of-list dialog show once more for the new list.
        editor.putBoolean("showEndPeopleList", false);
        editor.apply();
        adapter.people = new JSONArray();// clear adapter array
        // Starts pagination again, so the next load asks for page 1.
        page = 1; // return to the initial page
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Request the blocked people removing
     * the last results on the list
     */
    public void reloadBlocked() {
        resetList(); // clear the list
        loadBlockedPeople(); // retrieve new people from the server
    }

    /**
     * Load the list removing all the previous result
     * on the recycler
     */
    public void reloadPeople() {
        resetList(); // clear the list
        loadMembers(); // retrieve new people from the server
    }

    /**
     * Every time this method is called,
     * it scrolls to the top of the list
     */
    public void scrollToTop() {
        // Posting defers the call until the RecyclerView's message queue runs it, after work
        // already queued on the view.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Row layout: position 0 is the ad, the last position is the progress row, and positions 1 to
     * n are people at data index position minus one. For example, 3 people give 5 items: ad at 0,
     * people at 1 to 3, progress at 4.
     */
    public class PeopleAdapter extends RecyclerView.Adapter {

        private final TypedValue selectableBackground = new TypedValue();
        private int backgroundRes;
        public JSONArray people;
        /**
         * Always 2, one ad row and one progress row. getItemCount and the position minus one
         * mapping both depend on it.
         */
        private int headerCount = 2; // progress + ad
        private int cardWidthPx = (int) AppUtils.dpToPx(920, getContext());

        public PeopleAdapter(Context context, JSONArray people) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground,
                    selectableBackground, true);
            backgroundRes = selectableBackground.resourceId;
            this.people = people;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is checked first. With no people the count is 2, so position 1 becomes
            // the progress row.
            if (position == 0) {
                return adViewType;
            } else if (position == getItemCount() - 1) {
                return progressViewType;
            } else {
                // Each data row gets its own view type, equal to its position. Holders are
                // therefore never shared between different positions.
                return position;
            }
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == adViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nativetemplate, parent, false);
                return new PersonViewHolder(view, viewType);
            } else if (viewType == progressViewType) {
                RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progressdialogs, parent, false);

                return new PersonViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_people, parent, false);
                view.setBackgroundResource(backgroundRes);
                return new PersonViewHolder(view, viewType);
            }
        }


        public void bindItem(final PersonViewHolder holder, final int position) {

            if (getItemViewType(position) == progressViewType) {
                ViewGroup.LayoutParams params;
                // A count of 2 means no people are loaded. The progress row is then stretched to
                // 325 dp to fill the list area, and otherwise it wraps its content.
                if (getItemCount() == headerCount) {
                    params = holder.root.getLayoutParams();
                    params.height = (int) AppUtils.dpToPx(325, holder.root.getContext());
                } else {
                    params = holder.root.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                holder.root.setLayoutParams(params);
            } else if (getItemViewType(position) == adViewType) {

                // When no ad has loaded yet, or ads are off, the template is left unbound.
                if (nativeAd != null && !AdsConfig.adsDisabled) {
                    TemplateView template = holder.root.findViewById(R.id.my_template);
                    ViewGroup.LayoutParams params = template.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    template.setNativeAd(nativeAd);
                }
            } else {

                // Skips the ad row at position 0.
                final int dataIndex = position - 1;

                try {

                    String name = people.getJSONObject(dataIndex).getString("name");
                    String country = AppUtils.localizeUnknown(AppUtils.decodeBase64(people.getJSONObject(dataIndex).getString("country")), context);
                    String city = AppUtils.localizeUnknown(AppUtils.decodeBase64(people.getJSONObject(dataIndex).getString("city")), context);
                    // An unknown city is hidden. Otherwise it is joined to the country as "City,
                    // Country".
                    if (city.equals(getString(R.string.unknown))) {
                        city = "";
                    } else {
                        city = city + ", ";
                    }
                    int reputation = people.getJSONObject(dataIndex).optInt("reputation", 0);

                    final String peopleUser = people.getJSONObject(dataIndex).getString("user__username");
                    String gender = people.getJSONObject(dataIndex).getString("gender");
                    AppUtils.loadPictureInto(people.getJSONObject(dataIndex).getString("profile_picture_thumb"), getActivity(), holder.avatar, reputation, gender);
                    final boolean hasInvited = people.getJSONObject(dataIndex).optBoolean("has_invited");
                    final boolean isBlocked = people.getJSONObject(dataIndex).optBoolean("isBlocked");
                    // The current user's net reputation. For example, 3 likes and 6 dislikes give
                    // -3, which is low enough to be refused by people who set no_bad_rep_requests.
                    int likesUser = prefs.getInt("likesUser", 0) - prefs.getInt("dislikesUser", 0);
                    // The "admin" account ignores a person's disabled-invitations setting.
                    final boolean disableInvitations = !username.equals("admin")
                            ? people.getJSONObject(dataIndex).optBoolean("preferences__disable_invitations", false) : false
                            ;
                    final boolean noBadRepRequests = people.getJSONObject(dataIndex).optBoolean("preferences__no_bad_rep_requests", false);
                    // Only for users with reputation < -1
                    if (reputation <= -2) {
                        holder.carefulText.setVisibility(View.VISIBLE);
                        holder.whatIsThisView.setVisibility(View.VISIBLE);
                        holder.reputationView.setVisibility(View.GONE);
                        holder.whatIsThisView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View pView) {
                                Intent alertIntent = new Intent(getActivity(), Alert.class);
                                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                alertIntent.putExtra("title", getString(R.string.whatIsThis));
                                alertIntent.putExtra("message", getString(R.string.badReputation));
                                startActivity(alertIntent);
                            }
                        });
                    } else if (reputation >= 2) { // Only for users with reputation > 1
                        holder.reputationView.setVisibility(View.VISIBLE);
                        holder.carefulText.setVisibility(View.GONE);
                        holder.whatIsThisView.setVisibility(View.GONE);
                    } else {
                        holder.reputationView.setVisibility(View.GONE);
                        holder.carefulText.setVisibility(View.GONE);
                        holder.whatIsThisView.setVisibility(View.GONE);
                    }

                    holder.locationView.setText(city + country);

                    // An empty name falls back to the username. A non-empty name is stored
                    // Base64-encoded.
                    if (name.isEmpty())
                        name = peopleUser;
                    else name = AppUtils.decodeBase64(name);

                    holder.usernameView.setText(name);

                    holder.unblockButton.setVisibility(View.GONE);
                    holder.addButton.setVisibility(View.VISIBLE);

                    // Reset the layout rules for recalculating
                    // the space of the layout
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.locationView.getLayoutParams();
                    // Set again on every bind because the params object is reused. The blocked
                    // branch moves the location text to sit before the unblock button instead.
                    params.addRule(RelativeLayout.START_OF, R.id.btnAdd);

                    // Invitations are allowed unless the person disabled them, or the person
                    // refuses low-reputation requests and the current user's net reputation is -2
                    // or below. A blocked person always gets the unblock button.
                    if (isBlocked || !disableInvitations && (!noBadRepRequests || likesUser > -2)) {
                        if (hasInvited) { // when is already sent the request to the user
                            // show feedback
                            holder.addButton.setEnabled(true);
                            // change button to remove user
                            holder.addButton.setImageResource(R.drawable.ic_done_white_24dp);
                        } else if (isBlocked) { // the user has blocked this profile, show the remove button
                            params.addRule(RelativeLayout.START_OF, R.id.btnUnblock);
                            holder.unblockButton.setVisibility(View.VISIBLE);
                            holder.addButton.setVisibility(View.GONE);
                        } else {
                            // shows the button to send the request
                            holder.addButton.setEnabled(true);
                            // change button to add user
                            holder.addButton.setImageResource(R.drawable.ic_person_add_white_24dp);
                        }
                    } else {
                        holder.addButton.setImageResource(R.drawable.baseline_person_add_disabled_white_24);
                    }

                    // Set the new layout params
                    holder.locationView.setLayoutParams(params);

                    // loads the profile information
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position - 1 is the data index that profileReceiver later reads as
                            // posList.
                            AppUtils.requestProfileInfo(peopleUser, username, position - 1, getActivity());
                        }
                    });

                    // A single tap only explains the button state. The request itself is sent by a
                    // long press.
                    holder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context mContext;
                            int message;
                            if (disableInvitations) {
                                mContext = PeopleFragment.this.context;
                                message = R.string.disabledInvitation;
                            } else if (noBadRepRequests && likesUser <= -2) {
                                mContext = PeopleFragment.this.context;
                                message = R.string.noBadRepReq;
                            } else if (hasInvited) {
                                mContext = PeopleFragment.this.context;
                                message = R.string.alreadyRequest2;
                            } else {
                                mContext = PeopleFragment.this.context;
                                message = R.string.infoSendRequest;
                            }
                            Toast toast = Toast.makeText(mContext, mContext.getString(message), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    holder.addButton.setOnLongClickListener(new View.OnLongClickListener() {
                                                                @Override
                                                                public boolean onLongClick(View v) {
                                                                    // Mirrors the enabling condition above and also
                                                                    // refuses a repeat invite.
                                                                    if (!disableInvitations && !hasInvited && (!noBadRepRequests || likesUser > -2)) {
                                                                        Toast.makeText(v.getContext(), R.string.requestSent, Toast.LENGTH_SHORT).show();
                                                                        try {
                                                                            // Marked locally before the request, so the rebind
                                                                            // right after shows the done icon.
                                                                            people.getJSONObject(dataIndex).put("has_invited", true);
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        requestConnection(peopleUser, username);
                                                                        PeopleFragment.PeopleAdapter.this.notifyDataSetChanged();
                                                                    }
                                                                    return true;
                                                                }
                                                            }
                    );

                    holder.unblockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast toast = Toast.makeText(context, context.getString(R.string.infoUnblockPerson), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    holder.unblockButton.setOnLongClickListener(new View.OnLongClickListener() {
                                                                    @Override
                                                                    public boolean onLongClick(View v) {
                                                                        Intent alertIntent = new Intent(context, Alert.class);
                                                                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        alertIntent.putExtra("message", getString(R.string.unblockedFriend));
                                                                        startActivity(alertIntent);
                                                                        // The row is removed locally before the server
                                                                        // request, and the tabs are refreshed 800 ms later.
                                                                        people = AppUtils.removeJsonIndex(people, dataIndex);
                                                                        requestUnblock(peopleUser, username);
                                                                        PeopleFragment.PeopleAdapter.this.notifyDataSetChanged();
                                                                        new Handler().postDelayed(this::reloadTabLists, 800);
                                                                        return true;
                                                                    }

                                                                    private void reloadTabLists() {
                                                                        ((PrincipalTabs) getActivity()).refreshTabs(false, true);
                                                                    }
                                                                }
                    );
                    // Binding the last loaded row requests the next page while more pages remain.
                    // For example, with totalPages 3 and page 1, page becomes 2. The results are
                    // merged by listReceiver.
                    if (dataIndex == people.length() - 1 && page < totalPages) { // verify the end of the people list
                        page++;

                        loadPeople();
                    } else if (dataIndex == people.length() - 1 && people.length() == totalPeople && !prefs.getBoolean("only_blocked_people", false) && !prefs.getBoolean("showEndPeopleList", false)) { // verify the end of the people list
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("showEndPeopleList", true);
                        editor.apply();
                        // shows a message that the list ended
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, 5);
                        builder.setMessage(Html.fromHtml(context.getString(R.string.endListPeopleMsg, AppUtils.codePointToString(0x1f60a))))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }


                } catch (JSONException e) {
                    Log.e("sadasd", "cargoo " + e.getMessage());
                    Log.e("sadasd", "cargoo " + e.toString());
                    e.printStackTrace();
                }
            }
        }


        @Override
        public int getItemCount() {
            // People plus the ad row and the progress row. It is never below 2, even when people
            // is empty.
            return people.length() + headerCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PersonViewHolder) holder, position);
        }

        /**
         * The underlying ViewHosting the people information
         * to be display
         */
        public class PersonViewHolder extends RecyclerView.ViewHolder {

            public View root;
            public CircleImageView avatar;
            public TextView usernameView;
            public RelativeLayout contentLayout;
            public TextView reputationView;
            public TextView carefulText, whatIsThisView;
            private TextView locationView;
            public ImageButton addButton; // displays the button to add a user
            public ImageButton unblockButton; // displays the button to unblock a user

            public PersonViewHolder(View itemView, int viewType) {
                super(itemView);
                root = itemView;

                // Ad and progress rows have none of the person views. For those rows the person
                // fields below stay null, and bindItem never touches them for these types.
                if (viewType == adViewType || viewType == progressViewType) {
                    // Points the fragment's progressBar at the newest progress row, so
                    // showProgress and hideProgress act on it.
                    if (viewType == progressViewType)
                        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarSmall);
                    else if (viewType == adViewType) {

                    }
                } else {
                    avatar = (CircleImageView) itemView.findViewById(R.id.img);
                    usernameView = (TextView) itemView.findViewById(R.id.username);
                    contentLayout = (RelativeLayout) itemView.findViewById(R.id.contentList);
                    reputationView = (TextView) itemView.findViewById(R.id.goodReputation);
                    locationView = (TextView) itemView.findViewById(R.id.location);
                    addButton = (ImageButton) itemView.findViewById(R.id.btnAdd);
                    unblockButton = (ImageButton) itemView.findViewById(R.id.btnUnblock);
                    carefulText = (TextView) itemView.findViewById(R.id.beCareful);
                    whatIsThisView = (TextView) itemView.findViewById(R.id.whatIsThis);
                }
            }
        }

    }

}
