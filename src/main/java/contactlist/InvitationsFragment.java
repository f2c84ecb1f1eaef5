/*
 * Shows the signed-in user's pending invitations as a paged list, with an ad row on top and a
 * loading row at the bottom, and lets the user accept, block, search, sort and decline all of
 * them. Requests go out through ApiClient. Lists are applied only when a getListInvitations
 * broadcast reaches listReceiver, which stores the paging totals, fills adapter.items and relabels
 * the invitations tab. The query field decides whether each reload path uses the plain list
 * (loadInvitations) or the search (filterInvitations). The needUpdateRequest preference tells
 * onCreateView and onResume whether a fresh first-page load is pending.
 */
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.tabs.TabLayout;
import com.takusemba.spotlight.OnSpotlightListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.Target;
import com.takusemba.spotlight.shape.Circle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.xmpp.ApiClient;
import config.AdsConfig;

import beltavel.google.android.ads.nativetemplates.TemplateView;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;

public class InvitationsFragment extends Fragment {

    /**
     * Static, so every instance shares it. Each reply overwrites it, and respondToRequest and
     * declineAllInvitations change it locally so the tab label updates before the server answers.
     */
    public static int totalInvitations;
    /**
     * One-based page number sent with the next request. bindItem increments it when the last row
     * is bound, and resetPaging sets it back to 1.
     */
    public int currentPage;
    /**
     * Empty means plain-list mode. Any other value makes refresh, reload and paging call
     * filterInvitations instead of loadInvitations.
     */
    public String query = "";
    private String username;
    private ProgressBar progressBar;
    /**
     * Set from sizePage in each reply and used with totalInvitations in bindItem to decide whether
     * another page exists.
     */
    private int pageSize;
    private int totalPages;
    private SwipeRefreshLayout swipeRefreshLayout;
    private InvitationsFragment.InvitationsAdapter adapter;
    private int initialPage = 1;
    private Context context;
    private SearchView searchView;
    /**
     * Id of the Clear menu item that exists while a search is active. menu.add, findItem and
     * removeItem all use it.
     */
    private int clearMenuItemId = 1;
    private RecyclerView recyclerView;
    private Menu menu;
    private SharedPreferences preferences;
    /**
     * Layout manager state captured in onSaveInstanceState and reapplied in onCreateView when the
     * view is rebuilt on the same instance.
     */
    private Parcelable listState;
    private NativeAd nativeAd;
    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Both are negative so they never equal a data row's type, which getItemViewType sets to the
     * row's position (1 or more).
     */
    private int templateViewType = -1;
    private int progressViewType = -2;

    private BroadcastReceiver newInvitationReceiver = new BroadcastReceiver() {
        // filterInvitations sends no reset flag, so the search branch empties items and returns to
        // page 1 itself before asking again.
        private void reload() {
            if (query.isEmpty()) {
                loadInvitations(false,true);
            } else {
                resetPaging();
                filterInvitations();
            }
        }

        @Override
        public void onReceive(Context c, Intent i) {
            // Reloads from the first page without the spinner: the plain list with withPostReset,
            // so the reply replaces the list instead of adding to it, or the active search.
            new Handler().postDelayed(() -> reload(), 10);
        }
    };

    /**
     * Applies a list reply: it reads the paging totals, may empty the list, adds the data array to
     * adapter.items, then redraws, clears needUpdateRequest and relabels the tab.
     */
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            try {
                String jsondata = i.getStringExtra("list");

                // Hidden before parsing, so the spinner goes away even when the JSON below fails
                // and the catch only prints the error.
                hideProgress();

                JSONObject jsonObject = new JSONObject(jsondata);
                totalPages = jsonObject.getInt("totalPages");
                pageSize = jsonObject.getInt("sizePage");
                totalInvitations = jsonObject.getInt("totalInvitations");

                // loadInvitations sends this same key. When the reply lacks it, optBoolean gives
                // false and the data is added to the current items.
                boolean isReset = new JSONObject(jsondata).optBoolean("withPostReset", false);

                if (isReset) {
                    resetPaging();
                }

                adapter.items = AppUtils.copyJsonObjects(jsonObject.getJSONArray("data"), adapter.items);

                // An empty result shows a toast only during a search. An empty plain list just
                // shows the tall loading row drawn by bindItem.
                if (adapter.items.length() == 0 && !query.isEmpty()) {
                    Toast toast =
                            Toast.makeText(c, c.getString(R.string.peopleSearchEmpty), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                recyclerView.getAdapter().notifyDataSetChanged();
                // Marks the pending reload as done, so onResume does not request the first page
                // again.
                clearNeedUpdateFlag();
                updateInvitationsCount();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Needs menu from onCreateOptionsMenu and actionBar from onCreateView. It wires the SearchView
     * to the activity's searchable configuration, whose ACTION_SEARCH intents handleSearchIntent
     * reads.
     */
    private void setupSearch() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username_topic));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        AppUtils.setSearchTextSize(searchView);

        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // A touch on a collapsed view means it is about to open, so sort and decline are
                // hidden and the title is blanked to make room. Returning false lets the touch
                // reach the view so it still expands. The null checks cover menus that lack those
                // items.
                if (searchView.isIconified()) {
                    if (menu.findItem(R.id.sortRequests) != null) {
                        menu.findItem(R.id.sortRequests).setVisible(false);
                    }
                    if (menu.findItem(R.id.declineInvitations) != null) {
                        menu.findItem(R.id.declineInvitations).setVisible(false);
                    }
                    actionBar.setTitle("");
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {

                if (menu.findItem(R.id.sortRequests) != null) {
                    menu.findItem(R.id.sortRequests).setVisible(true);
                }
                if (menu.findItem(R.id.declineInvitations) != null) {
                    menu.findItem(R.id.declineInvitations).setVisible(true);
                }
                actionBar.setTitle(getResources().getString(R.string.short_app_name));

                // Returning false keeps the SearchView's default close behaviour after the items
                // and title are restored.
                return false;
            }
        });
    }

    /**
     * The flag true means page 1 must be reloaded at the next onResume. listReceiver, onCreateView
     * and onResume set it back to false.
     */
    private void clearNeedUpdateFlag() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("needUpdateRequest", false);
        editor.apply();
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a new native ad. Called from onCreateView and on every pull-to-refresh.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.native_ad_invitations))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd n) {
                        // Show the ad.
                        if (nativeAd != null) {
                            // The previous ad is destroyed before being replaced, so only one is
                            // held at a time.
                            nativeAd.destroy();
                        }

                        nativeAd = n;

                        // Rebinds row 0 so the template shows the new ad.
                        adapter.notifyDataSetChanged();
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Empties the list and returns to page 1 without sending anything. Callers follow it with a
     * request, except declineAllInvitations, which only clears the screen.
     */
    private void resetPaging() {
        adapter.items = new JSONArray();
        currentPage = 1;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void setupRecycler() {
        // The adapter starts with an empty array, so the first layout shows only the ad row and
        // the tall loading row.
        adapter = new InvitationsAdapter(context, new JSONArray());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lowers the count and relabels the tab at once, before the server answers. accepted is true
     * from a long press on Accept and false from a long press on Block.
     */
    private void respondToRequest(String toUser, Boolean accepted) {
        totalInvitations -=1;
        updateInvitationsCount();

        Map<String, Object> data = new HashMap<>();

        data.put("to_username", toUser);
        data.put("from_username", username);
        data.put("accepted", accepted);

        ApiClient.send(context, data, "update_list_requests");
    }

    private void updateInvitationsCount(){
        if (getActivity() != null) {
            // Tab index 2 of PrincipalTabs is taken as the invitations tab. The getActivity check
            // skips the update while the fragment is detached.
            TabLayout.Tab invitationsTab = ((PrincipalTabs) getActivity()).tabLayout.getTabAt(2);
            if (invitationsTab != null) {
                invitationsTab.setText(getString(R.string.invitations_count, totalInvitations));
            }
        }
    }

    /**
     * setQuery with false changes the text without submitting it, and setIconified(true) collapses
     * the view.
     */
    public void clearSearch() {
        query = "";
        searchView.setQuery(query, false);
        searchView.setIconified(true);
    }

    /**
     * The reload runs while query still holds the old search, but loadInvitations ignores query,
     * so the plain first page is requested. After query is cleared, invalidateOptionsMenu rebuilds
     * the menu, and onPrepareOptionsMenu then adds no Clear item.
     */
    public void clearSearchMenu() {
        menu.removeItem(clearMenuItemId);

        reloadInvitations();
        clearSearch();

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Clears the screen and zeroes the count right away, then sends one decline_invitations
     * request carrying only this user's name. Reached only from the positive button of
     * showDeclineDialog.
     */
    public void declineAllInvitations() {
        resetPaging();
        totalInvitations = 0;
        updateInvitationsCount();

        Map<String, Object> data = new HashMap<>();
        data.put("from_username", username);

        ApiClient.send(context, data, "decline_invitations");
    }

    public void showDeclineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.areYouSureDeleteInvitations)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();

    }

    /**
     * Only the positive button acts. The negative case does nothing, so the dialog simply closes.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    declineAllInvitations();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }

    };

    /**
     * resetPage true asks for page 1 but leaves currentPage unchanged. When the reply carries
     * withPostReset, listReceiver resets paging before adding the data. Example: on page 3,
     * loadInvitations(false, true) sends page 1, and once the reply arrives currentPage is 1
     * again.
     */
    public void loadInvitations(boolean showProgress, boolean resetPage) {
        int toLoadPage = resetPage ? initialPage : currentPage;

        if (showProgress) {
            showProgress();
        }

        // by_last_conn is used when no sort order has been saved.
        String orderBy = preferences.getString("order_invitations", "by_last_conn");

        Map<String, Object> data = new HashMap<>();
        data.put("username", username);
        data.put("withPostReset", resetPage);
        data.put("orderBy", orderBy);
        data.put("page", toLoadPage);
        data.put("versionCode", AppUtils.getVersionCode(context));

        ApiClient.send(context, data, "getRequests");
        // Stops the pull-to-refresh spinner as soon as the request is sent, not when the reply
        // arrives. The loading-row spinner covers the wait.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Sends no reset flag and uses currentPage as it is, so a new search must call resetPaging
     * first, as handleSearchIntent and the reload paths do. The username is read from preferences
     * on each call, not from the field.
     */
    public void filterInvitations() {
        showProgress();

        String currentUsername = preferences.getString("usernameUser","");

        Map<String, Object> data = new HashMap<>();
        data.put("username", currentUsername);
        data.put("query", query);
        data.put("page", currentPage);

        ApiClient.send(context, data, "filter_requests");
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Ignores every intent except ACTION_SEARCH. Invalidating the menu makes onPrepareOptionsMenu
     * add Clear, and the item is also added to the current menu here. The findItem checks in both
     * places keep it from being added twice.
     */
    public void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            getActivity().invalidateOptionsMenu();

            resetPaging();
            filterInvitations();

            if (menu.findItem(clearMenuItemId) == null) {
                MenuItem item = menu.add(Menu.NONE, clearMenuItemId, Menu.NONE, getString(R.string.clear));
                item.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Collapses the search field but leaves the query text in it.
            searchView.setIconified(true);
            searchView.setQuery(query, false);
        }
    }

    public boolean isSearchOpen() {
        // Works only after the menu has been built, because searchView is set only in setupSearch.
        return !searchView.isIconified();
    }

    public void reloadInvitations() {
        // resetPaging has already set currentPage to 1, so passing false still asks for page 1,
        // and the reply is added to the emptied list.
        resetPaging();
        loadInvitations(true, false);
    }

    public void scrollToTop() {
        // Posted so the scroll runs after any pending layout from a data change.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    public void showTutorial() {
        // Posted on main_layout so the toolbar lookups run after the current layout pass. The four
        // targets, in order, are the overflow button, search, sort and decline. Each overlay
        // inflates the same tutorial layout, and one listener on every next button moves on to the
        // following target; the last button is relabelled Finish.
        getActivity().findViewById(R.id.main_layout).post(new Runnable() {
            @Override
            public void run() {
                ImageView overflow = AppUtils.getOverflowButton(getActivity());

                RelativeLayout layout3dots = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial,
                        null);

                RelativeLayout layoutSearch = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial,
                        null);

                RelativeLayout layoutSort = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial,
                        null);

                RelativeLayout layoutDecline = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial,
                        null);

                ArrayList<Target> targets = new ArrayList<>();

                Target target3dotsLayout = new Target.Builder().setAnchor(overflow)
                        .setShape(new Circle(50)).setOverlay(layout3dots)
                        .build();

                TextView textSearch = (TextView) layoutSearch.findViewById(R.id.text_tutorial);
                textSearch.setText(R.string.infoSearchButton2);

                Target targetSearchLayout = new Target.Builder().setAnchor(
                        getActivity().findViewById(R.id.search)).setShape(new Circle(50)).setOverlay(layoutSearch).build();

                TextView textSort = (TextView) layoutSort.findViewById(R.id.text_tutorial);
                textSort.setText(R.string.infoSortButton);

                Target targetSortLayout = new Target.Builder().setAnchor(
                        getActivity().findViewById(R.id.sortRequests)).setShape(new Circle(50)).setOverlay(layoutSort)
                        .build();

                TextView textDecline = (TextView) layoutDecline.findViewById(R.id.text_tutorial);
                textDecline.setText(R.string.infoDeclineRequest);
                Button nextButton = (Button) layoutDecline.findViewById(R.id.next_target);
                nextButton.setText(R.string.finish);

                Target targetDeclineLayout = new Target.Builder().setAnchor(
                        getActivity().findViewById(R.id.declineInvitations)).setShape(new Circle(50))
                        .setOverlay(layoutDecline).build();

                targets.add(target3dotsLayout);
                targets.add(targetSearchLayout);
                targets.add(targetSortLayout);
                targets.add(targetDeclineLayout);

                Spotlight spotlight = new Spotlight.Builder(getActivity())
                        .setBackgroundColor(R.color.spotlightBackground).setDuration(1000L)
                        .setAnimation(new DecelerateInterpolator(2f)).setTargets(targets).setOnSpotlightListener(new OnSpotlightListener() {
                    @Override
                    public void onEnded() {

                    }

                    @Override
                    public void onStarted() {

                    }
                }).build();

                spotlight.start();

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spotlight.next();
                    }
                };

                Button next3dots = (Button) layout3dots.findViewById(R.id.next_target);
                Button nextSearch = (Button) layoutSearch.findViewById(R.id.next_target);
                Button nextSort = (Button) layoutSort.findViewById(R.id.next_target);

                next3dots.setOnClickListener(listener);
                nextSearch.setOnClickListener(listener);
                nextSort.setOnClickListener(listener);
                nextButton.setOnClickListener(listener);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentPage = initialPage;
        // context is the hosting activity. The broadcasts, preferences and requests all use it.
        context = getActivity();

        setHasOptionsMenu(true);

        // The receivers are registered here and removed in onDestroy, so they stay registered
        // while the view is destroyed and rebuilt.
        LocalBroadcastManager.getInstance(context).registerReceiver(listReceiver,
                new IntentFilter("getListInvitations"));
        LocalBroadcastManager.getInstance(context).registerReceiver(newInvitationReceiver,
                new IntentFilter("newInvAdded"));
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // Read before inflating, because a rebuilt menu must restore an active search.
        boolean isSearching = !query.isEmpty();

        inflater.inflate(R.menu.menu_request, optionsMenu);
        menu = optionsMenu;

        setupSearch();

        // An active search reopens the view with its text, drops focus and the keyboard, and hides
        // sort and decline, as the touch listener does when the view opens.
        if (isSearching) {
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
            AppUtils.hideKeyboard(getActivity());

            menu.findItem(R.id.sortRequests).setVisible(false);
            menu.findItem(R.id.declineInvitations).setVisible(false);
        }

        super.onCreateOptionsMenu(optionsMenu, inflater);

        // The tutorial runs only once. The flag is stored right after starting it, so it is not
        // shown again even if the user leaves partway through.
        if (!preferences.getBoolean("isDoneTutoRequestlist", false) && isAdded()) {
            showTutorial();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isDoneTutoRequestlist", true);
            editor.apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These must be read first, because loadInvitations, filterInvitations and
        // clearNeedUpdateFlag below use preferences and username.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        username = preferences.getString("usernameUser", "");
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        recyclerView = swipeRefreshLayout.findViewById(R.id.recyclerview);

        setupRecycler();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull also refreshes the ad, then reloads page 1 of the plain list or of the
                // search.
                loadNativeAd();

                resetPaging();

                if (query.isEmpty()) {
                    loadInvitations(true, false);
                } else {
                    filterInvitations();
                }
            }
        });

        // The cast assumes the host is PrincipalTabs. The search listeners use actionBar to change
        // the title.
        actionBar = ((PrincipalTabs)getActivity()).getSupportActionBar();

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The RecyclerView is enabled only while position 0 is fully visible.
                recyclerView.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        loadNativeAd();

        // When needUpdateRequest is set, nothing loads here, because onResume runs next, reloads
        // page 1 and clears the flag. Otherwise page currentPage loads now. An active search
        // always reloads its current page.
        if (query.isEmpty()) {
            if (!preferences.getBoolean("needUpdateRequest", false)) {
                loadInvitations(true, false);
                clearNeedUpdateFlag();
            }
        } else {
            filterInvitations();
        }

        return swipeRefreshLayout;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(newInvitationReceiver);

        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = (String) item.getTitle();

        // Matched by title, not by clearMenuItemId. Any other item returns false, so normal menu
        // handling continues.
        if (title != null && title.equals(getString(R.string.clear))) {
            clearSearchMenu();

            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu optionsMenu) {
        // Adds Clear after each menu rebuild while a search is active, unless the item is already
        // there.
        if (!query.isEmpty() && optionsMenu.findItem(clearMenuItemId) == null) {
            MenuItem item = optionsMenu.add(Menu.NONE, clearMenuItemId, Menu.NONE, getString(R.string.clear));
            item.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the flag is set, this reloads page 1 without the spinner, the same way
        // newInvitationReceiver does, then clears the flag.
        if (preferences.getBoolean("needUpdateRequest", false)) {
            if (query.isEmpty()) {
                loadInvitations(false, true);
            } else {
                resetPaging();
                filterInvitations();
            }

            clearNeedUpdateFlag();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (recyclerView != null) {
            // Kept in a field rather than in outState, and read back in onCreateView.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Rows for n items: position 0 is the ad, positions 1 to n are items (array index position -
     * 1), and position n + 1 is progress. With 3 items, getItemCount() is 5 and positions 1-3 map to indices
     * 0-2.
     */
    public class InvitationsAdapter extends RecyclerView.Adapter {
        public JSONArray items;
        private final TypedValue selectableBackground = new TypedValue();
        /**
         * Counts the ad row and the loading row, not list items, so getItemCount is items.length()
         * + 2.
         */
        private int headerCount = 2;
        private int itemHeight = (int) AppUtils.dpToPx(120, getContext());
        private int backgroundResId;

        public InvitationsAdapter(Context context, JSONArray items) {
            // Resolved once here. Every data row gets the same selectable background in
            // onCreateViewHolder.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, selectableBackground, true);
            backgroundResId = selectableBackground.resourceId;
            this.items = items;
        }

        public void bindItem(final InvitationViewHolder holder, final int position) {
            if (getItemViewType(position) == progressViewType) {
                ViewGroup.LayoutParams params;

                // With no items, only the ad and loading rows exist, so the loading row is made
                // 325 dp tall to fill the list. The else branch sets it back to wrap content once
                // items are present.
                if (getItemCount() == headerCount) {
                    params = holder.rootView.getLayoutParams();
                    params.height = (int) AppUtils.dpToPx(325, holder.rootView.getContext());
                } else {
                    params = holder.rootView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                holder.rootView.setLayoutParams(params);
            } else if (getItemViewType(position) == templateViewType) {
                // Row 0 stays an empty template until an ad has loaded, and stays empty while ads
                // are disabled.
                if (nativeAd != null && !AdsConfig.adsDisabled) {
                    TemplateView template = (TemplateView) holder.rootView.findViewById(R.id.my_template);

                    template.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    template.setNativeAd(nativeAd);
                }
            } else {
                // The first row holds the ad, so list items start at position 1
                final int dataIndex = position - 1;

                try {
                    final String fromName = items.getJSONObject(dataIndex).getString("fromp__name");
                    final String userName = items.getJSONObject(dataIndex).getString("fromp__user__username");
                    final int id = items.getJSONObject(dataIndex).getInt("fromp__id");
                    final int reputation = items.getJSONObject(dataIndex).getInt("reputation");

                    String gender = items.getJSONObject(dataIndex).getString("fromp__gender");

                    String country = items.getJSONObject(dataIndex).getString("fromp__country");
                    // Country and city are Base64-decoded, then passed through localizeUnknown.
                    country = AppUtils.localizeUnknown(AppUtils.decodeBase64(country), context);

                    String city = items.getJSONObject(dataIndex).getString("fromp__city");
                    city = AppUtils.localizeUnknown(AppUtils.decodeBase64(city), context);

                    // Example: city Lyon and country France show "Lyon, France". A city equal to
                    // the unknown string shows only the country.
                    city = city.equals(getString(R.string.unknown)) ? "" : city + ", ";
                    String location = city.equals("") ? "" : city;

                    String pictureThumb = items.getJSONObject(dataIndex).getString("fromp__profile_picture_thumb");

                    AppUtils.loadPictureInto(pictureThumb, getActivity(), holder.avatar, reputation, gender);

                    // -2 or lower shows the warning with its link, 2 or higher shows the good
                    // mark, and -1 to 1 shows neither. Each branch sets all three views, so a
                    // holder rebound with other data keeps no earlier state.
                    if (reputation <= -2) {
                        holder.goodReputationView.setVisibility(View.GONE);
                        holder.beCarefulView.setVisibility(View.VISIBLE);

                        holder.whatIsThisView.setVisibility(View.VISIBLE);
                        holder.whatIsThisView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", getString(R.string.whatIsThis));
                                intent.putExtra("message", getString(R.string.badReputation));
                                startActivity(intent);
                            }
                        });
                    } else if (reputation >= 2) {
                        holder.goodReputationView.setVisibility(View.VISIBLE);
                        holder.beCarefulView.setVisibility(View.GONE);
                        holder.whatIsThisView.setVisibility(View.GONE);
                    } else {
                        holder.beCarefulView.setVisibility(View.GONE);
                        holder.whatIsThisView.setVisibility(View.GONE);
                        holder.goodReputationView.setVisibility(View.GONE);
                    }

                    // Only a non-empty display name is decoded. Otherwise the raw username is
                    // shown.
                    String name = fromName.isEmpty() ? userName : AppUtils.decodeBase64(fromName);

                    holder.usernameView.setText(name);
                    holder.locationView.setText(location + country);

                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the row's data index along with both usernames to request the
                            // sender's profile.
                            AppUtils.requestProfileInfo(userName, username, dataIndex, getActivity());
                        }
                    });

                    holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap only shows a hint. The actual answer needs a long press,
                            // handled below.
                            Toast toast = Toast.makeText(context, context.getString(R.string.infoAcceptRequest),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    holder.blockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast toast = Toast.makeText(context, context.getString(R.string.infoBlockRequest),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    holder.acceptButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Toast.makeText(v.getContext(), R.string.acceptedFriend, Toast.LENGTH_SHORT).show();

                            // Removes the row locally before telling the server.
                            // notifyDataSetChanged then rebinds the shown rows, so their listeners
                            // get the shifted indices.
                            items = AppUtils.removeJsonIndex(items, dataIndex);

                            respondToRequest(userName, true);
                            notifyDataSetChanged();

                            // The tabs are refreshed through PrincipalTabs 100 ms later.
                            new Handler().postDelayed(() -> reloadTabs(), 100);

                            return true;
                        }

                        private void reloadTabs() {
                            ((PrincipalTabs)getActivity()).refreshTabs(false, true);
                        }
                    });

                    holder.blockButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Toast.makeText(v.getContext(), getResources().getQuantityText(R.plurals.usersWasBlocked, 1), Toast.LENGTH_SHORT).show();

                            items = AppUtils.removeJsonIndex(items, dataIndex);

                            respondToRequest(userName, false);
                            notifyDataSetChanged();

                            return true;
                        }
                    });

                    // Reaching the last item loads the next page, if any
                    if (dataIndex == (items.length() - 1)) {
                        // Example: 25 invitations in pages of 10 give ceil(2.5) = 3 pages. Binding
                        // the last row while on page 1 or 2 requests the next page, and on page 3
                        // nothing more is requested. The request goes through the plain-list or
                        // search path, matching the rest of the fragment.
                        if (currentPage < Math.ceil((double) totalInvitations / pageSize)) {
                            currentPage++;
                            if (query.isEmpty()) {
                                loadInvitations(true,false);
                            } else {
                                filterInvitations();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public InvitationsFragment.InvitationsAdapter.InvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            // Uses three layouts: nativetemplate for row 0, progressdialogs for the last row and
            // list_requests for data rows.
            if (viewType == templateViewType) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nativetemplate, parent, false);

                return new InvitationViewHolder(v, viewType);
            } else if (viewType == progressViewType) {
                RelativeLayout loader = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressdialogs, parent, false);

                return new InvitationViewHolder(loader, viewType);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_requests, parent, false);

                v.setBackgroundResource(backgroundResId);
                return new InvitationViewHolder(v, viewType);
            }
        }

        @Override
        public int getItemCount() {
            // The two extra rows are always present, even when items is empty.
            return items.length() + headerCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Data rows return their own position, so every data row has its own view type, and
            // none can clash with -1 or -2.
            if (position == 0) {
                return templateViewType;
            } else if (position == getItemCount() - 1) {
                return progressViewType;
            } else {
                return position;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((InvitationViewHolder) holder, position);
        }

        public class InvitationViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView usernameView;
            public TextView locationView;
            public View rootView;
            public TextView beCarefulView;
            public TextView goodReputationView;
            public TextView whatIsThisView;
            public Button acceptButton;
            public Button blockButton;

            public InvitationViewHolder(View itemView, int viewType) {
                super(itemView);

                rootView = itemView;

                // Only data rows look up their child views; in ad and loading rows those fields
                // stay null.
                if (viewType != templateViewType && viewType != progressViewType) {
                    avatar = (ImageView) itemView.findViewById(R.id.img);
                    usernameView = (TextView) itemView.findViewById(R.id.username);
                    beCarefulView = (TextView) itemView.findViewById(R.id.beCareful);
                    goodReputationView = (TextView) itemView.findViewById(R.id.goodReputation);
                    whatIsThisView = (TextView) itemView.findViewById(R.id.whatIsThis);
                    locationView = (TextView) itemView.findViewById(R.id.location);
                    acceptButton = (Button) itemView.findViewById(R.id.acceptButton);
                    blockButton = (Button) itemView.findViewById(R.id.BlockButton);
                } else if (viewType == progressViewType) {
                    // Hands the loading row's spinner to the fragment field. showProgress and
                    // hideProgress do nothing until such a row has been created.
                    progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarSmall);
                }
            }

            @Override
            public String toString() {
                return super.toString() + " '" + usernameView.getText();
            }

        }
    }
}
