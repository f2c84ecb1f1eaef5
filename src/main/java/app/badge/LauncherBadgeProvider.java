/*
 * Implements a badge provider for a single launcher package by calling the launcher's content
 * provider method setAppBadgeCount with the count in a Bundle. The component name is never sent,
 * so every call sets one count for the calling app.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import badger.BadgeProvider;

/*
 * Sets the badge count of the ZUI launcher through its badge content provider.
 */
public class LauncherBadgeProvider implements BadgeProvider {

    private final Uri badgeUri = Uri.parse("content://com.android.badge/badge");

    @Override
    public List getPackageNames() {
        return Collections.singletonList("com.zui.launcher");
    }

    @Override
    public void setBadgeCount(Context context, ComponentName componentName, int count) {
        Bundle bundle = new Bundle();
        bundle.putInt("app_badge_count", count);

        context.getContentResolver().call(badgeUri, "setAppBadgeCount",
                null, bundle);
    }
}
