/*
 * Tracks whether a peer is bonded over Bluetooth LE and reports each change to a
 * BluetoothHandleCallback. It gets the classic address through setRemoteAddress and the LE address
 * through setRemoteBleAddress, or learns the LE address when a device whose name starts with
 * "Blacklink" connects. A broadcast receiver for discovery, bond-state and ACL events and an LE
 * scan callback both update the shared mBondedBLE flag, and both start or stop the one scan.
 * start() must run before the receiver sees anything, and stop() undoes it. Separately,
 * queryBtConfig writes a framed reply to a socket that may carry a stored config file.
 */
package com.telsara.blackey.board.background.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class BluetoothHandler {
    private static final boolean USE_BLE= true;
    private String TAG = "BK_BluetoothHandler";
    Context mContext = null;
    private String mRemoteAddress;
    /**
     * Set by start() and cleared by stop(), so stop() unregisters the receiver only while it is
     * registered.
     */
    private boolean isRegisterReceiver = false;
    /**
     * Name prefix checked in the bond-state and disconnect branches; setBtName replaces it, and
     * the ACL-connected branch uses the fixed literal prefix instead.
     */
    private String mBtName = "Blacklink";
    /**
     * While true, UnBondedBLE returns at once and queryBtConfig sends the config file's contents
     * if the file exists.
     */
    private boolean SEND_BACK_CONF = true;
    private String mRemoteBleAddress;
    private final boolean DEBUG = false;
    /**
     * Kept as a field, so each start() call adds the same five actions to one filter.
     */
    private final IntentFilter mBtIntentFilter = new IntentFilter();

    BluetoothHandleCallback mCallback;

    private void stopAction() {
        Intent serviceIntent = new Intent(mContext, BackgroundConnectService.class);
        serviceIntent.setAction(BackgroundConnectService.ACTION_STOP);
    }

    public boolean isBleBonded() {
        return mBondedBLE;
    }

    /**
     * Calls the callback on every call, even when the flag does not change, so setRemoteBleAddress
     * always produces an onBtDisconnect.
     */
    void setBleBondState(boolean isBonded) {
        mBondedBLE = isBonded;
        if (isBonded) {
            mCallback.onBtConnect();
        } else {
            mCallback.onBtDisconnect();
        }
    }

    public  BluetoothHandler(Context  context, BluetoothHandleCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LoggerUtil.d(TAG, "Action:" + action + ", BondStateChange: "+device.getAddress()+" => "+device.getBondState());
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String bleAddr = mRemoteBleAddress;
                
                if (btDevice.getAddress().equals(bleAddr)) {
                    // Device found
                    LoggerUtil.d(TAG, "ACTION_FOUND: "+bleAddr);
                    // Only an unbonded device gets createBond; the outcome arrives later as
                    // ACTION_BOND_STATE_CHANGED.
                    if(btDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                        LoggerUtil.d(TAG, "Bluetooth device is not in BOND_NONE");
                    } else {
                        // wait BOND callback to bound this BLE device
                        boolean ret = btDevice.createBond();

                        if(!ret) {
                            LoggerUtil.e(TAG, "createBond failed, something wrong?");
                        } else {
                            startLeScan();
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice bondedDevice = device;
                // Matches by name alone, not by address: with mBtName "Blacklink", any device
                // named "Blacklink-2" that reaches BOND_BONDED reports a connect and stops the
                // scan.
                if(bondedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // BOND_BONDED, check if is our device
                    if(bondedDevice.getName() != null && bondedDevice.getName().startsWith(mBtName)) {
                        LoggerUtil.d(TAG, "Got device name: " + mBtName);
                        setBleBondState(true);
                        stopLeScan();
                    }
                }

                // When the classic peer finishes bonding, the scan looks for the LE side, unless
                // the LE link is already marked bonded.
                if (bondedDevice.getBondState() == BluetoothDevice.BOND_BONDED
                        && mRemoteAddress != null && mRemoteAddress.equals(bondedDevice.getAddress())) {
                    LoggerUtil.d(TAG, "Classic Device "+mRemoteAddress+" bonded, start BLE Scanner");
                    if (!mBondedBLE) {
                        startLeScan();
                    }
                } else if (mRemoteBleAddress != null && mRemoteBleAddress.equals(bondedDevice.getAddress())) {
                   if (bondedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                       LoggerUtil.d(TAG, "BLE Device " + mRemoteBleAddress + " bonded");
                   } else {
                       setBleBondState(false);
                   }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if(device !=  null && device.getName() != null) {
                    // Adopts the connected device's address as the LE address, so later scan
                    // results and bond events are compared against it.
                    if (device.getName().startsWith("Blacklink") && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        LoggerUtil.d(TAG, "Got Blacklink device: " +  device.getAddress());
                        mRemoteBleAddress = device.getAddress();
                        setBleBondState(true);
                        stopLeScan();
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (device != null && device.getName() != null && device.getName().startsWith(mBtName)) {
                    LoggerUtil.d(TAG, "Bluetooth disconnected");
                    mCallback.onBtDisconnect();
                }
            }
        }
    };

    /**
     * Shared by the receiver and the scan callback; setBleBondState, the scan callback and its own
     * callback-free write all change it.
     */
    private boolean mBondedBLE = false;
    private ScanCallback mBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] payload = result.getScanRecord().getBytes();
            LoggerUtil.d(TAG, "onScanResult device: "+result.getDevice().toString()+", name: "+result.getDevice().getName());
            // While unbonded, only results from mRemoteBleAddress count. If that device is already
            // bonded, the flag is set directly and no onBtConnect fires. Otherwise a bond is
            // requested.
            if (!mBondedBLE) {
                if (mRemoteBleAddress != null && mRemoteBleAddress.equals(result.getDevice().getAddress())) {
                    LoggerUtil.d(TAG, "createBondWithTransport: " + result.getDevice().getAddress());
                    if (isBondDevice(mRemoteBleAddress, BluetoothDevice.TRANSPORT_LE)) {
                        mBondedBLE = true;
                    } else {
                        result.getDevice().createBond();
                    }
                }
            } else {
                LoggerUtil.d(TAG, "mBondedBLE is bond");
                // Once bonded, the next scan result of any device ends the scan.
                stopLeScan();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LoggerUtil.d(TAG, "onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LoggerUtil.d(TAG, "onScanFailed: "+errorCode);
            // A failed scan is stopped so mIsBleScanning goes back to false and the next
            // startLeScan starts cleanly.
            stopLeScan();
        }
    };

    /**
     * True between startLeScan and stopLeScan. startLeScan uses it to stop a running scan before
     * it registers the same callback again.
     */
    private boolean mIsBleScanning = false;

    private void startLeScan() {
        LoggerUtil.d(TAG, "startLeScan");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off, which the branch below
        // handles by only logging.
        BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();

        if(scanner != null) {
            // Starting a scan with a callback that is already scanning fails with
            // SCAN_FAILED_ALREADY_STARTED, so the old scan is stopped first.
            if(mIsBleScanning)
                scanner.stopScan(mBleScanCallback);

            mIsBleScanning = true;
            scanner.startScan(mBleScanCallback);
        } else {
            LoggerUtil.w(TAG, "scanner is null");
        }
    }

    private void stopLeScan() {
        LoggerUtil.d(TAG, "stopLeScan");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
        if(scanner != null) {
            mIsBleScanning = false;
            scanner.stopScan(mBleScanCallback);
        } else {
            LoggerUtil.w(TAG, "scanner is null");
        }
    }

    /**
     * Calls BluetoothDevice's non-public removeBond through reflection; any failure is only
     * logged.
     */
    private void removeBond(BluetoothDevice btDevice)
    {
        try {
            java.lang.reflect.Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
        } catch (Exception e) { LoggerUtil.e(TAG, e.getMessage()); }
    }

    /**
     * Returns false when the device has no adapter; getRemoteDevice throws
     * IllegalArgumentException for a malformed address string.
     */
    boolean checkBtBonded(String addr)
    {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            LoggerUtil.d(TAG, "checkBtBonded, bluetoothAdapter is NULL");
            return false;
        }

        boolean ret = bluetoothAdapter.getRemoteDevice(addr).getBondState() == BluetoothDevice.BOND_BONDED;

        LoggerUtil.d(TAG, "BT Device "+addr+" is bonded: "+ret);

        return ret;
    }

    private void unpairDevice(BluetoothDevice device) {
        LoggerUtil.d(TAG, "unpairDevice: "+device.getName());
        try {
            java.lang.reflect.Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) { LoggerUtil.e(TAG, e.getMessage()); }
    }

    private void UnBondedBLE() {
        // With SEND_BACK_CONF true this always returns here, so the bond is never removed.
        if (SEND_BACK_CONF) return ;
        if (mRemoteBleAddress == null) return ;

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LoggerUtil.d(TAG, "checkBtBonded, bluetoothAdapter is NULL");
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mRemoteBleAddress);
        // removes the bond only from an LE device that is fully bonded; a device still bonding is
        // left alone.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            unpairDevice(device);
        }
    }

    /**
     * Looks up the bond state by address; BOND_BONDING counts as not bonded.
     */
    private boolean isBondDevice(String addr, int transport) {
        int state = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr).getBondState();
        LoggerUtil.d(TAG, "bondState @ "+addr+" = "+state);

        return state == BluetoothDevice.BOND_BONDED;
    }

    private boolean createBondWithTransport(BluetoothDevice device, int transport) {
        LoggerUtil.d(TAG, "transport: " + transport);
        Boolean retValue = false;
        try {
            // Uses the createBond(int transport) overload through reflection; if the method is
            // missing or throws, the method returns false.
            retValue = (Boolean) BluetoothDevice.class.getMethod("createBond", int.class).invoke(device, transport);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Only the address is stored; the bond-state branch compares it to start the LE scan once the
     * classic device bonds.
     */
    public void setRemoteAddress(String addr, boolean isBle) {
        this.mRemoteAddress = addr;
    }

    /**
     * Stores the address, then resets the flag (the callback sees a disconnect), then may remove
     * an old bond, then always starts a new scan.
     */
    public void setRemoteBleAddress(String addr) {
        this.mRemoteBleAddress = addr;
        setBleBondState(false);
        LoggerUtil.d(TAG, "Remote BLE Addr: "+mRemoteBleAddress);
        UnBondedBLE();

        LoggerUtil.d(TAG, "BLE is not bound, start LeScan");
        startLeScan();
    }

    public void connect() {
    }

    /**
     * Writes one frame: an 8-byte header holding the payload length twice (offsets 0 and 4), a
     * 2-byte command code, then the file bytes. Example: a 100-byte bt_config.conf gives length
     * 102 in both header words and 110 bytes written; with no file the length is 2 and 10 bytes go
     * out. The socket is left open for the caller, and an IOException is only printed, so a frame
     * may be cut short.
     */
    public void queryBtConfig(Socket socket) {

        DataOutputStream dos;
        try {
            dos = new DataOutputStream(socket.getOutputStream() );
            // Get the external files directory for your app
            File externalFilesDir = ContextCompat.getExternalFilesDirs(mContext, null)[0];

            if (this.mContext == null) {
                LoggerUtil.e(TAG, "context is null");
                return;
            }

            File confFile = new File(externalFilesDir, "bt_config.conf");

            byte[] contentBytes = null;
            int readSize = 0;

            if (SEND_BACK_CONF && confFile.exists()) {
                int size = (int) confFile.length();
                contentBytes = new byte[size];
                FileInputStream fis = new FileInputStream(confFile);
                int remainSize = size, offset = 0;

                // read may return fewer bytes than asked, so the loop keeps going until the whole
                // file length is filled.
                while (remainSize > 0) {
                    readSize = fis.read(contentBytes, offset, remainSize);
                    remainSize -= readSize;
                    offset += readSize;
                    LoggerUtil.d(TAG, "remainSize: "+remainSize+",readSize: "+readSize);
                }
                fis.close();

                // After the loop readSize holds only the last chunk, so it is reset to the file
                // length for the header and the write below.
                readSize = size;
            }
            byte[] dataArray = new byte[2];
            ConnectUtil.fillInTwoBytes(dataArray, BackgroundConnectService.PROTOCOL_SEND_BT_CONFIG, 0);

            byte[] dataLenHdr = new byte[8];
            ConnectUtil.fillInFourBytes(dataLenHdr, dataArray.length + readSize, 0);
            ConnectUtil.fillInFourBytes(dataLenHdr, dataArray.length + readSize, 4);

            dos.write(dataLenHdr);
            dos.write(dataArray);

            // Skips the content for an empty file (size 0) or when no file was read, so
            // contentBytes is never null here.
            if (readSize > 0) {
                dos.write(contentBytes);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops the scan; the receiver stays registered and the bond flag keeps its value.
     */
    public void disconnect() {
        stopLeScan();
    }

    /**
     * Stops scanning first so no scan result can act while the bond is removed and the receiver is
     * unregistered.
     */
    public void stop() {
        LoggerUtil.d(TAG, "stop");
        stopLeScan();
        UnBondedBLE();
        if (isRegisterReceiver) {
            mContext.unregisterReceiver(mBtReceiver);
            isRegisterReceiver = false;
        }
    }

    /**
     * Applies only to later broadcasts; the current bond flag is not checked again.
     */
    public void setBtName(String name) {
        LoggerUtil.d(TAG, "setBtName: "+name);
        this.mBtName = name;
    }

    public void start() {
        LoggerUtil.d(TAG, "start");
        final IntentFilter intentFilter = mBtIntentFilter;
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Events start arriving only after this; before start() the bond flag changes only through
        // setRemoteBleAddress and the scan.
        mContext.registerReceiver(mBtReceiver, intentFilter);
        isRegisterReceiver = true;
    }
}
