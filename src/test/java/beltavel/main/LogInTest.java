package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertOutDatedApp;
import beltavel.main.main.LoginActivity;

/** LoginActivity's input filters and the routes of the backend's check_login errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class LogInTest {

    @After
    public void tearDown() {
        AppHost.stopServices();
    }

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
        try (PeerDevice peer = new PeerDevice("login-peer")) {
            username = peer.signUp("lw");
        }
        LoginActivity login = submit(username, "pw2");
        assertEquals(login.getString(R.string.pass_user_incorr),
                AppHost.waitForStart(Alert.class).getStringExtra("message"));
    }

    @Test
    public void deletedAccountShowsToast() throws Exception {
        String username;
        try (PeerDevice peer = new PeerDevice("login-peer")) {
            username = peer.signUp("ld");
            peer.call("delete_account", Map.of("username", username));
        }
        String text = submit(username, "pw1").getString(R.string.deleted_account);
        AppHost.waitUntil("toast", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void outdatedAppShowsUpdateAlert() {
        // The installed app reports a version below the backend's minimum (0).
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo("beltavel.main").versionCode = -1;
        submit("anyone", "pw1");
        AppHost.waitForStart(AlertOutDatedApp.class);
    }

    @Test
    public void inputFiltersRollBackBadCharacters() {
        LoginActivity login = submit("ab", "");
        EditText user = login.findViewById(R.id.loginUserName), pass = login.findViewById(R.id.loginPass);
        user.append("C");
        assertEquals("ab", user.getText().toString());
        assertEquals(login.getString(R.string.not_allowed_username), user.getError().toString());
        user.append("#1");
        pass.setText("Pw.1");
        pass.append("!");
        assertEquals("ab#1 Pw.1", user.getText() + " " + pass.getText());
        assertEquals(login.getString(R.string.not_allowed_pass), pass.getError().toString());
    }
}
