/*
 * Robolectric tests that use a PeerDevice to sign up several server users and call endpoints as
 * them, while the app is logged in as one of them. Each test then finds the resulting notification
 * by title and text in the shadow NotificationManager. Some tests also tap it: the content intent
 * opens SplashActivity, which forwards to the target screen. The PeerDevice is closed by
 * try-with-resources. Its name gets a nanoTime suffix, so each run's users are distinct. Display
 * names are set through update_profile and appear as the notification titles.
 */
package beltavel.main;

import static beltavel.main.PushMessagesTest.notification;
import static beltavel.main.TabsHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import beltavel.main.chat.ChatActivity;
import beltavel.main.common.SplashActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.ProfileDetailActivity;
import contactlist.InvitationsFragment;

/** Pushes other than messages: requests, acceptances, comments and votes; the settings that silence them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class PushNotificationsTest {

    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    @Test
    public void requestAcceptanceCommentAndVotesReachTheUserAndOpenTheirScreens() throws Exception {
        // The nanoTime suffix keeps this run's users apart from earlier runs.
        try (PeerDevice peer = new PeerDevice("pushes" + System.nanoTime())) {
            String me = peer.signUp("pm"), ana = named(peer, "pa", "Ana"), bea = named(peer, "pb", "Bea"), cid = named(peer, "pc", "Cid");
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            // Tab 2 holds InvitationsFragment, where incoming requests are listed.
            TabsHost.select(tabs, 2);
            call(peer, "sendRequest", "from_username", cid, "to_username", me);
            TabsHost.waitShown(tabs, InvitationsFragment.class, "Cid");
            // Cid gets the user's id from the profile lookup; blocking that id withdraws Cid's
            // pending request from the list.
            Object meId = call(peer, "get_info_profile", "from_username", cid, "to_username", me).get("idFriend");
            call(peer, "block_list_people", "username", cid, "idsPeople", List.of("" + meId));
            AppHost.waitUntil("withdrawn", () -> TabsHost.row(TabsHost.page(tabs, InvitationsFragment.class), "Cid") == null);
            call(peer, "sendRequest", "from_username", ana, "to_username", me);
            TabsHost.waitShown(tabs, InvitationsFragment.class, "Ana");
            // A request notification opens the sender's profile, not the user's own account.
            ProfileDetailActivity profile = tap(shown("Ana", R.string.new_request), ProfileDetailActivity.class);
            assertEquals(ana, new JSONObject(profile.getIntent().getStringExtra("data")).getString("username"));
            assertFalse(profile.isAccountProfile);

            call(peer, "sendRequest", "from_username", me, "to_username", bea);
            call(peer, "update_list_requests", "from_username", bea, "to_username", me, "accepted", true);
            // Bea accepting the user's request posts an accepted-invitation notification, which
            // opens the chat with Bea.
            ChatActivity chat = tap(shown("Bea", R.string.accepted_invitation), ChatActivity.class);
            assertEquals(bea, chat.getIntent().getStringExtra("usernameFriend"));

            call(peer, "update_list_requests", "from_username", me, "to_username", ana, "accepted", true);
            // Accepts Ana, then finds Ana's contact row by username and moves that person2__id
            // into the "friend" list.
            for (Object row : (List<?>) call(peer, "getContacts", "username", me).get("data"))
                if (ana.equals(((Map<?, ?>) row).get("person2__user__username")))
                    call(peer, "change_list", "username", me, "newList", "friend", "idsContacts", List.of("" + ((Map<?, ?>) row).get("person2__id")));
            call(peer, "save_comment", "username", ana, "friendUsername", me, "comment", b64("hola"));
            Notification comment = shown("Ana", R.string.new_comment);
            // The comment notification is posted under id 4, and tapping it removes it.
            assertNotNull(notification(4));
            profile = tap(comment, ProfileDetailActivity.class);
            // The comment notification opens the user's own account profile.
            assertTrue(profile.isAccountProfile);
            assertNull(notification(4));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
            call(peer, "update_vote", "from_username", ana, "to_username", me, "is_positive_vote", true);
            // Votes are checked through the likesUser and dislikesUser counts stored in
            // preferences. A negative vote from the same sender turns the like into a dislike:
            // likes 1→0, dislikes 0→1.
            AppHost.waitUntil("like", () -> prefs.getInt("likesUser", 0) == 1);
            call(peer, "update_vote", "from_username", ana, "to_username", me, "is_positive_vote", false);
            AppHost.waitUntil("dislike", () -> prefs.getInt("likesUser", 0) == 0 && prefs.getInt("dislikesUser", 0) == 1);
        }
    }

    @Test
    public void settingsSilenceOrMuteAndTheTokenFollowsTheAccount() throws Exception {
        try (PeerDevice peer = new PeerDevice("pushrules" + System.nanoTime())) {
            String old = peer.signUp("po"), me = peer.signUp("pm"), ana = named(peer, "pa", "Ana"), bea = named(peer, "pb", "Bea");
            AppHost.logIn(old, "pw1");
            // The user logged in last receives the pushes; "old" also logged in on this device
            // earlier.
            AppHost.logIn(me, "pw1");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
            // Invitations are silenced, and accepted invitations are muted but still shown.
            prefs.edit().putBoolean("pref_dont_notify_invit", true).putBoolean("pref_mute_accepted_inv", true).apply();
            call(peer, "sendRequest", "from_username", old, "to_username", ana);
            // Ana's acceptance is addressed to "old", so with "me" logged in it must post nothing.
            call(peer, "update_list_requests", "from_username", ana, "to_username", old, "accepted", true);
            call(peer, "sendRequest", "from_username", ana, "to_username", me);
            call(peer, "sendRequest", "from_username", me, "to_username", bea);
            call(peer, "update_list_requests", "from_username", bea, "to_username", me, "accepted", true);
            // The muted acceptance is still posted, but on the "low priority" channel.
            assertEquals("low priority", shown("Bea", R.string.accepted_invitation).getChannelId());
            // Exactly one notification in all: neither "old"'s acceptance nor Ana's silenced
            // request posted one.
            assertEquals(1, shadowOf(AppHost.app().getSystemService(NotificationManager.class)).size());
        }
    }

    @Test
    public void aUsersNoteToTheAdminShowsOnTheAdminsDevice() throws Exception {
        try (PeerDevice peer = new PeerDevice("pushadmin" + System.nanoTime())) {
            String x = peer.signUp("px"), msg = x + ": error al pagar";
            // The notifications are expected on the device logged in as "admin".
            call(peer, "register3", "username", "admin", "passw", "pw1", "email", "admin@mail.example", "idAndroid", "peer-admin"); // or username_repeated
            AppHost.logIn("admin", "pw1");
            // The note is sent Base64-encoded and is expected to show decoded under the title
            // "Error".
            call(peer, "notifyToAdmin", "username", x, "msg", app.util.AppUtils.encodeBase64(msg)); // as AppUtils.notifyAdmin
            AppHost.waitUntil("admin note", () -> find("Error", msg) != null);
            Notification n = find("Error", msg);
            assertEquals("high priority with vibration", n.getChannelId());
            // Shown on the vibrating high-priority channel with the big-text template.
            assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        }
    }

    private static String named(PeerDevice peer, String prefix, String name) throws Exception {
        // Returns the new username; the display name is set after sign-up and becomes the
        // notification title.
        String u = peer.signUp(prefix);
        call(peer, "update_profile", "username", u, "name", b64(name));
        return u;
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoding on one line with no trailing newline; the bytes come from the
        // default charset.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** Waits for the notification with the title and the text, and returns it. */
    private static Notification shown(String title, int text) {
        String t = AppHost.app().getString(text);
        // The wait label names the title and text, and find is run again once the wait succeeds.
        AppHost.waitUntil(title + ": " + t, () -> find(title, t) != null);
        return find(title, t);
    }

    private static Notification find(String title, String text) {
        // Returns the first posted notification whose title and text both match; String.valueOf
        // lets absent extras compare as "null".
        for (Notification n : shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        return null;
    }

    /** Taps the notification: SplashActivity opens and forwards to the screen, which opens. */
    private static <T extends android.app.Activity> T tap(Notification n, Class<T> screen) throws Exception {
        // SplashActivity must start first and then forward to the screen; the screen's activity
        // instance is returned.
        n.contentIntent.send();
        AppHost.waitForActivity(SplashActivity.class);
        return AppHost.waitForActivity(screen);
    }
}
