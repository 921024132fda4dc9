/*
 * Turns command broadcasts into actions. A dim-display intent schedules the earlier screen
 * brightness to be restored. An authorize intent connects to billing and later reports the
 * subscription state as an "AUTHORIZED=TRUE;" or "AUTHORIZED=FALSE;" text through an
 * AppServiceClient. Write-settings and subscribe-page requests go to the main activity. Delayed
 * work runs on a private HandlerThread whose handler reads the fields that onReceive sets
 * (mContext, mPrevBright, mBm). So each delayed message relies on the matching intent having been
 * handled first by the same receiver instance.
 */
package com.telsara.blackey.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.activity.BlackeyMainActivity;
import com.telsara.blackey.business.GoogleBillManagement;
import com.telsara.blackey.service.AppServiceClient;
import com.telsara.blackey.utils.LoggerUtil;

import java.util.List;

public class CmdReceiver extends BroadcastReceiver implements PurchasesUpdatedListener {
    private static final String TAG = "BK_CmdReceiver";

    public static final String INTENT_DIM_DISPLAY = "com.blackey.intent.dim_display";
    public static final String INTENT_EXTRA_PREV_BRIGHT = "prev_bright";
    public static final String INTENT_AUTHORIZE = "com.blackey.intent.authorize";
    public static final String INTENT_WRITE_SETTINGS = "com.blackey.intent.write_settings";
    public static final String INTENT_START_NOTIFY = "com.blackey.intent.start_notify";
    public static final String INTENT_STOP_NOTIFY = "com.blackey.intent.stop_notify";
    public static final String INTENT_LAUNCH_SUBSCRIBE = "com.blackey.intent.launch_subscribe_page";

    public static final String EXTRA_WRITE_SETTINGS_ACTION = "request_write_settings";
    public static final String EXTRA_LAUNCH_ACTION = "launch_subscribe_page";

    public static final String CMD_BROADCAST = "com.telsara.blackey.broadcast";

    private static final int MSG_RESTORE_PREV_BRIGHT = 1;
    private static final int MSG_QUERY_BILLING = 2;

    /**
     * Delay in milliseconds before the saved brightness is written back, so 3000 is three seconds
     * after the latest dim intent.
     */
    private static final int RESTORE_PREV_BRIGHT_DELAY = 3000;

    /**
     * -1 means no brightness has been saved yet; onReceive only replaces it with a non-negative
     * extra.
     */
    private int mPrevBright;
    private Context mContext;
    private GoogleBillManagement mBm;
    private PurchasesResponseListener mPurchaseListener;
    private AppServiceClient mAppClient;
    private HandlerThread mHandlerThd;
    private Handler mHandler;

    public CmdReceiver() {
        mPrevBright = -1;
        mContext = null;

        // Only the size of the list is checked: any non-empty list reports TRUE, and a null or
        // empty list reports FALSE.
        mPurchaseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (list != null && list.size() > 0) {
                    LoggerUtil.d(TAG, "isSubscribed");
                    mAppClient.sendValueMessage("AUTHORIZED=TRUE;");
                } else {
                    LoggerUtil.d(TAG, "Not isSubscribed");
                    mAppClient.sendValueMessage("AUTHORIZED=FALSE;");
                }
            }
        };

        mAppClient = new AppServiceClient();

        // Messages for mHandler are handled on this background thread, not on the thread that
        // calls onReceive.
        mHandlerThd = new HandlerThread("CmdRcvThd");
        mHandlerThd.start();

        mHandler = new Handler(mHandlerThd.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                LoggerUtil.d(TAG, "onReceive: " + msg.what);
                switch (msg.what) {
                    case MSG_RESTORE_PREV_BRIGHT:
                        // Uses the context kept by the last onReceive; writing system brightness
                        // needs the write-settings permission on the device.
                        Settings.System.putInt(mContext.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, mPrevBright);
                        break;
                    case MSG_QUERY_BILLING:
                        // The query runs only if the connection is up when the 500 ms delay ends;
                        // otherwise nothing is sent and nothing here retries.
                        if (mBm.isConnected()) {
                            mBm.checkSubscribed(mPurchaseListener);
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept so the handler thread can reach a content resolver after onReceive returns.
        mContext = context;

        String action = intent.getAction();

        LoggerUtil.d(TAG, "onReceive: " + action);

        if (action.equals(INTENT_DIM_DISPLAY)) {
            int prevBright = intent.getIntExtra(INTENT_EXTRA_PREV_BRIGHT, -1);
            // A missing extra (default -1) or a negative value is ignored, and no restore is
            // scheduled.
            if (prevBright >= 0) {
                mPrevBright = prevBright;
                // Dropping the pending restore first pushes it back on each new intent. Dims at
                // t=0 s and t=2 s give a single restore at t=5 s, using the brightness from the
                // second intent.
                mHandler.removeMessages(MSG_RESTORE_PREV_BRIGHT);
                mHandler.sendEmptyMessageDelayed(MSG_RESTORE_PREV_BRIGHT, RESTORE_PREV_BRIGHT_DELAY);
            }
        } else if (action.equals(INTENT_AUTHORIZE)) {
            // A new billing manager replaces any earlier one on each authorize intent, with this
            // receiver as its purchase-update listener.
            mBm = new GoogleBillManagement(context,this);
            mBm.connectToServer();

            mHandler.removeMessages(MSG_QUERY_BILLING);
            // The delay gives connectToServer time to connect before MSG_QUERY_BILLING checks
            // isConnected; a repeated intent restarts the wait.
            mHandler.sendEmptyMessageDelayed(MSG_QUERY_BILLING, 500);

        } else if (action.equals(INTENT_WRITE_SETTINGS)) {
            LoggerUtil.d(TAG, "BlackeyApplication.isActivityVisible(): " + BlackeyApplication.isActivityVisible());
            // A visible activity gets an app broadcast carrying the flag. Otherwise the activity
            // is started, and NEW_TASK is required to start it from a receiver's context.
            if (BlackeyApplication.isActivityVisible()) {
                Intent i = new Intent(CMD_BROADCAST);
                i.putExtra(EXTRA_WRITE_SETTINGS_ACTION, true);
                context.sendBroadcast(i);
            } else {
                Intent i = new Intent(context, BlackeyMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(EXTRA_WRITE_SETTINGS_ACTION, true);
                context.startActivity(i);
            }
        }
        else if(action.equals(INTENT_LAUNCH_SUBSCRIBE)){
            LoggerUtil.d(TAG, "isActivityVisible: " + BlackeyApplication.isActivityVisible());
            LoggerUtil.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

            // Same pattern as the write-settings case, but with the subscribe-page extra.
            if (BlackeyApplication.isActivityVisible()) {
                Intent i = new Intent(CMD_BROADCAST);
                i.putExtra(EXTRA_LAUNCH_ACTION, true);
                context.sendBroadcast(i);
            } else {
                Intent i = new Intent(context, BlackeyMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(EXTRA_LAUNCH_ACTION, true);
                context.startActivity(i);
            }
        }
    }

    /**
     * Purchase updates are ignored; the subscription state comes only from the delayed query.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
