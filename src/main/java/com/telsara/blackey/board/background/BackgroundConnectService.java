/*
 * Runs as a foreground service that links the phone to a board over either a Wi-Fi network or a
 * USB accessory (AOA). It keeps the projection session, Bluetooth link, LED config link and screen
 * backlight in step with that link. Nearly all work is serialized on one HandlerThread through
 * ServiceHandler: binder calls, broadcasts, the network callback and the socket thread post
 * what-codes to it, and the handler re-posts delayed polls until conditions such as startProject
 * and a known Network hold. On Wi-Fi, a socket thread reports OS info and five server ports to the
 * board's gateway address, then parses text commands from it; on USB, the accessory's file
 * descriptor feeds the ServerHandler. Stopping funnels through stopBlackeyService, guarded by
 * mIsActionStop so the socket thread and the notification's stop action don't stop twice.
 */
package com.telsara.blackey.board.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.telsara.blackey.Information.GlobalStatus;
import com.telsara.blackey.R;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.board.ConfigActivity;
import com.telsara.blackey.board.ConnectActivity;
import com.telsara.blackey.board.background.bt.BluetoothHandleCallback;
import com.telsara.blackey.board.background.bt.BluetoothHandler;
import com.telsara.blackey.board.background.handler.ConfigCallback;
import com.telsara.blackey.board.background.handler.ConfigHandler;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.service.ServiceManager;
import com.telsara.blackey.service.aoa.UsbAccessoryStreamTransport;
import com.telsara.blackey.service.aoa.common.Logger;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements BluetoothHandleCallback only to log Bluetooth connect and disconnect events; the
 * service instance is passed to BluetoothHandler as both its context and its callback.
 */
public class BackgroundConnectService extends Service implements BluetoothHandleCallback {

    /**
     * Registered for ACTION_CONFIGURATION_CHANGED in onCreate and unregistered in onDestroy. The
     * video service re-checks rotation only when ServiceManager.IS_FROM_APP is set; otherwise the
     * broadcast is just logged.
     */
    class ConfigChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerUtil.d(TAG, "ConfigChangedReceiver: " + intent);
            if(ServiceManager.IS_FROM_APP) {
                ServiceManager.getInstance().getVideoService().checkRotation();
            }
        }
    }

    /**
     * Handles attach and detach broadcasts registered in onCreate. An attach without an accessory
     * extra is ignored. A detach is acted on even when the extra is null, because
     * onAccessoryDetached only logs the accessory and decides from mAoaConnected.
     */
    class AccessoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbAccessory accessory = intent
                    .getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                if (accessory != null) {
                    onAccessoryAttached(accessory);
                }
            } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                onAccessoryDetached(accessory);
            }
        }
    }

    /**
     * Routes the USB transport's log lines to the shared logger under their own tag; handed to
     * UsbAccessoryStreamTransport in prepareAoaConnection.
     */
    class TextLogger extends Logger {
        @Override
        public void log(String msg) {
            LoggerUtil.d("BK_UsbTransport", msg);
        }
    }

    private AccessoryReceiver mReceiver;
    private ConfigChangedReceiver mConfigReceiver;
    private Logger mLogger;

    /**
     * isSink accepts an accessory only when its manufacturer equals MANUFACTURER and its model
     * equals one of the two model constants below.
     */
    private static final String MANUFACTURER = "Blackey";
    private static final String DESKTOP_MODEL = "Desktop";
    private static final String LINKUS_MODEL = "Linkus";

    private UsbManager mUsbManager;

    /**
     * Set together in prepareAoaConnection; mTransport goes to the ServerHandler in
     * startAoaConnection and is closed by disconnect() while mAoaConnected is true.
     */
    private UsbAccessory mAccessory;
    private UsbAccessoryStreamTransport mTransport;

    MediaProjection mMediaProjection;
    /**
     * True from a successful prepareAoaConnection until a detach, cancel or stop. It makes a
     * second attach return early and decides whether stopBlackeyService tears down the Wi-Fi side.
     */
    private boolean mAoaConnected;
    /**
     * Number of AOA-connected notices sent so far; reset to 0 by startAoaConnection and counted up
     * by each MSG_WHAT_SEND_START_AOA tick.
     */
    private int mStartAoaRetryCount;

    /**
     * Looper of the HandlerThread started in onCreate; every what-code below is handled on this
     * thread, and onDestroy ends it with quitSafely.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Null until startBlackeyService or startAoaConnection builds it: Wi-Fi builds it with a null
     * transport, USB with mTransport. startConnect dereferences it, so it must exist before
     * startConnect runs.
     */
    private ServerHandler mServerHandler;
    /**
     * Set in the constructor and used only to name the HandlerThread in onCreate.
     */
    private String mName;
    /**
     * Set true as stopBlackeyService begins and reset to false on every createNotification call.
     * The socket thread's finally block and onHandleIntent read it so a stop already under way
     * isn't requested again.
     */
    private boolean mIsActionStop;

    public static final boolean TEST_MODE = false;

    /**
     * First two bytes of each body sent on the P2P socket; this class writes only the OS-info,
     * port-info and stop-projection codes.
     */
    public static int PROTOCOL_SEND_OS_INFO = 0x8001;
    public static int PROTOCOL_SEND_PORT_INFO = 0x8002;
    public static int PROTOCOL_STOP_PROJECTION = 0x8003;
    public static int PROTOCOL_SEND_BT_ADDR = 0x8004;
    public static int PROTOCOL_SEND_BT_CONFIG = 0x8005;
    public static int PROTOCOL_QUERY_MODE = 0x8006;
    /**
     * Board port the socket thread connects to; CONFIG_PORT below is the port of the separate
     * config link opened by startConfigHandler.
     */
    private static final int P2P_PORT = 16240;
    private final boolean DEBUG = false;
    private static final int CONFIG_PORT = 16241;
    /**
     * What-codes of ServiceHandler. MSG_WHAT_INTENT and MSG_WHAT_CREATE double as SERVICE_STAGE
     * values in onStartCommand, which uses the stage extra as the what-code unchanged.
     */
    private static final int MSG_WHAT_CHECK_SERVER_ALIVE = 3;
    private static final int MSG_WHAT_TRIGGER_BACKLIGHT_ON = 4;
    private static final int MSG_WHAT_BACKLIGHT_TIMER = 5;
    private static final int MSG_WHAT_RESTORE_AUTOROTATE = 6;
    public static final int MSG_WHAT_CREATE = 0;
    private static final int MSG_WHAT_INTENT = 1;
    private static final int MSG_WHAT_START_WIFI_CONNECT = 2;

    /**
     * USB sequence: START_AOA_CONNECT waits for startProject, SEND_START_AOA repeats the connected
     * notice, STOP_SEND_START_AOA ends that repeat.
     */
    private static final int MSG_WHAT_START_AOA_CONNECT = 20;
    private static final int MSG_WHAT_SEND_START_AOA = 21;
    private static final int MSG_WHAT_STOP_SEND_START_AOA = 22;

    /**
     * Action of the notification's stop button and of sendAsyncActionStop; both reach
     * onHandleIntent through a MSG_WHAT_INTENT message.
     */
    public static final String ACTION_STOP = "action_stop";
    private static final int MSG_WHAT_STOP_SERVICE = 10;
    private static final int MSG_WHAT_TEST_MODE = 1000;
    private static final int MSG_WHAT_TEST_BLE_BONDED = 1001;
    private static final int MSG_WHAT_TEST_DISCONNECT = 1002;
    /**
     * Seconds the backlight countdown runs before lowerBrightness, at one MSG_WHAT_BACKLIGHT_TIMER
     * tick per second.
     */
    private static final int BACKLIGHT_TIMEOUT = 30;
    private int mBackLightTimeout;
    private BluetoothHandler mBluetoothHandler = null;
    private SensorEventListener mAccelSensorReceiver = null;
    /**
     * Set through the binder's setWifiMode; only ConnectActivity.WIFI_MODE_AP makes stop,
     * disconnect and cancel undo the network request, the process binding and the saved network.
     */
    private int mWifiMode = 0;
    private boolean mIsProjecting;
    private boolean mStartProject;
    /**
     * -1 means unknown. It is set through the binder or, before Q, learned in onAvailable from a
     * matching SSID; _cancelConnect removes it from WifiManager when it isn't negative.
     */
    private int mNetworkId = -1;
    /**
     * True while mNetworkCallback is registered with ConnectivityManager; monitorNetworkChange
     * compares against it so register and unregister are never repeated.
     */
    private boolean mIsMonitorEnable;
    /**
     * Wi-Fi Network the board was found on, set in onAvailable and cleared in onUnavailable. The
     * socket thread binds the process to it, and startConfigHandler uses its socket factory.
     */
    private Network mNetwork = null;

    private ConfigHandler mConfigHandler = null;
    /**
     * Receives config updates through ConfigCallbackImpl.onConfigUpdate while set; may be null.
     */
    private ConfigActivity mConfigActivity;

    /**
     * getService hands in-process callers the service object itself; the AIDL methods are
     * implemented by the anonymous mBinder below.
     */
    public abstract class LocalBinder extends IConnectServiceAidlInterface.Stub {
        public BackgroundConnectService getService() {
            return BackgroundConnectService.this;
        }
    }

    /**
     * Binder returned by onBind. Most methods only store values or forward to the private
     * underscore methods, which take effect later on the handler thread or in the network
     * callback.
     */
    private final LocalBinder mBinder = new LocalBinder() {

        @Override
        public boolean isProjecting() throws RemoteException {
            return mIsProjecting;
        }

        @Override
        public void setProjection(Intent intent, int result) throws RemoteException {
            ((BlackeyApplication) getApplication()).setProjectIntent(intent);
            ((BlackeyApplication)getApplication()).setResultCode(result);
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplication()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if(mediaProjectionManager == null){
                LoggerUtil.e(TAG, "mediaProjectionManager is NULL");
            }
            mMediaProjection = mediaProjectionManager.getMediaProjection(result, intent);
        }

        @Override
        public void startProject() throws RemoteException {
            LoggerUtil.d(TAG, "startProject, mAoaConnected: " + mAoaConnected);
            mStartProject = true;
        }

        @Override
        public void setConnectNetworkId(int networkId) {
            _setConnectNetworkId(networkId);
        }

        @Override
        public void cancelConnect() {
            _cancelConnect();
        }

        @Override
        public void setWifiMode(int mode) {
            _setWifiMode(mode);
        }

        @Override
        public void setWifiSSID(String config) {
            _setWifiSSID(config);
        }

        // Lets the client supply its own NetworkRequest; matches are still judged by mSSID and
        // mNetworkId inside mNetworkCallback. Setting mIsMonitorEnable lets a later
        // monitorNetworkChange(false) unregister it.
        @Override
        public void requestNetwork(NetworkRequest req) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callback takes one request at a time: a mode 2 watch is replaced by this one.
            monitorNetworkChange(false);
            connectivityManager.requestNetwork(req, mNetworkCallback);
            mIsMonitorEnable = true;
        }
    };

    /**
     * Board network name set by _setWifiSSID; while empty, onAvailable never matches by SSID.
     */
    private String mSSID = "";
    /**
     * Receives Wi-Fi networks granted by requestNetwork. A network is accepted only when the
     * current connection matches the board's SSID or saved network id; acceptance stores it in
     * mNetwork and schedules MSG_WHAT_START_WIFI_CONNECT.
     */
    public ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // From Q on, matching is by SSID only. WifiInfo.getSSID returns UTF-8 names wrapped in
            // double quotes, so contains() still matches where equals() would not.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectInfo = wifiManager.getConnectionInfo();
                if(!mSSID.isEmpty()) {
                    if(connectInfo.getSSID().contains(mSSID)) {
                        mNetwork = network;
                        Message message = mServiceHandler.obtainMessage();
                        message.what = MSG_WHAT_START_WIFI_CONNECT;
                        mServiceHandler.removeMessages(MSG_WHAT_START_WIFI_CONNECT);
                        // A 200 ms delay that replaces any pending start, so several onAvailable
                        // calls in a row lead to one connect attempt.
                        mServiceHandler.sendMessageDelayed(message, 200);
                    }
                }
            }
            else {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectInfo = wifiManager.getConnectionInfo();
                LoggerUtil.d(TAG, "mNetworkCallback, networkId: " + connectInfo.getNetworkId());
                LoggerUtil.d(TAG, String.format("info ssid: %s, mssid: %s", connectInfo.getSSID(), mSSID));
                // Before Q, the first SSID match pins mNetworkId, and later callbacks match by id.
                // Example: mNetworkId is -1, the SSID matches and the connection's id is 7, so
                // mNetworkId becomes 7 and the id check below passes at once.
                if (mNetworkId < 0 && !mSSID.isEmpty()) {
                    if(connectInfo.getSSID().contains(mSSID)) {
                        mNetworkId = connectInfo.getNetworkId();
                    }
                }
                if (mNetworkId >= 0) {
                    if (mNetworkId == connectInfo.getNetworkId()) {
                        mNetwork = network;
                        LoggerUtil.d(TAG, "network id is matching, try to start connect");

                        // send delay message
                        Message message = mServiceHandler.obtainMessage();
                        message.what = MSG_WHAT_START_WIFI_CONNECT;
                        mServiceHandler.removeMessages(MSG_WHAT_START_WIFI_CONNECT);
                        mServiceHandler.sendMessageDelayed(message, 200);
                    }
                    else {
                        // A different id still starts a connect when the SSID matches, so a board
                        // network that comes back under a new id is accepted.
                        if(!mSSID.isEmpty()) {
                            if(connectInfo.getSSID().contains(mSSID)) {
                                LoggerUtil.d(TAG, "network SSID is matching, try to start connect");
                                mNetwork = network;
                                Message message = mServiceHandler.obtainMessage();
                                message.what = MSG_WHAT_START_WIFI_CONNECT;
                                mServiceHandler.removeMessages(MSG_WHAT_START_WIFI_CONNECT);
                                mServiceHandler.sendMessageDelayed(message, 200);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onUnavailable() {
            LoggerUtil.d(TAG, "on network unavailable");
            super.onUnavailable();
            mNetwork = null;
        }
    };

    // Various callbacks from the BluetoothGatt
    private BluetoothGatt mBluetoothGatt;
    /**
     * Connection changes and reads are only logged; once service discovery succeeds, battery-level
     * notifications are turned on.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LoggerUtil.i(TAG, "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LoggerUtil.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                registerNotification(true);
            } else {
                LoggerUtil.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            LoggerUtil.d(TAG, "onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            try {
                // Pauses the GATT callback thread for 10 ms per changed value; the value itself
                // isn't read.
                Thread.sleep(10);
            } catch (Exception e) {
                // Ignore all
            }
        }
    };

    /**
     * Brightness saved by enableLowerBrightness. mSaveBrightness tells recoverBrightness whether
     * mBrightnessMode and mBrightness hold saved values; -1 and 0 are only initial values.
     */
    private boolean mSaveBrightness = false;
    private int mBrightnessMode = -1;
    private int mBrightness = 0;
    private void setName(String name) {
        this.mName = name;
    }

    private String TAG = "BK_BackgroundConnectService";
    /**
     * Shared between the handler thread and the socket thread: terminateConnectThread and the
     * thread's own finally block both close mConnectSocket and set it to null.
     */
    Thread mConnectThread = null;
    Socket mConnectSocket = null;
    ServerSocket mServerSocket = null;

    /**
     * mName must be set here, before onCreate, because onCreate uses it to name the HandlerThread.
     */
    public BackgroundConnectService() {
        super();
        mAoaConnected = false;
        this.setName("BackgroundUsbService");
    }

    /**
     * Null until a client has called setProjection on the binder.
     */
    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    private static final int NOTIFICATION_ID = 1;  // must be greater than 0

    /*
     * Thread that reports the device info and server ports to the remote side,
     * then handles the messages received from it.
     */
    private void createConnectThread() {
        // Only builds the thread; startWifiConnection starts it after terminateConnectThread has
        // ended any previous one.
        mConnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoggerUtil.i(TAG, "run +++");

                // The gateway address from getBoardIp is also stored as the remote IP, which a
                // later IP message from the board can replace.
                String serverIp = getBoardIp();

                ((BlackeyApplication) getApplication()).setRemoteIp(serverIp);

                InetAddress serverAddr = null;
                try {
                    serverAddr = InetAddress.getByName(serverIp);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return;
                }
                LoggerUtil.i(TAG, "serverIp: " + serverAddr);
                LoggerUtil.i(TAG, "Send msg to " + serverIp + ":" + P2P_PORT);

                // Binding the whole process to the board's Wi-Fi Network routes this socket, and
                // the app's other default-network traffic, over that network. With no network the
                // thread returns before the try block, so no stop is posted.
                if(mNetwork != null) {
                    LoggerUtil.d(TAG, "now mNetwork is " + mNetwork);
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean result = connectivityManager.bindProcessToNetwork(mNetwork);
                    LoggerUtil.d(TAG, "bindProcessToNetwork return " + result);
                }
                else{
                    LoggerUtil.e(TAG, "mNetwork is null, something wrong?");
                    return;
                }

                try {
                    // A failed connect also returns before the try/finally below, so the service
                    // is not stopped from here.
                    mConnectSocket = new Socket(serverAddr, P2P_PORT);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    DataOutputStream sockOutStream = new DataOutputStream(
                            mConnectSocket.getOutputStream());
                    DataInputStream sockInStream = null;

                    // Do it only ONCE
                    {
                        // Send OS info: protocol, version, SDK level, phone width and height
                        byte[] body = new byte[14];
                        ConnectUtil.fillInTwoBytes(body, PROTOCOL_SEND_OS_INFO, 0);
                        ConnectUtil.fillInTwoBytes(body, 1, 2);
                        ConnectUtil.fillInTwoBytes(body, Build.VERSION.SDK_INT, 4);
                        ConnectUtil.fillInFourBytes(body,
                                GlobalStatus.getInstance().getPhoneWidth(), 6);
                        ConnectUtil.fillInFourBytes(body,
                                GlobalStatus.getInstance().getPhoneHeight(), 10);

                        // Every frame is an 8-byte header holding the body length twice, at
                        // offsets 0 and 4, followed by the body; for OS info both fields are 14.
                        byte[] header = new byte[8];
                        ConnectUtil.fillInFourBytes(header, body.length, 0);
                        ConnectUtil.fillInFourBytes(header, body.length, 4);

                        sockOutStream.write(header);
                        sockOutStream.write(body);

                        // Report each port start in server
                        for (int i = 0; i <= 4; i++) {
                            int port = SocketConst.getPort(i);

                            LoggerUtil.d(TAG, "Get port " + port + " for id: " + i);
                            body = new byte[6];
                            ConnectUtil.fillInTwoBytes(body, PROTOCOL_SEND_PORT_INFO, 0);
                            ConnectUtil.fillInTwoBytes(body, i, 2);
                            ConnectUtil.fillInTwoBytes(body, port, 4);
                            byte[] phead = new byte[8];
                            ConnectUtil.fillInFourBytes(phead, body.length, 0);
                            ConnectUtil.fillInFourBytes(phead, body.length, 4);
                            sockOutStream.write(phead);
                            sockOutStream.write(body);
                        }

                        try {
                            sockInStream = new DataInputStream(mConnectSocket.getInputStream());
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    // The loop ends on an interrupt from terminateConnectThread, on a null socket,
                    // or through an exception; every exit passes through the finally block.
                    while (!mConnectThread.isInterrupted()) {

                        // Wait for the next message from the remote side
                        if (mConnectSocket == null) {
                            LoggerUtil.d(TAG, "mConnectSocket is NULL");
                            break;
                        }
                        // The value read is the body size. A negative size is turned into an
                        // IOException so the connection ends instead of allocating.
                        int nLength = ConnectUtil.getMsgLength(sockInStream);
                        LoggerUtil.d(TAG, "Received length: " + nLength);

                        if (nLength < 0) {
                            throw new IOException("Invalid message length: " + nLength);
                        }

                        // Grow the buffer only as data actually arrives
                        byte[] chunk = new byte[8192];
                        ByteArrayOutputStream received =
                                new ByteArrayOutputStream(Math.min(nLength, chunk.length));

                        int readCount = 0;
                        while (readCount < nLength && !mConnectThread.isInterrupted()) {
                            int count = sockInStream.read(chunk, 0,
                                    Math.min(chunk.length, nLength - readCount));
                            if(count < 0) {
                                throw new IOException("DataInputStream reach EOF");
                            }
                            received.write(chunk, 0, count);
                            readCount = readCount + count;
                        }
                        // An interrupt during the body read drops the partial message and leaves
                        // the loop.
                        if(mConnectThread.isInterrupted()) {
                            break;
                        }
                        byte[] buffer = received.toByteArray();

                        // A zero-length message reads nothing and is skipped.
                        if (nLength > 0) {
                            String msg = new String(buffer);
                            // Keywords are matched on the uppercased text, so any letter case
                            // matches. The Bluetooth name and config payload below are cut from
                            // the original buffer and keep their case, while addresses and the IP
                            // come from the uppercased text.
                            msg = msg.toUpperCase();
                            LoggerUtil.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

                            //notify bluetooth address
                            if (msg.contains("BLACKEY_BT_ADDR=")) {
                                // Offsets assume the keyword starts the message: the 16-character
                                // prefix is followed by 17 characters, the length of a
                                // colon-separated address such as AA:BB:CC:DD:EE:FF. A shorter
                                // message throws here and ends the connection through the catch.
                                String addr = msg.substring(16, 33);
                                boolean isNeedUnbond = msg.contains("BLACKEY_BT_UNBOND");
                                mBluetoothHandler.setRemoteAddress(addr, isNeedUnbond);
                            }
                            //notify bluetooth le address
                            else if(msg.contains("BLACKEY_BLE_ADDR=")){
                                // 34 is the 17-character prefix plus a 17-character address; any
                                // other length counts as no address. The adapter is switched on
                                // first if it is off.
                                if(msg.length() == 34) {
                                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    if(!bluetoothAdapter.isEnabled()){
                                        bluetoothAdapter.enable();
                                    }

                                    String bleaddr = msg.substring(17, 34);
                                    mBluetoothHandler.setRemoteBleAddress(bleaddr);
                                }
                                else{
                                    LoggerUtil.i(TAG, "BLE address is NULL");
                                }
                            }
                            //disconnect request from PC side
                            else if (msg.contains("PC_DISCONNECT")) {
                                LoggerUtil.d(TAG, "PC_DISCONNECT");
                                // The throw lands in the catch and then the finally block, which
                                // closes the socket and posts a stop unless one is already under
                                // way.
                                throw new Exception("PC is disconnect");
                            }
                            //received bluetooth name from PC
                            else if (msg.contains("BLACKEY_BT_NAME=")) {
                                // Everything after the 16-character prefix, in its original case,
                                // becomes the name.
                                String btName = new String(buffer).substring(16);
                                mBluetoothHandler.setBtName(btName);
                            }
                            //bluetooth config query
                            else if (msg.contains("BLACKEY_BT_CONFIG_QUERY")) {
                                mBluetoothHandler.queryBtConfig(mConnectSocket);
                            }
                            //bluetooth config to be stored in the app's external files dir
                            else if (msg.contains("BLACKEY_BT_CONFIG")) {
                                // The payload is the text between the first and second semicolons;
                                // a message without a semicolon throws
                                // ArrayIndexOutOfBoundsException and ends the connection. The file
                                // in the first external files directory is overwritten each time.
                                String config = new String(buffer).split(";")[1];
                                LoggerUtil.d(TAG, "BLACKEY_BT_CONFIG, write size: " + config.length());
                                File dir = ContextCompat.getExternalFilesDirs(getApplicationContext(),
                                        null)[0];
                                File configFile = new File(dir, "bt_config.conf");
                                try (FileOutputStream fos = new FileOutputStream(configFile)) {
                                    fos.write(config.getBytes());
                                }
                            }
                            //from PC side
                            else if (msg.contains("BLACKAST_IP=")) {
                                // Only an exact key=value split is used; a value holding another
                                // '=' gives three parts and is ignored.
                                String[] split = msg.split("=");
                                if(split.length == 2) {
                                    LoggerUtil.d(TAG, "Received remote IP: " + split[1]);
                                    ((BlackeyApplication) getApplication()).setRemoteIp(split[1]);
                                }
                            }

                            //billing verification result
                            else if (msg.contains("BLACKEY_VERIFY=")) {
                                String[] split = msg.split("=");
                                if(split.length == 2) {
                                    // A positive number means authorized: =1 gives true, =0 or a
                                    // negative value gives false. A non-numeric value throws
                                    // NumberFormatException and ends the connection.
                                    int value = Integer.valueOf(split[1]);
                                    boolean isAuth = (value > 0) ? true : false;
                                    updateNotification(isAuth);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure lands here, including a remote disconnect and a socket closed by
                    // terminateConnectThread; the closed socket surfaces as a SocketException
                    // whose message is checked below.
                    LoggerUtil.d(TAG, "Exception: " + e.getMessage());
                    if (e.getMessage() != null && e.getMessage().contains("Socket closed")) {
                        LoggerUtil.d(TAG, "Socket closed");
                    }
                } finally {
                    // Runs on every exit of the loop, so the socket is released whether the board,
                    // a parse error or terminateConnectThread ended it.
                    if (mConnectSocket != null) {
                        try {
                            mConnectSocket.close();
                        } catch (IOException e) {
                        }
                        mConnectSocket = null;
                    }

                    // If the connect thread have not sent the ActionStop message,
                    // we should send it for additional cleanup as remote side closed.
                    if (!mIsActionStop) {
                        LoggerUtil.d(TAG, "send Action Stop for remote side closed");
                        sendAsyncActionStop();
                    }
                }

                LoggerUtil.i(TAG, "run ---");
            }
        });
    }

    // The board is the gateway of the Wi-Fi network it shares: x.y.z.1 of this phone's address.
    private String getBoardIp() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.1", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));
    }

    @Override
    public IBinder onBind(Intent intent) {
        LoggerUtil.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * Any earlier listener is unregistered before a new one replaces it, so repeated calls leave
     * one listener registered.
     */
    void registerAccelSensor() {
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.unregisterListener(mAccelSensorReceiver);
        mAccelSensorReceiver = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    // length is the squared magnitude in (m/s²)². A phone at rest reads about
                    // 9.8², roughly 96, so exceeding 110 (about 10.5 m/s²) takes some motion; each
                    // such reading restarts the backlight countdown.
                    float length = x * x + y * y + z * z;
                    if(length > 110) {
                        triggerBackLightOn();
                    }

                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
        sensorManager.registerListener(mAccelSensorReceiver, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void unRegisterAccelSensor() {
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(mAccelSensorReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LoggerUtil.d(TAG, "onCreate");

        mIsProjecting = false;
        mStartProject = false;
        // The HandlerThread and mServiceHandler come first, because the receivers, the Bluetooth
        // handler and the network callback all post to mServiceHandler.
        HandlerThread thread = new HandlerThread("handler[" + this.mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mBluetoothHandler = new BluetoothHandler(this, this);

        // The config handler exists from here on, but its link to the board starts only in
        // startConfigHandler once a Network is known.
        mConfigHandler = new ConfigHandler(new ConfigCallbackImpl());
        registerConfigReceiver();

        mLogger = new TextLogger();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        mReceiver = new AccessoryReceiver();
        // The service goes foreground with a connecting notification before any link exists, and
        // stays foreground until stopBlackeyService.
        this.registerReceiver(mReceiver, intentFilter);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the three-argument form also declares the foreground service type.
            this.startForeground(NOTIFICATION_ID, createNotification("Blackey Device is connecting..."),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        else{
            this.startForeground(NOTIFICATION_ID, createNotification("Blackey Device is connecting..."));
        }
        LoggerUtil.i(TAG, "Background service start!");
    }

    private void registerConfigReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mConfigReceiver = new ConfigChangedReceiver();
        this.registerReceiver(mConfigReceiver, intentFilter);
    }

    private void unregisterConfigReceiver() {
        this.unregisterReceiver(mConfigReceiver);
    }

    /**
     * Unlike recoverBrightness, this ignores any saved values and writes fixed ones.
     */
    private void loadBacklight() {
        LoggerUtil.d(TAG, "loadBacklight");
        if(!checkSystemCanWrite()){
            LoggerUtil.d(TAG, "skip to set system setting, miss the permission");
            return;
        }
        setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        setBrightness(128);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        LoggerUtil.i(TAG, "onStartCommand, intent:" + intent);
        // A null intent means the system restarted this sticky service. The backlight is reset to
        // automatic mode at level 128 when settings may be written, and the service stops without
        // asking to be restarted again.
        if (intent == null) {
            loadBacklight();
            stopBlackeyService();
            return START_NOT_STICKY;
        }

        // handle usb event
        if (intent.getAction() != null &&
                UsbManager.ACTION_USB_ACCESSORY_ATTACHED.contentEquals(intent.getAction())) {
            UsbAccessory acc = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            if (!checkAoa(acc)) {
                return START_STICKY;
            }
            return START_STICKY;
        }

        // The stage extra becomes the what-code unchanged, so a caller can post any ServiceHandler
        // case; without it the default MSG_WHAT_INTENT routes to onHandleIntent. MSG_WHAT_CREATE
        // has no branch in handleMessage, so a rebind is only logged.
        int stage = intent.getIntExtra("SERVICE_STAGE", MSG_WHAT_INTENT);
        if (stage == MSG_WHAT_CREATE) {
            LoggerUtil.i(TAG, "rebind from activity");
        }

        Message message = mServiceHandler.obtainMessage();
        message.what = stage;
        message.arg1 = startId;
        message.obj = intent;
        mServiceHandler.sendMessage(message);
        return START_STICKY;
    }

    /**
     * Runs on the handler thread. It first tells the board to stop projecting with a frame whose
     * 2-byte body is the stop code, waits 300 ms, then interrupts the thread and closes the
     * socket, and finally waits up to 1 s for the thread to end. Write errors are logged and
     * shutdown continues.
     */
    private void terminateConnectThread() {
        if (mConnectSocket != null) {
            try {
                DataOutputStream sockOutStream = new DataOutputStream(
                        mConnectSocket.getOutputStream());
                byte[] body = new byte[2];
                LoggerUtil.d(TAG, "Stop Projection");
                ConnectUtil.fillInTwoBytes(body, PROTOCOL_STOP_PROJECTION, 0);
                byte[] header = new byte[8];
                ConnectUtil.fillInFourBytes(header, body.length, 0);
                ConnectUtil.fillInFourBytes(header, body.length, 4);
                sockOutStream.write(header);
                sockOutStream.write(body);
                sockOutStream.flush();
                try {
                    Thread.sleep(300); // Wait socket data to be handled.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            LoggerUtil.d(TAG, "close mConnectSocket");
        }

        /* wait ConnectThread end */
        if (mConnectThread != null) {
            // interrupt() alone doesn't wake a blocked socket read; closing the socket right after
            // makes the read fail and the thread leave its loop.
            mConnectThread.interrupt();
            if (mConnectSocket != null) {
                try {
                    mConnectSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mConnectSocket = null;
            }

            if (mConnectThread.isAlive()) {
                LoggerUtil.d(TAG, "Wait connecthread exit");
                try {
                    // Wait for ConnectThread's exit
                    mConnectThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared even if the join timed out, so the next createConnectThread always starts
            // from a fresh thread object.
            mConnectThread = null;
        }
    }

    /**
     * Reached from MSG_WHAT_CHECK_SERVER_ALIVE once all services are alive; by then
     * startConnectService has built mServerHandler, which startConnect needs.
     */
    private void startWifiConnection() {
        LoggerUtil.d(TAG, "startConnection");
        startConnect();

        // Stop previous Wi-Fi connects
        terminateConnectThread();

        // Start Wi-Fi connection
        createConnectThread();
        mConnectThread.start();
    }

    /**
     * Shared by the Wi-Fi and USB paths: links the ServerHandler back to this service, lights the
     * backlight and starts its countdown, watches the accelerometer for motion, marks projection
     * as running and starts audio capture.
     */
    private void startConnect() {
        mServerHandler.setBackGroundConnectService(this);
        triggerBackLightOn();
        registerAccelSensor();

        mIsProjecting = true; //start project
        ServiceManager.getInstance().getAudioService().startCapture();
    }

    private void stopBlackeyService() {
        LoggerUtil.d(TAG, "stopBlackeyService");
        // Set first so the socket thread's finally block, woken by terminateConnectThread below,
        // doesn't post a second stop.
        mIsActionStop = true;
        unRegisterAccelSensor();
        // Drops every pending message, including backlight ticks, AOA resends and connect polls,
        // so none of them fires after the stop.
        mServiceHandler.removeCallbacksAndMessages(null);
        // Passing true also forgets the saved values and turns auto-dim off, so no later tick can
        // dim the screen again.
        recoverBrightness(true);
        mIsProjecting = false;
        mStartProject = false;

        // While a USB link is up the Wi-Fi side is left alone; onAccessoryDetached clears
        // mAoaConnected before posting the stop, so a detach takes this branch.
        if (!mAoaConnected) {
            mBluetoothHandler.stop();
            terminateConnectThread();
            try {
                // Only mode 2 registers the network callback; monitorNetworkChange() skips the
                // unregister when it isn't registered.
                if(mWifiMode == ConnectActivity.WIFI_MODE_AP) {
                    monitorNetworkChange(false);
                }
                mBluetoothHandler.disconnect();
            } catch (IllegalArgumentException e) {
                //BT is not registered
            }
        }

        mServiceHandler.removeMessages(MSG_WHAT_CHECK_SERVER_ALIVE);
        if(mServerHandler != null) {
            mServerHandler.disconnect();
            mServerHandler = null;
        }

        // _cancelConnect then undoes the mode-specific state: network suggestions or the saved
        // network, the Bluetooth link and the stored projection intent.
        _cancelConnect();

        mAoaConnected = false;
        LoggerUtil.i(TAG, "stopForeground");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Builds only the Wi-Fi ServerHandler, sized to the display; with no Network it returns and
     * mServerHandler stays null.
     */
    private void startBlackeyService() {
        if (mNetwork == null) {
            LoggerUtil.e(TAG, "mNetwork is NULL during start service");
            return;
        }
        Display display =((WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);

        LoggerUtil.d(TAG, "Default Display size: " + realSize.toString());
        int width = realSize.x;
        int height = realSize.y;
        // Swapping makes width the shorter side whatever the current rotation; e.g. 2400 x 1080
        // becomes 1080 x 2400.
        if (width > height) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        LoggerUtil.d(TAG, "Physical size (w x h): " + width + " x " + height);

        // round width & height to a multiple of 8
        int w = ((width + 4) >> 3) << 3;
        // Adding 4 before clearing the low three bits rounds to the nearest multiple of 8, with
        // remainder 4 going up: 1080 stays 1080, 1083 becomes 1080, 1084 becomes 1088, 2340
        // becomes 2344.
        int h = ((height + 4) >> 3) << 3;
        // A null transport marks the Wi-Fi path; the USB path passes mTransport instead.
        mServerHandler = new ServerHandler(w, h, null);
    }


    /**
     * Runs on the handler thread for MSG_WHAT_INTENT. Only ACTION_STOP acts, and only while no
     * stop is under way; other intents are logged.
     */
    protected void onHandleIntent(Intent intent) {
        LoggerUtil.d(TAG, "onHandleIntent entered, intent: " + intent);
        if (intent == null) {
            return;
        }

        if (intent.getAction() != null) {
            LoggerUtil.d(TAG, "onHandleIntent getAction: " + intent.getAction());
            if ((intent.getAction().compareTo(ACTION_STOP) == 0) &&
                    !mIsActionStop) {
                stopBlackeyService();
            }
        }
    }

    NotificationChannel notificationChannel = null;
    /**
     * Channel id and name registered on O and later by createNotification.
     */
    private String CHANNEL_ONE_ID = "com.telsara.blackey";
    String CHANNEL_ONE_NAME = "Blackey Channel One";

    /**
     * Builds the foreground notification with a stop action. Each call also clears mIsActionStop,
     * so every new connect notification re-arms the stop path.
     */
    Notification createNotification(String msg) {
        Intent activityIntent = new Intent();
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new Intent(this, BackgroundConnectService.class);
        intent.setAction(ACTION_STOP);
        // The stop button starts this service with ACTION_STOP; onStartCommand finds no
        // SERVICE_STAGE, posts MSG_WHAT_INTENT, and onHandleIntent calls stopBlackeyService.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Action action = new Notification.Action(R.drawable.ic_stop_connection,
                "Stop connection", pendingStopIntent);
        mIsActionStop = false;

        // From O on, notifications need a channel; re-creating it with the same id on each call
        // keeps one channel. Sound and vibration are off, so repeated status updates stay silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ONE_ID);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            return new Notification.Builder(this)
                    .setChannelId(CHANNEL_ONE_ID)
                    .setAutoCancel(true)
                    .setContentText(msg)
                    .setContentIntent(pendingActivityIntent)
                    .setSmallIcon(R.drawable.logo)
                    .setWhen(System.currentTimeMillis())
                    .setActions(action)
                    .build();
        }
        else {
            // Before O there are no channels, so the high priority is set on the notification
            // itself.
            return new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentText(msg)
                    .setContentIntent(pendingActivityIntent)
                    .setSmallIcon(R.drawable.logo)
                    .setWhen(System.currentTimeMillis())
                    .setActions(action)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();
        }
    }

    /**
     * Single dispatcher for every what-code. Several cases re-post themselves with a delay until a
     * condition holds, removing any pending copy first so only one poll of each kind runs.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            if (msg.what == MSG_WHAT_INTENT) {
                onHandleIntent((Intent) msg.obj);
            } else if (msg.what == MSG_WHAT_CHECK_SERVER_ALIVE) {
                // Polls every 100 ms until ServiceManager reports all services alive, then stops
                // the config link and opens the Wi-Fi socket thread.
                if (ServiceManager.getInstance().isAllServiceAlive()) {
                    tryStopConfigHandler();
                    startWifiConnection();
                } else {
                    LoggerUtil.d(TAG, "send MSG_WHAT_CHECK_SERVER_ALIVE after 100ms");
                    mServiceHandler.removeMessages(MSG_WHAT_CHECK_SERVER_ALIVE);
                    Message message = mServiceHandler.obtainMessage();
                    message.what = MSG_WHAT_CHECK_SERVER_ALIVE;
                    mServiceHandler.sendMessageDelayed(message, 100);
                }
            } else if (msg.what == MSG_WHAT_START_WIFI_CONNECT) {
                // Starts the config link as soon as a Network is known, then polls every 200 ms
                // until a client has called startProject and mNetwork is set.
                startConfigHandler();
                if(!mStartProject || (mNetwork == null)) {
                    Message message = mServiceHandler.obtainMessage();
                    message.what = MSG_WHAT_START_WIFI_CONNECT;
                    mServiceHandler.removeMessages(MSG_WHAT_START_WIFI_CONNECT);
                    mServiceHandler.sendMessageDelayed(message, 200);

                    LoggerUtil.d(TAG, "Network is still null, something wrong?");
                }
                else {
                    LoggerUtil.d(TAG, "MSG_WHAT_START_WIFI_CONNECT");
                    startConnectService();
                }
            } else if (msg.what == MSG_WHAT_TRIGGER_BACKLIGHT_ON) {
                LoggerUtil.d(TAG, "MSG_WHAT_TRIGGER_BACKLIGHT_ON, recoverBrightness");
                // Restarts the 30-second countdown with its first tick in 1 s, and brings back the
                // saved brightness without turning auto-dim off.
                mBackLightTimeout = BACKLIGHT_TIMEOUT;
                Message message = mServiceHandler.obtainMessage();
                message.what = MSG_WHAT_BACKLIGHT_TIMER;
                mServiceHandler.removeMessages(MSG_WHAT_BACKLIGHT_TIMER);
                mServiceHandler.sendMessageDelayed(message, 1000);
                recoverBrightness(false);
            } else if (msg.what == MSG_WHAT_BACKLIGHT_TIMER) {
                // Example: after a trigger the count goes 30, 29, down to 0, one tick per second;
                // the tick that reaches 0 calls lowerBrightness and stops re-posting, about 30 s
                // after the trigger. Counts 25, 20 and so on down to 0 are logged.
                if(mBackLightTimeout == BACKLIGHT_TIMEOUT) {
                    LoggerUtil.d(TAG, "mBackLightTimeout: " + mBackLightTimeout);
                }
                mBackLightTimeout--;
                if(mBackLightTimeout % 5 == 0) {
                    LoggerUtil.d(TAG, "mBackLightTimeout: " + mBackLightTimeout);
                }
                if(mBackLightTimeout <= 0) {
                    lowerBrightness();
                }
                else {
                    Message message = mServiceHandler.obtainMessage();
                    message.what = MSG_WHAT_BACKLIGHT_TIMER;
                    mServiceHandler.sendMessageDelayed(message, 1000);
                }
            } else if((msg.what == MSG_WHAT_RESTORE_AUTOROTATE)) {
                LoggerUtil.d(TAG, "Restore AUTOROTATE");
                // Posted by restoreAutoRotate; the value 1 is passed to the command service's
                // setAutoRotate.
                ServiceManager.getInstance().getCmdService().setAutoRotate(1);
            }else if (msg.what == MSG_WHAT_STOP_SERVICE) {
                stopBlackeyService();
            } else if (msg.what == MSG_WHAT_START_AOA_CONNECT) {
                // Waits in 1-second steps for startProject before starting the USB session.
                if(!mStartProject) {
                    mServiceHandler.removeMessages(MSG_WHAT_START_AOA_CONNECT);
                    Message message = mServiceHandler.obtainMessage();
                    message.what = MSG_WHAT_START_AOA_CONNECT;
                    mServiceHandler.sendMessageDelayed(message, 1000);
                }
                else {
                    startAoaConnection();
                }
            } else if (msg.what == MSG_WHAT_SEND_START_AOA) {
                // Example: the count starts at 0, so ticks 1 to 19 each send the AOA-connected
                // notice 300 ms apart after a 500 ms first delay. The 20th tick, about 6.2 s after
                // startAoaConnection, stops the service instead, unless cancelAoaRepeatMsg ended
                // the loop first.
                mStartAoaRetryCount++;
                if(mStartAoaRetryCount >= 20) {
                    LoggerUtil.e(TAG, "send aoa retry over 20 times, stop blackey service");
                    stopBlackeyService();
                }
                else {
                    ServiceManager.getInstance().getCmdService().sendAoaConnected();
                    Message message = mServiceHandler.obtainMessage();
                    message.what = MSG_WHAT_SEND_START_AOA;
                    mServiceHandler.sendMessageDelayed(message, 300);
                }
            } else if (msg.what == MSG_WHAT_STOP_SEND_START_AOA) {
                LoggerUtil.e(TAG, "MSG_WHAT_STOP_SEND_START_AOA, times: " + mStartAoaRetryCount);
                // Removing the pending send ends the loop, because each send tick posts the next
                // one.
                mServiceHandler.removeMessages(MSG_WHAT_SEND_START_AOA);
            }
        }
    }

    public int getStandbyColor() {
        // These getters read the config handler created in onCreate and forward its values
        // unchanged.
        return mConfigHandler.getStandbyColor();
    }

    public int getActiveColor() {
        return mConfigHandler.getActiveColor();
    }

    public int getProjectColor() {
        return mConfigHandler.getProjectColor();
    }

    public int getBoardBrightness(){
        return mConfigHandler.getBrightness();
    }

    public int getBoardIdleBrightness(){
        return mConfigHandler.getIdleBrightness();
    }


    /**
     * Callable from any thread because it only posts. Calls within 100 ms collapse into one, so
     * the accelerometer's stream of readings doesn't flood the handler.
     */
    public void triggerBackLightOn() {
        Message message = mServiceHandler.obtainMessage();
        mServiceHandler.removeMessages(MSG_WHAT_TRIGGER_BACKLIGHT_ON);
        message.what = MSG_WHAT_TRIGGER_BACKLIGHT_ON;
        mServiceHandler.sendMessageDelayed(message, 100);
    }

    private void _setConnectNetworkId(int networkId) {
        LoggerUtil.d(TAG, "setConnectNetworkId: " + networkId);
        mNetworkId = networkId;
    }

    private void _setWifiSSID(String config) {
        mSSID = config;
    }

    /**
     * Posts the stop as a MSG_WHAT_INTENT message so the teardown runs on the handler thread, not
     * on the caller's thread, such as a socket thread that is ending.
     */
    public void sendAsyncActionStop() {
        LoggerUtil.d(TAG, "sendAsyncActionStop");
        Intent intent = new Intent(getApplicationContext(),
                BackgroundConnectService.class);
        intent.setAction(BackgroundConnectService.ACTION_STOP);
        Message message = mServiceHandler.obtainMessage();
        message.what = MSG_WHAT_INTENT;
        message.obj = intent;
        mServiceHandler.sendMessage(message);
    }

    @Override
    public void onBtDisconnect() {
        LoggerUtil.d(TAG, "onBtDisconnect");
    }

    @Override
    public void onBtConnect() {
        LoggerUtil.d(TAG, "onBtConnect");
    }

    /**
     * Passes the verification result to NotificationService as extras: QUERY set to BILLED, AUTH
     * true or false, and DEVICE_CONNECTED true. It is called from the socket thread.
     */
    public void updateNotification(final boolean isAuth){
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, NotificationService.class);
        serviceIntent.putExtra("QUERY", "BILLED");
        LoggerUtil.d(TAG, "updateNotification: " + isAuth);
        if (isAuth) {
            serviceIntent.putExtra("AUTH", true);
        }
        else {
            serviceIntent.putExtra("AUTH", false);
        }
        serviceIntent.putExtra("DEVICE_CONNECTED", true);
        context.startService(serviceIntent);
    }

    /**
     * Turns auto-rotate back on 1 s after the last call; a call within that second restarts the
     * delay.
     */
    public void restoreAutoRotate() {
        Message message = mServiceHandler.obtainMessage();
        message.what = MSG_WHAT_RESTORE_AUTOROTATE;
        mServiceHandler.removeMessages(message.what);
        mServiceHandler.sendMessageDelayed(message, 1000);
    }

    /**
     * Rebuilds the link only when no live server exists, so repeated network matches don't restart
     * a running session. Otherwise it disconnects any old handler, builds a new one, switches the
     * notification to connected, starts Bluetooth and begins the server-alive poll.
     */
    private void startConnectService() {
        boolean needInitServerSocket = true;
        if (mServerHandler != null) {
            needInitServerSocket = !mServerHandler.isServerAlive();
        }
        LoggerUtil.d(TAG, "Need to init serverSocket ? " + needInitServerSocket);

        if (needInitServerSocket) {
            if(mServerHandler != null) {
                LoggerUtil.d(TAG, "Re-init the ServerHandler...");
                mServerHandler.disconnect();
                mServerHandler = null;
            }
            // If mNetwork was cleared meanwhile, startBlackeyService leaves mServerHandler null,
            // and the later startConnect would dereference it.
            startBlackeyService();
            ServiceManager.getInstance().getVideoService().clearRawSupport();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.startForeground(NOTIFICATION_ID, createNotification("Blackey Device connected"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            else {
                this.startForeground(NOTIFICATION_ID, createNotification("Blackey Device connected"));
            }
            mBluetoothHandler.start();

            Message message = mServiceHandler.obtainMessage();
            message.what = MSG_WHAT_CHECK_SERVER_ALIVE;
            mServiceHandler.sendMessageDelayed(message, 100);
        }
    }

    /**
     * Public wrapper for callers outside the binder.
     */
    public void cancelServiceConnect() {
        _cancelConnect();
    }

    /**
     * Plays the device's default notification sound once.
     */
    private void playSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the pending connect polls, which wait on startProject from a bound client;
        // returning false means onRebind won't be called for later clients.
        mServiceHandler.removeMessages(MSG_WHAT_START_WIFI_CONNECT);
        mServiceHandler.removeMessages(MSG_WHAT_START_AOA_CONNECT);
        LoggerUtil.d(TAG, "onUnbind");
        System.gc();
        return false;
    }

    @Override
    public void onDestroy() {
        LoggerUtil.d(TAG, "onDestroy");
        // Teardown mirrors onCreate: pending messages, saved brightness, both receivers and the
        // sensor listener are released before the looper quits. quitSafely discards any delayed
        // messages still queued.
        mServiceHandler.removeCallbacksAndMessages(null);
        recoverBrightness(true);
        unregisterConfigReceiver();
        unregisterReceiver(mReceiver);
        unRegisterAccelSensor();
        mServiceLooper.quitSafely();
        super.onDestroy();
    }

    /**
     * Only WIFI_MODE_AP acts here, by starting the Wi-Fi network request. Other modes are still
     * stored, which later keeps stop and cancel from touching network state.
     */
    private void _setWifiMode(int mode) {
        LoggerUtil.d(TAG, "setWifiMode to " + mode);
        mWifiMode = mode;
        switch (mode) {
            case ConnectActivity.WIFI_MODE_AP:
                monitorNetworkChange(true);
                break;
            default:
                LoggerUtil.d(TAG, "Unsupported mode: " + mode);
                break;
        }
    }

    /**
     * Does nothing when the requested state equals mIsMonitorEnable, so the callback is never
     * registered twice or unregistered while not registered, which ConnectivityManager rejects
     * with IllegalArgumentException. Enabling asks for any Wi-Fi transport network; the board is
     * picked out in mNetworkCallback.
     */
    private void monitorNetworkChange(boolean isEnable) {
        LoggerUtil.d(TAG, "monitorNetworkChange: " + isEnable);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (isEnable == mIsMonitorEnable) {
            LoggerUtil.d(TAG, "skip to set the same config: " + isEnable);
            return;
        }
        if(isEnable) {
            NetworkRequest.Builder req = new NetworkRequest.Builder();
            req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.requestNetwork(req.build(), mNetworkCallback);
        } else {
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        mIsMonitorEnable = isEnable;
    }

    /**
     * In AP mode it first unbinds the process from the board network, null restoring the default,
     * and stops monitoring. Then it disconnects Bluetooth, closes the USB transport and drops the
     * accelerometer listener. An IllegalArgumentException skips the remaining steps and is
     * swallowed.
     */
    public void disconnect() {
        LoggerUtil.d(TAG, "disconnect, mWifiMode: " + mWifiMode);

        try {
            if (mWifiMode == ConnectActivity.WIFI_MODE_AP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                boolean result = connectivityManager.bindProcessToNetwork(null);
                LoggerUtil.d(TAG, "clear the binded network: " + result);
                monitorNetworkChange(false);
            }

            if(mBluetoothHandler != null) {
                mBluetoothHandler.disconnect();
            }

            if (mAoaConnected) {
                mAoaConnected = false;
                mTransport.close();
            }
            unRegisterAccelSensor();

        } catch (IllegalArgumentException ee) {
            //unregister network callback but callback has not been registered
        }
    }

    private void _cancelConnect() {
        LoggerUtil.d(TAG, "cancelConnect");

        if(mWifiMode == ConnectActivity.WIFI_MODE_AP) {
            tryStopConfigHandler();
            disconnect();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LoggerUtil.d(TAG, "Remove sharing request");
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                // The platform treats an empty list as a request to remove all network suggestions
                // this app has made.
                wifiManager.removeNetworkSuggestions(new ArrayList<WifiNetworkSuggestion>());
            }
            else {
                LoggerUtil.d(TAG, "Remove network id: " + mNetworkId);
                // Before Q, the board network saved under mNetworkId is removed; -1 means none was
                // learned.
                if (mNetworkId >= 0) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.removeNetwork(mNetworkId);
                }
            }
        }

        if(mBluetoothHandler != null) {
            mBluetoothHandler.disconnect();
        }

        // For a USB link, the config handler and transport are closed through the same
        // disconnect() path.
        if (mAoaConnected) {
            tryStopConfigHandler();
            disconnect();
            mAoaConnected = false;
        }

        ((BlackeyApplication)getApplication()).setProjectIntent(null);
    }

    /**
     * Turns local notifications on or off for the standard Bluetooth Battery Level characteristic
     * (0x2A19) inside the Battery Service (0x180F), for every matching characteristic found in
     * mBluetoothGatt's discovered services.
     */
    private void registerNotification(boolean enabled) {
        UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        List<BluetoothGattService> serviceList = mBluetoothGatt.getServices();
        for (BluetoothGattService service : serviceList) {
            if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                        boolean result;
                        String text = enabled ? "Enable" : "Disable";
                        result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                        if (result) {
                            LoggerUtil.d(TAG, text + " notification success");
                        } else {
                            LoggerUtil.d(TAG, text + " notification failed");
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a GATT connection over LE to the given address with autoConnect false; later events
     * arrive in mGattCallback.
     */
    private void connectDummyServer(String address) {
        mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().
                    getRemoteDevice(address).
                    connectGatt(this, false,
                            mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Turns battery notifications off before disconnecting and closing, then clears the field so a
     * second call does nothing.
     */
    private void disconnectDummyServer() {
        if (mBluetoothGatt != null) {
            registerNotification(false);
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private boolean checkSystemCanWrite(){
        return Settings.System.canWrite(this);
    }

    /**
     * Lets lowerBrightness dim; set by enableLowerBrightness and cleared by
     * recoverBrightness(true). mBrightLock guards saving and restoring of the saved values.
     */
    private boolean mEnableAutoDimFeature = false;
    private Object mBrightLock = new Object();
    /**
     * Saves the user's mode and level once per session; a second call returns early, so a dimmed
     * level is never saved as the user's. It ends by starting the countdown.
     */
    public void enableLowerBrightness(){
        if(!checkSystemCanWrite()){
            LoggerUtil.d(TAG, "skip to set system setting, miss the permission");
            return;
        }
        LoggerUtil.d(TAG, "enableLowerBrightness");
        synchronized(mBrightLock) {
            if (mSaveBrightness) {
                LoggerUtil.d(TAG, "already save brightness, skip enableLowerBrightness");
                return;
            }
            mEnableAutoDimFeature = true;
            mSaveBrightness = true;
            mBrightnessMode = getBrightnessMode();
            mBrightness = getScreenBrightness();
            saveBacklight(mBrightnessMode, mBrightness);
            triggerBackLightOn();
        }
    }

    /**
     * Runs on the handler thread when the countdown reaches 0, and does nothing until
     * enableLowerBrightness has run. Automatic mode is switched to manual first, so the fixed
     * level takes effect.
     */
    public void lowerBrightness(){
        if(mEnableAutoDimFeature){
            if(!Settings.System.canWrite(this)){
                LoggerUtil.d(TAG, "lowerBrightness, cannot write system settings for backlight");
                return;
            }
            LoggerUtil.d(TAG, "lowerBrightness, mSaveBrightness: " + mSaveBrightness);
            if(isAutoBrightness()){
                stopAutoBrightness();
            }
            if(mSaveBrightness){
                setBrightness(1);
                setBrightness(0);       /*require write setting permission*/
            }
        }
    }

    /**
     * With false, the saved settings come back but auto-dim stays on, as on each backlight
     * trigger; with true they are also forgotten, as on stop and destroy. With nothing saved, only
     * the flags change.
     */
    public void recoverBrightness(boolean isDisable){
        if(!Settings.System.canWrite(this)){
            LoggerUtil.d(TAG, "recoverBrightness, cannot write system settings for backlight");
            return;
        }
        synchronized(mBrightLock) {
            if (mSaveBrightness) {
                setBrightnessMode(mBrightnessMode);
                setBrightness(mBrightness);       /*require write setting permission*/
            }
            if (isDisable) {
                mSaveBrightness = false;
                mEnableAutoDimFeature = false;
            }
        }
    }

    public void disableLowerBrightness(){
        if(!checkSystemCanWrite()){
            LoggerUtil.d(TAG, "skip to set system setting, miss the permission");
            return;
        }

        recoverBrightness(true);
    }

    /**
     * Returns false when the setting is missing.
     */
    private boolean isAutoBrightness() {
        boolean automaticBrightness = false;
        try {
            automaticBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        LoggerUtil.d(TAG, "isAutoBrightness: " + automaticBrightness);
        return automaticBrightness;
    }

    /**
     * Observers of the brightness level are notified so they pick up the mode change.
     */
    private void stopAutoBrightness(){
        ContentResolver contentResolver = getContentResolver();

        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        contentResolver.notifyChange(uri, null);
    }

    /**
     * Returns 0 when the setting can't be read.
     */
    private int getScreenBrightness() {
        int nowBrightnessValue = 0;
        ContentResolver cr = getContentResolver();
        try {
            nowBrightnessValue = Settings.System.getInt(cr,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoggerUtil.d(TAG, "nowBrightnessValue: " + nowBrightnessValue);
        return nowBrightnessValue;
    }

    /**
     * Writes the system brightness level, 0 to 255 for this setting, and notifies observers; needs
     * the write-settings permission.
     */
    public void setBrightness(int brightness){
        LoggerUtil.d(TAG, "setBrightness: " + brightness);
        ContentResolver cr = getContentResolver();
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
        cr.notifyChange(uri, null);
    }

    private void setBrightnessMode(int value) {
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, value);	//require write setting permission
    }

    /**
     * Falls back to automatic mode when the setting is missing.
     */
    private int getBrightnessMode() {
        int autoBrightness = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        try {
            autoBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
        }
        return autoBrightness;
    }

    // The LED settings link to the board, up from the time the board's network is known.
    private void startConfigHandler() {
        // Starts at most once; a running handler or an unknown network leaves it alone. mNetwork's
        // socket factory routes the config link over the board network, and getBoardIp gives the
        // same gateway address the socket thread uses.
        if (mNetwork != null && !mConfigHandler.isStart()) {
            try {
                mConfigHandler.start(0, mNetwork.getSocketFactory(),
                        InetAddress.getByName(getBoardIp()), CONFIG_PORT);
            } catch (UnknownHostException e) {
                LoggerUtil.e(TAG, "startConfigHandler: " + e.getMessage());
            }
        }
    }

    /**
     * The activity registered here receives onConfigUpdate; null stops those updates.
     */
    public void setConfigActivity(ConfigActivity activity) {
        mConfigActivity = activity;
    }

    private void tryStopConfigHandler() {
        if(mConfigHandler != null) {
            if (mConfigHandler.isStart()) {
                mConfigHandler.stop();
            }
        }
    }

    /**
     * A message is dropped when the config link isn't running.
     */
    public void sendAppConfigMsg(byte[] msg) {
        if(mConfigHandler != null) {
            if (mConfigHandler.isStart()) {
                mConfigHandler.sendMsg(msg);
            }
        }
    }

    private void saveBacklight(int brightMode, int brightness) {
    }

    private void queryStandbyMode() {
    }

    public void sendStartConnection(int mode) {
    }


    /**
     * Receives events from the config link; only onStart and onConfigUpdate act, the others only
     * log or do nothing.
     */
    private class ConfigCallbackImpl implements ConfigCallback {
        private String TAG = "BK_ConfigCallbackImpl";

        @Override
        public void onConfigCallback(boolean result) {
            LoggerUtil.d(TAG, "onConfigCallback: " + result);
        }

        @Override
        public void onConfigUpdate(int type) {
            if (mConfigActivity != null) {
                mConfigActivity.configUpdate(type);
            }
        }

        @Override
        public void onConfigFinish() {
        }

        @Override
        public void onStart() {
            LoggerUtil.d(TAG, "onStart");
            // A query is sent as soon as the link starts.
            mConfigHandler.sendQuery();
        }

        @Override
        public void onConnectionFail() {
            LoggerUtil.d(TAG, "onConnectionFail");
        }
    }

    // AOA service related
    private boolean onAccessoryAttached(UsbAccessory accessory) {
        // Both the broadcast receiver and checkAoa end in prepareAoaConnection.
        mLogger.log("USB accessory attached: " + accessory);
        return prepareAoaConnection(accessory);
    }

    private void onAccessoryDetached(UsbAccessory accessory) {
        mLogger.log("USB accessory detached: " + accessory);
        // A pending USB start is cancelled whether or not a session was up.
        mServiceHandler.removeMessages(MSG_WHAT_START_AOA_CONNECT);
        if(mAoaConnected) {
            Message message = mServiceHandler.obtainMessage();
            message.what = MSG_WHAT_STOP_SERVICE;
            mServiceHandler.removeMessages(MSG_WHAT_STOP_SERVICE);
            mServiceHandler.sendMessageDelayed(message, 100);

            // Cleared before the stop runs, so stopBlackeyService also tears down the Wi-Fi side.
            mAoaConnected = false;
        }
    }

    /**
     * Stops after 100 ms on the handler thread; calls within that window collapse into one stop.
     */
    public void stopService() {
        Message message = mServiceHandler.obtainMessage();
        message.what = MSG_WHAT_STOP_SERVICE;
        mServiceHandler.removeMessages(MSG_WHAT_STOP_SERVICE);
        mServiceHandler.sendMessageDelayed(message, 100);
    }

    public boolean checkAoa(UsbAccessory accessory) {
        LoggerUtil.d(TAG, "checkAoa");
        return onAccessoryAttached(accessory);
    }

    /**
     * Matches the accessory's manufacturer and model against the constants above.
     */
    private static boolean isSink(UsbAccessory accessory) {
        return MANUFACTURER.equals(accessory.getManufacturer()) &&
                (DESKTOP_MODEL.equals(accessory.getModel()) || LINKUS_MODEL.equals(accessory.getModel()));
    }

    /**
     * Returns true when the accessory is a board that is already connected or newly opened;
     * returns false for other accessories, missing permission or a failed open. The session starts
     * later, from MSG_WHAT_START_AOA_CONNECT, once startProject has been called.
     */
    public boolean prepareAoaConnection(UsbAccessory accessory) {
        if (!isSink(accessory)) {
            mLogger.log("Not connecting to USB accessory because it is not an accessory display sink: " + accessory);
            return false;
        }

        // An attach while a link is up reports success without opening the accessory again.
        if (mAoaConnected) {
            return true;
        }

        if (!mUsbManager.hasPermission(accessory)) {
            mLogger.log("did not get the permission for the accessory.");
            return false;
        }

        ParcelFileDescriptor fd = mUsbManager.openAccessory(accessory);
        if (fd == null) {
            mLogger.logError("Could not obtain accessory connection.");
            return false;
        }
        mLogger.log("prepareAoaConnection done.");

        mAccessory = accessory;
        mTransport = new UsbAccessoryStreamTransport(mLogger, fd);
        Message message = mServiceHandler.obtainMessage();
        message.what = MSG_WHAT_START_AOA_CONNECT;
        mServiceHandler.sendMessageDelayed(message, 100);
        // Set before the handler runs START_AOA_CONNECT, so a detach in between posts a stop.
        mAoaConnected = true;
        return true;
    }

    /**
     * Runs on the handler thread after startProject. It sizes the display like
     * startBlackeyService, then builds the ServerHandler over mTransport.
     */
    public void startAoaConnection() {
        LoggerUtil.d(TAG, "startAoaConnection");
        Display display =((WindowManager)getApplication().
                getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);

        LoggerUtil.d(TAG, "Default Display size: " + realSize.toString());
        int width = realSize.x;
        int height = realSize.y;
        if (width > height) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        LoggerUtil.d(TAG, "Physical size (w x h): " + width + " x " + height);

        // round width & height to a multiple of 8
        int w = ((width + 4) >> 3) << 3;
        int h = ((height + 4) >> 3) << 3;
        mServerHandler = new ServerHandler(w, h, mTransport);
        // Reading starts before startConnect links the ServerHandler to this service and starts
        // capture.
        mTransport.startReading();
        startConnect();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.startForeground(NOTIFICATION_ID,
                    createNotification("Blackey USB Device connected"),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        else {
            this.startForeground(NOTIFICATION_ID,
                    createNotification("Blackey USB Device connected"));
        }

        // 1st stage, start timer to send start aoa repeat
        mStartAoaRetryCount = 0;
        // The first notice goes out 500 ms after the session starts.
        Message message = mServiceHandler.obtainMessage();
        message.what = MSG_WHAT_SEND_START_AOA;
        mServiceHandler.removeMessages(MSG_WHAT_SEND_START_AOA);
        mServiceHandler.sendMessageDelayed(message, 500);

        ((BlackeyApplication)getApplication()).setRemoteIp("localhost");
    }

    /**
     * Posted as a message instead of removing directly, so it runs on the handler thread after any
     * send tick already queued, and removes the next one that tick posted.
     */
    public void cancelAoaRepeatMsg() {

        LoggerUtil.d(TAG, "cancelAoaRepeatMsg");
        Message message = mServiceHandler.obtainMessage();
        message.what = MSG_WHAT_STOP_SEND_START_AOA;
        mServiceHandler.sendMessageDelayed(message, 0);
    }
    @Override
    public void onTrimMemory(int level) {
        // Only logs; nothing is freed on memory pressure.
        LoggerUtil.d(TAG, "onTrimMemory, level: " + level);
    }
}
