package badger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Sets the app icon badge count on the launchers it supports.
 */
public interface BadgeProvider {

    /**
     * Package names of the launchers this provider can set a badge on.
     */
    List getPackageNames();

    void setBadgeCount(Context context, ComponentName componentName, int count);
}
