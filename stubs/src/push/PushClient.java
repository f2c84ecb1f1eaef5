// Stand-in for the device's push client (Google's push service can't be had here): the part of
// Google Play services and of the FCM SDK that makes this install's push token and hands pushes to
// the app. The push service is the backend stand-in (stubs/backend), which queues each push for a
// device token and serves them on GET http://127.0.0.1:5380/pushes?token=T (returns and clears).
package push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.ServiceStarter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts with the app's process: MainApplication.onCreate calls start, where the SDK's
 * FirebaseInitProvider (a manifest provider, which Robolectric would not install) starts the SDK.
 * On the first start of an install it makes the token, keeps it in the app's data (a data wipe
 * gives a new one) and hands it to the app's messaging service's onNewToken; later starts keep it
 * and hand nothing. While the process lives it fetches the pushes queued for the token and hands
 * each one, its data map as the extras, to the messaging service, which calls onMessageReceived
 * with a RemoteMessage. Both go through the SDK's own FcmBroadcastProcessor, as its receiver does
 * for Play services' broadcasts (marked high priority, so the service is started, not bound).
 */
public final class PushClient {

    static final String PUSH_SERVICE = "http://127.0.0.1:5380/pushes?token=";

    static final long POLL_MILLIS = 200;

    private static ScheduledExecutorService running;

    private PushClient() {
    }

    public static synchronized void start(Context context) {
        // One client per process. Under Robolectric one JVM runs many app processes in turn: the
        // previous one's client stops, and the SDK's static start queue begins empty as in a new
        // process.
        if (running != null) running.shutdownNow();
        ServiceStarter.setForTesting(null);
        running = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "push-client");
            thread.setDaemon(true);
            return thread;
        });
        FcmBroadcastProcessor processor = new FcmBroadcastProcessor(context, running);
        SharedPreferences store = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
            deliver(processor, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        }
        final String deviceToken = token;
        running.scheduleWithFixedDelay(() -> poll(processor, deviceToken), 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static void poll(FcmBroadcastProcessor processor, String token) {
        try (InputStream in = new URL(PUSH_SERVICE + token).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            JSONArray pushes = new JSONArray(body.toString("UTF-8"));
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject data = pushes.getJSONObject(i);
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, data.getString(key));
                }
                deliver(processor, intent);
            }
        } catch (Exception e) {
            // The push service is out of reach: the next round asks again.
        }
    }

    private static void deliver(FcmBroadcastProcessor processor, Intent intent) {
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        processor.process(intent);
    }
}
