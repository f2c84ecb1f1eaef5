/*
 * Turns each connectivity broadcast into exactly one of two callbacks that a subclass implements.
 * onReceive asks ConnectivityManager for the active network at the moment the broadcast arrives
 * and picks the callback from that.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION and reports whether the active network is now
 * connected or not.
 */
public abstract class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network (null) and a network that exists but is not yet connected both count
        // as disconnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    protected abstract void onConnected();

    protected abstract void onDisconnected();
}
