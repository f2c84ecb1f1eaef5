/*
 * Tests the profile screens through the backend. Before each test a new PeerDevice is made and the
 * local broadcast bus is reset; after it the peer is closed and services are stopped. Accounts are
 * signed up and given profiles, requests, votes and comments with backend calls, then the app logs
 * in as one account and opens others' profiles the way the lists do. Each test checks what
 * ProfileDetailActivity shows and, after acting in the screen, polls the backend through the same
 * peer until the change arrives.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.util.AppUtils;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertProblemProfilePic;
import beltavel.main.main.PrincipalTabs;
import contactlist.ContactsFragment;
import contactlist.PeopleFragment;
import beltavel.main.profile.EditProfileActivity;
import beltavel.main.profile.ProfileDetailActivity;

/** The profile screen with real accounts: info tab, relation actions, own profile, admin tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class ProfileTest {
    /**
     * Static so the static call helper can reach it; setUp replaces it before every test.
     */
    static PeerDevice peer;

    @Before
    public void setUp() throws Exception {
        // nanoTime makes the resource unique, so each test's session has its own resource on the
        // account.
        peer = new PeerDevice("profile" + System.nanoTime());
        freshBroadcasts();
    }

    /** Earlier tests' screens, never destroyed, stay on the static local broadcast bus: a new bus. */
    static void freshBroadcasts() throws Exception {
        // Clearing the singleton field by reflection makes the next getInstance create a new
        // manager, dropping receivers registered by earlier tests' activities.
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void tearDown() {
        // The peer closes before services stop; both steps run even when the test failed.
        peer.close();
        AppHost.stopServices();
    }

    /**
     * Builds a map from alternating keys and values: m("username", "u", "passw", "pw1") gives
     * {username=u, passw=pw1}. An odd count fails on the last key's missing value, and a repeated
     * key keeps its last value.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        return p;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(String command, Object... kv) throws Exception {
        // Only the reply's response part is returned; a reply carrying only an error gives null
        // here.
        return (Map<String, Object>) peer.call(command, m(kv)).get("response");
    }

    /** Saves a profile as EditProfileActivity.saveProfile sends it; the age is 17. */
    static void save(String user, String name, String gender, String city, String status, String... topics) throws Exception {
        // The birthdate is January 1 of the year 17 years back, so the shown age is 17 whatever
        // the current date. Text fields are Base64 as the app sends them, and the picture is left
        // empty.
        call("update_profile", "username", user, "name", AppUtils.encodeBase64(name),
                "birthdate", (Calendar.getInstance().get(Calendar.YEAR) - 17) + "/1/1", "gender", gender,
                "country", AppUtils.encodeBase64("Spain"), "city", AppUtils.encodeBase64(city),
                "status", AppUtils.encodeBase64(status), "topics", AppUtils.encodeBase64List(Arrays.asList(topics)),
                "picture", "", "idTimeZone", AppUtils.encodeBase64("Europe/Madrid"));
    }

    /** Opens a profile as the lists do (the get_info_profile reply opens the screen). */
    static ProfileDetailActivity open(String user, String viewer, int pos) {
        // requestProfileInfo only sends the request; the screen opens when the get_info_profile
        // reply arrives, so the activity is awaited rather than built here.
        AppUtils.requestProfileInfo(user, viewer, pos, AppHost.app());
        return AppHost.waitForActivity(ProfileDetailActivity.class);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Turns exceptions from the check into AssertionError, so backend calls can sit inside
     * AppHost.waitUntil's polling lambda.
     */
    static void until(String what, Check check) {
        AppHost.waitUntil(what, () -> {
            try {
                return check.ok();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false, and the parents' visibility is not
     * considered.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The usernames in a list reply's data, under the given key. */
    @SuppressWarnings("unchecked")
    static boolean lists(Map<String, Object> reply, String key, String user) {
        // Scans the list of row maps for one whose value under key equals user; an empty list
        // gives false.
        for (Object row : (List<Object>) reply.get("data"))
            if (user.equals(((Map<String, Object>) row).get(key))) return true;
        return false;
    }

    @Test
    public void eachSeesTheOthersSavedProfile() throws Exception {
        String a = peer.signUp("pa"), b = peer.signUp("pb");
        save(a, "Ana", "male", "Unknown", "plain status");
        save(b, "Bea", "female", "Madrid", "hi @carl", "#chess", "#art");
        // Two dislikes give a a reputation of -2, which turns on the be-careful notice on a's
        // profile; b keeps 0.
        for (int i = 0; i < 2; i++) call("giveDislike", "username", a);
        // viewer, profile, title, gender, location, status, topics, reputation
        String[][] seen = {{a, b, "Bea", "female", "Madrid, Spain", "hi @carl", "2", "0"},
                {b, a, "Ana", "male", "Spain", "plain status", "0", "-2"}};
        ProfileDetailActivity[] pdas = new ProfileDetailActivity[2];
        // Each row logs in as the viewer and opens the other's profile. Ana's city "Unknown" is
        // left out of her location, so it reads only "Spain", while Bea's status comes with two
        // topics.
        for (int i = 0; i < 2; i++) {
            String[] s = seen[i];
            AppHost.logIn(s[0], "pw1");
            ProfileDetailActivity pda = pdas[i] = open(s[1], s[0], -1);
            assertEquals(s[2], ((CollapsingToolbarLayout) pda.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
            assertEquals(s[3], text(pda, R.id.genre));
            assertTrue(text(pda, R.id.ageAndLocation).endsWith("17 years old and I am from " + s[4]));
            assertEquals(s[5], text(pda, R.id.status));
            RecyclerView topics = pda.findViewById(R.id.rvTopics);
            // A profile without topics may have no adapter at all, which counts as 0.
            assertEquals(Integer.parseInt(s[6]), topics.getAdapter() == null ? 0 : topics.getAdapter().getItemCount());
            assertEquals("Reputation: " + s[7], text(pda, R.id.reputation));
            // The be-careful view must show only in the -2 reputation row.
            assertEquals(s[7].equals("-2"), shown(pda, R.id.beCareful));
            assertFalse(shown(pda, R.id.youAreFriend));
            assertTrue(shown(pda, R.id.btnInvite));
            assertFalse(shown(pda, R.id.btnEdit));
        }
        // The explanation button on b's view of Ana opens an Alert titled whatIsThis.
        pdas[1].findViewById(R.id.whatIsThis).performClick();
        assertEquals(pdas[1].getString(R.string.whatIsThis), AppHost.waitForStart(Alert.class).getStringExtra("title"));
        // Tapping the mention in Bea's status copies the username.
        ProfileDetailActivity pda = pdas[0];
        // Bea's status "hi @carl" carries a ClickableSpan for the mention; clicking it copies the
        // name without the @ and toasts usernameCopied.
        TextView status = pda.findViewById(R.id.status);
        ((Spanned) status.getText()).getSpans(0, status.length(), ClickableSpan.class)[0].onClick(status);
        ClipboardManager clip = (ClipboardManager) pda.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("carl", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(pda.getString(R.string.usernameCopied), toast());
    }

    @Test
    public void relationActionsRunOnLongPress() throws Exception {
        // c and d send a requests before a logs in, so their profiles open with accept and block
        // buttons; b only gets a saved profile.
        String a = peer.signUp("ra"), b = peer.signUp("rb"), c = peer.signUp("rc"), d = peer.signUp("rd");
        for (String u : new String[]{b, c, d}) save(u, u, "female", "Madrid", "");
        call("sendRequest", "from_username", c, "to_username", a);
        call("sendRequest", "from_username", d, "to_username", a);
        PrincipalTabs tabs = AppHost.logIn(a, "pw1");

        // A request sent from the profile reaches the other's invitations, and is accepted there.
        ProfileDetailActivity pda = open(b, a, -1);
        // A plain click on an action button only explains it with a toast, and the long press runs
        // it; accepting and unblocking below follow the same pattern.
        pda.findViewById(R.id.btnInvite).performClick();
        assertEquals(pda.getString(R.string.infoSendRequest), toast());
        pda.findViewById(R.id.btnInvite).performLongClick();
        assertEquals(pda.getString(R.string.requestSent), toast());
        // The request is polled on b's side, then b accepts it through the backend so that a
        // appears in b's contacts.
        until("request", () -> lists(call("getRequests", "username", b), "fromp__user__username", a));
        call("update_list_requests", "from_username", b, "to_username", a, "accepted", true);
        assertTrue(lists(call("getContacts", "username", b), "person2__user__username", a));

        // An incoming request is accepted from the profile.
        pda = open(c, a, -1);
        assertTrue(shown(pda, R.id.btnBlock));
        pda.findViewById(R.id.btnAcceptRequest).performClick();
        assertEquals(pda.getString(R.string.infoAcceptRequest), toast());
        pda.findViewById(R.id.btnAcceptRequest).performLongClick();
        assertEquals(pda.getString(R.string.acceptedFriend), toast());
        until("accepted", () -> lists(call("getContacts", "username", c), "person2__user__username", a));
        // Accepting must also reach a's own contacts tab, where a TextView with c's username has
        // to appear.
        AppHost.waitUntil("contacts tab", () -> page(tabs, ContactsFragment.class) != null
                && find(page(tabs, ContactsFragment.class), c) != null);

        // Another one is blocked from the profile.
        pda = open(d, a, -1);
        pda.findViewById(R.id.btnBlock).performLongClick();
        // After the block, the accept button is disabled, and d is polled for in a's blocked list.
        assertFalse(pda.findViewById(R.id.btnAcceptRequest).isEnabled());
        until("blocked", () -> lists(call("getBlockedPeople", "username", a), "user__username", d));
    }

    @Test
    public void ownProfileTutorialShowsOnce() {
        // Built directly with only isAccountProfile set, with no login.
        Intent own = new Intent(AppHost.app(), ProfileDetailActivity.class).putExtra("isAccountProfile", true);
        ProfileDetailActivity pda = Robolectric.buildActivity(ProfileDetailActivity.class, own).setup().get();
        // Idling the main looper runs the posted tutorial start, which records isDoneTutoProfile
        // right away, before the tutorial is dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pda).getBoolean("isDoneTutoProfile", false));
        pda.getWindow().getDecorView().findViewById(R.id.next_target).performClick(); // its one target: finish
        // Two seconds of looper time let the tutorial finish closing, after which its target view
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(null, pda.getWindow().getDecorView().findViewById(R.id.next_target));
        // A second screen on the same preferences finds the flag set and shows no tutorial.
        pda = Robolectric.buildActivity(ProfileDetailActivity.class, own).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, pda.getWindow().getDecorView().findViewById(R.id.next_target));
    }

    /** Opens the own profile from the main screen's menu. */
    static ActivityController<ProfileDetailActivity> myProfile(PrincipalTabs tabs) {
        // The menu click only starts the intent; building the activity from that intent runs it.
        shadowOf(tabs).clickMenuItem(R.id.myProfile);
        return Robolectric.buildActivity(ProfileDetailActivity.class, AppHost.waitForStart(ProfileDetailActivity.class)).setup();
    }

    @Test
    public void myProfileShowsTheAccountAfterALogInAndTakesANewPicture() throws Exception {
        // Two friends for a; b's one comment gives the Comments (1) count checked below.
        String a = peer.signUp("oa"), b = peer.signUp("ob"), c = peer.signUp("oc");
        save(a, "Ana", "female", "Madrid", "old status", "#chess");
        CommentsTest.befriend(a, b);
        CommentsTest.befriend(a, c);
        call("save_comment", "username", b, "friendUsername", a, "comment", "hello Ana");
        // Reputation 2: the profile screens fetch the picture from storage.
        for (String u : new String[]{b, c})
            call("update_vote", "from_username", u, "to_username", a, "is_positive_vote", true);
        ChatPair.freshStorageClient();

        // A fresh install logs in: the menu opens the account the server keeps.
        PrincipalTabs tabs = AppHost.logIn(a, "pw1");
        // The own profile shows the server's data for a, with Edit in place of Invite.
        ActivityController<ProfileDetailActivity> own = myProfile(tabs);
        ProfileDetailActivity pda = own.get();
        assertEquals("Ana", ((CollapsingToolbarLayout) pda.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("old status", text(pda, R.id.status));
        assertTrue(text(pda, R.id.ageAndLocation).endsWith("17 years old and I am from Madrid, Spain"));
        assertEquals(1, ((RecyclerView) pda.findViewById(R.id.rvTopics)).getAdapter().getItemCount());
        assertEquals("Comments (1)", CommentsTest.count(pda));
        assertFalse(shown(pda, R.id.btnInvite));
        // Edit starts the editor with isFirstEdit false and finishes the profile screen; its
        // controller is then taken through pause, stop and destroy.
        pda.findViewById(R.id.btnEdit).performClick();
        Intent edit = AppHost.waitForStart(EditProfileActivity.class);
        assertFalse(edit.getBooleanExtra("isFirstEdit", true));
        assertTrue(pda.isFinishing());
        own.pause().stop().destroy();

        // An empty name is refused; a picked picture passes moderation and is uploaded.
        EditProfileActivity editor = SignUpTest.openEditor(edit);
        TextView name = editor.findViewById(R.id.editName);
        name.setText("");
        // Saving with an empty name sets incomplete_form on the field and keeps the editor open.
        editor.findViewById(R.id.editSave).performClick();
        assertEquals(editor.getString(R.string.incomplete_form), name.getError().toString());
        assertFalse(editor.isFinishing());
        name.setText("Ana");
        ((TextView) editor.findViewById(R.id.editStatus)).setText("new status");
        // A picked file that is no picture ends in the problem alert.
        File notes = new File(editor.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "plain text".getBytes());
        editor.findViewById(R.id.editPicture).performClick();
        // The editor's picker intent is answered as if the user had picked the text file; a file
        // that is not an image ends in AlertProblemProfilePic titled problem.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(editor.getString(R.string.problem), AppHost.waitForStart(AlertProblemProfilePic.class).getStringExtra("title"));
        File file = new File(editor.getCacheDir(), "picked.jpg");
        Bitmap green = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        editor.findViewById(R.id.editPicture).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The valid picture starts an upload behind a loading dialog, and its closing marks the
        // end of the upload.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.waitUntil("picture uploaded", () -> !loading.isShowing());
        editor.findViewById(R.id.editSave).performClick();
        Map<String, Object>[] seen = new Map[1];
        // Polled until b's view of a has a non-empty picture key; the one-element array carries
        // the last reply out of the lambda.
        until("saved", () -> !(seen[0] = call("get_info_profile", "from_username", b, "to_username", a)).get("picture").equals(""));
        String picture = (String) seen[0].get("picture");
        assertEquals("new status", AppUtils.decodeBase64((String) seen[0].get("status")));
        // The picture key is also kept in the pictureUser preference, and the file stored under
        // files/ with that key must decode green.
        assertEquals(picture, PreferenceManager.getDefaultSharedPreferences(editor).getString("pictureUser", ""));
        byte[] stored = ChatPair.download("files/" + picture);
        assertTrue(MediaViewerTest.green(BitmapFactory.decodeByteArray(stored, 0, stored.length)));

        // The own profile and another account show the new picture.
        ImageView[] backdrop = {myProfile(tabs).get().findViewById(R.id.backdrop)};
        // The own profile, opened again from the menu, must show the green backdrop, and so must
        // b's view after a new login.
        AppHost.waitUntil("own picture", () -> MediaViewerTest.green(backdrop[0]));
        // Services stop so the next login replaces a's session.
        AppHost.stopServices();
        AppHost.logIn(b, "pw1");
        backdrop[0] = open(a, b, -1).findViewById(R.id.backdrop);
        AppHost.waitUntil("picture seen by another", () -> MediaViewerTest.green(backdrop[0]));
    }

    /** The view of the tabs' page of that type, or null. */
    static View page(PrincipalTabs tabs, Class<?> type) {
        // Returns the view of the first fragment of that type, or null if there is none or its
        // view is not created yet.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    /** A TextView showing the text, or null. */
    static View find(View v, String text) {
        // Matches the whole text exactly.
        return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
    }

    /**
     * Depth-first search that tests the view itself, then its children in index order; the first
     * match wins.
     */
    static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void unblockFromTheProfileReturnsThePersonToThePeopleList() throws Exception {
        String a = peer.signUp("ua"), d = peer.signUp("ud");
        save(d, d, "female", "Madrid", "");
        call("sendRequest", "from_username", d, "to_username", a);
        // a refusing d's request leaves d blocked by a.
        call("update_list_requests", "from_username", a, "to_username", d, "accepted", false);
        // The people tab was left on the blocked people.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("only_blocked_people", true).apply();
        PrincipalTabs tabs = AppHost.logIn(a, "pw1");
        View root = tabs.getWindow().getDecorView();
        AppHost.waitUntil("blocked list", () -> find(root, d) != null);
        // Climbs from the matching TextView up to the RecyclerView's child, the row whose click
        // opens the profile.
        View row = find(root, d);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        ProfileDetailActivity pda = AppHost.waitForActivity(ProfileDetailActivity.class);
        pda.findViewById(R.id.btnUnblock).performClick();
        assertEquals(pda.getString(R.string.infoUnblockPerson), toast());
        pda.findViewById(R.id.btnUnblock).performLongClick();
        assertEquals(pda.getString(R.string.unblockedFriend), AppHost.waitForStart(Alert.class).getStringExtra("message"));
        pda.onBackPressed();
        // profileResult drops the row from the blocked list; Back shows the people list again.
        AppHost.waitUntil("row dropped", () -> find(root, d) == null);
        tabs.onBackPressed();
        // The adapter's people field is read as text and must contain d's quoted username once d
        // is back in the ordinary list.
        RecyclerView list = page(tabs, PeopleFragment.class).findViewById(R.id.recyclerview);
        AppHost.waitUntil("people list", () -> ((PeopleFragment.PeopleAdapter) list.getAdapter()).people.toString().contains("\"" + d + "\""));
    }

    @Test
    public void reportReachesTheAdminWhoBans() throws Exception {
        // A token unique to this run, so the push log read below holds only this test's pushes.
        String x = peer.signUp("bx"), token = "admin-" + System.nanoTime();
        save(x, "Xena", "female", "Madrid", "");
        for (String u : new String[]{"admin", "googleuser"}) // answers username_repeated once made
            peer.call("register3", m("username", u, "passw", "pw1", "email", u + "@mail.example", "idAndroid", "peer-" + u));
        // The admin's device token is set so the report push is logged under that token.
        call("refreshToken", "username", "admin", "refreshedToken", token);

        // Only "googleuser" gets the report menu; a reason under 10 characters is refused.
        AppHost.logIn("googleuser", "pw1");
        ProfileDetailActivity pda = open(x, "googleuser", -1);
        shadowOf(pda).clickMenuItem(R.id.reportMenu);
        shadowOf(Looper.getMainLooper()).idle();
        // The report dialog is the latest one shown; its first EditText is found by walking its
        // decor view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText reason = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        reason.setText("spam");
        // "spam" has 4 characters, under the 10 needed, so the atLeast10chars alert shows and the
        // dialog stays; "sends spam to all" has 17 and goes through.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(pda.getString(R.string.atLeast10chars), AppHost.waitForStart(Alert.class).getStringExtra("message"));
        reason.setText("sends spam to all");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(pda.getString(R.string.successfulReport), toast());
        StringBuilder pushes = new StringBuilder();
        // The push must carry x's username and the reason, Base64-encoded and trimmed of
        // surrounding whitespace.
        String sent = AppUtils.encodeBase64(x + ": sends spam to all").trim();
        // pushes accumulates every read, so the check still succeeds if the text arrived in an
        // earlier poll.
        until("report", () -> pushes.append(new String(new URL("http://127.0.0.1:5380/pushes?token=" + token)
                .openStream().readAllBytes(), StandardCharsets.UTF_8)).indexOf(sent) >= 0);

        // The admin gets the ban button instead of the relation buttons. The server lets only the
        // admin's connection (its resource is the username) ban, so the app starts again.
        AppHost.stopServices();
        AppHost.logIn("admin", "pw1");
        pda = open(x, "admin", -1);
        assertFalse(shown(pda, R.id.btnInvite));
        // Ban asks for confirmation, and its positive button sends the ban.
        pda.findViewById(R.id.btnBan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ban counts as done once check_login for x answers with the error "banned".
        until("ban", () -> "banned".equals(peer.call("check_login", m("username", x, "passw", "pw1")).get("error")));
    }
}
