/*
 * Drives LoginActivity under Robolectric against the backend. Accounts are made and changed
 * through a PeerDevice session; then the login form is filled and submitted, and each test waits
 * for the screen, alert or toast that the backend's answer leads to. The Play services shadow
 * makes availability checks pass. A login leaves services running, so tearDown stops them after
 * every test.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.util.AppUtils;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertOutDatedApp;
import beltavel.main.main.LoginActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.EditProfileActivity;

/**
 * LoginActivity's input filters, the routes of the backend's check_login errors, and an account
 * whose profile was left incomplete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class LogInTest {

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so services started by one test's login do not
        // carry into the next test's activities.
        AppHost.stopServices();
    }

    /**
     * Builds a fresh LoginActivity through create, start and resume, types both fields and clicks
     * login. The reply arrives asynchronously, so callers wait on AppHost for its effect instead
     * of asserting at once.
     */
    private static LoginActivity submit(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginUserName)).setText(username);
        ((EditText) login.findViewById(R.id.loginPass)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void wrongPasswordShowsNotRegisteredAlert() throws Exception {
        String username;
        // The peer session is closed before the form is submitted, so the account exists but only
        // the activity talks to the backend during the login.
        try (PeerDevice peer = new PeerDevice("login-peer")) {
            username = peer.signUp("lw");
        }
        // signUp always sets the password "pw1", so "pw2" is a wrong password for an existing
        // user; the alert's message must be the incorrect user or password string.
        LoginActivity login = submit(username, "pw2");
        assertEquals(login.getString(R.string.pass_user_incorr),
                AppHost.waitForStart(Alert.class).getStringExtra("message"));
    }

    @Test
    public void deletedAccountShowsToast() throws Exception {
        String username;
        try (PeerDevice peer = new PeerDevice("login-peer")) {
            username = peer.signUp("ld");
            // The account is deleted on the backend first, so the credentials signUp set now lead
            // to the deleted-account toast.
            peer.call("delete_account", Map.of("username", username));
        }
        // getString only reads a resource, so it works while the login reply is still pending; the
        // toast comes after the reply and is therefore polled.
        String text = submit(username, "pw1").getString(R.string.deleted_account);
        AppHost.waitUntil("toast", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void incompleteProfileOrCountryReplacesTheTabsWithTheEditor() throws Exception {
        String noName, noCountry;
        try (PeerDevice peer = new PeerDevice("login-peer")) {
            noName = peer.signUp("ln");
            noCountry = peer.signUp("lc");
            // noCountry gets a name but no country, while noName gets neither, so the two logins
            // take the two incomplete-profile routes.
            peer.call("update_profile", Map.of("username", noCountry, "name", AppUtils.encodeBase64("Cy")));
        }
        // The tabs screen must finish itself and start the editor with alertIncomplete set.
        PrincipalTabs tabs = AppHost.logIn(noName, "pw1");
        Intent edit = AppHost.waitForStart(EditProfileActivity.class);
        assertTrue(edit.getBooleanExtra("alertIncomplete", false));
        assertTrue(tabs.isFinishing());
        // The editor is built from the very intent the tabs started, so its extras drive the
        // completeProfile alert checked next.
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        assertEquals(editor.getString(R.string.completeProfile), AppHost.waitForStart(Alert.class).getStringExtra("message"));
        ((TextView) editor.findViewById(R.id.editName)).setText("Lee");
        ((TextView) editor.findViewById(R.id.editBirthday)).setText("2000/1/2");
        ((TextView) editor.findViewById(R.id.editCountry)).setText("Chile");
        ((RadioGroup) editor.findViewById(R.id.editGender)).check(R.id.genderMale);
        // Saving a filled name, birthday, country and gender must lead back to PrincipalTabs.
        editor.findViewById(R.id.editSave).performClick();
        AppHost.waitForStart(PrincipalTabs.class);

        // Stopping services between the two logins keeps the first account's session from
        // answering for the second.
        AppHost.stopServices();
        AppHost.logIn(noCountry, "pw1");
        edit = AppHost.waitForStart(EditProfileActivity.class);
        assertTrue(edit.getBooleanExtra("incompleteCountry", false));
        editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        // With incompleteCountry set, the editor marks the country field with the selectCountry
        // error.
        assertEquals(editor.getString(R.string.selectCountry), ((TextView) editor.findViewById(R.id.editCountry)).getError().toString());
    }

    @Test
    public void outdatedAppShowsUpdateAlert() {
        // The installed app reports a version below the backend's minimum (0).
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo("beltavel.main").versionCode = -1;
        // The credentials play no part here: only the outdated-app alert is awaited.
        submit("anyone", "pw1");
        AppHost.waitForStart(AlertOutDatedApp.class);
    }

    @Test
    public void inputFiltersRollBackBadCharacters() {
        // The empty-password submit only yields a built activity whose username field already
        // holds "ab".
        LoginActivity login = submit("ab", "");
        EditText user = login.findViewById(R.id.loginUserName), pass = login.findViewById(R.id.loginPass);
        // An uppercase letter is refused by the username filter: the text rolls back to "ab" and
        // the field gets the not_allowed_username error.
        user.append("C");
        assertEquals("ab", user.getText().toString());
        assertEquals(login.getString(R.string.not_allowed_username), user.getError().toString());
        // '#' and digits pass the username filter and "Pw.1" passes the password filter, while the
        // appended '!' is dropped and raises not_allowed_pass; one joined string checks both
        // fields at once.
        user.append("#1");
        pass.setText("Pw.1");
        pass.append("!");
        assertEquals("ab#1 Pw.1", user.getText() + " " + pass.getText());
        assertEquals(login.getString(R.string.not_allowed_pass), pass.getError().toString());
    }
}
