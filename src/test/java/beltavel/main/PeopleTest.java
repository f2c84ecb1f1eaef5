/*
 * Exercises the People tab of PrincipalTabs with real accounts. One PeerDevice signs up the viewer
 * and other people, sets their flags and relations through backend calls, and later reads the
 * backend's lists to confirm what the app sent. TabsHost helpers search, open menus and wait for
 * rows in the PeopleFragment page, which fills asynchronously. One test covers browsing, search,
 * invitations and opening a profile; the other covers blocked-people mode, unblocking and clearing
 * the list.
 */
package beltavel.main;

import static beltavel.main.TabsHost.call;
import static beltavel.main.TabsHost.names;
import static beltavel.main.TabsHost.page;
import static beltavel.main.TabsHost.person;
import static beltavel.main.TabsHost.row;
import static beltavel.main.TabsHost.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.ProfileDetailActivity;
import contactlist.PeopleFragment;

/** The People tab: browse, search, invite and open a profile; the blocked people mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class PeopleTest {

    @After
    public void tearDown() {
        // Stops services after every test so one test's login does not answer for the next.
        AppHost.stopServices();
    }

    @Test
    public void browseSearchInviteAndOpenProfile() throws Exception {
        // One peer session serves the whole test, both to set the accounts up and to check the
        // backend afterwards.
        try (PeerDevice peer = new PeerDevice("people")) {
            // a, b and c all get age 17 and country Chile, the country the viewer's own profile
            // gets just below.
            String me = peer.signUp("me"), a = person(peer, "pa", "female", 17, "Chile"), b = person(peer, "pb", "male", 17, "Chile"),
                    c = person(peer, "pc", "male", 17, "Chile");
            // Only c refuses invitations; the add-button checks further down rely on this.
            call(peer, "disableInvitations", "username", c, "disableInv", true);
            // A complete profile, so the tabs stay (an incomplete one is sent to the editor).
            call(peer, "update_profile", "username", me, "name", AppUtils.encodeBase64("Me"), "country", AppUtils.encodeBase64("Chile"));
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            // Waits for a and b to show in the People page before searching.
            waitShown(tabs, PeopleFragment.class, a, b);

            // Searching a's full username must drop b, which is polled, and keep a.
            TabsHost.search(tabs, a);
            AppHost.waitUntil("search", () -> row(page(tabs, PeopleFragment.class), b) == null);
            waitShown(tabs, PeopleFragment.class, a);
            // A username with "nobody" in front matches no one: the empty-search toast appears and
            // a's row is gone.
            TabsHost.search(tabs, "nobody" + a);
            AppHost.waitUntil("empty search", () -> tabs.getString(R.string.peopleSearchEmpty).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(row(page(tabs, PeopleFragment.class), a));
            // Back must close the search rather than the activity, so the tabs stay and the full
            // list returns.
            tabs.onBackPressed(); // leaves the search first
            assertFalse(tabs.isFinishing());
            waitShown(tabs, PeopleFragment.class, a, b);

            // c takes no invitations: a tap says so, a long press sends nothing.
            waitShown(tabs, PeopleFragment.class, c);
            // A plain click on c's add button only shows the disabledInvitation toast; the long
            // press after it must send nothing, which is checked against c's requests at the end
            // of this block.
            row(page(tabs, PeopleFragment.class), c).findViewById(R.id.btnAdd).performClick();
            assertEquals(tabs.getString(R.string.disabledInvitation), ShadowToast.getTextOfLatestToast());
            row(page(tabs, PeopleFragment.class), c).findViewById(R.id.btnAdd).performLongClick();
            waitShown(tabs, PeopleFragment.class, b);
            // The long press on b's add button sends the request. The toast shows at once, while
            // the backend's request list is polled.
            row(page(tabs, PeopleFragment.class), b).findViewById(R.id.btnAdd).performLongClick();
            assertEquals(tabs.getString(R.string.requestSent), ShadowToast.getTextOfLatestToast());
            AppHost.waitUntil("invitation", () -> invited(peer, b).contains(me));
            // Checked only after b's request arrived, so c's long press has had the same time to
            // reach the backend if it sent anything.
            assertFalse(invited(peer, c).contains(me));

            waitShown(tabs, PeopleFragment.class, a);
            row(page(tabs, PeopleFragment.class), a).performClick();
            // Clicking a's row starts ProfileDetailActivity with the profile as a JSON string in
            // the data extra.
            assertTrue(AppHost.waitForStart(ProfileDetailActivity.class).getStringExtra("data").contains("\"username\":\"" + a + "\""));
        }
    }

    @Test
    public void blockedPeopleSearchUnblockAndClear() throws Exception {
        try (PeerDevice peer = new PeerDevice("blocked")) {
            String me = peer.signUp("me"), b = person(peer, "bb", "male", 17, "Chile"), c = person(peer, "bc", "male", 17, "Chile"),
                    d = person(peer, "bd", "male", 17, "Chile");
            // b and c each send the viewer a request that the viewer refuses with accepted false,
            // which blocks them; d gets no relation and stays in the normal list.
            for (String u : new String[] {b, c}) {
                call(peer, "sendRequest", "from_username", u, "to_username", me);
                call(peer, "update_list_requests", "from_username", me, "to_username", u, "accepted", false);
            }
            call(peer, "disableInvitations", "username", b, "disableInv", true); // still unblockable
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            waitShown(tabs, PeopleFragment.class, d);

            // Switches the People page into blocked-people mode; the action bar title then reads
            // blocked_people.
            TabsHost.menu(tabs, R.id.blocked_people);
            waitShown(tabs, PeopleFragment.class, b, c);
            assertEquals(tabs.getString(R.string.blocked_people), tabs.getSupportActionBar().getTitle());
            TabsHost.search(tabs, c);
            AppHost.waitUntil("search", () -> row(page(tabs, PeopleFragment.class), b) == null);
            waitShown(tabs, PeopleFragment.class, c);
            // After TabsHost.menu with 1, both b and c are listed again, so the search no longer
            // filters.
            TabsHost.menu(tabs, 1);
            waitShown(tabs, PeopleFragment.class, b, c);

            waitShown(tabs, PeopleFragment.class, b);
            // The long press on b's unblock button runs the unblock; an alert follows, and after
            // that only c is still blocked on the backend.
            View unblock = row(page(tabs, PeopleFragment.class), b).findViewById(R.id.btnUnblock);
            assertTrue(unblock.isShown());
            unblock.performLongClick();
            AppHost.waitForStart(Alert.class);
            AppHost.waitUntil("unblocked", () -> blocked(peer, me).equals(java.util.List.of(c)));

            // Clearing the blocked list goes through the confirmation dialog; afterwards the
            // backend lists nobody.
            TabsHost.menu(tabs, R.id.clearBlockedList);
            TabsHost.confirm();
            AppHost.waitUntil("cleared", () -> blocked(peer, me).isEmpty());

            // The home button leaves blocked mode: the title no longer reads blocked_people, and b
            // and c show again in the normal list since neither is blocked.
            assertTrue(shadowOf(tabs).clickMenuItem(android.R.id.home));
            waitShown(tabs, PeopleFragment.class, b, c);
            assertFalse(tabs.getString(R.string.blocked_people).equals(tabs.getSupportActionBar().getTitle()));
        }
    }

    /**
     * The usernames of everyone who sent user a request, read under the reply's
     * fromp__user__username key. Checked exceptions become AssertionError so the helper can be
     * polled from waitUntil's lambda.
     */
    private static java.util.List<Object> invited(PeerDevice peer, String user) {
        try {
            return names(call(peer, "getRequests", "username", user), "fromp__user__username");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Compared as a whole list, so after b is unblocked it must be exactly [c], and after clearing
     * it must be empty.
     */
    private static java.util.List<Object> blocked(PeerDevice peer, String me) {
        try {
            return names(call(peer, "getBlockedPeople", "username", me), "user__username");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
