// Stand-in for Google Play Billing (not served): the store always answers that billing is
// unavailable, so nothing is ever bought. Only a test's own call to deliverPurchase() hands a
// connected client a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play Billing, setup always finishes with BILLING_UNAVAILABLE and no store is reached.
 */
public class BillingClient {

    private static final int BILLING_UNAVAILABLE = 3;
    private static final List<BillingClient> connected = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        connected.add(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BILLING_UNAVAILABLE));
            }
        });
    }

    public void endConnection() {
        connected.remove(this);
    }

    /**
     * skuType is ignored, and only purchases handed over by deliverPurchase are returned.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BILLING_UNAVAILABLE), null);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BILLING_UNAVAILABLE);
    }

    /**
     * Answers 0, OK, even when no purchase has the token.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken))
                purchase.acknowledged = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(0));
            }
        });
    }

    /** Test hook: every connected client receives the purchase, as after a completed buy flow. */
    public static void deliverPurchase(Purchase purchase) {
        for (BillingClient client : new ArrayList<>(connected)) {
            client.purchases.add(purchase);
            List<Purchase> update = new ArrayList<>();
            update.add(purchase);
            client.listener.onPurchasesUpdated(new BillingResult(0), update);
        }
    }

    /** Test hook: the store's service connection drops for every connected client. */
    public static void disconnect() {
        for (BillingClient client : new ArrayList<>(connected)) {
            connected.remove(client);
            client.stateListener.onBillingServiceDisconnected();
        }
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Records nothing, and build never throws, where Play Billing's builder rejects a missing
         * listener or pending-purchase support.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
