/*
 * Builds, in code, a page with a title and an "unavailable" line. It asks GoogleBillManagement to
 * connect and, when the store returns plan details, replaces that line with one purchase button
 * per plan. Purchase results come back to onPurchasesUpdated, which acknowledges new purchases and
 * tells NotificationService to query billing. onDestroy closes the billing manager.
 */
package com.telsara.blackey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telsara.blackey.R;
import com.telsara.blackey.business.GoogleBillManagement;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.utils.LoggerUtil;

import java.util.List;

/**
 * The subscribe page: one button per plan the store offers, each starting its billing flow.
 */
public class PlanActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String TAG = "BK_PlanActivity";
    private GoogleBillManagement mBillManagement;
    private LinearLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's child 0 is the title and child 1 the status line; showPlans depends on that
        // position.
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.plan_title);
        mLayout.addView(title);
        TextView status = new TextView(this);
        status.setText(R.string.plan_unavailable);
        mLayout.addView(status);
        setContentView(mLayout);

        mBillManagement = new GoogleBillManagement(getApplicationContext(), this);
        // The listener must be set before connectToServer, so the details response has somewhere
        // to go.
        mBillManagement.setSkuDetailsListener(new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    // The update is posted to the UI thread because the views may only be changed
                    // there. A failed response or a null list leaves the "unavailable" line
                    // showing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPlans(list);
                        }
                    });
                }
            }
        });
        mBillManagement.connectToServer();
    }

    private void showPlans(List<SkuDetails> plans) {
        // Removes the status line at index 1, then appends one button per plan below the title.
        mLayout.removeViewAt(1);
        for (final SkuDetails plan : plans) {
            Button button = new Button(this);
            button.setText(plan.getTitle() + " " + plan.getPrice());
            // Each button captures its own plan, so a tap launches billing for exactly that plan.
            button.setOnClickListener(v -> mBillManagement.launchBillingFlow(PlanActivity.this,
                    BillingFlowParams.newBuilder().setSkuDetails(plan).build()));
            mLayout.addView(button);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        LoggerUtil.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
            return;
        }
        for (Purchase purchase : list) {
            // Only completed purchases not yet acknowledged are acknowledged; pending or already
            // acknowledged ones are skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                mBillManagement.acknowledgePurchase(purchase);
            }
        }
        // Runs after every OK update with a list, even when nothing needed acknowledging, so the
        // service re-reads billing state.
        Intent query = new Intent(this, NotificationService.class);
        query.putExtra("QUERY", "BILLING");
        startService(query);
    }

    @Override
    protected void onDestroy() {
        mBillManagement.close();
        super.onDestroy();
    }
}
