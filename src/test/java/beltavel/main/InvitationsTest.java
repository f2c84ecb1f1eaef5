/*
 * Drives the Invitations tab (tab 2) against a PeerDevice server, with requests sent by other
 * users before "me" logs in. The first test covers paging, the first-visit tutorial, search while
 * a new invitation arrives, and accepting and blocking by long press, checking the tab title's
 * count as it goes. The second test covers sorting by last connection and by reputation, then
 * declining all. Server effects are read back with call(...) queries.
 */
package beltavel.main;

import static beltavel.main.TabsHost.call;
import static beltavel.main.TabsHost.names;
import static beltavel.main.TabsHost.page;
import static beltavel.main.TabsHost.person;
import static beltavel.main.TabsHost.row;
import static beltavel.main.TabsHost.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import beltavel.main.main.PrincipalTabs;
import contactlist.ContactsFragment;
import contactlist.InvitationsFragment;

/** The Invitations tab: list, tutorial, search, accept, block, sort and decline all. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class InvitationsTest {

    /**
     * Runs after every test, passed or failed.
     */
    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    /**
     * Title of the third tab, which carries the invitation count.
     */
    private static String invitationsTab(PrincipalTabs tabs) {
        return tabs.tabLayout.getTabAt(2).getText().toString();
    }

    @Test
    public void listPagesTutorialSearchAcceptAndBlock() throws Exception {
        try (PeerDevice peer = new PeerDevice("invitations")) {
            String me = peer.signUp("me"), first = null;
            for (int i = 0; i < 20; i++) { // one page is 20: the first invitation comes on page 2
                String u = peer.signUp("if");
                call(peer, "sendRequest", "from_username", u, "to_username", me);
                // Keeps the earliest sender, who is listed only once the second page loads.
                if (first == null) first = u;
            }
            String a = person(peer, "ia", "female", 30, "Peru"), b = person(peer, "ib", "male", 30, "Peru");
            for (String u : new String[] {a, b}) call(peer, "sendRequest", "from_username", u, "to_username", me);
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            TabsHost.select(tabs, 2);
            waitShown(tabs, InvitationsFragment.class, a, b);
            // 20 early invitations plus those from a and b make 22.
            assertEquals(tabs.getString(R.string.invitations_count, 22), invitationsTab(tabs));

            // First visit: the tutorial walks through its four targets once.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(tabs).getBoolean("isDoneTutoRequestlist", false));
            // One tap per target; four taps walk the whole tutorial.
            for (int i = 0; i < 4; i++) tabs.getWindow().getDecorView().findViewById(R.id.next_target).performClick();
            // Advances the clock two seconds so the last step's closing completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(tabs.getWindow().getDecorView().findViewById(R.id.next_target));

            // Searching for b must hide a.
            TabsHost.search(tabs, b);
            AppHost.waitUntil("search", () -> row(page(tabs, InvitationsFragment.class), a) == null);
            waitShown(tabs, InvitationsFragment.class, b);
            // An invitation that arrives during the search keeps the list to the search.
            NotificationManager shown = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
            // Counts the notifications already shown, so the wait below notices exactly the new
            // one.
            int before = shadowOf(shown).getAllNotifications().size();
            call(peer, "sendRequest", "from_username", peer.signUp("ic"), "to_username", me);
            AppHost.waitUntil("new invitation", () -> shadowOf(shown).getAllNotifications().size() > before);
            // needUpdateRequest goes false once the list has reloaded after the new invitation;
            // only then is the filtered list checked again.
            AppHost.waitUntil("reloaded", () -> !PreferenceManager.getDefaultSharedPreferences(tabs).getBoolean("needUpdateRequest", true));
            assertNull(row(page(tabs, InvitationsFragment.class), a));
            waitShown(tabs, InvitationsFragment.class, b);
            tabs.onBackPressed(); // leaves the search
            // Leaving the search shows the full list again, including the first sender from page
            // 2.
            waitShown(tabs, InvitationsFragment.class, first);
            waitShown(tabs, InvitationsFragment.class, a);

            // A long click on accept makes a a contact: a toast, a row in Contacts, and "me" in
            // a's contacts on the server.
            row(page(tabs, InvitationsFragment.class), a).findViewById(R.id.acceptButton).performLongClick();
            assertEquals(tabs.getString(R.string.acceptedFriend), ShadowToast.getTextOfLatestToast());
            waitShown(tabs, ContactsFragment.class, a);
            assertTrue(names(call(peer, "getContacts", "username", a), "person2__user__username").contains(me));

            waitShown(tabs, InvitationsFragment.class, b);
            // A long click on block removes b's row and puts b in the server's blocked list.
            row(page(tabs, InvitationsFragment.class), b).findViewById(R.id.BlockButton).performLongClick();
            AppHost.waitUntil("blocked", () -> row(page(tabs, InvitationsFragment.class), b) == null);
            assertTrue(names(call(peer, "getBlockedPeople", "username", me), "user__username").contains(b));
            // 22 plus the invitation from "ic" makes 23; accepting a and blocking b leave 21.
            assertEquals(tabs.getString(R.string.invitations_count, 21), invitationsTab(tabs));
        }
    }

    @Test
    public void sortAndDeclineAll() throws Exception {
        try (PeerDevice peer = new PeerDevice("invitations")) {
            String me = peer.signUp("me"), x = peer.signUp("ix"), a = person(peer, "ia", "female", 30, "Peru"),
                    b = person(peer, "ib", "male", 30, "Peru");
            // x relates to a and votes for a, which gives a the higher reputation used by the sort
            // below.
            TabsHost.relate(peer, x, a);
            call(peer, "update_vote", "from_username", x, "to_username", a, "is_positive_vote", true);
            for (String u : new String[] {a, b}) call(peer, "sendRequest", "from_username", u, "to_username", me);
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            TabsHost.select(tabs, 2);
            waitShown(tabs, InvitationsFragment.class, a, b);
            // By last connection first: b was seen last.
            assertTrue(TabsHost.above(page(tabs, InvitationsFragment.class), b, a));

            // Sorting by reputation puts a above b.
            TabsHost.menu(tabs, R.id.sortRequests);
            TabsHost.pick(tabs.getString(R.string.byReputation));
            AppHost.waitUntil("by reputation", () -> TabsHost.above(page(tabs, InvitationsFragment.class), a, b));

            TabsHost.menu(tabs, R.id.declineInvitations);
            // After confirming, a's row and the count drop at once, before the server is checked.
            TabsHost.confirm();
            assertNull(row(page(tabs, InvitationsFragment.class), a));
            assertEquals(tabs.getString(R.string.invitations_count, 0), invitationsTab(tabs));
            // The server's totalInvitations reaches 0 once the decline has arrived.
            AppHost.waitUntil("declined", () -> {
                try {
                    return ((Number) call(peer, "getRequests", "username", me).get("totalInvitations")).intValue() == 0;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }
}
