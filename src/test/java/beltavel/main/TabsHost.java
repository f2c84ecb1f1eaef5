package beltavel.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import beltavel.main.main.PrincipalTabs;

/** What the tab tests share: other users set up through the backend, and the tabs' lists. */
final class TabsHost {
    private TabsHost() {
    }

    /** Params from key, value pairs. */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Calls a command and returns the reply's response map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> call(PeerDevice peer, String command, Object... kv) throws Exception {
        return (Map<String, Object>) peer.call(command, params(kv)).get("response");
    }

    /** The usernames in a list reply's data under the given key. */
    @SuppressWarnings("unchecked")
    static List<Object> names(Map<String, Object> reply, String key) {
        List<Object> l = new ArrayList<>();
        for (Object row : (List<Object>) reply.get("data")) l.add(((Map<String, Object>) row).get(key));
        return l;
    }

    /** A new user whose profile has the gender, age and country (text in Base64, as the app sends). */
    static String person(PeerDevice peer, String prefix, String gender, int age, String country) throws Exception {
        String u = peer.signUp(prefix);
        call(peer, "update_profile", "username", u, "gender", gender,
                "birthdate", (Calendar.getInstance().get(Calendar.YEAR) - age) + "/01/01",
                "country", Base64.encodeToString(country.getBytes(), Base64.DEFAULT));
        return u;
    }

    /** Makes two users contacts (both invite). */
    static void relate(PeerDevice peer, String a, String b) throws Exception {
        call(peer, "sendRequest", "from_username", a, "to_username", b);
        call(peer, "sendRequest", "from_username", b, "to_username", a);
    }

    /** The view of the tabs' page showing a fragment of the given class, or null. */
    static View page(PrincipalTabs tabs, Class<? extends Fragment> type) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        return null;
    }

    /** The message of the empty page shown in the tab, or null. */
    static String emptyMessage(PrincipalTabs tabs, int tab) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof PrincipalTabs.EmptyListFragment && f.getArguments().getInt("tab") == tab && f.getView() != null)
                return ((TextView) f.getView().findViewById(R.id.emptyMessage)).getText().toString();
        return null;
    }

    static void select(PrincipalTabs tabs, int tab) {
        tabs.tabLayout.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row (or other view) showing the text, or null. */
    static View row(View root, String text) {
        if (root == null) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            View v = root;
            while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v.getParent() instanceof RecyclerView ? v : root;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits until each text has been seen in the page, scrolling its list to look further down. */
    static void waitShown(PrincipalTabs tabs, Class<? extends Fragment> type, String... texts) {
        java.util.Set<String> left = new java.util.HashSet<>(java.util.Arrays.asList(texts));
        AppHost.waitUntil(String.join(",", texts), () -> {
            View page = page(tabs, type);
            left.removeIf(t -> row(page, t) != null);
            RecyclerView list = page == null ? null : page.findViewById(R.id.recyclerview);
            if (!left.isEmpty() && list != null) {
                if (list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
                else list.scrollToPosition(0);
            }
            return left.isEmpty();
        });
    }

    /** The search the SearchView hands to the searchable activity (the host has no searchable info). */
    static void search(Activity activity, String query) {
        new Instrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** A tap, or a long press, on a list row through the list's touch handling. */
    static void press(View row, boolean longPress) {
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the toolbar's menu, as a tap on it does. */
    static void menu(PrincipalTabs tabs, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (!tabs.toolbar.getMenu().performIdentifierAction(id, 0)) throw new AssertionError("no menu item " + id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item with the text in the list dialog on screen. */
    static void pick(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(item)) list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the page shows both texts, the first one higher up. */
    static boolean above(View page, String first, String second) {
        View a = row(page, first), b = row(page, second);
        return a != null && b != null && a.getY() < b.getY();
    }

    /** Answers yes in the dialog on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
