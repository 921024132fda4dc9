/*
 * Wraps a Play Billing client for two subscription products. Connect, product-detail and
 * purchase-history work is serialized on one background HandlerThread through three message codes.
 * connectToServer queues a connect attempt. A successful setup then queues the detail and history
 * queries, and each disconnect retries once a second until a fail limit is passed. History results
 * acknowledge any purchased but unacknowledged subscription, then go to an optional listener. The
 * default detail listener keeps product details in mSkuDetails; the remaining methods call the
 * client directly.
 */
package com.telsara.blackey.business;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telsara.blackey.activity.PlanActivity;
import com.telsara.blackey.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GoogleBillManagement {
    private static final String TAG = "BK_GoogleBillManagement";
    private final boolean DEBUG = false;
    /**
     * Product ids requested together by _getSku as subscription items.
     */
    public static final String SHOP_ID_SUBSCRIBE_MONTH = "shop_id_blackey_month";
    public static final String SHOP_ID_SUBSCRIBE_YEAR = "shop_id_blackey_year";
    /**
     * Message codes handled by mHandler on the BillThd thread.
     */
    private static final int BILL_TRY_CONNECT = 1;
    private static final int BILL_GET_SKU = 2;
    private static final int BILL_GET_HISTORY = 3;

    HandlerThread mHandlerThd;
    Handler mHandler;
    private BillingClient mBillingClient;
    /**
     * Set only by the default detail listener on an OK response; it stays null until then, and it
     * is no longer updated once setSkuDetailsListener replaces that listener.
     */
    List<SkuDetails> mSkuDetails;
    PurchasesUpdatedListener mListener;
    SkuDetailsResponseListener mSkuDetailsListener;
    PurchaseHistoryResponseListener mhistoryResponseListener;

    /**
     * Gives up to 30 retries after disconnects; the count is reset on success and by
     * connectToServer.
     */
    private final int TRY_FAIL_LIMITED = 30;
    private int tryConnectFailCount = 0;

    public void setHistoryListener(PurchaseHistoryResponseListener listener) {
        mhistoryResponseListener = listener;
    }

    public GoogleBillManagement(Context context, PurchasesUpdatedListener listener) {
        LoggerUtil.d(TAG, "GoogleBillManagement");
        mHandlerThd = new HandlerThread("BillThd");
        mHandlerThd.start();
        // Bound to the HandlerThread's looper, so _tryConnect, _getSku and _getHistory run one at
        // a time, in the order their messages were sent.
        mHandler = new Handler(mHandlerThd.getLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case BILL_TRY_CONNECT:
                        _tryConnect();
                        break;

                    case BILL_GET_SKU:
                        _getSku();
                        break;

                    case BILL_GET_HISTORY:
                        _getHistory();
                        break;

                    default:
                        break;
                }
            }
        };

        mListener = listener;
        // The same listener receives the results of purchases started through launchBillingFlow.
        mBillingClient = BillingClient.newBuilder(context).setListener(mListener).enablePendingPurchases().build();

        // The default detail listener stores the list on OK and only logs any other result.
        mSkuDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mSkuDetails = skuDetailsList;
                }else{
                    LoggerUtil.w(TAG, "sku response fail, debug msg: " + billingResult.getDebugMessage());
                }
            }
        };
        mhistoryResponseListener = null;
    }

    /**
     * Each history record is rebuilt as a Purchase from its JSON and signature so its state and
     * acknowledgement flag can be read. A record whose JSON fails to parse is logged and skipped.
     * The external listener is called for every response code, so it can receive an error result
     * with a null list.
     */
    private void _getHistory() {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(list != null) {
                        for(PurchaseHistoryRecord purchaseHistoryRecord: list) {
                            try {
                                Purchase purchaseHis = new Purchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature());
                                LoggerUtil.d(TAG, "_getHistory, sku: "+purchaseHis.getSkus());
                                LoggerUtil.d(TAG, "_getHistory, state: "+purchaseHis.getPurchaseState());
                                // Only fully purchased records are acknowledged; pending ones are
                                // left alone.
                                if (purchaseHis.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if (!purchaseHis.isAcknowledged()) {
                                        acknowledgePurchase(purchaseHis);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if(mhistoryResponseListener != null) {
                    mhistoryResponseListener.onPurchaseHistoryResponse(billingResult, list);
                }
            }
        });
    }

    /**
     * Replacing the default listener means mSkuDetails is no longer filled; the replacement
     * applies to later _getSku runs.
     */
    public void setSkuDetailsListener(SkuDetailsResponseListener listener) {
        mSkuDetailsListener = listener;
    }

    private void _getSku() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SHOP_ID_SUBSCRIBE_MONTH);
        skuList.add(SHOP_ID_SUBSCRIBE_YEAR);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        LoggerUtil.d(TAG, "_getSku");
        mBillingClient.querySkuDetailsAsync(params.build(), mSkuDetailsListener);
    }

    /**
     * Does nothing if the client is already ready. A setup result other than OK queues nothing, so
     * only a disconnect leads to a retry.
     */
    private void _tryConnect() {
        if(!mBillingClient.isReady()) {
            LoggerUtil.d(TAG, "tryconnect");
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LoggerUtil.d(TAG, "billing connection success");

                        //success, reset count
                        tryConnectFailCount = 0;
                        // Both messages go to the same looper, so the detail query starts before
                        // the history query.
                        mHandler.sendEmptyMessage(BILL_GET_SKU);
                        mHandler.sendEmptyMessage(BILL_GET_HISTORY);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    LoggerUtil.d(TAG, "billing connection Fail, count: "+tryConnectFailCount);
                    //Try to restart the connection on the next request to
                    //Google Play by calling the startConnection() method.

                    tryConnectFailCount++;
                    //Try limited times and then give up connect google service
                    if(tryConnectFailCount <= TRY_FAIL_LIMITED) {
                        mHandler.sendEmptyMessageDelayed(BILL_TRY_CONNECT, 1000);
                    }
                }
            });
        }
    }

    public boolean isConnected() {
        return mBillingClient.isReady();
    }

    /**
     * Resetting the count gives each call a fresh retry budget. If the client is already ready,
     * nothing is queued, including the detail and history queries.
     */
    public void connectToServer() {
        if(!mBillingClient.isReady()) {
            tryConnectFailCount = 0;
            mHandler.sendEmptyMessageDelayed(BILL_TRY_CONNECT, 0);
        }
    }

    /**
     * Only ends the billing connection; the handler thread keeps running.
     */
    public void close() {
        if(mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * The returned result only tells whether the flow launched; the purchase outcome arrives at
     * the PurchasesUpdatedListener given to the constructor.
     */
    public BillingResult launchBillingFlow(PlanActivity activity, BillingFlowParams flowParams) {
        return mBillingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Runs asynchronously, and the outcome is only logged. It is called for history records and
     * may also be called directly by callers.
     */
    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LoggerUtil.i(TAG, "Acknowledge purchase success");
                } else {
                    LoggerUtil.i(TAG, "Acknowledge purchase failed,code="+billingResult.getResponseCode()+",\n"
                    +"errorMsg="+billingResult.getDebugMessage());
                }
            }
        };
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Queries currently owned subscriptions straight on the client, outside the handler thread and
     * without a readiness check.
     */
    public void checkSubscribed(PurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
    }

    /**
     * Queues a history query on the handler thread whether or not the client is connected.
     */
    public void updatePurchaseHistory() {
        mHandler.sendEmptyMessage(BILL_GET_HISTORY);
    }
}
