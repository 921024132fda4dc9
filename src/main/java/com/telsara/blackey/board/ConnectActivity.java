/*
 * Runs the connect screen that pairs the phone with a board through one of two routes, a USB
 * accessory or the board's own hidden Wi-Fi network. A descriptor arrives from a USB accessory
 * attach, an NFC NDEF tag, an intent data URI or a scan result, and dealMessage turns it into
 * mSsid, mWifiMode and mSharing. launchBoardConnect then asks for screen-capture consent,
 * onActivityResult stores the grant in BlackeyApplication, and tryStartConnect posts
 * TRY_START_CONNECT so startConnect can start and bind BackgroundConnectService.
 * onServiceConnected hands the grant to the service and, in AP mode, calls connectWifi. Every step
 * runs on the main-looper mHandler, while progress dialogs use a timer thread that posts a timeout
 * code back.
 */
package com.telsara.blackey.board;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.telsara.blackey.R;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.activity.BlackeyMainActivity;
import com.telsara.blackey.activity.PermissionMap;
import com.telsara.blackey.activity.fragment.AlertDialogFragment;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.board.background.IConnectServiceAidlInterface;
import com.telsara.blackey.utils.LoggerUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both dialog listener interfaces, so alert dialogs 6 (Wi-Fi), 7 (Bluetooth) and 8
 * (hotspot) and the progress dialog's retry or cancel buttons all report back to this activity.
 */
public class ConnectActivity extends AppCompatActivity implements AlertDialogFragment.DialogListener,
        ProgressDialogFragment.ProgressDialogListener {
    private static final String TAG = "BK_ConnectActivity";
    private static final String KEY_NAME_VALUE = "Blackast-DIRECT";

    /**
     * Keys read from the "key=value" items of a descriptor, for example "SSID=AB-a1b2c3d4e5f6" or
     * "NETWORK=SHARING"; dealMessage matches them exactly and is case-sensitive.
     */
    private static final String KEY_NAME = "NAME";
    private static final String KEY_ADDR = "ADDR";
    private static final String KEY_SSID = "SSID";
    private static final String KEY_NETWORK = "NETWORK";
    /**
     * Prefix joined in front of the SSID and then MD5-hashed by connectWifi; the hex digest
     * becomes the WPA2 passphrase.
     */
    private static final String BLACKEY_DEVICE_PASSWORD = "DEVICE_PASSWORD_PLACEHOLDER";
    /**
     * While true, tryStartConnect honours its delay argument; if false, every attempt would be
     * posted at once.
     */
    private static final boolean DEBUG = true;

    public static boolean ENABLE_P2P_GO = true;
    public static boolean CHECK_IME_PICKER = false;
    /**
     * Copy of the screen-capture grant from onActivityResult; the service itself receives the copy
     * kept in BlackeyApplication.
     */
    private int result = 0;
    private Intent intent = null;
    private String[][] mTechLists;
    private IntentFilter[] mFilters;
    private PendingIntent mPendingIntent;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     */
    private int REQUEST_MEDIA_PROJECTION = 1;
    private int REQUEST_CONFIG_LED = 2;
    private int REQUEST_WIFI_ADD_SUGGESTION = 3;
    private boolean mIsMatchingP2P = false;
    private boolean mSharing;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Turns false when any runtime permission from PermissionMap is missing or WRITE_SETTINGS is
     * not granted; onCreate then sends the user to BlackeyMainActivity instead of connecting.
     */
    private boolean mPermissionGranted = true;
    private PermissionMap mPermissionMap;
    private String mSsid;
    private String ACTION_DUMMY = "action_dummy";
    private Handler mHandler;
    /**
     * Handler message "what" codes; they share no number space with the progress codes below,
     * because those travel in msg.arg1.
     */
    private static final int CREATE_PROGRESS_DIALOG = 0;
    private static final int CHECK_IS_PROJECTION = 7;
    private static final int RECREATE_ACTIVITY = 1;
    private static final int SHOW_IME_PICKER = 2;
    private static final int TRY_START_CONNECT = 3;
    private static final int TRY_ENABLE_WIRELESS_CHECK = 4;
    private static final int TRY_DISABLE_WIFI_HOTSPOT_CHECK = 5;
    private static final int TRY_RECONNECT = 6;
    /**
     * Progress dialog codes. Values below TIMEOUT_OFFSET are waiting states that start a timer,
     * and a timeout shows code + TIMEOUT_OFFSET, so CONNECT_BLACKAST 1 becomes TIMEOUT_CONNECT
     * 101.
     */
    public static final int FIND_BLACKAST_PEER = 0;
    public static final int CONNECT_BLACKAST = 1;
    public static final int ENABLE_WIRELESS = 2;
    public static final int ENABLE_BLUETOOTH = 3;
    public static final int DISABLE_WIFI_HOTSPOT = 4;
    public static final int SYNC_APP_CONFIG = 5;
    public static final int TIMEOUT_OFFSET = 100;
    public static final int TIMEOUT_FIND_PEER = FIND_BLACKAST_PEER + TIMEOUT_OFFSET;
    public static final int TIMEOUT_CONNECT = CONNECT_BLACKAST + TIMEOUT_OFFSET;
    public static final int TIMEOUT_ENABLE_WIFI = ENABLE_WIRELESS + TIMEOUT_OFFSET;
    public static final int TIMEOUT_ENABLE_BT = ENABLE_BLUETOOTH + TIMEOUT_OFFSET;
    public static final int TIMEOUT_DISABLE_WIFI_HOTSPOT = DISABLE_WIFI_HOTSPOT + TIMEOUT_OFFSET;
    public static final int WIFI_MODE_NONE = 0;
    /**
     * dealMessage sets this only when the descriptor has an SSID item; onServiceConnected,
     * dealMessage and reconnectWifi act on Wi-Fi only in this mode.
     */
    public static final int WIFI_MODE_AP = 2;
    /**
     * Bundle key that keeps mIsWifiPendingConnect across recreation while the user is in the Wi-Fi
     * settings screen.
     */
    static final String WIFI_PENDING_CONNECT = "wifi_pending_connect";
    private int mWifiMode = WIFI_MODE_NONE;
    private boolean mIsWifiPendingConnect;
    /**
     * Holds -1 for no network; before Android Q it holds the id returned by addNetwork and is
     * passed on to the service.
     */
    private int mNetworkId = -1;

    EditText mImeEnabler;
    ProgressDialogFragment mDialogFragment;
    static final String AOA_CONNECT = "aoa_connect";
    /**
     * True for the USB accessory route: startConnect passes the accessory to the service, and
     * onServiceConnected skips the Wi-Fi step.
     */
    private boolean mIsAoaAttached = false;
    private IConnectServiceAidlInterface mService = null;
    /**
     * Set after each bindService call so onDestroy unbinds only when a bind was made.
     */
    private boolean mBound = false;

    /**
     * Wraps the binder in the AIDL proxy, passes the projection grant from BlackeyApplication to
     * the service unless it is already projecting, then joins the board's Wi-Fi in AP mode. A
     * RemoteException is rethrown unchecked, so a dead service at this point crashes the activity.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LoggerUtil.d(TAG, "onServiceConnected");
            mService = IConnectServiceAidlInterface.Stub.asInterface(service);
            int result = ((BlackeyApplication) getApplication()).getResultCode();
            Intent projectIntent = ((BlackeyApplication) getApplication()).getProjectIntent();
            try {
                // Checking isProjecting first keeps a rebind, for example after TRY_RECONNECT,
                // from resetting a projection that is already running.
                if (!mService.isProjecting()) {
                    mService.setProjection(projectIntent, result);
                    mService.startProject();
                }
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            if (!mIsAoaAttached) {
                if (mWifiMode == WIFI_MODE_AP) {
                    connectWifi(mSsid, BLACKEY_DEVICE_PASSWORD, mSharing);
                } else {
                    LoggerUtil.e(TAG, "Didn't match any mode?");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtil.d(TAG, "onServiceDisconnected");
            // Nulling the proxy ends the CHECK_IS_PROJECTION polling and makes the guarded service
            // calls skip their work.
            mService = null;
        }
    };

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or "" if MD5 is unavailable.
     */
    private String md5(String str) {
        try {
            // 獲得 MD5 摘要算法的 MessageDigest 對象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 使用指定的位元組更新摘要
            md.update(str.getBytes());
            // 獲得密文(完成雜湊計算)
            byte[] digest = md.digest();
            // 以上兩行代碼等同於 byte[] digest = md.digest(str.getBytes());
            // 以下代碼負責把 byte 類型的密文轉為 16 進位的字元串
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting, so byte
                // -1 prints as "ff" and byte 10 prints as "0a".
                hexString.append(String.format("%02x", digest[i] & 0xFF));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Joins the board's hidden network. It derives the passphrase, reports the SSID and mode to
     * the service, drops any current link to the same SSID, and builds a MAC-formatted BSSID from
     * the SSID suffix. On Android Q and later it uses a suggestion (sharing) or a network request
     * made through the service; earlier versions use addNetwork, with a fallback to a saved
     * configuration. It ends by showing the CONNECT_BLACKAST progress dialog, whose timer reports
     * a timeout if no later step dismisses it.
     */
    private void connectWifi(String ssid, String key, boolean sharing) {
        // The key comes first and the SSID second: md5(BLACKEY_DEVICE_PASSWORD + ssid).
        String password = key.concat(ssid);
        String pwd = md5(password);
        String bssid;

        try {
            // Sends the field mSsid, which is the same value onServiceConnected passes in as ssid.
            // A RemoteException is ignored and the join still goes ahead.
            mService.setWifiSSID(mSsid);
            mService.setWifiMode(mWifiMode);
        } catch (RemoteException e) {
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        LoggerUtil.i(TAG, "wifiInfo SSID: " + wifiInfo.getSSID());
        LoggerUtil.w(TAG, "connectWifi SSID: " + ssid);
        LoggerUtil.i(TAG, "sharing: " + sharing);
        // getSSID returns the name wrapped in double quotes, so it is compared with the quoted
        // form.
        if (wifiInfo.getSSID().contentEquals("\"" + ssid + "\"")) {
            // Disconnect if it is connected to the previous connection
            LoggerUtil.w(TAG, "disconnect previous connection: " + ssid);
            wifiManager.disconnect();
        }

        // Takes the text after the first hyphen; dealMessage has already called checkBSSID, which
        // requires it to be 12 characters long.
        bssid = ssid.split("-")[1];
        String bssidFormat = new String();
        // Adds a colon after each odd index except the last, so "a1b2c3d4e5f6" becomes
        // "a1:b2:c3:d4:e5:f6", the form MacAddress.fromString parses.
        for (int k=0; k<bssid.length(); k++) {
            if (k % 2 == 1) {
                bssidFormat = bssidFormat.concat(bssid.substring(k, k+1));
                if (k != bssid.length() - 1) {
                    bssidFormat = bssidFormat.concat(":");
                }
            } else {
                bssidFormat = bssidFormat.concat(bssid.substring(k, k+1));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (bssid == null) {
                LoggerUtil.e(TAG, "connectWifi bssid is NULL, ssid: " + ssid);
                return;
            }

            LoggerUtil.d(TAG, "ssid: " + ssid);
            LoggerUtil.d(TAG, "bssid: " + bssid);
            LoggerUtil.d(TAG, "bssidFormat: " + bssidFormat);

            // A NETWORK=SHARING descriptor registers a system suggestion rather than an app-scoped
            // request, and the progress timer for this case is 60 s instead of 30 s.
            if (sharing) {
                WifiNetworkSuggestion wifiNetworkSuggestion =
                        new WifiNetworkSuggestion.Builder()
                                .setSsid(ssid)
                                .setWpa2Passphrase(pwd)
                                .setBssid(MacAddress.fromString(bssidFormat))
                                .setIsHiddenSsid(true)
                                .setIsAppInteractionRequired(true)
                                .setIsUserInteractionRequired(false)
                                .build();
                final List<WifiNetworkSuggestion> netSuggestionsList = new ArrayList<>();
                netSuggestionsList.add(wifiNetworkSuggestion);

                // Removes any earlier copy of this suggestion before adding it again on a repeated
                // attempt.
                wifiManager.removeNetworkSuggestions(netSuggestionsList);

                int status = wifiManager.addNetworkSuggestions(netSuggestionsList);
                // A failed add is only logged; the progress dialog still appears and its timer
                // decides the outcome.
                if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    LoggerUtil.e(TAG, "addNetworkSuggestions Fail, status: " + status);
                }
            } else {
                WifiNetworkSpecifier wns = new
                        WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)     // ssid of the network
                        .setBssid(MacAddress.fromString(bssidFormat)) // bssid of access point
                        .setWpa2Passphrase(pwd)    // password required to connect to the network
                        .setIsHiddenSsid(true)
                        .build();

                // Removing NET_CAPABILITY_INTERNET lets a Wi-Fi network without internet access
                // satisfy the request, which pins both SSID and BSSID.
                NetworkRequest request = new
                        NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(wns) // Pass the network specifier built
                        .build();

                // The request goes through the bound service; with no service nothing is
                // requested, but the progress dialog is still shown.
                if (mService != null) {
                    try {
                        mService.requestNetwork(request);
                    } catch (RemoteException e) {
                    }
                } else {
                    LoggerUtil.e(TAG, "BackgroundService is not connected yet, stop connectWifi");
                }
            }
        } else {
            // Before Android Q, WifiConfiguration needs the SSID and pre-shared key wrapped in
            // double quotes, while the BSSID stays unquoted.
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.hiddenSSID = true;
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.BSSID = bssidFormat;
            wifiConfig.preSharedKey = String.format("\"%s\"", pwd);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            WifiInfo originalInfo = wifiManager.getConnectionInfo();

            // addNetwork returns -1 on failure, which leads to the saved-network fallback below.
            mNetworkId = wifiManager.addNetwork(wifiConfig);
            if (mNetworkId >= 0) {
                // Passing true for the second argument tells the system to try this network in
                // preference to the others; its id goes to the service.
                boolean b = wifiManager.enableNetwork(mNetworkId, true);
                if (mService != null) {
                    try {
                        mService.setConnectNetworkId(mNetworkId);
                    } catch (RemoteException e) {
                    }
                }
                LoggerUtil.d(TAG, "enableNetwork returned " + b);
            } else {
                LoggerUtil.e(TAG, "mNetworkId is invalid: " + mNetworkId);

                // Without fine location permission the fallback is skipped and the method returns
                // before the progress dialog is shown.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                boolean found = false;
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // wifiConfig.SSID already carries quotes, so this matches the quoted name
                        // that getSSID returns.
                        if (wifiManager.getConnectionInfo().getSSID().contains(wifiConfig.SSID)) {
                            found = true;
                        }
                    }
                }

                // try to connect saved network
                if (!found) {
                    // Enables the first saved configuration whose quoted SSID matches and tells
                    // the service its id.
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration i : list) {
                        if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                            try {
                                mService.setConnectNetworkId(i.networkId);
                            } catch (RemoteException e) {
                            }
                            wifiManager.enableNetwork(i.networkId, true);
                            LoggerUtil.d(TAG, "connect to saved " + i.SSID);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        showProgressDialog(true, CONNECT_BLACKAST);
    }

    /**
     * Checks Bluetooth first and then Wi-Fi. At the first radio that is off it shows dialog 7 or
     * dialog 6 and returns false; the user's answer arrives in onDialogClick, which schedules
     * another startConnect.
     */
    private boolean ensureWirelessEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled() == false) {
            // dialog 7: enable Bluetooth
            AlertDialogFragment alertDialog = AlertDialogFragment.create(ConnectActivity.this, 7);
            alertDialog.show(getSupportFragmentManager(), "dialog");
            return false;
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager.isWifiEnabled() == false) {
                // dialog 6: enable Wi-Fi
                AlertDialogFragment alertDialog = AlertDialogFragment.create(ConnectActivity.this, 6);
                alertDialog.show(getSupportFragmentManager(), "dialog");
                return false;
            }
        } else {
            if (wifiManager.isWifiEnabled() == false) {
                AlertDialogFragment alertDialog = AlertDialogFragment.create(ConnectActivity.this, 6);
                alertDialog.show(getSupportFragmentManager(), "dialog");
                return false;
            }
        }
        return true;
    }

    private void initNfcIntent() {
    }

    /**
     * Sets up the screen, the tagline GIF and the main-looper handler, then routes by intent. A
     * permitted USB accessory attach starts projection directly, any other intent goes to
     * performIntentOperations, and missing permissions send the user to BlackeyMainActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerUtil.i(TAG, "onCreate");

        mIsAoaAttached = false;
        mIsWifiPendingConnect = false;

        setContentView(R.layout.layout_blackeyboard);
        mImeEnabler = findViewById(R.id.imeEnabler);
        ImageView imageView = findViewById(R.id.gif_icon_tagline);
        // Disk caching is off, and the listener sets the loop count to 1 so the GIF plays once.
        // Returning false lets Glide go on and set the drawable into the view.
        Glide.with(this).asGif().load(R.drawable.blackey_tagline)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        resource.setLoopCount(1);
                        return false;
                    }
                })
                .into(imageView);


        mPermissionMap = new PermissionMap();
        mPermissionGranted = mPermissionMap.checkAllPermission(ConnectActivity.this);
        // WRITE_SETTINGS is a special permission that checkAllPermission does not cover, so it is
        // checked here on its own.
        if (!Settings.System.canWrite(this)) {
            mPermissionGranted = false;
        }
        // All dialog, connection and polling steps are serialised on the main thread through this
        // handler; the timer thread posts into it as well.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LoggerUtil.d(TAG, "handleMessage: " + msg.what + ", " + msg.arg1);
                super.handleMessage(msg);
                switch (msg.what) {
                    // Creates the dialog for the code in arg1. Only waiting codes (below 100)
                    // start a timer, so a timeout dialog stays until the user acts. If show throws
                    // IllegalStateException, for example after state was saved, no timer starts.
                    case CREATE_PROGRESS_DIALOG:
                        int code = msg.arg1;
                        mDialogFragment = ProgressDialogFragment.create(getApplicationContext(), code);
                        try {
                            mDialogFragment.show(getSupportFragmentManager(), "progress");
                            if (code < TIMEOUT_OFFSET) {
                                int timeout = 30 * 1000;
                                if (mSharing) {
                                    timeout = 60 * 1000;
                                }
                                startTimer(code, timeout);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                    case RECREATE_ACTIVITY:
                        recreate();
                        break;
                    case SHOW_IME_PICKER:
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showInputMethodPicker();
                        moveTaskToBack(false);
                        break;
                    // Both start a connect attempt and then begin polling the service every second
                    // for projection.
                    case TRY_START_CONNECT:
                    case TRY_RECONNECT:
                        startConnect();
                        mHandler.removeMessages(CHECK_IS_PROJECTION);
                        Message msg2 = mHandler.obtainMessage(CHECK_IS_PROJECTION);
                        mHandler.sendMessageDelayed(msg2, 1000);
                        return;
                    // Finishes the activity once the service reports projecting, and otherwise
                    // checks again in 1 s. If the service is not bound at the time of a check,
                    // polling ends.
                    case CHECK_IS_PROJECTION:
                        if (mService != null) {
                            boolean isProjection = false;
                            try {
                                // A RemoteException leaves isProjection false, so polling carries
                                // on.
                                isProjection = mService.isProjecting();
                            } catch (RemoteException e) {

                            }
                            if (isProjection) {
                                LoggerUtil.d(TAG, "isProjection, stop connect activity");
                                finish();
                            } else {
                                mHandler.removeMessages(CHECK_IS_PROJECTION);
                                Message msg3 = mHandler.obtainMessage(CHECK_IS_PROJECTION);
                                mHandler.sendMessageDelayed(msg3, 1000);
                            }
                        } else {
                            LoggerUtil.d(TAG, "mService is null, exit CHECK_IS_PROJECTION");
                            return;
                        }
                        break;
                    // Polls every second only while the timer thread is still alive; once both
                    // radios are on, it schedules a connect attempt 3 s later.
                    case TRY_ENABLE_WIRELESS_CHECK:
                        if (mTimerThread != null && mTimerThread.isAlive()) {
                            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (wifiManager.isWifiEnabled() && bluetoothAdapter.isEnabled()) {
                                mHandler.removeMessages(TRY_ENABLE_WIRELESS_CHECK);
                                tryStartConnect(3000);
                            } else {
                                mHandler.removeMessages(TRY_ENABLE_WIRELESS_CHECK);
                                Message msg3 = mHandler.obtainMessage(TRY_ENABLE_WIRELESS_CHECK);
                                mHandler.sendMessageDelayed(msg3, 1000);
                            }
                        }
                        break;
                    // Posted by tryToDisableHotspot right after showProgressDialog, whose dialog
                    // message is queued first, so the 30 s timer is already running at the first
                    // check. It stops polling when the timer ends.
                    case TRY_DISABLE_WIFI_HOTSPOT_CHECK:
                        if (mTimerThread != null && mTimerThread.isAlive()) {
                            if (isHotspotEnabled()) {
                                mHandler.removeMessages(TRY_DISABLE_WIFI_HOTSPOT_CHECK);
                                Message msg3 = mHandler.obtainMessage(TRY_DISABLE_WIFI_HOTSPOT_CHECK);
                                mHandler.sendMessageDelayed(msg3, 1000);
                            } else {
                                mHandler.removeMessages(TRY_DISABLE_WIFI_HOTSPOT_CHECK);
                                tryStartConnect(3000);
                            }
                        }
                    default:
                        break;
                }
            }
        };

        LoggerUtil.d(TAG, "mPermissionGranted : " + mPermissionGranted);
        Intent intent = getIntent();
        if (mPermissionGranted && intent != null) {
            // The USB route requires both the accessory extra and permission to use it; otherwise
            // the activity closes.
            if (intent.getAction() != null && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.contentEquals(intent.getAction())) {
                LoggerUtil.d(TAG, "onCreate, Aoa Attached");
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory == null) {
                    LoggerUtil.d(TAG, "onCreate, Aoa Device is Null");
                    finish();
                    return;
                }

                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                if (!usbManager.hasPermission(accessory)) {
                    LoggerUtil.d(TAG, "did not get the permission for the accessory.");
                    finish();
                    return;
                }
                mIsAoaAttached = true;
                launchBoardConnect();
                // startConnect later reads EXTRA_ACCESSORY back from getIntent().
                setIntent(intent);
            } else {
                performIntentOperations(intent);
            }
        } else {
            // Sends the user to the main activity to grant the missing permissions.
            Intent intent2 = new Intent(this, BlackeyMainActivity.class);
            startActivity(intent2);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LoggerUtil.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LoggerUtil.d(TAG, "onSaveInstanceState");
        outState.putBoolean(WIFI_PENDING_CONNECT, mIsWifiPendingConnect);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LoggerUtil.d(TAG, "onRestoreInstanceState");
        mIsWifiPendingConnect = savedInstanceState.getBoolean(WIFI_PENDING_CONNECT);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoggerUtil.i(TAG, "onResume");

        if (mIsWifiPendingConnect) {
            mIsWifiPendingConnect = false;
            tryStartConnect(1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LoggerUtil.d(TAG, "onPause");
    }

    /**
     * Stops the timer and drops queued messages so nothing touches dialogs after destruction, then
     * unbinds if a bind was made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggerUtil.d(TAG, "onDestroy");
        stopTimer();
        mHandler.removeCallbacksAndMessages(null);
        if (mBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Default delay of 100 ms.
     */
    public void tryStartConnect() {
        tryStartConnect(100);
    }

    /**
     * Removing the queued message first merges repeated calls into one attempt that uses the
     * latest delay.
     */
    public void tryStartConnect(int delay) {
        mHandler.removeMessages(TRY_START_CONNECT);
        Message msg = mHandler.obtainMessage(TRY_START_CONNECT);
        if (DEBUG) {
            mHandler.sendMessageDelayed(msg, delay);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    private void dealMessage(String message) {
        String ssid = new String();

        if (message.startsWith("blackey://")) {
            message = message.substring(10);
        }

        String[] items = message.split("[;,]");
        String result = new String();
        for (int i = 0; i < items.length; i++) {
            result += items[i] + "\n";
        }

        for (int i = 0; i < items.length; i++) {
            String[] pair = items[i].split("=");
            // Items without exactly one '=' are skipped; "A=B=C" splits into 3 parts.
            if (pair.length != 2) {
                continue;
            }

            if (pair[0].compareTo(KEY_NAME) == 0) {
                if (pair[1].compareTo(KEY_NAME_VALUE) == 0) {

                }
            } else if (pair[0].compareTo(KEY_ADDR) == 0) {
                String address = pair[1];
            } else if (pair[0].compareTo(KEY_SSID) == 0) {
                mSsid = pair[1];
                mWifiMode = WIFI_MODE_AP;
            } else if (pair[0].compareTo(KEY_NETWORK) == 0) {
                if (pair[1].compareTo("SHARING") == 0) {
                    mSharing = true;
                } else {
                    mSharing = false;
                }
            }
        }

        if (mWifiMode == WIFI_MODE_AP) {
            // clear saved networkId
            if (mService != null) {
                // The id is reset, locally and in the service, only when the service is already
                // bound.
                mNetworkId = -1;
                try {
                    mService.setConnectNetworkId(mNetworkId);
                } catch (RemoteException e) {
                }
            }
            if (checkBSSID(mSsid)) {
                launchBoardConnect();
            }
        } else {
            LoggerUtil.e(TAG, "Didn't match any mode?");
        }
    }

    /**
     * Checks the intent in this order: USB accessory attach, NDEF discovery, any data URI, then
     * the scan action with a SCAN_RESULT extra. Each descriptor path ends in dealMessage.
     */
    private void performIntentOperations(Intent intent) {
        LoggerUtil.i(TAG, "performTagOperations: " + intent.toString());
        if (intent.getAction() != null && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.contentEquals(intent.getAction())) {
            LoggerUtil.d(TAG, "onNewIntent, Aoa Attached");
            mIsAoaAttached = true;
            launchBoardConnect();
        } else if (intent.getAction() != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                LoggerUtil.i(TAG, "Received rawMessage with length: " + rawMessages.length);
                NdefMessage [] msgs = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    msgs[i] = (NdefMessage) rawMessages[i];
                    LoggerUtil.i(TAG, "[" + i + "]" + msgs[i]);
                }
                // Only the first record of the first NDEF message is used, decoded with the
                // platform default charset.
                NdefMessage msg = (NdefMessage) rawMessages[0];
                String payload = new String(msg.getRecords()[0].getPayload());
                dealMessage(payload);
            } else {
                LoggerUtil.i(TAG, "rawMessages is null, something wrong?");
            }
        } else if (intent.getDataString() != null) {
            LoggerUtil.i(TAG, "getDataString(): " + intent.getDataString());
            dealMessage(intent.getDataString());
        } else if ("com.telsara.blackey.scan_action".equals(intent.getAction())) {
            String msg = intent.getStringExtra("SCAN_RESULT");
            if (msg != null) {
                mIsAoaAttached = false;
                LoggerUtil.d(TAG, "SCAN_RESULT: " + msg);
                dealMessage(msg);
            } else {
                LoggerUtil.i(TAG, "No NFC Message QR Code to read");
            }
        }
    }

    /**
     * Passes only when the text after the first hyphen has exactly 12 characters:
     * "AB-a1b2c3d4e5f6" passes, while "AB" (empty suffix) and "AB-a1-b2" (suffix "a1") fail. The
     * characters themselves are not checked.
     */
    private boolean checkBSSID(String ssid) {
        String[] parts = ssid.split("-");
        String bssid = parts.length > 1 ? parts[1] : "";
        if (bssid.length() != 12) {
            LoggerUtil.w(TAG, "check bssid fail, length: " + bssid.length());
            return false;
        }
        return true;
    }

    /**
     * Gets the projection manager and asks the user for screen-capture consent; the answer comes
     * back in onActivityResult as REQUEST_MEDIA_PROJECTION.
     */
    public void launchBoardConnect() {
        LoggerUtil.d(TAG, "launchBoardConnect");
        LoggerUtil.d(TAG, "ask projectIntent");
        mMediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startProjectionIntent();
    }

    private void startProjectionIntent() {
        LoggerUtil.i(TAG, "REQUEST_MEDIA_PROJECTION +++");
        Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_MEDIA_PROJECTION);
        LoggerUtil.i(TAG, "REQUEST_MEDIA_PROJECTION ---");
    }

    /**
     * First asks the ZXing integrator whether this is a scan result, which it is not for other
     * request codes; a scan's contents go to dealMessage, and a cancelled scan closes the
     * activity. A refused projection cancels the service connection and finishes, while a granted
     * one is stored in the application for onServiceConnected and starts the connect attempt. The
     * config page result closes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoggerUtil.d(TAG, "onActivityResult: request=" + requestCode + ", result=" + resultCode);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            LoggerUtil.d(TAG, "integratorResult != null");
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                dealMessage(result.getContents());
            }
        } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
            LoggerUtil.d(TAG, "REQUEST_MEDIA_PROJECTION");
            if (resultCode != Activity.RESULT_OK) {
                LoggerUtil.d(TAG, "resultCode is not OK: " + resultCode);
                if (mService != null) {
                    try {
                        mService.cancelConnect();
                    } catch (RemoteException e) {
                    }
                }
                finish();
                return;
            }
            if (data != null && resultCode != 0) {
                this.result = resultCode;
                intent = data;
                LoggerUtil.d(TAG, "got projection permission!!");
                ((BlackeyApplication) getApplication()).setResultCode(resultCode);
                ((BlackeyApplication) getApplication()).setProjectIntent(data);
                LoggerUtil.d(TAG, "has projectIntent, startConnect");
                tryStartConnect();
            }
        } else if (requestCode == REQUEST_CONFIG_LED) {
            LoggerUtil.d(TAG, "REQUEST_CONFIG_LED, finish activity");
            finish();
        } else {
            LoggerUtil.d(TAG, "Non handle request code");
        }
    }

    /**
     * Asks the bound service to cancel its connection; this does nothing when the service is not
     * bound.
     */
    public void disconnect() {
        if (mService != null) {
            try {
                mService.cancelConnect();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The single timeout thread; the hotspot and wireless polls also use its being alive as a sign
     * that the wait is still on.
     */
    Thread mTimerThread = null;

    /**
     * Replaces any running timer with a thread that sleeps for timeout ms and then posts the
     * timeout dialog (code + 100) to the main thread. For example, CONNECT_BLACKAST while sharing
     * shows code 101 after 60 000 ms. An interrupt ends the thread quietly.
     */
    void startTimer(final int code, final int timeout) {
        stopTimer();
        class TimerTask implements Runnable {
            int mCode;

            TimerTask(int code) {
                mCode = code;
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                    LoggerUtil.w(TAG, "timeout waiting for code " + mCode);
                    mHandler.post(() -> showProgressDialog(true, mCode + TIMEOUT_OFFSET));
                } catch (InterruptedException e) {
                    LoggerUtil.d(TAG, "interrupted, code " + mCode);
                }
            }
        }

        mTimerThread = new Thread(new TimerTask(code));
        mTimerThread.start();
    }

    /**
     * Interrupts without joining, so a thread that has already posted its timeout still lets that
     * post run.
     */
    void stopTimer() {
        if (mTimerThread != null && mTimerThread.isAlive()) {
            mTimerThread.interrupt();
        }
    }

    /**
     * Always stops the timer. It dismisses the fragment only when its dialog is showing and not
     * being removed, using dismissAllowingStateLoss so this works after state is saved, and
     * returns true only in that case. Every other case drops the reference and returns false.
     */
    private boolean dismissProgressDialog() {
        stopTimer();
        LoggerUtil.d(TAG, "dismissProgressDialog");
        if (mDialogFragment != null) {
            if (mDialogFragment.getDialog() != null) {
                if (mDialogFragment.getDialog().isShowing()) {
                    if(mDialogFragment.isRemoving()) {
                        LoggerUtil.d(TAG, "mDialogFragment.getDialog() is removing");
                    } else {
                        LoggerUtil.d(TAG, "dismiss mDialogFragment");
                        mDialogFragment.dismissAllowingStateLoss();
                        return true;
                    }
                } else {
                    LoggerUtil.d(TAG, "mDialogFragment.getDialog() is not showing");
                }
            } else {
                LoggerUtil.d(TAG, "mDialogFragment.getDialog is null");
            }
        } else {
            LoggerUtil.d(TAG, "mDialogFragment is null");
        }
        mDialogFragment = null;
        return false;
    }

    /**
     * Always closes the current dialog and its timer. With show true it queues a creation 100 ms
     * later and replaces any queued one, so only the last requested code appears.
     */
    private void showProgressDialog(boolean show, int code) {
        LoggerUtil.d(TAG, "showProgressDialog: " + code + " => " + show);
        dismissProgressDialog();
        if (show) {
            mHandler.removeMessages(CREATE_PROGRESS_DIALOG);
            Message msg = mHandler.obtainMessage(CREATE_PROGRESS_DIALOG);
            msg.arg1 = code;
            mHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Shows the FIND_BLACKAST_PEER waiting dialog with its 30 s timer.
     */
    public void onDiscoverPeerSuccess() {
        showProgressDialog(true, FIND_BLACKAST_PEER);
    }

    /**
     * From Android Q on, an app cannot switch Wi-Fi on itself, so "ok" opens Wi-Fi settings and
     * marks a pending connect for onResume. Earlier versions switch Wi-Fi on directly and retry
     * after 5 s. Bluetooth is enabled directly with a retry after 3 s, and any refusal finishes
     * the activity.
     */
    @Override
    public void onDialogClick(boolean ok, int code) {
        if (code == 6) {
            // enable Wi-Fi dialog
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ok) {
                    mIsWifiPendingConnect = true;
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } else {
                    mIsWifiPendingConnect = false;
                    LoggerUtil.d(TAG, "User deny");
                    finish();
                }
            } else {
                if (ok) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    showProgressDialog(true, ENABLE_WIRELESS);
                    tryStartConnect(5000);
                } else {
                    LoggerUtil.d(TAG, "User deny");
                    finish();
                }
            }
        } else if (code == 7) {
            // enable Bluetooth dialog
            if (ok) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter.isEnabled() == false) {
                    LoggerUtil.d(TAG, "bluetoothAdapter is not enabled, enable it");
                    bluetoothAdapter.enable();
                }
                showProgressDialog(true, ENABLE_BLUETOOTH);
                // startConnect re-checks the radios through ensureWirelessEnable, so the dialog
                // appears again if Bluetooth is still off.
                tryStartConnect(3000);
                return;
            } else {
                LoggerUtil.d(TAG, "User deny");
                finish();
            }
        } else if (code == 8) {
            // disable hotspot dialog
            if (ok) {
                tryToDisableHotspot();
            } else {
                LoggerUtil.d(TAG, "User deny");
                finish();
            }
        }
    }

    /**
     * Retry closes the dialog and recreates the activity 100 ms later, so onCreate runs again with
     * the same intent; cancel finishes.
     */
    @Override
    public void onProgressDialogClick(boolean isOk, int code) {
        LoggerUtil.d(TAG, "onProgressDialogClick: " + code + ", retry=" + isOk);
        if (isOk) {
            LoggerUtil.d(TAG, "Retry");
            dismissProgressDialog();
            Message msg = mHandler.obtainMessage(RECREATE_ACTIVITY);
            mHandler.sendMessageDelayed(msg, 100);
        } else {
            LoggerUtil.d(TAG, "Cancel");
            finish();
        }
    }

    /**
     * Returns true only when the first enabled input method whose id contains "blackey" is not the
     * current default; it returns false when none is enabled or it is already the default.
     */
    private boolean isNeedImePicker() {
        boolean isFind = false;
        boolean isUsed = false;

        InputMethodManager imeManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imeList = imeManager.getEnabledInputMethodList();
        for (InputMethodInfo ime : imeList) {
            LoggerUtil.d(TAG, "ime: " + ime.getId());
            if (ime.getId().contains("blackey")) {
                LoggerUtil.d(TAG, "Blackey IME find");
                isFind = true;
                if (ime.getId().equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
                    LoggerUtil.d(TAG, "Blackey IME find and it is used!!");
                    isUsed = true;
                }
                break;
            }
        }

        if (isFind) {
            if (isUsed) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Closes any progress dialog and opens ConfigActivity for result; its return arrives as
     * REQUEST_CONFIG_LED, which finishes this activity.
     */
    public void launchConfigPage() {
        LoggerUtil.d(TAG, "launchConfigPage");
        showProgressDialog(false, CONNECT_BLACKAST);
        Intent intent = new Intent(this, ConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CONFIG_LED);
    }

    /**
     * Calls the hidden WifiManager method isWifiApEnabled through reflection. Any exception is
     * logged and reported as false, and startConnect then goes ahead without the hotspot dialog.
     */
    private boolean isHotspotEnabled() {
        boolean isWifiApEnabled = false;
        String methodName = "isWifiApEnabled";
        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
        try {
            Method method = manager.getClass().getMethod(methodName);
            isWifiApEnabled = (boolean) method.invoke(manager);
        } catch (Exception e) {
            LoggerUtil.e(TAG, e.getMessage());
        }
        LoggerUtil.d(TAG, "isHotspotEnabled: " + isWifiApEnabled);
        return isWifiApEnabled;
    }

    /**
     * Calls the hidden ConnectivityManager.stopTethering(int) through reflection; errors are only
     * logged, and the hotspot poll keeps waiting until its timer ends.
     */
    private void stopTethering() {
        LoggerUtil.d(TAG, "stopTethering");
        String methodName = "stopTethering";
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = manager.getClass().getDeclaredMethod(methodName, int.class);
            if (method == null) {
                LoggerUtil.e(TAG, "stopTetheringMethod is null");
            } else {
                method.invoke(manager, ConnectivityManager.TYPE_MOBILE);
                LoggerUtil.d(TAG, "stopTethering invoked");
            }
        } catch (Exception e) {
            LoggerUtil.e(TAG, "stopTethering error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * With a USB accessory, it starts and binds the service with the accessory extra and skips the
     * radio checks. Otherwise an active hotspot shows dialog 8 and stops here, missing radios stop
     * at ensureWirelessEnable, and only then is the service started and bound; onServiceConnected
     * carries the attempt on.
     */
    private void startConnect() {
        LoggerUtil.d(TAG, "startConnect, mIsAoaAttached: " + mIsAoaAttached);
        if (mIsAoaAttached) {
            LoggerUtil.d(TAG, "mIsAoaAttached startConnect");
            Intent i = getIntent();
            UsbAccessory usbAccessory = i.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            Intent serviceToStart = new Intent(getApplicationContext(), BackgroundConnectService.class);
            serviceToStart.putExtra("SERVICE_STAGE", BackgroundConnectService.MSG_WHAT_CREATE);
            serviceToStart.setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            serviceToStart.putExtra(UsbManager.EXTRA_ACCESSORY, usbAccessory);
            // From Android O, startForegroundService is required to start a service that must run
            // outside the app's foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceToStart);
            } else {
                startService(serviceToStart);
            }
            bindService(serviceToStart, mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
            return;
        }

        if (isHotspotEnabled()) {
            LoggerUtil.d(TAG, "try to stop hotspot");
            AlertDialogFragment alertDialog = AlertDialogFragment.create(ConnectActivity.this, 8);
            alertDialog.show(getSupportFragmentManager(), "dialog");
            return;
        } else {
            // Closes a waiting dialog such as DISABLE_WIFI_HOTSPOT once the hotspot is off.
            dismissProgressDialog();
        }

        if (!ensureWirelessEnable()) {
            return;
        }

        Intent serviceToStart = new Intent(getApplicationContext(), BackgroundConnectService.class);
        serviceToStart.putExtra("SERVICE_STAGE", BackgroundConnectService.MSG_WHAT_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceToStart);
        } else {
            startService(serviceToStart);
        }
        bindService(serviceToStart, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    /**
     * Asks the system to stop tethering, shows the DISABLE_WIFI_HOTSPOT waiting dialog and starts
     * polling the hotspot state after 100 ms.
     */
    public void tryToDisableHotspot() {
        stopTethering();

        showProgressDialog(true, DISABLE_WIFI_HOTSPOT);
        mHandler.removeMessages(TRY_DISABLE_WIFI_HOTSPOT_CHECK);
        Message msg = mHandler.obtainMessage(TRY_DISABLE_WIFI_HOTSPOT_CHECK);
        mHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * In AP mode, schedules one reconnect attempt 3 s later and replaces any queued one; the
     * attempt runs startConnect and restarts projection polling.
     */
    public void reconnectWifi() {
        if (mWifiMode == WIFI_MODE_AP) {
            LoggerUtil.d(TAG, "reconnectWifi in 3 secs");
            mHandler.removeMessages(TRY_RECONNECT);
            Message msg = mHandler.obtainMessage(TRY_RECONNECT);
            mHandler.sendMessageDelayed(msg, 3000);
        } else {
            LoggerUtil.e(TAG, "Didn't match any mode?");
        }
    }

    /**
     * Closes any progress dialog, brings BlackeyMainActivity to the front and clears the
     * activities above it, then finishes this activity.
     */
    public void stopConnectActivity() {
        showProgressDialog(false, CONNECT_BLACKAST);
        Intent intent = new Intent(this, BlackeyMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
