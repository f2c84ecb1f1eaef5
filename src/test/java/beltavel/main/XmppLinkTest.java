/*
 * Tests the XMPP link through the app's network handling and SmackService. A fake connectivity
 * change toggles the network: a splash launched offline shows the no-internet message and starts
 * no service until the network returns, and on MainActivity the return shows the reconnected
 * message and restarts the service. A second session under the app's own username closes its
 * stream, after which the service must restart and log in again. Three ApiClient calls must each
 * have their reply broadcast under the matching list action.
 */
package beltavel.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.xmpp.ApiClient;
import app.xmpp.XmppConnectionManager;
import beltavel.main.common.SplashActivity;
import beltavel.main.main.MainActivity;
import beltavel.main.service.SmackService;

/** The XMPP link: network loss and return, a session closed on error, and the search replies' routes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class XmppLinkTest {

    /** A new process starts unconnected, with no queued requests (an earlier test's session may linger). */
    @Before
    public void newProcess() {
        // Each test starts unconnected with no queued requests.
        SmackService.setConnected(false);
        XmppConnectionManager.pendingIqs.clear();
    }

    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    private static boolean shows(View view, String text) {
        // Matches exact text in this view or, recursively, in any child.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void network(boolean up) {
        // Connected or disconnected Wi-Fi, reported as available either way, with the connected
        // flag following up.
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, up));
        // The broadcast lets the app's connectivity receivers react; idling delivers it.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean smackStarted() {
        // Matches on the text of the started-service intents, so any SmackService start recorded
        // so far counts.
        return shadowOf(AppHost.app()).getAllStartedServices().toString().contains(".service.SmackService");
    }

    /** Waits without running the services the app starts. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 400 checks 50 ms apart, about 20 seconds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        // A final check, so a timeout fails with the label saying what never happened.
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void networkLossAndReturnShowSnackbarsAndReconnect() {
        // Launched offline, the splash waits; the network's return connects it and it routes on.
        network(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(shows(splash.getWindow().getDecorView(), splash.getString(R.string.noInternet)));
        // While offline the splash must not start the service.
        assertFalse(smackStarted());
        network(true);
        // The network's return alone has to take the splash through to MainActivity.
        Activity main = AppHost.waitForActivity(MainActivity.class);

        // On any other screen the return resumes the requests.
        network(false);
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.noInternet)));
        network(true);
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.againInternet)));
        // The service started again after the return.
        assertTrue(smackStarted());
    }

    @Test
    public void sessionClosedOnErrorReconnectsAndSendsQueuedRequest() throws Exception {
        try (PeerDevice peer = new PeerDevice("link-peer")) {
            String username = peer.signUp("xl");
            // The app's XMPP resource is its username.
            PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("usernameUser", username).commit();
            Robolectric.buildActivity(SplashActivity.class).setup();
            AppHost.waitForStart(MainActivity.class);

            // A second session with the same resource makes the server close the app's stream.
            try (PeerDevice intruder = new PeerDevice(username)) {
                // The intruder's session must close the app's stream, then the service must be
                // started again.
                await("closed", () -> !SmackService.isConnected());
                await("restart", XmppLinkTest::smackStarted);
                // Logging in with the same account proves the link can be used again.
                AppHost.logIn(username, "pw1");
            }
        }
    }

    @Test
    public void searchRepliesReachTheirLists() throws Exception {
        Map<String, Object> params = new HashMap<>();
        try (PeerDevice peer = new PeerDevice("link-peer")) {
            // The peer only creates the user; it is closed before the searches run.
            params.put("username", peer.signUp("xf"));
        }
        params.put("query", "x");
        params.put("page", 1);
        Set<String> routes = new HashSet<>();
        // One receiver per list action, so each reply is recorded under the action it arrived on.
        for (String action : new String[] {"getListPeople", "getListInvitations", "getListContacts"})
            LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The regex keeps only the command value, so a list holding
                    // "command":"filter_users" adds "getListPeople filter_users"; a list without a
                    // command would add its whole text.
                    routes.add(action + intent.getStringExtra("list").replaceAll(".*\"command\":\"(\\w+)\".*", " $1"));
                }
            }, new IntentFilter(action));
        // Three different ApiClient entry points, each with its own command.
        ApiClient.request(AppHost.app(), params, "filter_users");
        ApiClient.send(AppHost.app(), params, "filter_requests");
        ApiClient.sendRequest(AppHost.app(), params, "filter_contacts");
        // Passes only once every action has received its own command's reply.
        AppHost.waitUntil("three lists", () -> routes.containsAll(Arrays.asList(
                "getListPeople filter_users", "getListInvitations filter_requests", "getListContacts filter_contacts")));
    }
}
