/*
 * Exercises the subscription check behind the city filter checkbox of FilterPeopleActivity.
 * Without a purchase a tap shows a dialog with the store price and leaves the filter off; its yes
 * opens the store's purchase screen for the subscription SKU once, and the user stays
 * unsubscribed. With a purchase marked before the activity is built, the tap shows no dialog,
 * turns the filter on and disables ads. The billing purchases and both AdsConfig flags are static,
 * so every test resets them afterwards.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import beltavel.main.main.FilterPeopleActivity;
import beltavel.main.main.MainApplication;
import config.AdsConfig;

/** The subscription gate of the city filter: the store stand-in lists the subscription and answers unpaid unless the test buys. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @After
    public void tearDown() {
        // Purchases, subscribed and adsDisabled are static state, so they are reset for the next
        // test.
        BillingClient.clearPurchases();
        AdsConfig.subscribed = false;
        AdsConfig.adsDisabled = false;
    }

    private FilterPeopleActivity tapCityFilter() {
        FilterPeopleActivity filters = Robolectric.buildActivity(FilterPeopleActivity.class).setup().get();
        // The tap runs the subscription check, and idling lets its posted work show the dialog or
        // open the filter.
        filters.findViewById(R.id.matchingZoneCB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return filters;
    }

    @Test
    public void unpaidUserSeesThePriceReachesTheStoreAndStaysUnpaid() {
        FilterPeopleActivity filters = tapCityFilter();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(filters.getString(R.string.titleDiagSuscription),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The price comes from the app, so the message check follows whatever price the store
        // lists.
        String price = MainApplication.getInstance().getSkuPrice();
        assertFalse(price.isEmpty());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim();
        assertTrue(message, message.contains("Subscribe for " + price + " to use it."));
        assertTrue(message, message.endsWith("payment methods here"));
        // While unpaid the checkbox stays unchecked and the zone field stays hidden.
        assertFalse(((CheckBox) filters.findViewById(R.id.matchingZoneCB)).isChecked());
        assertEquals(View.GONE, filters.findViewById(R.id.tilZone).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one purchase screen, for the subscription SKU.
        assertEquals(Collections.singletonList(AdsConfig.SUBSCRIPTION_SKU), BillingClient.purchaseScreensShown());
        assertFalse(MainApplication.getInstance().isSubscribed());
        assertFalse(((CheckBox) filters.findViewById(R.id.matchingZoneCB)).isChecked());
        assertEquals(View.GONE, filters.findViewById(R.id.tilZone).getVisibility());
    }

    @Test
    public void purchaseOpensTheGate() {
        // Marked before the activity is built, so the check already finds the purchase.
        BillingClient.markPurchased(AdsConfig.SUBSCRIPTION_SKU);
        FilterPeopleActivity filters = tapCityFilter();
        // No dialog at all, so the gate opened without asking.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(((CheckBox) filters.findViewById(R.id.matchingZoneCB)).isChecked());
        assertEquals(View.VISIBLE, filters.findViewById(R.id.tilZone).getVisibility());
        // A found subscription also turns ads off.
        assertTrue(AdsConfig.adsDisabled);
    }
}
