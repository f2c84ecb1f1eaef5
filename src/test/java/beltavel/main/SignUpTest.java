/*
 * Drives sign up through the real activities under Robolectric and checks the outcome in started
 * intents, shared preferences, dialogs and the backend's own replies. The signUp helper fills the
 * form and taps register without waiting, so each test then waits for the screen it expects.
 * Usernames and device ids come from System.nanoTime, so repeated runs against the same backend do
 * not collide. Services are stopped after every test, and the first test also stops them halfway
 * to act like a fresh install.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import co.lujun.androidtagview.TagContainerLayout;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.main.SignupActivity;
import beltavel.main.profile.EditProfileActivity;

/**
 * Sign up through SignupActivity and the first profile edit, then a log in on a fresh install;
 * the backend's refusals of a sign up, and the form check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class SignUpTest {

    @After
    public void tearDown() {
        // Runs after every test, so services one test started are stopped before the next test
        // builds its activities.
        AppHost.stopServices();
    }

    /** Gives the host a device id of its own (the backend allows one live account per device). */
    private static String newDevice() {
        // System.nanoTime gives every call a different raw id, so an account left by an earlier
        // call or run is not tied to this device.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID,
                "dev" + System.nanoTime());
        // Returns what AppUtils.getDeviceId derives from the id just written, so callers pass the
        // id in the app's own form.
        return AppUtils.getDeviceId(AppHost.app());
    }

    private static ActivityController<SignupActivity> signUp(String email, String username) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById.
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        SignupActivity signup = controller.get();
        ((EditText) signup.findViewById(R.id.registEmail)).setText(email);
        ((EditText) signup.findViewById(R.id.regisUsername)).setText(username);
        ((EditText) signup.findViewById(R.id.regisPass)).setText("pw1");
        // The password is always "pw1", which later log-ins reuse; the controller is returned so
        // callers can pause the activity or read it.
        signup.findViewById(R.id.btnRegister).performClick();
        return controller;
    }

    private static void setText(EditProfileActivity edit, int id, String text) {
        ((TextView) edit.findViewById(id)).setText(text);
    }

    /** Opens the profile editor and waits until the account the backend sent is shown. */
    static EditProfileActivity openEditor(Intent intent) {
        // A one-element array because the anonymous receiver may only capture effectively final
        // locals yet must set the flag.
        boolean[] loaded = {false};
        // Registered before the activity is built, so a broadcast sent during setup() is not
        // missed.
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                loaded[0] = true;
            }
        }, new IntentFilter("getInfoAccount"));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        AppHost.waitUntil("get_info_account", () -> loaded[0]);
        return edit;
    }

    @Test
    public void signUpFirstEditThenLogInOnFreshInstall() {
        newDevice();
        // Base 36 keeps the suffix short; for example a nanoTime of 1295 would become "zz".
        String username = "su" + Long.toString(System.nanoTime(), 36);
        signUp(username + "@mail.example", username);
        Intent first = AppHost.waitForStart(EditProfileActivity.class);
        // The first editor opened right after sign up must carry isFirstEdit set to true.
        assertTrue(first.getBooleanExtra("isFirstEdit", false));

        EditProfileActivity edit = openEditor(first);
        setText(edit, R.id.editName, "Ann Lee");
        setText(edit, R.id.editBirthday, "2000/1/2");
        setText(edit, R.id.editCountry, "Chile");
        setText(edit, R.id.editTopic, "music");
        // The add button turns the topic text into a tag; the stored set below reads "[#music]",
        // so the saved topic carries a leading '#'.
        edit.findViewById(R.id.editAddTopic).performClick();
        ((RadioGroup) edit.findViewById(R.id.editGender)).check(R.id.genderFemale);
        edit.findViewById(R.id.editSave).performClick();
        AppHost.waitForStart(PrincipalTabs.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // A missing topic set would print as "null", so any absent value breaks the single
        // expected string.
        assertEquals("Ann Lee female Chile [#music]", prefs.getString("nameUser", "") + " "
                + prefs.getString("genderUser", "") + " " + prefs.getString("countryUser", "") + " "
                + prefs.getStringSet("topicsUser", null));

        // A fresh install: no preferences, no session. The profile comes back from the backend.
        AppHost.stopServices();
        // commit() writes synchronously, so the preferences are empty before the log-in starts.
        prefs.edit().clear().commit();
        AppHost.logIn(username, "pw1");
        // The log-in stores the account the backend sent, and the editor shows what is stored.
        AppHost.waitUntil("account stored", () -> prefs.getString("nameUser", "").equals("Ann Lee"));
        // A plain intent without isFirstEdit, so the editor shows the stored profile as a
        // returning user would see it.
        edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent(AppHost.app(), EditProfileActivity.class)).setup().get();
        assertEquals("Ann Lee 2000/1/2 Chile", ((TextView) edit.findViewById(R.id.editName)).getText() + " "
                + ((TextView) edit.findViewById(R.id.editBirthday)).getText() + " "
                + ((TextView) edit.findViewById(R.id.editCountry)).getText());
        assertEquals(R.id.genderFemale, ((RadioGroup) edit.findViewById(R.id.editGender)).getCheckedRadioButtonId());
        assertEquals("[#music]", ((TagContainerLayout) edit.findViewById(R.id.editTags)).getTags().toString());
    }

    @Test
    public void takenUsernameShowsNameRepeatedAlert() throws Exception {
        String username;
        // The peer registers the username and is closed before the app tries the same name.
        try (PeerDevice peer = new PeerDevice("signup-peer")) {
            username = peer.signUp("st");
        }
        // Same username with a new email, so the only clash is the name.
        SignupActivity signup = signUp(username + "@mail.example", username).get();
        assertEquals(signup.getString(R.string.name_repeated),
                AppHost.waitForStart(Alert.class).getStringExtra("message"));
    }

    @Test
    public void deviceWithAccountReplacesItOnYes() throws Exception {
        // The new username is the old one plus "n", so the two accounts differ only by name.
        String old = "so" + Long.toString(System.nanoTime(), 36), username = old + "n";
        Map<String, Object> params = new HashMap<>();
        params.put("username", old);
        params.put("passw", "pw1");
        // The old account is registered with this device's id, so the app's sign up meets a device
        // that already has an account.
        params.put("idAndroid", newDevice());
        try (PeerDevice peer = new PeerDevice("signup-peer")) {
            peer.call("register3", params);
            ActivityController<SignupActivity> signup = signUp(username + "@mail.example", username);
            Intent offer = AppHost.waitForStart(AlertCreateAnotherAccount.class);
            signup.pause(); // the offer covers SignupActivity, which hides its progress dialog
            // Building the offer activity shows its dialog; the positive button is the yes answer.
            Robolectric.buildActivity(AlertCreateAnotherAccount.class, offer).setup();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the yes posted to the main looper before the dialogs are inspected.
            shadowOf(Looper.getMainLooper()).idle();
            // "createNewAccount" brings SignupActivity's progress dialog back.
            Dialog progress = ShadowDialog.getLatestDialog();
            // Not an AlertDialog, so the latest dialog is no longer the offer.
            assertFalse(progress instanceof AlertDialog);
            assertTrue(progress.isShowing());

            assertTrue(AppHost.waitForStart(EditProfileActivity.class).getBooleanExtra("isFirstEdit", false));
            // Without the device id, check_login for the old account answers deleted_account,
            // proving the yes replaced it.
            params.remove("idAndroid");
            assertEquals("deleted_account", peer.call("check_login", params).get("error"));
        }
    }

    @Test
    public void emptyFieldShowsFormErrorAndSendsNothing() {
        // An empty email with a username filled in.
        SignupActivity signup = signUp("", "someone").get();
        assertEquals(signup.getString(R.string.incomplete_form),
                ((EditText) signup.findViewById(R.id.registEmail)).getError().toString());
        // No SmackService start is recorded, which the test reads as nothing sent to the backend.
        assertFalse(shadowOf(AppHost.app()).getAllStartedServices().toString().contains(".service.SmackService"));
    }
}
