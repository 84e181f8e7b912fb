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

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.torlenex.android.ezgps.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseApp extends AppCompatActivity
        implements e_2, i, b_2 {

    private c_2 billingClient;
    private j productDetails;
    private boolean productDetailsLoaded = false;
    private long purchaseCheckTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_layout);


        startBillingConnection();
        checkPurchaseState();
    }

    @Override
    public void onResume() {
        checkPurchaseState();
        super.onResume();
    }

    public void checkPurchaseState() {
        if (billingClient == null) return;

        h.a_2 result = billingClient.a("inapp");
        if (result == null) return;

        List<h> purchases = result.a();
        if (purchases == null || purchases.size() == 0) {
            Log.i("EZ-PUR", "purchase list is empty or null");
            return;
        }

        for (h purchase : purchases) {
            if (purchase == null) continue;

            // 1 = purchased
            if (purchase.b() == 1) {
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
    public void a(g billingResult, List<h> purchases) {
        int response = billingResult.a();

        // 0 = OK, 1 = user cancelled
        if (response == 0 && purchases != null) {
            for (h purchase : purchases) {
                if (purchase == null) continue;
                processPurchase(purchase);
            }
        } else if (response == 1) {
            Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchasing_error, Toast.LENGTH_LONG).show();
        }
    }

    private void processPurchase(h purchase) {
        if (purchase.b() == 1) {
            if (!purchase.e()) {
                a_2.a_3 paramsBuilder = a_2.b();
                paramsBuilder.a(purchase.c());
                a_2 params = paramsBuilder.a();

                billingClient.a(params, this);

                // Unlock premium
                getSharedPreferences("purchase_pref", MODE_PRIVATE)
                        .edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();

                updateBuyButton(true);
            }
        } else {
            purchase.b();
        }
    }

    @Override
    public void a(g billingResult) {
    }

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
                    billingClient.a();
                try {
                    showProblemDialog();
                } catch (Exception ignored) {
                }
            }
            return;
        }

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
                    billingClient.a();
                try {
                    showProblemDialog();
                } catch (Exception ignored) {
                }
            }
            return;
        }

        f.a_2 flowParamsBuilder = f.i();
        flowParamsBuilder.a(productDetails);
        f flowParams = flowParamsBuilder.a();

        g billingResult = billingClient.a(this, flowParams);
        if (billingResult.a() != 0) {
            try {
                showProblemDialog();
            } catch (Exception ignored) {
            }
        }
    }



    @Override
    public void b(g billingResult) {
        int responseCode = billingResult.a();
        if (responseCode == 0) {
            checkPurchaseState();

            List<String> productIds = new ArrayList<>();
            productIds.add("purchase_ads3");

            k.a_2 paramsBuilder = k.c();
            paramsBuilder.a(productIds);
            paramsBuilder.a("inapp");

            billingClient.a(paramsBuilder.a(), new l() {
                @Override
                public void a(g billingResult,
                                                           List<j> productDetailsList) {
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        productDetails = productDetailsList.get(0);
                        productDetailsLoaded = true;
                    }
                }
            });
        }
    }

    @Override
    public void e() {
        try {
            showDisconnectedDialog();
        } catch (Exception ignored) {
        }
    }

    public void startBillingConnection() {
        c_2.a_2 builder = c_2.a((Context) this);
        builder.a(this);
        builder.b();

        billingClient = builder.a();
        billingClient.a((e_2) this);

        purchaseCheckTime = SystemClock.elapsedRealtime();
    }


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

        
        if (billingClient != null) billingClient.a();
    }
}
