/*
 * Tests the purchase screen against a BillingClient whose static deliverPurchase and disconnect
 * push store events into the open screen. Each test builds and sets up the screen, then drives it
 * through clicks, store events and the shadow clock. Success is read from the "appIsPurchased"
 * flag in the "purchase_pref" preferences, from the buy button's text and from the latest alert
 * dialog. The screen is torn down after every test.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torlenex.android.ezgps.Activities.PurchaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private ActivityController<PurchaseApp> controller;
    private PurchaseApp screen;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(PurchaseApp.class).setup();
        screen = controller.get();
        // Runs the work that setup posted to the main looper, so each test starts from a settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // Leaving the screen ends its store connection.
        controller.pause().stop().destroy();
    }

    private boolean purchased() {
        // A fresh test application has no stored preferences, so this is false until the screen
        // writes the flag.
        return screen.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false);
    }

    private String latestMessage() {
        // Only called after a dialog is expected; with no dialog, getLatestAlertDialog gives null
        // and this throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theStoreNeverSellsSoTheBuyButtonOnlyExplains() {
        screen.findViewById(R.id.buy_button).performClick();
        // A click before any time has passed shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At 4 s the screen is still waiting for the store. After 5 more seconds (9 s in all), the
        // same click reports a billing problem instead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        screen.findViewById(R.id.buy_button).performClick();
        assertEquals(screen.getString(R.string.connecting_to_billing_wait), latestMessage());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        screen.findViewById(R.id.buy_button).performClick();
        assertEquals(screen.getString(R.string.problem_with_billing), latestMessage());
        assertFalse(purchased());
        assertEquals(screen.getString(R.string.buy), ((TextView) screen.findViewById(R.id.buy_button)).getText().toString());
    }

    @Test
    public void aPurchaseIsAcknowledgedAndUnlocksTheApp() throws Exception {
        // A purchased but unacknowledged purchase (purchaseState 1, acknowledged false), with an
        // empty signature.
        Purchase purchase = new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "");
        BillingClient.deliverPurchase(purchase);
        // The screen acknowledged the purchase itself before the checks below.
        assertTrue(purchase.isAcknowledged());
        assertTrue(purchased());
        assertEquals(screen.getString(R.string.purchased), ((TextView) screen.findViewById(R.id.buy_button)).getText().toString());
        // The background colour is only checked after 1300 ms of looper time, letting the delayed
        // change land first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(0xFF009F18, ((ColorDrawable) screen.findViewById(R.id.purchase_layout).getBackground()).getColor());
    }

    @Test
    public void aLostConnectionIsReportedAndReopenedOnDismiss() throws Exception {
        BillingClient.disconnect();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.disconnected_from_billing), latestMessage());
        // Dismissing the disconnect message is what starts the reconnect; the idle below runs it.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Reconnected: the store reaches the screen again.
        BillingClient.deliverPurchase(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"token-2\"}", ""));
        assertTrue(purchased());
    }
}
