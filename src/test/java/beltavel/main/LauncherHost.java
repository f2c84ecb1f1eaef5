/*
 * Stands in for the device's home screen: registers itself as the badge provider and resolves the
 * home intent to the ZUI launcher package, so the app's badge updates land here. install() sets
 * this up and clears the recorded badge. call() stores the count from each setAppBadgeCount call
 * in the static badge field, which tests read afterwards. The other provider methods do nothing.
 */
package beltavel.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

/** The host's home screen: the ZUI launcher, whose badge provider takes the app's unread count. */
public class LauncherHost extends ContentProvider {
    /**
     * -1 means no count has been received since install(); volatile because the app may set it
     * from another thread than the test reads it on.
     */
    static volatile int badge = -1;

    /** Makes the ZUI launcher the home app, with no badge shown. */
    static void install() {
        badge = -1;
        // Registers this provider under the "com.android.badge" authority.
        Robolectric.setupContentProvider(LauncherHost.class, "com.android.badge");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.zui.launcher";
        home.activityInfo.name = "com.zui.launcher.Home";
        // The home intent then resolves to the ZUI launcher's activity.
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Other methods are ignored; the provider always answers null.
        if (method.equals("setAppBadgeCount")) badge = extras.getInt("app_badge_count");
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) {
        return 0;
    }
}
