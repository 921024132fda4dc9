/*
 * A started service (binding returns null) that turns intents into requests to AppServiceClient:
 * subscription queries, single-file sends and multi-file sends. Each start command reloads the
 * authorized and device-connected flags from the "Blackey" preferences. It then acts only on the
 * first extra present, checked in the order QUERY, SEND_FILE, SEND_MULTIPLE_FILE. Local transfers
 * over the size limit are refused when neither flag is set: the files are deleted and CmdReceiver
 * is asked to open the subscribe page. onCreate creates the billing manager and the client before
 * any start command uses them.
 */
package com.telsara.blackey.notify;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.telsara.blackey.business.GoogleBillManagement;
import com.telsara.blackey.receiver.CmdReceiver;
import com.telsara.blackey.service.AppServiceClient;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotificationService extends Service implements PurchasesUpdatedListener {
    private final String TAG = "BK_Notification";
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    public static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private boolean DEBUG = false;

    private boolean mAuthorized=false;
    private boolean mDeviceConnected = false;
    /**
     * Limit in MB, where 1 MB is 1,000,000 bytes, compared after integer division.
     */
    private static final int UNAUTHORIZED_TRANS_SIZE_LIMIT = 50;

    private GoogleBillManagement mGoogleBm;
    /**
     * Any non-empty purchase list counts as subscribed. This only sends the reply; the stored
     * AUTHORIZED flag is left as it was.
     */
    private PurchasesResponseListener mPurchaseListener  = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            if(list!=null && list.size()>0){
                LoggerUtil.d(TAG, "isSubscribed");
                mAppClient.sendValueMessage("AUTHORIZED=TRUE;");
            } else {
                LoggerUtil.d(TAG, "Not isSubscribed");
                mAppClient.sendValueMessage("AUTHORIZED=FALSE;");
            }
        }
    };

    private AppServiceClient mAppClient;

    public NotificationService() {
        LoggerUtil.i(TAG, "NotificationService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LoggerUtil.d(TAG, "onBind");
        return null;
    }

    /**
     * Reads the secure setting as a colon-separated list of flattened component names. Returns
     * true if any entry parses to a component in this package, and false when the setting is
     * empty.
     */
    private boolean isNotificationServiceEnabled(){
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        LoggerUtil.i(TAG, "enable notification lisetners: " + flat);

        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * commit writes to disk synchronously, so the next start command's getAuthorized sees the new
     * value.
     */
    private void setAuthorized(boolean auth){
        mAuthorized = auth;
        SharedPreferences sp = getSharedPreferences("Blackey", MODE_PRIVATE);
        sp.edit().putBoolean("AUTHORIZED", mAuthorized).commit();
    }

    /**
     * Defaults to false when nothing has been stored; the field is refreshed as a side effect.
     */
    private boolean getAuthorized(){
        SharedPreferences sp = getSharedPreferences("Blackey", MODE_PRIVATE);
        mAuthorized = sp.getBoolean("AUTHORIZED", false);
        return mAuthorized;
    }

    private void setDeviceConnected(boolean deviceConnected){
        mDeviceConnected = deviceConnected;
        SharedPreferences sp = getSharedPreferences("Blackey", MODE_PRIVATE);
        sp.edit().putBoolean("DEVICE_CONNECTED", mDeviceConnected).commit();
    }

    private boolean getDeviceConnected(){
        SharedPreferences sp = getSharedPreferences("Blackey", MODE_PRIVATE);
        mDeviceConnected = sp.getBoolean("DEVICE_CONNECTED", false);
        return mDeviceConnected;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId){
        // A null intent carries no request, so nothing is done.
        if(intent==null){
            LoggerUtil.e(TAG, "NotificationService restart?");
            return START_NOT_STICKY;
        }
        // Reloads both flags so the checks below use the stored values, even in a freshly created
        // service instance.
        getAuthorized();
        getDeviceConnected();

        String query = intent.getStringExtra("QUERY");
        String sendFile = intent.getStringExtra("SEND_FILE");
        intent.getStringExtra("NOTIFY");
        ArrayList<String> sendMultiFiles = intent.getStringArrayListExtra("SEND_MULTIPLE_FILE");

        if(query!=null){
            // Stores the flags carried by the intent, each defaulting to false, and echoes the
            // authorization back to the client.
            if(query.equals("BILLED")){
                boolean auth = intent.getBooleanExtra("AUTH", false);
                boolean deviceConnected = intent.getBooleanExtra("DEVICE_CONNECTED", false);
                setAuthorized(auth);
                setDeviceConnected(deviceConnected);
                if(mAuthorized){
                    mAppClient.sendValueMessage("AUTHORIZED=TRUE;");
                } else{
                    mAppClient.sendValueMessage("AUTHORIZED=FALSE;");
                }
            }
            // A stored authorization is answered at once. Otherwise the purchase query runs and
            // mPurchaseListener sends the answer. Nothing is sent while the billing manager is
            // null.
            if(query.equals("BILLING")){
                if(mGoogleBm!=null) {
                    if(mAuthorized){
                        mAppClient.sendValueMessage("AUTHORIZED=TRUE;");
                    } else {
                        mGoogleBm.checkSubscribed(mPurchaseListener);
                    }
                }
            }
        }else if(sendFile!=null){
            // Strings starting with "http" are sent without the size check.
            if(sendFile.startsWith("http")){
                mAppClient.sendFileMessage(sendFile);
            } else {
                if(!mDeviceConnected && !mAuthorized) {
                    File file = new File(sendFile);
                    long size = file.length();
                    // Integer division: 50,999,999 bytes gives 50 and is allowed; 51,000,000 gives
                    // 51 and is refused.
                    if (size / 1000000 > UNAUTHORIZED_TRANS_SIZE_LIMIT) {
                        Toast.makeText(getApplicationContext(), "Only subscribers can transfer files over " +
                                UNAUTHORIZED_TRANS_SIZE_LIMIT + "MB!", Toast.LENGTH_LONG).show();
                        // The refused file is deleted before the subscribe page is requested.
                        file.delete();
                        // Explicit broadcast to this app's CmdReceiver asking it to launch the
                        // subscribe page.
                        ComponentName blackey = new ComponentName(this, CmdReceiver.class);
                        Intent startPurchase = new Intent();
                        startPurchase.setComponent(blackey);
                        startPurchase.setAction("com.blackey.intent.launch_subscribe_page");
                        sendBroadcast(startPurchase);
                        return START_NOT_STICKY;
                    }
                }
                mAppClient.sendFileMessage(sendFile);
            }
        }else if(sendMultiFiles!=null){
            if(!mDeviceConnected && !mAuthorized) {
                long totalSize = 0;
                for (String filePath : sendMultiFiles) {
                    // Each file is truncated to whole MB before summing. Two files of 25.9 MB
                    // count as 25 + 25 = 50, so they are allowed.
                    totalSize += (new File(filePath)).length() / 1000000;
                }
                if (totalSize > UNAUTHORIZED_TRANS_SIZE_LIMIT) {
                    Toast.makeText(getApplicationContext(), "Only subscribers can transfer files over " +
                            UNAUTHORIZED_TRANS_SIZE_LIMIT + "MB!", Toast.LENGTH_LONG).show();
                    for (String filePath : sendMultiFiles) {
                        (new File(filePath)).delete();
                    }
                    ComponentName blackey = new ComponentName(this, CmdReceiver.class);
                    Intent startPurchase = new Intent();
                    startPurchase.setComponent(blackey);
                    startPurchase.setAction("com.blackey.intent.launch_subscribe_page");
                    sendBroadcast(startPurchase);
                    return START_NOT_STICKY;
                }
            }
            mAppClient.sendFileArrayMessage(sendMultiFiles);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        LoggerUtil.i(TAG, "NotificationService onCreate");
        // This service is passed as the PurchasesUpdatedListener. The billing connection is
        // started here so it is underway before a BILLING query calls checkSubscribed.
        mGoogleBm = new GoogleBillManagement(getApplicationContext(), this);
        mGoogleBm.connectToServer();
        mAppClient = new AppServiceClient();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
