/*
 * Tests small helpers one at a time, each through the work its own code does: priority sorting of
 * services, the crash pre-handler on an older SDK, saved-state parceling, view-binding inflation,
 * and the ZUI launcher badge. Each test builds its inputs locally and checks results directly,
 * with no server.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.view.AbsSavedState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.binding.SeekBarItemBinding;
import app.crash.PreHandlerExceptionHandler;
import app.state.ExtendableSavedState;
import app.util.AppUtils;
import net.telbelio.AbstractPriorityService;

/** The small library-like pieces, each through the job its own code does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /** The ZUI launcher's badge provider, as the host's home screen. */
    public static class ZuiBadgeHost extends ContentProvider {
        /**
         * The method name and extras of the last call() are kept for the badge test to read.
         */
        String method;
        Bundle extras;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            this.method = method;
            this.extras = extras;
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Smallest concrete subclass, always enabled and with no addresses, so that only the name and
     * priority matter.
     */
    private static class Service extends AbstractPriorityService {
        Service(String name, int priority) {
            super(name, priority);
        }

        @Override public boolean isEnabled() { return true; }
        @Override public List getAddresses() { return Collections.emptyList(); }
    }

    @Test
    public void servicesSortByAscendingPriority() {
        // Priorities 20, 1 and 5 sort ascending to 1, 5, 20: main, spare, backup.
        List<Service> services = new ArrayList<>(Arrays.asList(
                new Service("backup", 20), new Service("main", 1), new Service("spare", 5)));
        Collections.sort(services);
        assertEquals("main", services.get(0).getName());
        assertEquals("spare", services.get(1).getName());
        assertEquals("backup", services.get(2).getName());
    }

    @Test
    public void preHandlerIsSkippedWhereThreadHasNone() throws Exception {
        // API 27 forwards to Thread.getUncaughtExceptionPreHandler; the host's Thread has none.
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK 27 for the handler's branch; the finally block restores the real value so
        // later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            PreHandlerExceptionHandler handler = new PreHandlerExceptionHandler();
            // The test passes if neither call throws, including the second one after the first.
            handler.handleException(handler, new IllegalStateException("task failed"));
            handler.handleException(handler, new IllegalStateException("task failed again"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void savedStatesSurviveAParcel() {
        // The saved state wraps the empty superstate and carries one named Bundle.
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle checked = new Bundle();
        checked.putBoolean("checked", true);
        state.states.put("chip", checked);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts from the first written byte.
        parcel.setDataPosition(0);

        ExtendableSavedState restored = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The empty superstate comes back as the same shared instance, not a copy.
        assertSame(AbsSavedState.EMPTY_STATE, restored.getSuperState());
        assertEquals(1, restored.states.size());
        assertTrue(restored.states.get("chip").getBoolean("checked"));
    }

    @Test
    public void seekBarItemInflatesIntoItsParentAndNamesAMissingView() {
        FrameLayout parent = new FrameLayout(AppHost.app());
        // Inflating with the parent attaches the seek bar, edit text and text view directly to it.
        SeekBarItemBinding binding = SeekBarItemBinding.inflate(LayoutInflater.from(AppHost.app()), parent);
        assertSame(parent, binding.seekBar.getParent());
        assertSame(parent, binding.editText.getParent());
        assertSame(parent, binding.textView.getParent());
        try {
            // Binding an empty layout must throw a NullPointerException naming the missing
            // editText id.
            SeekBarItemBinding.bind(new FrameLayout(AppHost.app()));
            fail();
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: beltavel.main:id/editText", e.getMessage());
        }
    }

    @Test
    public void unreadCountReachesTheZuiLauncherBadge() {
        // Registers the recording provider under "com.android.badge" and makes the ZUI launcher
        // the home activity, so the badge code calls it.
        ZuiBadgeHost launcher = Robolectric.setupContentProvider(ZuiBadgeHost.class, "com.android.badge");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.zui.launcher";
        home.activityInfo.name = "com.zui.launcher.Launcher";
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        // The second update overwrites what the first recorded; the assertions read the provider's
        // last call.
        AppUtils.updateNotificationBadge(AppHost.app(), "7", false);
        AppUtils.updateNotificationBadge(AppHost.app(), "9", false);
        assertEquals("setAppBadgeCount", launcher.method);
        assertNotNull(launcher.extras);
        assertEquals(2, launcher.extras.getInt("app_badge_count"));
    }
}
