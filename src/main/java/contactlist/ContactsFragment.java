/*
 * Shows the user's contact or friend list, chosen by the "current_list" preference, in a paged
 * RecyclerView with search, multi-select actions and a one-time tutorial. Requests go out through
 * ApiClient.sendRequest, and results come back later as local broadcasts: "getListContacts"
 * delivers a page that is merged into the adapter's JSONArray, while "updateChatsList" patches,
 * removes or moves a single row. The adapter drives paging: binding the last contact row bumps
 * page and asks for the next page, using the shared totalCount and the page size from the last
 * response. A SelectionTracker keyed by the "person2__id" strings drives selection mode, and each
 * selection change invalidates the options menu so onPrepareOptionsMenu switches between the
 * selection toolbar and the normal one. Both receivers are registered in onCreate and unregistered
 * in onDestroy.
 */
package contactlist;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import app.xmpp.ApiClient;

import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;

import selection.ContactItemKey;
import selection.ContactSelectionHelper;

import app.util.AppUtils;
import app.util.PreferenceKeys;

public class ContactsFragment extends Fragment {

    private RecyclerView recyclerView;
    private ContactsAdapter adapter;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * View type of the trailing progress row; ContactViewHolder also checks it to look up the
     * progress bar instead of the contact views.
     */
    private final int progressViewType = -1;
    private Context context;
    private String username;
    /**
     * Current search text; empty means the plain paged list is shown, and anything else means rows
     * come from filter_contacts and the menu is rebuilt with the search open.
     */
    public String query = "";
    private Menu menu;
    private SearchView searchView;
    private androidx.appcompat.app.ActionBar aBar;
    /**
     * 1-based page number used for the next request; clearList resets it to 1 and the adapter
     * increments it when the last row is bound.
     */
    public int page;
    private int totalPages;
    /**
     * Page size taken from "sizePage" in the last response; used with totalCount to work out how
     * many pages exist.
     */
    private int pageSize;
    /**
     * Total number of people in the current list, taken from the server and adjusted locally on
     * removals; static, so every instance of this fragment shares one value.
     */
    public static int totalCount;
    private SharedPreferences shared;
    private int contactRequest = 1;
    /**
     * Id of the "clear search" item added at runtime in onPrepareOptionsMenu and
     * handleSearchIntent, and removed by clearSearchAndMenu.
     */
    private int clearMenuItemId = 1;
    public SelectionTracker selectionTracker;
    /**
     * Layout manager scroll state from onSaveInstanceState; it lives in this field rather than the
     * Bundle, so it is only restored when this same instance recreates its view.
     */
    private Parcelable listState;

    /**
     * Handles "updateChatsList" by finding the row whose "friend_chat" matches the
     * "idChatFromNoti" extra; only the first match is changed because of the break.
     */
    private BroadcastReceiver chatsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String orderBy = shared.getString("order_chats", "by_unread_msgs");
                boolean wasUpdatedLastMsg = intent.getBooleanExtra("wasUpdatedLastMsg", false);
                for(int i=0; i<adapter.items.length(); i++){
                    JSONObject item = adapter.items.getJSONObject(i);

                    if(item.getString("friend_chat").equals(intent.getStringExtra("idChatFromNoti"))){
                        // Seeing the update clears the unread flag; the liked and disliked extras
                        // default to the row's current values, so an intent without them leaves
                        // those flags unchanged.
                        item.put("is_new_message", false);
                        item.put("wasLiked", intent.getBooleanExtra("wasLiked",
                                item.getBoolean("wasLiked")));
                        item.put("wasDisliked", intent.getBooleanExtra("wasDisliked",
                                item.getBoolean("wasDisliked")));
                        // A removed contact drops out of the list and out of the shared count, and
                        // the tab title is redrawn from the new count.
                        if(intent.getBooleanExtra("wasRemovedContact", false)){
                            adapter.items = AppUtils.removeJsonIndex(adapter.items, i);
                            totalCount -= 1;
                            updateTabCount();

                        }else{
                            // To move an updated row, it is removed and then the same JSONObject,
                            // which already holds the new flags, is reinserted: through
                            // insertNewMessage when ordering by unread messages, otherwise at the
                            // top. Without the removal the row would appear twice.
                            if(wasUpdatedLastMsg){
                                adapter.items = AppUtils.removeJsonIndex(adapter.items, i);

                                if(orderBy.equals("by_unread_msgs")){
                                    adapter.items = AppUtils.insertNewMessage(adapter.items, item);
                                }else{
                                    adapter.items = AppUtils.prependJsonObject(adapter.items, item);
                                }
                            }
                        }
                        break;
                    }
                }
                // Runs even when no row matched; a JSONException from any row aborts the loop
                // first and skips this refresh.
                recyclerView.getAdapter().notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Handles "getListContacts" by parsing the "list" extra as a page response, optionally
     * resetting the list, merging in the "data" rows and refreshing the count and tab title.
     */
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String json = intent.getStringExtra("list");
                JSONObject response = new JSONObject(json);

                hideProgress();
                totalPages = response.getInt("totalPages");
                pageSize = response.getInt("sizePage");

                boolean withPostReset = response.optBoolean("withPostReset", false);

                // A response flagged withPostReset replaces the list instead of extending it: rows
                // are cleared and page goes back to 1 before the new data is merged in.
                if (withPostReset) {
                    clearList();
                }

                // The result of merging the new "data" array with the current rows becomes the
                // adapter's array.
                adapter.items = AppUtils.copyJsonObjects(response.getJSONArray("data"), adapter.items);
                recyclerView.getAdapter().notifyDataSetChanged();

                // "totalItems" overwrites the shared count, replacing any local adjustments with
                // the server's figure.
                totalCount = response.getInt("totalItems");
                updateTabCount();
                // A freshly received page counts as up to date, so the needUpdateChats flag is
                // cleared and onResume and onCreateView no longer treat the list as stale.
                clearNeedUpdateFlag();

                // Only an empty result for the unfiltered list marks the activity as having no
                // contacts or no friends; an empty search result does not. The pager adapter is
                // then notified of the change.
                if (adapter.items.length() == 0 && query.isEmpty()) {
                    String listNow = shared.getString("current_list", "contact");

                    if (listNow.equals("contact")) {
                        ((PrincipalTabs) getActivity()).noContacts = true;
                    } else {
                        ((PrincipalTabs) getActivity()).noFriends = true;
                    }
                    ((PrincipalTabs) getActivity()).pagerAdapter.notifyDataSetChanged();

                }

            } catch (Exception e) {
                // Any failure, including a missing or malformed "list" extra, is printed and that
                // page is dropped.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        page = 1;
        context = getActivity();
        // Both receivers stay registered from onCreate to onDestroy, across any recreation of the
        // view.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                contactsUpdateReceiver,
                new IntentFilter("getListContacts")
        );

        LocalBroadcastManager.getInstance(context).registerReceiver(
                chatsUpdateReceiver,
                new IntentFilter("updateChatsList")
        );

        shared = PreferenceManager.getDefaultSharedPreferences(context);
        // Own username sent with every request; an empty string if the preference is absent.
        username = shared.getString("usernameUser","");
    }

    /**
     * Connects the toolbar search item to the activity's searchable configuration and keeps the
     * "changeList" item and the title in step with whether the search field is open. It reads
     * menu, so it runs from onCreateOptionsMenu after inflation.
     */
    private void setupSearchView() {

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username_topic));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        AppUtils.setSearchTextSize(searchView);

        // The listener is set on every view inside the search widget so any tap that opens the
        // collapsed search hides the list switcher and blanks the title; returning false lets the
        // tap go on to open the field.
        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView.isIconified() &&
                        menu.findItem(R.id.changeList) != null) {
                    menu.findItem(R.id.changeList).setVisible(false);
                    aBar.setTitle("");
                }
                return false;
            }
        });


        // Closing the search brings back the list switcher and the short app name as title;
        // returning false lets the widget collapse as usual.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (menu.findItem(R.id.changeList) != null) {
                    menu.findItem(R.id.changeList).setVisible(true);
                }

                aBar.setTitle(getResources().getString(R.string.short_app_name));
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is the SwipeRefreshLayout itself, which is what this method returns.
        swipeRefresh = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        recyclerView = (RecyclerView) swipeRefresh.findViewById(R.id.recyclerview);
        // Builds the adapter and the selection tracker; this must happen before the selection is
        // restored further down.
        setupRecyclerView();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh empties the list and restarts at page 1, either as a fresh
                // contact load with reset or as a rerun of the current search.
                clearList();

                if(query.isEmpty()){
                    loadContacts(true, true);
                }else{
                    filterContacts();
                }
            }
        });


        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The list's enabled state follows whether the first row is fully visible, so it
                // is enabled only while scrolled to the very top.
                ContactsFragment.this.recyclerView.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        if(listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        // Without a search, the first page loads here only when needUpdateChats is unset; when it
        // is set, onResume asks the activity to refresh its tabs instead. With a search, the saved
        // query is run again.
        if (query.isEmpty()) {
            if(!shared.getBoolean("needUpdateChats", false)){
                loadContacts(true, false);
                clearNeedUpdateFlag();
            }
        } else {
            filterContacts();
        }

        if(savedInstanceState != null){
            // The tracker was just rebuilt by setupRecyclerView, so the saved selection keys are
            // applied to the new one.
            selectionTracker.onRestoreInstanceState(savedInstanceState);
        }


        aBar = ((PrincipalTabs) getActivity()).getSupportActionBar();

        // onCreateOptionsMenu and the selection toolbar both use aBar, which is set just above.
        setHasOptionsMenu(true);
        return swipeRefresh;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String itemTitle = (String) item.getTitle();
        int itemId = item.getItemId();

        // The clear item is recognised by its title rather than its id; the up button, which
        // enterSelectionMode turns on, ends the selection. Other items return false and are left
        // to other handlers.
        if (itemTitle != null && itemTitle.equals(getString(R.string.clear))) {
            clearSearchAndMenu();
            return true;

        } else if (itemId == android.R.id.home) {
            exitSelectionMode();
            return true;

        } else {
            return false;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // An empty query means a normal menu; otherwise the menu is rebuilt with the search
        // reopened on the current query.
        boolean menuRebuild = query.isEmpty();

        inflater.inflate(R.menu.menu_contacts, menu);
        this.menu = menu;
        setupSearchView();

        if(menuRebuild){
            // The checked ordering item mirrors the "order_chats" preference, which defaults to
            // ordering by unread messages.
            String order = shared.getString("order_chats", "by_unread_msgs");

            if(order.equals("by_unread_msgs")){
                menu.findItem(R.id.byUnreadMsgs).setChecked(true);
            }else{
                menu.findItem(R.id.byLastUpdate).setChecked(true);
            }

        }else{
            // The search is expanded and refilled without submitting, then focus and keyboard are
            // dropped so the results stay visible; the list switcher stays hidden while a query is
            // active.
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
            AppUtils.hideKeyboard(getActivity());
            this.menu.findItem(R.id.changeList).setVisible(false);

        }

        super.onCreateOptionsMenu(menu, inflater);

        // The tutorial runs once: the done flag is written right after showTutorial posts its
        // work, so the flag is stored even before the spotlight appears. isAdded keeps getActivity
        // usable inside showTutorial.
        if(!shared.getBoolean("isDoneTutoContactlist", false) && isAdded()){
            showTutorial();

            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean("isDoneTutoContactlist", true);
            editor.apply();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Runs after each invalidateOptionsMenu. With a selection, the normal items are removed
        // and the selection toolbar is shown; without one, the clear item is added for an active
        // search if absent and the normal toolbar is restored.
        if(selectionTracker.hasSelection()){
            menu.clear();
            enterSelectionMode();
        }else{

            if (!query.isEmpty()
                    && menu.findItem(clearMenuItemId) == null) {
                MenuItem clearItem = menu.add(Menu.NONE, clearMenuItemId, Menu.NONE, getString(R.string.clear));
                clearItem.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // restoreToolbar also clears the selection, which is already empty on this branch.
            restoreToolbar();
        }
    }

    /**
     * Replaces the title with a custom action bar view holding the selection count and recolours
     * the toolbar, tabs and status bar. The count is refreshed on every call, and a call follows
     * each selection change through invalidateOptionsMenu.
     */
    private void enterSelectionMode() {
        aBar.setDisplayShowCustomEnabled(true);
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowTitleEnabled(false);
        aBar.setHomeAsUpIndicator(null);
        aBar.setCustomView(R.layout.contacts_selection_actionbar);

        ((PrincipalTabs) getActivity()).toolbar.setBackgroundColor(getResources().getColor(R.color.selected_actionBar_nightTheme));
        ((PrincipalTabs) getActivity()).tabLayout.setBackgroundColor(getResources().getColor(R.color.selected_actionBar_nightTheme));
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.selected_actionBar_nightTheme));

        TextView counterSelections = (TextView) aBar.getCustomView().findViewById(R.id.counterSelections);
        // Concatenating with "" turns the int into text, e.g. three selected rows show "3".
        counterSelections.setText("" + selectionTracker.getSelection().size());
    }

    public boolean isSelectionMode() {
        return selectionTracker.hasSelection();
    }

    public boolean isSearchOpen() {
        return !searchView.isIconified();
    }



    /**
     * Returns the toolbar, tabs and status bar to the normal look and clears any selection.
     * Missing resources and null pointers, e.g. when the fragment has no activity, are swallowed
     * so callers need no checks.
     */
    public void restoreToolbar() {
        try {
            selectionTracker.clearSelection();
            aBar.setDisplayHomeAsUpEnabled(false);
            aBar.setTitle("TalkFi");
            aBar.setDisplayShowCustomEnabled(false);
            aBar.setDisplayShowTitleEnabled(true);
            ((PrincipalTabs) getActivity()).toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
            ((PrincipalTabs) getActivity()).tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.primary));
        } catch (Resources.NotFoundException | NullPointerException e) {
        }
    }

    public void exitSelectionMode() {
        // Clearing the selection and invalidating the menu lets onPrepareOptionsMenu bring back
        // the normal toolbar.
        selectionTracker.clearSelection();
        getActivity().invalidateOptionsMenu();
    }

    private void setupRecyclerView() {
        adapter = new ContactsAdapter(context, new JSONArray());

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);

        setupSelectionTracker();
    }

    /**
     * Moves the selected people to the other list on the server and drops them from this list at
     * once, without waiting for a reply.
     */
    public void changeListForSelected() {

        // The ids are copied before removeSelectedFromList, which iterates the selection, and
        // restoreToolbar, which clears it; the copy also sizes the count change.
        ArrayList<String> idsPeople = AppUtils.iteratorToList(selectionTracker.getSelection().iterator());
        String oldList = shared.getString("current_list", "contact");
        // Only two lists exist here: "contact" flips to "friend", and any other value flips to
        // "contact".
        String newList = oldList.equals("contact") ? "friend" : "contact";

        Map<String,Object> params = new HashMap<>();
        params.put("username", username);
        params.put("newList", newList);
        params.put("idsContacts", idsPeople);

        ApiClient.sendRequest(context, params, "change_list");

        removeSelectedFromList();
        restoreToolbar();
        Toast toast = Toast.makeText(getActivity(), R.string.peopleChangedList,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // E.g. with totalCount 12 and 3 people moved, the tab shows 9.
        totalCount -= idsPeople.size();
        updateTabCount();
    }

    /**
     * Blocks the selected people; the plural form of the toast is picked from the selection size,
     * which must be read before restoreToolbar clears the selection.
     */
    public void blockSelectedUsers() {

        Toast toast = Toast.makeText(getActivity(),
                getResources().getQuantityText(R.plurals.usersWasBlocked, selectionTracker.getSelection().size()),
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        ArrayList<String> idsPeople = AppUtils.iteratorToList(selectionTracker.getSelection().iterator());

        Map<String,Object> params = new HashMap<>();
        params.put("username", username);
        params.put("idsPeople", idsPeople);

        ApiClient.sendRequest(context, params, "block_list_people");

        removeSelectedFromList();
        restoreToolbar();
        totalCount -= idsPeople.size();
        updateTabCount();
    }

    /**
     * Each selected id is looked up again in the current rows because every removal shifts the
     * rows after it; e.g. removing index 1 of four rows moves the old index 3 to index 2.
     */
    private void removeSelectedFromList() {
        for (String id : (Iterable<String>) selectionTracker.getSelection()) {
            int positionToRemove = AppUtils.getStringList(adapter.items, "person2__id").indexOf(id);
            adapter.items = AppUtils.removeJsonIndex(adapter.items, positionToRemove);
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Requests one page of the current list in the saved order; withPostReset requests page 1
     * whatever page holds, and the flag is also sent in the request.
     */
    public void loadContacts(boolean withProgress, boolean withPostReset) {

        int pageNow = withPostReset ? 1 : page;
        if(withProgress) {
            showProgress();
        }

        String order = shared.getString("order_chats", "by_unread_msgs");
        String list = shared.getString("current_list", "contact");

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("orderBy", order);
        params.put("withPostReset", withPostReset);
        params.put("typeList", list);
        params.put("page", pageNow);
        params.put("versionCode", AppUtils.getVersionCode(context));

        ApiClient.sendRequest(context, params, "getContacts");
        // The pull-to-refresh spinner stops as soon as the request is sent; the progress row's bar
        // stays visible until a response hides it.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Requests a page of the current list filtered by query, always using the page field; no
     * ordering or reset flag is sent.
     */
    public void filterContacts() {
        showProgress();

        String list = shared.getString("current_list", "contact");

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("typeList", list);
        params.put("query", query);
        params.put("page", page);

        ApiClient.sendRequest(context, params, "filter_contacts");
        swipeRefresh.setRefreshing(false);
    }

    /**
     * apply writes the flag asynchronously, but later reads through the same preferences object
     * already see false.
     */
    private void clearNeedUpdateFlag() {
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("needUpdateChats", false);
        editor.apply();
    }

    public void showTutorial() {
        // Posted to the main layout so the overflow, search and changeList views are laid out
        // before the spotlight anchors to them.
        getActivity().findViewById(R.id.main_layout).post(
                new Runnable() {
                    @Override
                    public void run() {
                        ImageView moreButton = AppUtils.getOverflowButton(getActivity());
                        RelativeLayout tutoOverflow = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);
                        RelativeLayout tutoSearch = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);
                        RelativeLayout tutoChangeList = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);

                        // Three targets in order: overflow menu, search, list switcher. Each
                        // overlay's next button advances the spotlight, and the last one is
                        // relabelled as finish.
                        ArrayList<com.takusemba.spotlight.Target> targets = new ArrayList<>();

                        com.takusemba.spotlight.Target overflowTarget = new com.takusemba.spotlight.Target.Builder()
                                .setAnchor(moreButton)
                                .setShape(new com.takusemba.spotlight.shape.Circle(50f))
                                .setOverlay(tutoOverflow)
                                .build();

                        TextView searchText = (TextView) tutoSearch.findViewById(R.id.text_tutorial);
                        searchText.setText(R.string.infoSearchButton2);

                        com.takusemba.spotlight.Target searchTarget = new com.takusemba.spotlight.Target.Builder()
                                .setAnchor(getActivity().findViewById(R.id.search))
                                .setShape(new com.takusemba.spotlight.shape.Circle(50F))
                                .setOverlay(tutoSearch)
                                .build();

                        TextView swapText = (TextView) tutoChangeList.findViewById(R.id.text_tutorial);
                        swapText.setText(R.string.infoSwapButton);

                        Button doneButton = (Button) tutoChangeList.findViewById(R.id.next_target);
                        doneButton.setText(R.string.finish);

                        com.takusemba.spotlight.Target swapTarget = new com.takusemba.spotlight.Target.Builder()
                                .setAnchor(getActivity().findViewById(R.id.changeList))
                                .setShape(new com.takusemba.spotlight.shape.Circle(50F))
                                .setOverlay(tutoChangeList)
                                .build();

                        targets.add(overflowTarget);
                        targets.add(searchTarget);
                        targets.add(swapTarget);

                        final com.takusemba.spotlight.Spotlight spotlight = new com.takusemba.spotlight.Spotlight.Builder(getActivity())
                                .setBackgroundColor(R.color.spotlightBackground)
                                .setDuration(1000L)
                                .setAnimation(new DecelerateInterpolator(2f))
                                .setTargets(targets)
                                .setOnSpotlightListener(new com.takusemba.spotlight.OnSpotlightListener() {
                                    @Override
                                    public void onStarted() {
                                    }

                                    @Override
                                    public void onEnded() {
                                    }
                                })
                                .build();

                        spotlight.start();

                        View.OnClickListener showNextTarget = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                spotlight.next();
                            }
                        };

                        Button nextButton = (Button) tutoOverflow.findViewById(R.id.next_target);
                        nextButton.setOnClickListener(showNextTarget);

                        Button searchNextButton = (Button) tutoSearch.findViewById(R.id.next_target);
                        searchNextButton.setOnClickListener(showNextTarget);

                        doneButton.setOnClickListener(showNextTarget);

                    }
                });
    }

    /**
     * Resets the query and collapses the search field; the list itself is not reloaded here.
     */
    public void clearSearch() {
        query = "";
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    /**
     * Removes the clear item, reloads the unfiltered list from page 1, then resets the search and
     * rebuilds the menu.
     */
    public void clearSearchAndMenu() {
        menu.removeItem(clearMenuItemId);
        reloadContacts();
        clearSearch();
        getActivity().invalidateOptionsMenu();
    }


    /**
     * progressBar is only set once the progress row's holder is created, so these calls do nothing
     * before that.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the count title to the tab at index 1 of the activity's tab layout, and skips it if
     * that tab does not exist.
     */
    public void updateTabCount() {
        String countTitle = getCountTitle();

        TabLayout.Tab tabSelected = ((PrincipalTabs) getActivity()).tabLayout.getTabAt(1);
        if (tabSelected != null) {
            tabSelected.setText(countTitle);
        }
    }

    private void setupSelectionTracker() {
        // Keys are the rows' "person2__id" strings, mapped to and from adapter positions through
        // the current items, so a selection follows people rather than positions; indexOf yields
        // -1 for a key no longer in the list.
        selectionTracker = new SelectionTracker.Builder(
                "my-selection-id",
                recyclerView,
                new ItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED) {
                    @Override
                    public int getPosition(Object key) {
                        return positionOf((String) key);
                    }

                    @Override
                    public String getKey(int position) {
                        return (String) AppUtils.getStringList(adapter.items, "person2__id").get(position);
                    }

                    public int positionOf(String key) {
                        return AppUtils.getStringList(adapter.items, "person2__id").indexOf(key);
                    }
                },
                new ContactSelectionHelper(recyclerView),
                StorageStrategy.createStringStorage())
                .withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build();

        // Each change in selection invalidates the menu so the counter and the toolbar mode follow
        // it.
        selectionTracker.addObserver(new SelectionTracker.SelectionObserver() {
            @Override
            public void onItemStateChanged(Object item, boolean selected) {
                setItemSelected((String) item, selected);
            }

            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onSelectionRefresh() {
                super.onSelectionRefresh();
            }

            @Override
            public void onSelectionRestored() {
                super.onSelectionRestored();
            }


            public void setItemSelected(String item, boolean status) {
                super.onItemStateChanged(item, status);
            }
        });
    }

    /**
     * Only the positive button deletes; the negative button just lets the dialog close.
     */
    private DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    deleteAllContacts();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Asks for confirmation before deleting the whole current list, naming it in lower case, e.g.
     * "contacts".
     */
    public void confirmDelete() {
        String list = shared.getString("current_list", "contact");
        String listText = list.equals("contact") ? getString(R.string.contacts) : getString(R.string.friends);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.areYouSureDeletePeople, listText.toLowerCase()))
                .setPositiveButton(getString(R.string.yes), confirmDeleteListener)
                .setNegativeButton("No", confirmDeleteListener)
                .show();
    }

    /**
     * Empties the list locally, asks the server to delete every relationship of the current type
     * for this user, and zeroes the shared count.
     */
    private void deleteAllContacts() {
        clearList();

        Map<String, Object> params = new HashMap<>();
        params.put("from_username", username);
        params.put("type_relationship", shared.getString("current_list", "contact"));

        ApiClient.sendRequest(context, params, "delete_all_relationships");
        totalCount = 0;
        updateTabCount();
    }

    /**
     * Picks the contacts or the friends format for totalCount according to the current list.
     */
    private String getCountTitle() {
        String listNow = shared.getString("current_list", "contact");

        if (listNow.equals("contact")) {
            return getString(R.string.contacts_count, totalCount);
        } else {
            return getString(R.string.friends_count, totalCount);
        }
    }
    @Override
    public void onDestroy() {
        // Pairs the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(contactsUpdateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(chatsUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Only ACTION_SEARCH intents are handled: the query is stored, the menu is invalidated, and
     * the list is emptied and page reset before the first filtered page is requested.
     */
    public void handleSearchIntent(Intent intent){

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            getActivity().invalidateOptionsMenu();
            clearList();
            filterContacts();

            // The clear item may already exist from onPrepareOptionsMenu, so it is added only once
            // under clearMenuItemId.
            if (menu.findItem(clearMenuItemId) == null) {
                MenuItem clearItem = menu.add(Menu.NONE, clearMenuItemId, Menu.NONE, getString(R.string.clear));
                clearItem.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // The widget is collapsed but still holds the query text.
            searchView.setIconified(true);
            searchView.setQuery(query, false);
        }
    }

    public void scrollToTop(){
        // Posted so the scroll runs after any pending layout, e.g. right after new data was set.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    public void clearList(){

        // oldSize is fixed before the loop because the array shrinks with each removal; with 4
        // rows, testing against the live length would stop after 2 removals. The array is emptied
        // in place, so the adapter keeps the same JSONArray object.
        final int oldSize = adapter.items.length();

        for(int i=0; i<oldSize; i++){
            adapter.items.remove(0);
        }

        page = 1;
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Empties the list and loads page 1 with progress and reset, then redraws the tab title from
     * the current count before any reply updates it.
     */
    public void reloadContacts() {
        clearList();
        loadContacts(true, true);
        updateTabCount();
    }

    /**
     * Shows one row per JSON object in items plus one trailing progress row. It is an inner class
     * so it reads and updates the fragment's page, query, totalCount, progressBar and selection
     * state.
     */
    public class ContactsAdapter extends RecyclerView.Adapter {

        private final int contactViewType;
        /**
         * A separate preferences file holding the last message text per chat id, apart from the
         * fragment's default preferences.
         */
        private SharedPreferences shared;
        public JSONArray items;

        public ContactsAdapter(Context context, JSONArray items) {
            contactViewType = 1;
            this.items = items;
            shared = context.getSharedPreferences(PreferenceKeys.LAST_MESSAGES, Context.MODE_PRIVATE);
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {

            public ImageView avatar;
            public TextView usernameText;
            public TextView newMsgBadge;
            public TextView lastMsgText;
            public TextView removedMsgText;
            public TextView beCarefulText;
            public TextView whatIsThisText;
            public View rootView;

            /**
             * For the progress row only the progress bar is looked up, and it is stored in the
             * fragment's progressBar field so showProgress and hideProgress can reach it.
             */
            public ContactViewHolder(View view, int viewType) {
                super(view);
                rootView = view;
                if (viewType != progressViewType) {
                    avatar = (ImageView) view.findViewById(R.id.img);
                    newMsgBadge = (TextView) view.findViewById(R.id.newMsg);
                    usernameText = (TextView) view.findViewById(R.id.username);
                    lastMsgText = (TextView) view.findViewById(R.id.msg);
                    removedMsgText = (TextView) view.findViewById(R.id.wasRemovedMsg);
                    beCarefulText = (TextView) view.findViewById(R.id.beCareful);
                    whatIsThisText = (TextView) view.findViewById(R.id.whatIsThis);
                } else {
                    progressBar = (ProgressBar) view.findViewById(R.id.progressBarSmall);
                }
            }

            void setActivatedState(boolean isActivated) {
                rootView.setActivated(isActivated);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + usernameText.getText();
            }

            /**
             * Pairs the holder's current position with that row's person id; for the progress row
             * the index is past the end, getJSONObject throws, and null is returned.
             */
            public ItemDetailsLookup.ItemDetails getItemKey() {
                try {
                    return new ContactItemKey(getBindingAdapterPosition(), items.getJSONObject(getBindingAdapterPosition()).getString("person2__id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Sets the progress row's height, or binds a contact row's avatar, name, warning, last
         * message, badge, selection state and click handlers, and starts loading the next page
         * when the last contact is bound.
         */
        public void bindContact(final ContactViewHolder holder, final int position) {
            if(getItemViewType(position) == progressViewType){
                ViewGroup.LayoutParams params;

                // the progress row fills the list while it is still empty
                if(getItemCount() == 1){
                    params = holder.rootView.getLayoutParams();
                    // 325 dp converted to pixels for this screen's density.
                    params.height = (int)AppUtils.dpToPx(325.0F, holder.rootView.getContext());

                }else{
                    params = holder.rootView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                holder.rootView.setLayoutParams(params);
            }else{
                try {
                    // A missing required key throws JSONException and leaves the row partly bound;
                    // only "reputation" has a default, 0.
                    final boolean wasDisliked = items.getJSONObject(position).getBoolean("wasDisliked");
                    final boolean wasLiked = items.getJSONObject(position).getBoolean("wasLiked");
                    final String name = items.getJSONObject(position).getString("person2__name");
                    final String username = items.getJSONObject(position).getString("person2__user__username");
                    final boolean isNewMessage = items.getJSONObject(position).getBoolean("is_new_message");
                    final int idFriend = items.getJSONObject(position).getInt("person2__id");
                    final String idChat = items.getJSONObject(position).getString("friend_chat");
                    final String gender = items.getJSONObject(position).getString("person2__gender");
                    final int reputation = items.getJSONObject(position).optInt   ("reputation", 0);
                    final String picture = items.getJSONObject(position).getString("person2__profile_picture_thumb");
                    AppUtils.loadPictureInto(picture, getActivity(), holder.avatar, reputation, gender);

                    items.getJSONObject(position).getString("friend_chat__info_last_msg");


                    // A reputation of -2 or lower shows the warning and the link that explains it;
                    // e.g. -1 hides both.
                    if(reputation <= -2){
                        holder.beCarefulText.setVisibility(View.VISIBLE);
                        holder.whatIsThisText.setVisibility(View.VISIBLE);
                        holder.whatIsThisText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), Alert.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                intent.putExtra("title", getString(R.string.whatIsThis));
                                intent.putExtra("message", getString(R.string.badReputation));
                                startActivity(intent);
                            }
                        });
                    }else{
                        // The warning views are reset for other rows because a holder can be bound
                        // again after the data changes.
                        holder.beCarefulText.setVisibility(View.GONE);
                        holder.whatIsThisText.setVisibility(View.GONE);
                    }

                    // Stored names are Base64 and are decoded for display; an empty name falls
                    // back to the plain username.
                    final String nameNow =  name.isEmpty() ? username : AppUtils.decodeBase64(name);
                    holder.usernameText.setText(nameNow);

                    // The saved last message for this chat decides the preview: either removal
                    // text shows the removed-message line, other text is shown as the message, and
                    // no saved text hides both lines.
                    if(shared.getString(idChat, "").equals(getString(R.string.youRemovedMsg))){
                        holder.removedMsgText.setVisibility(View.VISIBLE);
                        holder.lastMsgText.setVisibility(View.GONE);
                        holder.removedMsgText.setText(getString(R.string.youRemovedMsg));

                    }else if(shared.getString(idChat, "").equals(getString(R.string.removedMsg))){

                        holder.removedMsgText.setVisibility(View.VISIBLE);
                        holder.lastMsgText.setVisibility(View.GONE);
                        holder.removedMsgText.setText(getString(R.string.removedMsg));

                    }else{
                        if(!shared.getString(idChat, "").isEmpty()) {
                            holder.removedMsgText.setVisibility(View.GONE);
                            holder.lastMsgText.setVisibility(View.VISIBLE);
                            holder.lastMsgText.setText(shared.getString(idChat, ""));
                        }else{
                            holder.lastMsgText.setVisibility(View.GONE);
                            holder.lastMsgText.setText("");
                            holder.removedMsgText.setVisibility(View.GONE);
                        }
                    }

                    // The badge is hidden first and shown only for an unread row, so a holder
                    // bound again never keeps a stale badge.
                    holder.newMsgBadge.setVisibility(View.GONE);

                    if(isNewMessage){
                        holder.newMsgBadge.setVisibility(View.VISIBLE);
                    }

                    // The lookup uses the same string key as the selection key provider.
                    holder.setActivatedState(selectionTracker.isSelected(items.getJSONObject(position).getString("person2__id")));

                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // ChatActivity gets the name Base64-encoded in both cases: the
                                // stored name as it is, or the username encoded when there is no
                                // name.
                                openChat(idFriend, username, items.getJSONObject(position).getString("person2__profile_picture_thumb"),
                                    name.isEmpty() ? AppUtils.encodeBase64(username) : name, idChat, wasDisliked, wasLiked, gender, reputation);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the friend's username, the own username and the row position.
                            AppUtils.requestProfileInfo(username, ContactsFragment.this.username, position, getActivity());
                        }
                    });

                    // binding the last item requests the next page, if any
                    if(position == items.length() - 1){

                        // E.g. totalCount 45 and pageSize 20 give ceil(2.25) = 3 pages: binding
                        // the last row loads page 2, then page 3, and at page 3 nothing more is
                        // requested. The request goes to the filtered or the plain endpoint to
                        // match the active search.
                        if(page < Math.ceil((double)totalCount / pageSize)){
                            page++;
                            if(query.isEmpty()){
                                loadContacts(true, false);
                            }else{
                                filterContacts();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The progress row uses its own layout; every other view type gets a contact row.
            if (viewType == progressViewType) {
                RelativeLayout item = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progressdialogs, parent, false);
                return new ContactViewHolder(item, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_contacts, parent, false);
                return new ContactViewHolder(view, viewType);
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the progress row, so an empty list still has one item.
            return items.length() + 1;
        }
        @Override
        public int getItemViewType(int position) {
            // Only the last position maps to progressViewType (-1). Every other row gets its own
            // position as its view type, which is never negative, so onCreateViewHolder inflates a contact row
            // for any value other than -1.
            return position == getItemCount() - 1 ? progressViewType : position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindContact((ContactViewHolder) holder, position);
        }

        /**
         * Starts the chat with everything it needs passed as extras, using contactRequest as the
         * request code.
         */
        private void openChat(int idFriend, String usernameFriend, String picture, String nameFriend,
                String idChat, boolean wasDisliked, boolean wasLiked, String gender, int reputation){

            Intent intent = new Intent(getActivity(), ChatActivity.class);

            intent.putExtra("gender", gender);
            intent.putExtra("reputation", reputation);
            intent.putExtra("id_friend", idFriend);
            intent.putExtra("usernameFriend", usernameFriend);
            intent.putExtra("picture", picture);
            intent.putExtra("nameFriend", nameFriend);
            intent.putExtra("idChat", idChat);
            intent.putExtra("wasDisliked", wasDisliked);
            intent.putExtra("wasLiked", wasLiked);

            startActivityForResult(intent, contactRequest);
        }
    }


    @Override
    public void onResume() {
        // Preferences are reloaded; if needUpdateChats is set, the activity refreshes its tabs and
        // the flag is cleared so this happens once per flag.
        shared = PreferenceManager.getDefaultSharedPreferences(context);

        if(shared.getBoolean("needUpdateChats", false)) {
            ((PrincipalTabs)getActivity()).refreshTabs(false, true);
            clearNeedUpdateFlag();
        }


        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll state goes to listState while the selection goes into the Bundle, which
        // onCreateView restores.
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        selectionTracker.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);

    }
}
