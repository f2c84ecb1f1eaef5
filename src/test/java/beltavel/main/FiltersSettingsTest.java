/*
 * Tests the people filters and the settings screen end to end, from the tabs' menu through the
 * activity each opens to the PeerDevice server. Each test logs a fresh user in, opens the screen
 * from the menu, builds it by hand from the intent AppHost saw launched, and edits it with taps
 * and picks. The filter helper also hands the filters' result code back to the tabs, which then
 * reload the People list. Server effects are checked by call(...) queries inside waitUntil
 * conditions. tearDown stops services and resets the app-wide night mode that the theme setting
 * changes.
 */
package beltavel.main;

import static beltavel.main.TabsHost.call;
import static beltavel.main.TabsHost.page;
import static beltavel.main.TabsHost.person;
import static beltavel.main.TabsHost.row;
import static beltavel.main.TabsHost.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppUtils;
import beltavel.main.alerts.Alert;
import beltavel.main.main.FilterPeopleActivity;
import beltavel.main.main.MainActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.main.SettingsActivity;
import contactlist.PeopleFragment;

/** The people filters (as an unpaid user) and the settings, from the tabs' menu to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class FiltersSettingsTest {

    /**
     * Runs after every test, passed or failed.
     */
    @After
    public void tearDown() {
        AppHost.stopServices();
        // The default night mode is static for the whole process, so the light theme picked in
        // settingsReachTheServer would otherwise leak into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Opens the filters from the menu, lets the edit run, leaves with Up or Back and hands the result to the tabs. */
    private static void filter(PrincipalTabs tabs, boolean up, java.util.function.Consumer<FilterPeopleActivity> edit) {
        // The helper needs the tabs already shown; it fails if the filters do not finish on Up or
        // Back.
        TabsHost.menu(tabs, R.id.filterPeople);
        Intent intent = AppHost.waitForStart(FilterPeopleActivity.class);
        // Robolectric only records the launch, so the activity is built and set up from the
        // recorded intent.
        FilterPeopleActivity filters = Robolectric.buildActivity(FilterPeopleActivity.class, intent).setup().get();
        edit.accept(filters);
        // android.R.id.home is the toolbar's Up item; Back goes through onBackPressed.
        if (up) shadowOf(filters).clickMenuItem(android.R.id.home);
        else filters.onBackPressed();
        assertTrue(filters.isFinishing());
        // Delivers the filters' result code to the tabs, with no data intent, as the activity
        // result would arrive.
        shadowOf(tabs).receiveResult(intent, shadowOf(filters).getResultCode(), null);
    }

    @Test
    public void filtersReachTheServerAndChangeThePeopleList() throws Exception {
        try (PeerDevice peer = new PeerDevice("filters")) {
            // The tag includes the unique username so these topics match no other test's users. a
            // is a woman of 25, b a man of 25 and c a woman of 17, all from Nauru.
            String me = peer.signUp("me"), tag = "#t" + me, a = person(peer, "fa", "female", 25, "Nauru"),
                    b = person(peer, "fb", "male", 25, "Nauru"), c = person(peer, "fc", "female", 17, "Nauru");
            // Gives each of the three people the topic tag + "a", sent Base64-encoded.
            for (String u : new String[] {a, b, c})
                call(peer, "update_profile", "username", u, "topics", List.of(Base64.encodeToString((tag + "a").getBytes(), Base64.DEFAULT)));
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            // Before any filter, c is listed in People.
            waitShown(tabs, PeopleFragment.class, c);

            // Fewer than three interests: Back only explains, nothing is saved, and the picked
            // country is still there when the explanation closes.
            TabsHost.menu(tabs, R.id.filterPeople);
            // The controller is kept so the activity can be paused and resumed around the
            // explanation below.
            ActivityController<FilterPeopleActivity> opened = Robolectric.buildActivity(FilterPeopleActivity.class,
                    AppHost.waitForStart(FilterPeopleActivity.class)).setup();
            FilterPeopleActivity first = opened.get();
            first.findViewById(R.id.country).performClick();
            TabsHost.pick("Nauru");
            first.onBackPressed();
            assertFalse(first.isFinishing());
            assertEquals(first.getString(R.string.incompleteTopics), AppHost.waitForStart(Alert.class).getStringExtra("message"));
            // Pausing and resuming stands for the alert covering the filters and closing again.
            opened.pause().resume();
            assertEquals("Nauru", ((EditText) first.findViewById(R.id.country)).getText().toString());
            // Closes this copy so the next opening starts fresh.
            first.finish();

            filter(tabs, false, filters -> {
                @SuppressWarnings("unchecked")
                RangeSeekBar<Integer> ages = (RangeSeekBar<Integer>) ((FrameLayout) filters.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
                // 20 to 25 excludes c, who is 17.
                ages.setSelectedMinValue(20);
                ages.setSelectedMaxValue(25);
                // Three topics reach the minimum; only tag + "a" matches what the people have.
                for (String t : new String[] {tag + "a", tag + "b", tag + "c"}) {
                    ((EditText) filters.findViewById(R.id.topics)).setText(t);
                    filters.findViewById(R.id.add_topic).performClick();
                }
                // Women only excludes b.
                filters.findViewById(R.id.women).performClick();
                filters.findViewById(R.id.matchingInterests).performClick();
                filters.findViewById(R.id.country).performClick();
                TabsHost.pick("Nauru");
            });
            // Only a is a woman of 20 to 25 from Nauru sharing an interest: the whole list, so it ends at once.
            waitShown(tabs, PeopleFragment.class, a);
            // The end-of-list dialog's text is compared as plain text after Html.fromHtml,
            // formatted with the same code point the app uses.
            assertEquals(Html.fromHtml(tabs.getString(R.string.endListPeopleMsg, AppUtils.codePointToString(0x1f60a))).toString(),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertNull(row(page(tabs, PeopleFragment.class), b));
            assertNull(row(page(tabs, PeopleFragment.class), c));

            // Another country: nobody left, so the tab shows its empty page, whose button leads back here.
            filter(tabs, true, filters -> {
                filters.findViewById(R.id.country).performClick();
                TabsHost.pick("Tuvalu");
            });
            // No one matches Tuvalu, so tab 0 shows its noPeople page.
            AppHost.waitUntil("empty page", () -> tabs.getString(R.string.noPeople).equals(TabsHost.emptyMessage(tabs, 0)));
            ((View) TabsHost.row(tabs.getWindow().getDecorView(), tabs.getString(R.string.noPeople)).getParent())
                    .findViewById(R.id.emptyAction).performClick();
            // The empty page's action opens the filters again.
            AppHost.waitForStart(FilterPeopleActivity.class);
        }
    }

    /** Taps the settings row with the title, scrolling the list to it. */
    private static void tapSetting(SettingsActivity settings, int title) {
        // The first fragment is the preference list; its RecyclerView binds only rows near the
        // visible area, hence the scrolling loop.
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).getListView();
        View row;
        while ((row = row(list, settings.getString(title))) == null) {
            // Scrolls 200 pixels and idles so newly bound rows become findable.
            list.scrollBy(0, 200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsReachTheServer() throws Exception {
        try (PeerDevice peer = new PeerDevice("settings")) {
            String me = peer.signUp("me");
            PrincipalTabs tabs = AppHost.logIn(me, "pw1");
            TabsHost.menu(tabs, R.id.settings);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    AppHost.waitForStart(SettingsActivity.class)).setup().get();

            // Turns on two settings; the server account must then report both disableInvitations
            // and noBadRepRequests as true.
            tapSetting(settings, R.string.disableInvTitle);
            tapSetting(settings, R.string.noRequestBadRepTitle);
            AppHost.waitUntil("settings on the server", () -> {
                try {
                    Map<String, Object> account = call(peer, "get_info_account", "username", me);
                    // Boolean.TRUE.equals is false for a missing or null flag instead of throwing.
                    return Boolean.TRUE.equals(account.get("disableInvitations")) && Boolean.TRUE.equals(account.get("noBadRepRequests"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });

            // Choosing the light theme sets the app-wide default night mode to MODE_NIGHT_NO.
            tapSetting(settings, R.string.themeTitle);
            TabsHost.pick(settings.getString(R.string.themeLight));
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

            // Deleting the account sends the app back to MainActivity, and the server then refuses
            // the login with the error deleted_account.
            tapSetting(settings, R.string.deleteAccountTitle);
            TabsHost.confirm();
            AppHost.waitForStart(MainActivity.class);
            AppHost.waitUntil("deleted", () -> {
                try {
                    return "deleted_account".equals(peer.call("check_login", TabsHost.params("username", me, "passw", "pw1")).get("error"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }
}
