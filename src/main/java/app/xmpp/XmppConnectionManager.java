/*
 * Keeps one XMPP connection per manager and turns jabber:iq:rpc replies into screens, toasts and
 * local broadcasts. connect builds the connection on first use, connects, logs in and starts
 * pinging. Callers pass RPC requests to enqueueIq, which puts them on a static queue that is sent
 * once the connection is authenticated. Each reply goes through stanzaListener to handleResponse,
 * which switches on the reply's type and then on its error value or command. Connection callbacks
 * copy the state into SmackService.setConnected, flush the queue on authentication and poll for a
 * restart after an error close.
 */
package app.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.alerts.AlertOutDatedApp;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.EditProfileActivity;
import beltavel.main.profile.ProfileDetailActivity;
import beltavel.main.service.FcmListenerService;
import beltavel.main.service.SmackService;

public class XmppConnectionManager implements ConnectionListener, ReconnectionListener, PingFailedListener {
    /**
     * Null until the first connect; after that connect reuses it and only reconnects or logs in
     * again.
     */
    public XMPPTCPConnection connection;
    private Context context;
    /**
     * Account credentials given to the builder for every login; the app user's own name travels in
     * the resource instead.
     */
    private String username = "YOUR_XMPP_USERNAME";
    private String password = "YOUR_XMPP_PASSWORD";
    private String resource;
    private String xmppDomain = "xmpp.example";
    private String hostAddress = "203.0.113.10";
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * manager; that thread must have a looper, and the toasts and the restart poll run on it.
     */
    private Handler handler = new Handler();
    public static String defaultServiceName = "rcp.xmpp.example";
    private SharedPreferences preferences;
    /**
     * Static, so it outlives any one manager; it holds the username of the last profile screen
     * opened and is never cleared here.
     */
    public static String lastUsername = "";
    /**
     * Final fields with constant initialisers are constant variables, which lets handleResponse
     * use them as case labels.
     */
    final String errorType = "error";
    final String responseType = "response";

    /**
     * Static and lock-free, so requests left by one manager are still sent by a later flush, and
     * threads can add and poll without extra locking; it holds only RpcIq objects.
     */
    public static ConcurrentLinkedQueue pendingIqs = new ConcurrentLinkedQueue<>();
    /**
     * Passed as the reply callback for every sent IQ; replies not parsed into RpcIq are dropped.
     */
    private StanzaListener stanzaListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            if (packet instanceof RpcIq) {
                handleResponse((RpcIq) packet);
            }
        }
    };


    /**
     * Sets process-wide Smack settings and registers the provider, but opens no connection;
     * connect does that.
     */
    public XmppConnectionManager(Context context) {
        SmackConfiguration.DEBUG = false;
        // The 15000 ms default is global; configureConnection overrides it per connection with
        // SmackService.replyTimeout.
        SmackConfiguration.setDefaultReplyTimeout(15000);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Without this registration, replies would not arrive as RpcIq and stanzaListener would
        // ignore them.
        ProviderManager.addIQProvider("query", "jabber:iq:rpc", new RpcIqProvider());

    }

    /**
     * Called only from connect while connection is null, so it runs once per manager; it builds
     * and wires the connection but leaves it unconnected.
     */
    private void configureConnection() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Read only here, so a later change to usernameUser reaches the server only when a
        // connection is built again.
        resource = PreferenceManager.getDefaultSharedPreferences(context).getString("usernameUser", "anonymous");

        // The resource xmppServerHost, when not empty, replaces the fixed address.
        String hostSetting = context.getString(R.string.xmppServerHost);
        // getByName may do a DNS lookup on the calling thread; a failure throws
        // UnknownHostException, an IOException that connect passes on.
        InetAddress inetAddress = InetAddress.getByName(hostSetting.isEmpty() ? hostAddress : hostSetting);

        // No initial presence is sent after login; the connect timeout comes from SmackService.
        XMPPTCPConnectionConfiguration.Builder builder =
                XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(username, password)
                        .setXmppDomain(xmppDomain)
                        .setSendPresence(false)
                        .setHostAddress(inetAddress)
                        .setResource(resource)
                        .setConnectTimeout(SmackService.connectTimeout);

        // The TLS context is built from a PEM certificate in the assets; if the asset is missing,
        // open throws IOException and no connection is created.
        builder.setCustomSSLContext(AppUtils.createSslContext(context.getAssets().open("ejabberd_cert.pem")));
        connection = new XMPPTCPConnection(builder.build());

        connection.setReplyTimeout(SmackService.replyTimeout);

        // One flag switches on both stream management and resumption, so a dropped stream can
        // resume within resumptionTime, and authenticated() is then called with resumed true.
        connection.setUseStreamManagement(SmackService.useStreamManagement);
        connection.setUseStreamManagementResumption(SmackService.useStreamManagement);
        connection.setPreferredResumptionTime(SmackService.resumptionTime);


        // Smack reconnects automatically every 2 seconds, and failed attempts reach
        // reconnectionFailed.
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.addReconnectionListener(this);
        reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnectionManager.setFixedDelay(2);

        connection.addConnectionListener(this);

    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
        // Only clears the flag held by SmackService; the connection object is kept for later
        // attempts.
        SmackService.setConnected(false);
        Log.e("asasd", "smack reconnectionFailed !!!!!!!!!!! " + e.getMessage());
    }

    /**
     * Only result IQs are handled. The data map's type is either error or response, and any other
     * type falls to the default and is ignored.
     */
    private void handleResponse(RpcIq iq) {
        if (iq.getType() == IQ.Type.result) {

            String type = (String) iq.getData().get("type");
            Intent intent;
            Resources res;
            String message = "";
            String title = "";
            switch (type) {
                // region CASOS ERROR
                case errorType:
                    // The error value picks the feedback, and values not listed do nothing.
                    // Activities get FLAG_ACTIVITY_NEW_TASK because context need not be an
                    // Activity, and Android requires that flag when starting from any other
                    // context.
                    String value = (String) iq.getData().get("error");
                    switch (value) {
                        case "username_repeated":
                            intent = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            res = context.getResources();
                            message = res.getString(R.string.name_repeated);
                            title = context.getResources().getString(R.string.notification);
                            intent.putExtra("message", message);
                            intent.putExtra("title", title);
                            context.startActivity(intent);
                            break;
                        case "not_registered":
                            intent = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            res = context.getResources();
                            message = res.getString(R.string.pass_user_incorr);
                            title = context.getResources().getString(R.string.notification);
                            intent.putExtra("message", message);
                            intent.putExtra("title", title);
                            context.startActivity(intent);
                            break;
                        case "deleted_account":
                            // Posted through handler so the toast is made on its looper thread
                            // rather than on the thread delivering the reply.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.deleted_account), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "banned":
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.banned), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "not_longer_friends":
                            // Here the list extra holds the plain marker not_longer_friends, while
                            // get_messages_chat puts JSON text in the same extra on the same
                            // action, so receivers must tell the two apart.
                            Intent im = new Intent("getListMsgs");
                            im.putExtra("list", "not_longer_friends");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(im);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.notLongerFriends), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                }
                            });

                            break;
                        case "user_doesnt_exist":
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.userDoesntExist), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                }
                            });

                            break;
                        case "outdated_app":
                            intent = new Intent(context, AlertOutDatedApp.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            break;
                    }
                    break;
                // endregion
                case responseType:
                    // The response map becomes JSON text once. info carries the whole response to
                    // its destination, and the command field chooses that destination; commands
                    // not listed are ignored.
                    Map responseData = (Map) iq.getData().get("response");
                    JSONObject jsonObject = new JSONObject(responseData);
                    String info = jsonObject.toString();
                    String command = (String) responseData.get("command");

                    //region CASOS DE RESPUESTA

                    switch (command) {
                        // The login is remembered in isLogged and the stored push token is sent.
                        // NEW_TASK with CLEAR_TASK then replaces the whole back stack with the
                        // main tabs.
                        case "check_login":  //Si lo encontro
                            final SharedPreferences.Editor editorLogin = preferences.edit();
                            editorLogin.putBoolean("isLogged", true);
                            editorLogin.apply();
                            FcmListenerService.sendStoredToken(context);

                            intent = new Intent(context, PrincipalTabs.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            break;
                        // Both commands store the returned username under usernameUser, which
                        // configureConnection reads as the resource the next time a connection is
                        // built. They then open the profile editor as a first edit on a cleared
                        // task.
                        case "registerAndDelete":
                        case "register3"://Si se pudo registrar
                            String registeredUsername = (String) responseData.get("username");


                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("usernameUser", registeredUsername);
                            editor.putBoolean("isLogged", true);
                            editor.apply();
                            FcmListenerService.sendStoredToken(context);


                            Intent intentEditProfile = new Intent(context, EditProfileActivity.class);
                            intentEditProfile.putExtra("isFirstEdit", true);
                            intentEditProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intentEditProfile);
                            break;

                        case "device_repeated":

                            Intent i = new Intent(context, AlertCreateAnotherAccount.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("data", info);
                            context.startActivity(i);

                            break;
                        // List results go out as local broadcasts, delivered only inside this
                        // process, with the JSON text in the list extra; receivers listen on these
                        // action names.
                        case "get_comments":
                            Intent intentAllComments = new Intent("getListComments");
                            intentAllComments.putExtra("list", info);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentAllComments);

                            break;
                        case "filter_contacts":
                        case "getContacts":
                            Intent intentContacts = new Intent("getListContacts");
                            intentContacts.putExtra("list", info);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentContacts);

                            break;

                        // Four commands share the getListPeople action, so its receivers get
                        // results from any of them.
                        case "filter_users":
                        case "filter_blocked_users":
                        case "getBlockedPeople":
                        case "getMembers":
                            Intent intentBlockedPeople = new Intent("getListPeople");
                            intentBlockedPeople.putExtra("list", info);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBlockedPeople);

                            break;
                        case "filter_requests":
                        case "getRequests":
                            Intent intentAllInvitations = new Intent("getListInvitations");
                            intentAllInvitations.putExtra("list", info);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentAllInvitations);

                            break;
                        case "get_messages_chat":
                            Intent intentChats = new Intent("getListMsgs");
                            intentChats.putExtra("list", info);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentChats);

                            break;
                        case "get_info_account":
                            Intent intentAccount = new Intent("getInfoAccount");
                            intentAccount.putExtra("info", info);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentAccount);

                            break;

                        case "get_info_profile":
                            // CLEAR_TOP removes any activities above an already open profile
                            // screen before it is shown.
                            Intent intentProfile = new Intent(context, ProfileDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentProfile.putExtra("isAccountProfile", false);
                            intentProfile.putExtra("data", info);

                            // the same profile is not opened twice in a row
                            boolean duplicatedProfile = false;
                            // Example: with lastUsername a, a reply for a is not shown, a reply
                            // for b opens and sets lastUsername to b, and a later reply for a
                            // opens again. A reply without username throws JSONException, leaves
                            // the flag false and still opens the screen.
                            try {
                                JSONObject jsonUser = new JSONObject(responseData);
                                String username = jsonUser.getString("username");
                                if (lastUsername.equals(username)) {
                                    duplicatedProfile = true;
                                } else {
                                    lastUsername = username;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (!duplicatedProfile) {
                                context.startActivity(intentProfile);
                            }

                            break;

                        default:
                    }
                    //endregion
                    break;
                default:
                    break;
            }
        } else if (iq.getType() == IQ.Type.error) {
            iq.getStanzaId();
        }
    }

    @Override
    public void pingFailed() {

    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // Runs after each login and after each stream resumption.
        SmackService.setConnected(true);

        try {
            // The broadcast goes out before the flush. An exception while sending is logged, not
            // thrown, and requests not yet polled stay queued for the next authentication.
            Intent intent = new Intent(".xmpp.connected");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            flushPendingIqs();
            Log.e("asasd", "smack authenticated !!!!!!!!!!! ");
        } catch (Exception e) {
            Log.e("asasd", "smack authenticated !!!!!!!!!!! " + e.getMessage());
        }
    }

    @Override
    public void connected(XMPPConnection connection) {

    }

    @Override
    public void connectionClosed() {
        // A normal close only clears the flag, and no restart is tried.
        SmackService.setConnected(false);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        SmackService.setConnected(false);

        // Posted with zero delay so the check runs on handler's thread. If the connection exists
        // and is down, ApiClient.start is called once; otherwise the runnable re-posts itself
        // every 3000 ms until it sees the connection down.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connection != null && !connection.isConnected()) {
                    try {
                        ApiClient.start(context);
                    } catch (Exception err) {
                        Log.e("asasd", "smack connectionClosedOnError !!!!!!!!!!! " + err.getMessage());
                    }

                } else {
                    handler.postDelayed(this, 3000);
                }
            }
        }, 0);

    }

    /**
     * Example: two requests wait while offline; a third call after authentication adds its
     * request, and the flush sends all three in queue order. Exceptions come only from the flush.
     */
    public void enqueueIq(RpcIq iqRPC) throws SmackException.NotConnectedException, InterruptedException {
        // Queued first so the flush sends it together with anything already waiting. While not
        // authenticated it stays queued until authenticated() flushes.
        pendingIqs.add(iqRPC);
        if (connection != null && connection.isAuthenticated()) flushPendingIqs();
    }

    /**
     * Each step is skipped when already done, so a call on a live session does nothing, and after
     * a drop it only reconnects and logs in. Exceptions from any step reach the caller.
     */
    public void connect() throws IOException, InterruptedException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, SmackException.AlreadyConnectedException, SmackException.AlreadyLoggedInException, SmackException.SecurityRequiredByClientException, XMPPException, SmackException {
        if (connection == null) {
            configureConnection();
        }

        if (!connection.isConnected()) {
            connection.connect();
        }

        if (!connection.isAuthenticated()) {
            connection.login();

            //configure ping
            PingManager.setDefaultPingInterval(SmackService.pingInterval);
            // The default interval is set first, so a ping manager created here starts with
            // SmackService.pingInterval.
            PingManager pingManager = PingManager.getInstanceFor(connection);
            pingManager.registerPingFailedListener(this);


        }
    }

    public void disconnect() {
        // connection exists only after connect has run configureConnection, so call this after
        // connect.
        connection.disconnect();
    }

    /**
     * Drains by polling until null instead of iterating, so each request is removed once even when
     * other threads add or flush at the same time, and requests added during the loop are sent
     * too. Each reply goes through stanzaListener to handleResponse.
     */
    public void flushPendingIqs() throws SmackException.NotConnectedException, InterruptedException {
        if (pendingIqs != null && !pendingIqs.isEmpty()) {
            while (true) {
                RpcIq rpcIq = (RpcIq) pendingIqs.poll();

                if (rpcIq == null) {
                    break;
                }
                connection.sendIqWithResponseCallback(rpcIq, stanzaListener);
            }
        }
    }
}
