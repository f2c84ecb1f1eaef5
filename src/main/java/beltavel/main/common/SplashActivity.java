/*
 * The launch screen, which waits for the XMPP connection and then routes the user. If SmackService
 * already reports a connection, it routes at once; otherwise it listens for the local
 * ".xmpp.connected" broadcast and, when a network is available, starts the connection with a
 * progress dialog. Routing reads "isBlockedScreen" once in onCreate: if it is set, the lock screen
 * opens; if not, "isLogged" picks between the main tabs, a forwarded "intent" extra, or
 * MainActivity. Both routes unregister the receiver and finish, so each launch routes at most
 * once. On every start it also checks Play services and creates the notification channels.
 */
package beltavel.main.common;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

import app.util.AppUtils;
import app.util.PreferenceKeys;
import app.xmpp.ApiClient;

import beltavel.main.R;
import beltavel.main.main.MainActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.service.SmackService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SplashActivity extends AppCompatActivity {

    SharedPreferences preferences;
    /**
     * A snapshot taken in onCreate. The receiver uses this value, not a fresh preference read.
     */
    boolean blockedScreen;

    /**
     * Request code given to the Play services error dialog.
     */
    private final int playServicesRequestCode = 9000;
    private final String logTag = "BlankActivity";
    private Dialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The snackbar is only a notice. Start-up goes on without a network.
        if(!AppUtils.isNetworkConnected(this))AppUtils.showNoInternetSnackbar(this, this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        blockedScreen = preferences.getBoolean("isBlockedScreen", false);

        progressDialog = AppUtils.createProgressDialog(this);

        if(SmackService.isConnected()){
            if(!blockedScreen){
                openNextScreen();
            }else{
                openLockedScreen();
            }
        }else{

            // The receiver is registered before showLoadingDialog calls ApiClient.connect, so a
            // connected broadcast sent in response finds it.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(connectionReceiver,
                            new IntentFilter(".xmpp.connected"));
            showLoadingDialog();
        }

        //Check if play services is enable
        checkPlayServices();

        //Create Notification channels if SDK is required
        createNotificationChannels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the dialog here keeps it from outliving the activity.
        if(progressDialog != null)progressDialog.cancel();
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!blockedScreen) {
                openNextScreen();
            } else {
                openLockedScreen();
            }
        }
    };

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // In both failure cases the method returns false. A resolvable error shows the system
        // dialog; any other error logs and closes this screen.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode))
                apiAvailability.getErrorDialog(this, resultCode, playServicesRequestCode)
                        .show();
            else {
                Log.e(logTag, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    private void openNextScreen(){
        // A missing key counts as logged out, which sends the user to MainActivity.
        boolean isLogged = preferences.getBoolean("isLogged", false);

        incrementOpenCount();

        cleanPreferences();

        Intent forwardedIntent = null;
        if (isLogged

        ) {
            if ((getIntent().getExtras() != null)) {
                if (getIntent().getExtras().containsKey("intent")) {
                    forwardedIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? getIntent().getExtras().
                            getParcelable("intent", Intent.class) :
                            getIntent().getExtras().getParcelable("intent");

                    int flags = forwardedIntent.getFlags();
                    ComponentName componentName = forwardedIntent.resolveActivity(getPackageManager());

                    // The forwarded intent is launched only if it carries no URI grant flags and
                    // resolves to ChatActivity or ProfileDetailActivity in this app's own package.
                    // For example, an intent with FLAG_GRANT_READ_URI_PERMISSION gets
                    // externalIntent = true, so it is not started. No other screen is started in
                    // that case, and this activity still finishes.
                    boolean externalIntent = (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ||
                            (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0 ||
                            !componentName.getPackageName().equals("beltavel.main") ||
                            !(componentName.getClassName().equals("beltavel.main.chat.ChatActivity") ||
                            componentName.getClassName().equals("beltavel.main.profile.ProfileDetailActivity"));



                    if (!externalIntent)startActivity(forwardedIntent);
                } else {
                    // A logged-in user with no forwarded intent lands on the tabs.
                    Intent intent = new Intent(this, PrincipalTabs.class);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, PrincipalTabs.class);
                startActivity(intent);
            }
        }else{
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }


        // Unregistering is needed after a direct route from onCreate as well.
        // LocalBroadcastManager ignores a receiver that was never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        finish();
    }


    private void openLockedScreen(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        Intent intent = new Intent(this, ScreenLockedActivity.class);
        // Starts the lock screen in a clean task position. Its showBiometric extra makes it prompt
        // right away.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showBiometric", true);

        // The forwarded intent goes through the lock screen, which passes it back here after the
        // unlock.
        if((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("intent"))) {
            Intent i = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                    getIntent().getExtras().
                            getParcelable("intent", Intent.class) :
                    getIntent().getExtras().
                            getParcelable("intent");
            intent.putExtra("intent", i);
        }

        startActivity(intent);
        finish();
    }


    private void incrementOpenCount(){
        // The counter stops at 6. A stored 5 becomes 6, and a stored 6 returns early, so the value
        // never goes past 6.
        if(!(preferences.getInt("timesOpenedApp", 0) < 6))return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("timesOpenedApp",
                preferences.getInt("timesOpenedApp", 0) + 1);
        editor.apply();
    }

    private void cleanPreferences(){
        // Runs on AsyncTask's background executor, so routing does not wait for the cleanup.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = SplashActivity.this.
                        getSharedPreferences(PreferenceKeys.CHAT_MESSAGES,
                        MODE_PRIVATE);

                for (Map.Entry e: pref.getAll().entrySet()){
                    String chatMessages = pref.getString((String) e.getKey(), ":::::");

                    // String.split drops trailing empty strings, so a value made only of
                    // separators, like ":::::" or "::::::::::", yields length 0 and its key is
                    // removed. An empty string yields [""], length 1, and is kept.
                    String[] list = chatMessages.split(":::::");

                    if(list.length == 0) pref.edit().remove((String) e.getKey()).apply();

                }
            }
        });
    }


    public void showLoadingDialog() {
        // With no network, neither the connection nor the dialog starts, and the screen waits only
        // for a broadcast.
        if(AppUtils.isNetworkConnected(this)){
            ApiClient.connect(this);
            progressDialog.show();
        }
    }


    //ANDROID OREO OR HIGHER
    private void createNotificationChannels() {
        // Notification channels exist only from Android 8.0 (API 26) on. Below that, notifications
        // need no channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Each channel id is also its display name. Re-creating an existing id on every launch
            // only updates its name and description; the user's importance and vibration settings
            // stay.
            NotificationChannel channel = new NotificationChannel(
                    "high priority",
                    "high priority",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationChannel channelWithVibration = new NotificationChannel(
                    "high priority with vibration",
                    "high priority with vibration",
                    NotificationManager.IMPORTANCE_HIGH);

            // Vibration is turned on only for this channel. The other two use the system default
            // for their importance.
            channelWithVibration.enableVibration(true);

            NotificationChannel lowChannel = new NotificationChannel(
                    "low priority",
                    "low priority",
                    NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(channelWithVibration);
            notificationManager.createNotificationChannel(lowChannel);
        }
    }
}
