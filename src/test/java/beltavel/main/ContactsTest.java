/*
 * Drives the Contacts tab of the logged-in tabs screen against a PeerDevice server, checking both
 * what the screen shows and what the server then holds. Each test signs users up on the peer,
 * relates them to "me", logs in and selects tab 1 before acting on it. Server state is read back
 * through call(...) queries, either directly or through the list helper. Because the app works
 * asynchronously, most checks go through AppHost.waitUntil or waitShown rather than plain
 * assertions, and tearDown stops the app's services after each test.
 */
package beltavel.main;

import static beltavel.main.TabsHost.call;
import static beltavel.main.TabsHost.names;
import static beltavel.main.TabsHost.page;
import static beltavel.main.TabsHost.relate;
import static beltavel.main.TabsHost.row;
import static beltavel.main.TabsHost.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;
import contactlist.ContactsFragment;

/** The Contacts tab: list, sort, search, open a chat; select to move or block; delete; empty page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class ContactsTest {

    /**
     * Runs after every test, passed or failed, so services started by one login do not carry over
     * into the next test.
     */
    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    /**
     * Returns the row showing the username in the Contacts page, or null when that user is not
     * listed; the search check below relies on that null.
     */
    private static View contact(PrincipalTabs tabs, String username) {
        return row(page(tabs, ContactsFragment.class), username);
    }

    @Test
    public void tutorialWalksItsTargetsOnce() throws Exception {
        // try-with-resources closes the peer even when an assertion fails inside the block.
        try (PeerDevice peer = new PeerDevice("contacts")) {
            PrincipalTabs tabs = AppHost.logIn(peer.signUp("me"), "pw1");
            TabsHost.select(tabs, 1);
            // Lets the tab's queued work run; the flag is already set once the tutorial has been
            // shown, before any of its steps is tapped.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(tabs).getBoolean("isDoneTutoContactlist", false));
            // One tap per tutorial target; the three taps walk the whole tutorial.
            for (int i = 0; i < 3; i++) tabs.getWindow().getDecorView().findViewById(R.id.next_target).performClick();
            // Advances the main looper's clock by two seconds so the closing of the last step
            // finishes before the view is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(tabs.getWindow().getDecorView().findViewById(R.id.next_target));
            // Leaving the tab and coming back must not start the tutorial again, because the flag
            // is already set.
            TabsHost.select(tabs, 0);
            TabsHost.select(tabs, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(tabs.getWindow().getDecorView().findViewById(R.id.next_target));
        }
    }

    @Test
    public void listSortSearchAndOpenChat() throws Exception {
        try (PeerDevice peer = new PeerDevice("contacts")) {
            String me = peer.signUp("me"), a = peer.signUp("ca"), b = peer.signUp("cb");
            relate(peer, me, a);
            // Looks up the id "me" has in a's profile view; send_msg needs it to address the
            // message from a to "me".
            Object myId = call(peer, "get_info_profile", "from_username", a, "to_username", me).get("idFriend");
            // Leaves "me" with one unread message from a. b is related afterwards, so b's chat is
            // the newer one.
            call(peer, "send_msg", "username", a, "idFriend", myId, "type_message", 1, "text_msg", "hi", "timestamp", "1");
            relate(peer, me, b);
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            TabsHost.select(tabs, 1);
            // By unread messages first (the default): a wrote, b's chat is newer.
            AppHost.waitUntil("by unread", () -> TabsHost.above(page(tabs, ContactsFragment.class), a, b));
            // The new-message marker is visible only on a's row.
            assertTrue(contact(tabs, a).findViewById(R.id.newMsg).isShown());
            // The tab title carries the contact count, here 2 for a and b.
            assertEquals(tabs.getString(R.string.contacts_count, 2), tabs.tabLayout.getTabAt(1).getText().toString());

            TabsHost.menu(tabs, R.id.byLastUpdate);
            AppHost.waitUntil("by last update", () -> TabsHost.above(page(tabs, ContactsFragment.class), b, a));

            // Searching for a must hide b while still showing a.
            TabsHost.search(tabs, a);
            AppHost.waitUntil("search", () -> contact(tabs, b) == null && contact(tabs, a) != null);
            tabs.onBackPressed(); // leaves the search
            waitShown(tabs, ContactsFragment.class, a, b);

            // Tapping a contact starts ChatActivity with the friend's username and a chat id as
            // extras.
            contact(tabs, a).performClick();
            Intent chat = AppHost.waitForStart(ChatActivity.class);
            assertEquals(a, chat.getStringExtra("usernameFriend"));
            assertNotNull(chat.getStringExtra("idChat"));
        }
    }

    @Test
    public void selectToMoveAndBlockThenDeleteToTheEmptyPage() throws Exception {
        try (PeerDevice peer = new PeerDevice("contacts")) {
            // Three contacts, so that after moving two of them exactly one stays in the contact
            // list.
            String me = peer.signUp("me"), a = peer.signUp("ca"), b = peer.signUp("cb"), c = peer.signUp("cc");
            for (String u : new String[] {a, b, c}) relate(peer, me, u);
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            TabsHost.select(tabs, 1);
            waitShown(tabs, ContactsFragment.class, a, b, c);

            // The first press passes true and the second false; the toolbar counter then reads 2
            // for the two selected rows.
            TabsHost.press(contact(tabs, a), true);
            TabsHost.press(contact(tabs, b), false);
            assertEquals("2", ((TextView) tabs.toolbar.findViewById(R.id.counterSelections)).getText().toString());
            tabs.onBackPressed(); // leaves the selection
            // The counter view leaves the toolbar once the selection is over.
            AppHost.waitUntil("selection left", () -> tabs.toolbar.findViewById(R.id.counterSelections) == null);
            TabsHost.press(contact(tabs, a), true);
            TabsHost.press(contact(tabs, b), false);
            // Moves the two selected contacts to the friend list; the server check that follows
            // waits for the move to land.
            tabs.toolbar.findViewById(R.id.changeListSelected).performClick();
            AppHost.waitUntil("moved", () -> list(peer, me, "friend").containsAll(List.of(a, b)));
            // Only c stays in the contact list after a and b move.
            assertEquals(List.of(c), list(peer, me, "contact"));

            // Switches the tab to the friend list, whose title then reads friends_count with 2.
            TabsHost.menu(tabs, R.id.changeList);
            waitShown(tabs, ContactsFragment.class, a, b);
            assertEquals(tabs.getString(R.string.friends_count, 2), tabs.tabLayout.getTabAt(1).getText().toString());
            TabsHost.press(contact(tabs, a), true);
            tabs.toolbar.findViewById(R.id.blockSelected).performClick();
            // Blocking a removes it from the friends, leaving only b, and puts it in the server's
            // blocked list.
            AppHost.waitUntil("blocked", () -> list(peer, me, "friend").equals(List.of(b)));
            assertTrue(names(call(peer, "getBlockedPeople", "username", me), "user__username").contains(a));

            // Back to the contact list, which now holds only c.
            TabsHost.menu(tabs, R.id.changeList);
            waitShown(tabs, ContactsFragment.class, c);
            TabsHost.menu(tabs, R.id.deleteList);
            TabsHost.confirm();
            // Deleting the list empties the contact list on the server.
            AppHost.waitUntil("deleted", () -> list(peer, me, "contact").isEmpty());
            // Forces a reload so the page reflects the emptied list and shows its noContacts
            // message.
            pullToRefresh(page(tabs, ContactsFragment.class));
            AppHost.waitUntil("empty page", () -> tabs.getString(R.string.noContacts).equals(TabsHost.emptyMessage(tabs, 1)));
        }
    }

    /**
     * Reads one of the user's lists (such as "contact" or "friend") from the server as usernames;
     * any checked exception becomes an AssertionError, so waitUntil conditions can call it without
     * their own try block.
     */
    private static List<Object> list(PeerDevice peer, String me, String type) {
        try {
            return names(call(peer, "getContacts", "username", me, "typeList", type), "person2__user__username");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Pull to refresh: what the layout calls once the user's pull has settled (Robolectric draws no frames). */
    private static void pullToRefresh(View layout) throws Exception {
        // Reads the private listener by reflection. A renamed field throws NoSuchFieldException,
        // and a layout that is not a SwipeRefreshLayout makes Field.get throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
