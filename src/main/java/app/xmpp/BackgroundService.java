/*
 * Base for started services that run work off the main thread while keeping the CPU awake.
 * onCreate takes a partial wake lock and starts a worker thread named after the subclass,
 * subclasses submit tasks through post, and onDestroy stops the thread and releases the lock.
 */
package app.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

public abstract class BackgroundService extends Service {
    private PowerManager.WakeLock wakeLock;
    private HandlerThread workerThread;
    private Handler workerHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());

        wakeLock.acquire();

        workerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_FOREGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // quitSafely lets tasks already due run before the looper stops.
        workerThread.quitSafely();
        wakeLock.release();
    }

    protected void post(Runnable r) {
        workerHandler.post(r);
    }
}
