package badge;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.badge.LauncherBadgeProvider;
import badger.BadgeProvider;

/**
 * Applies the unread count to the app icon badge through the provider that supports the current
 * home launcher.
 */
public final class BadgeCounter {

    private static final List<BadgeProvider> providers = new ArrayList<BadgeProvider>();

    static {
        providers.add(new LauncherBadgeProvider());
    }

    private BadgeCounter() {
    }

    /**
     * Returns false when no known provider supports the home launcher, or when setting the count
     * fails.
     */
    public static boolean applyCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return false;
        }
        ComponentName componentName = launchIntent.getComponent();

        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (home == null || home.activityInfo == null) {
            return false;
        }
        String launcherPackage = home.activityInfo.packageName;

        for (BadgeProvider provider : providers) {
            if (provider.getPackageNames().contains(launcherPackage)) {
                try {
                    provider.setBadgeCount(context, componentName, count);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Xiaomi launchers take the count from the notification it belongs to: it is stored in the
     * notification's extraNotification, which exists only on MIUI builds. The notification has to
     * be posted for the count to show.
     */
    public static boolean applyCountWithNotification(Context context, Notification notification, int count) {
        try {
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, count);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
