/*
 * Sells one one-time in-app product through the Play Billing client and remembers ownership in the
 * "purchase_pref" shared preference "appIsPurchased". The client connects in onCreate, and once
 * setup succeeds the activity checks owned purchases and asynchronously loads the product details.
 * The buy button starts the purchase flow only after those details arrive; before that, the time
 * since the connection began picks between doing nothing, a please-wait dialog and a problem
 * dialog. Results come back through onPurchasesUpdated, which acknowledges and unlocks. A lost
 * connection shows a dialog whose dismissal reconnects.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torlenex.android.ezgps.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseApp extends AppCompatActivity
        implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Built in startBillingConnection and replaced with a new client on every reconnect; also the
     * target of all queries and the purchase flow.
     */
    private BillingClient billingClient;
    /**
     * First entry of the details query for the single product id; launchBillingFlow needs it, so
     * the purchase cannot start while it is null.
     */
    private SkuDetails productDetails;
    private boolean productDetailsLoaded = false;
    /**
     * SystemClock.elapsedRealtime() at the last connection start; the button measures its 3000 ms
     * and 8000 ms windows from here.
     */
    private long purchaseCheckTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_layout);


        startBillingConnection();
        // The connection started on the line above completes asynchronously, so
        // onBillingSetupFinished repeats this check once the client is ready.
        checkPurchaseState();
    }

    @Override
    public void onResume() {
        // Re-checking on every resume picks up a purchase that finished while the activity was in
        // the background, such as a pending one that later completed.
        checkPurchaseState();
        super.onResume();
    }

    public void checkPurchaseState() {
        if (billingClient == null) return;

        // "inapp" is the Billing Library type string for one-time products, matching the type used
        // in the details query.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (result == null) return;

        List<Purchase> purchases = result.getPurchasesList();
        if (purchases == null || purchases.size() == 0) {
            Log.i("EZ-PUR", "purchase list is empty or null");
            return;
        }

        // Stops at the first entry in the purchased state (1), so several owned purchases unlock
        // only once; pending entries are skipped. The flag is only ever set to true here, never
        // cleared.
        for (Purchase purchase : purchases) {
            if (purchase == null) continue;

            // 1 = purchased
            if (purchase.getPurchaseState() == 1) {
                // commit() writes synchronously, so the flag is on disk before the button changes.
                getSharedPreferences("purchase_pref", MODE_PRIVATE)
                        .edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();
                updateBuyButton(true);
                break;
            }
        }
    }



    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list matches neither of the first two branches and ends in the
        // error toast.
        int response = billingResult.getResponseCode();

        // 0 = OK, 1 = user cancelled
        if (response == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase == null) continue;
                processPurchase(purchase);
            }
        } else if (response == 1) {
            Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchasing_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a purchased (state 1), not yet acknowledged purchase is acknowledged and unlocked here.
     * An already acknowledged one is left to checkPurchaseState. The unlock happens right after
     * the acknowledgment request, without waiting for its response.
     */
    private void processPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
                paramsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams params = paramsBuilder.build();

                billingClient.acknowledgePurchase(params, this);

                // Unlock premium
                getSharedPreferences("purchase_pref", MODE_PRIVATE)
                        .edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();

                updateBuyButton(true);
            }
        } else {
            purchase.getPurchaseState();
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    /**
     * Sets the label from string resources. For a purchase it also recolours the root layout after
     * 1300 ms, with a fixed opaque ARGB colour, on a Handler bound to the calling thread's looper.
     * The null check and catch keep a late run from throwing once the layout is gone.
     */
    public void updateBuyButton(boolean purchased) {
        String buyButtonText = getString(R.string.purchased);
        if (!purchased) {
            buyButtonText = getString(R.string.buy);
        }

        TextView button = findViewById(R.id.buy_button);
        button.setText(buyButtonText);

        if (purchased) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup layout = findViewById(R.id.purchase_layout);
                    if (layout != null) {
                        try {
                            layout.setBackgroundColor(0xFF009F18);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 1300);
        }
    }

    /**
     * Launches the purchase only when details are loaded. Otherwise the delay since
     * purchaseCheckTime decides: a click 2000 ms in does nothing, one at 5000 ms shows the wait
     * dialog, and one at 9000 ms ends the connection and shows the problem dialog. Exceptions
     * thrown while showing a dialog are swallowed.
     */
    public void onUpgradeAppButtonClicked(View v) {
        if (billingClient == null) return;

        long elapsedTime = SystemClock.elapsedRealtime();

        if (!productDetailsLoaded) {
            long duration = elapsedTime - purchaseCheckTime;
            if (duration <= 3000) return;

            if (duration > 3000 && duration < 8000) {
                try {
                    showConnectingDialog();
                } catch (Exception ignored) {
                }
            } else {
                if (billingClient != null) 
                    billingClient.endConnection();
                try {
                    showProblemDialog();
                } catch (Exception ignored) {
                }
            }
            return;
        }

        // Second guard with the same timing rules, for the case where the flag is set but no
        // details object is held.
        if (productDetails == null) {
            long duration = elapsedTime - purchaseCheckTime;
            if (duration <= 3000) return;

            if (duration > 3000 && duration < 8000) {
                try {
                    showConnectingDialog();
                } catch (Exception ignored) {
                }
            } else {
                if (billingClient != null) 
                    billingClient.endConnection();
                try {
                    showProblemDialog();
                } catch (Exception ignored) {
                }
            }
            return;
        }

        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
        flowParamsBuilder.setSkuDetails(productDetails);
        BillingFlowParams flowParams = flowParamsBuilder.build();

        // The outcome of the flow itself arrives later in onPurchasesUpdated; a non-zero code here
        // means the flow could not be launched at all.
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
        if (billingResult.getResponseCode() != 0) {
            try {
                showProblemDialog();
            } catch (Exception ignored) {
            }
        }
    }



    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // Only response code 0 (OK) continues; any other setup result leaves the details unloaded,
        // so later button clicks fall into the timing branch.
        if (responseCode == 0) {
            checkPurchaseState();

            List<String> productIds = new ArrayList<>();
            productIds.add("purchase_ads3");

            SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
            paramsBuilder.setSkusList(productIds);
            paramsBuilder.setType("inapp");

            billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                           List<SkuDetails> productDetailsList) {
                    // An empty or null list leaves productDetailsLoaded false, so the button keeps
                    // showing dialogs instead of the purchase flow.
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        productDetails = productDetailsList.get(0);
                        productDetailsLoaded = true;
                    }
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        try {
            showDisconnectedDialog();
        } catch (Exception ignored) {
        }
    }

    public void startBillingConnection() {
        BillingClient.Builder builder = BillingClient.newBuilder((Context) this);
        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();
        billingClient.startConnection((BillingClientStateListener) this);

        purchaseCheckTime = SystemClock.elapsedRealtime();
    }


    /**
     * Whether the user taps OK or backs out, dismissal rebuilds the client through
     * startBillingConnection, which also resets purchaseCheckTime and restarts the button's timing
     * windows.
     */
    public void showDisconnectedDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(R.string.disconnected_from_billing);
        dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog d = dialogBuilder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startBillingConnection();
            }
        });
        d.show();
    }

    /**
     * Only informs; unlike the disconnected dialog, dismissing it does not reconnect.
     */
    public void showProblemDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(R.string.problem_with_billing);
        dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Shown while the connection is under 8000 ms old and the details are still missing;
     * dismissing it only closes it.
     */
    public void showConnectingDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(R.string.connecting_to_billing_wait);
        dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        
        // Ends the billing connection when the activity is destroyed, releasing the client's
        // connection to the Play billing service.
        if (billingClient != null) billingClient.endConnection();
    }
}
