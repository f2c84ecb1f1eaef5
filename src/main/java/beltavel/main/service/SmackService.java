package beltavel.main.service;

import android.content.Intent;
import android.util.Log;

import app.xmpp.BackgroundService;
import app.xmpp.XmppConnectionManager;

/**
 * Owns the app's XmppConnectionManager. The manager is created, connected and used only on the
 * worker thread, whose looper its handler binds to. Each start connects and logs in when needed
 * and then sends the IQs waiting in XmppConnectionManager.pendingIqs.
 */
public class SmackService extends BackgroundService {
    private static final String TAG = "SmackService";

    /** Socket connect timeout, in milliseconds. */
    public static int connectTimeout = 15000;
    /** How long a request waits for its reply, in milliseconds. */
    public static long replyTimeout = 30000;
    /** XEP-0198 stream management, with resumption of a dropped stream. */
    public static boolean useStreamManagement = true;
    /** Preferred stream resumption time, in seconds. */
    public static int resumptionTime = 60;
    /** XMPP ping interval, in seconds. */
    public static int pingInterval = 60;

    /** True while the connection is authenticated. */
    private static volatile boolean connected = false;

    private XmppConnectionManager connectionManager;

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        post(new Runnable() {
            @Override
            public void run() {
                connectionManager = new XmppConnectionManager(getApplicationContext());
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each step is skipped when already done. A fresh login flushes the queue
                    // from authenticated(); the flush here covers an existing session.
                    connectionManager.connect();
                    connectionManager.flushPendingIqs();
                } catch (Exception e) {
                    Log.e(TAG, "connect failed: " + e.getMessage());
                }
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        post(new Runnable() {
            @Override
            public void run() {
                if (connectionManager.connection != null) {
                    connectionManager.disconnect();
                }
            }
        });
        super.onDestroy();
    }
}
