/*
 * Receives typed messages over a network transport and passes their content on to the command
 * service. It also runs input-method commands on its own worker thread. handleReceiveMsg reads a
 * two-byte type and strips it. MSG_APP payloads are text commands (authorization, message count,
 * subscribe prompt); the file and website types clear, fill or start transfers. enableInputMethod
 * queues CMD_LAUNCH_IME into a bounded queue, and the AppThread started by _startService takes
 * commands from it. _release queues CMD_EXIT and interrupts that thread.
 */
package com.telsara.blackey.service;

import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.service.aoa.UsbAccessoryStreamTransport;
import com.telsara.blackey.service.utils.AppServiceUtils;
import com.telsara.blackey.utils.LoggerUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AppService extends AbsService {
    private static final String TAG = "BK_AppService";
    private static boolean DEBUG;
    private static boolean VERBOSE;
    public static final int MSG_APP = 0x8001;

    public static final int MSG_SEND_FILE_START = 0x8010;
    public static final int MSG_SEND_FILE_DATA = 0x8011;
    public static final int MSG_SEND_FILE_CLEAR = 0x8012;
    public static final int MSG_SEND_WEBSITE_DATA = 0x8013;

    /**
     * The worker has no case for CMD_EXIT. Queued together with the interrupt in _release, it
     * wakes a blocked take so the loop reaches its interrupt check, unless take throws first and
     * the loop breaks.
     */
    public static final int CMD_EXIT = -1;
    public static final int CMD_BASIC = 1;
    public static final int CMD_LAUNCH_IME = 2;

    private AppThread appThread;
    BlockingQueue<Integer> appQueue = null;
    private Boolean isInit = false;

    /**
     * Set by _stopService; from then on handleClientDisconnect returns false.
     */
    private boolean mStop = false;

    private BackgroundConnectService mBackGroundService;

    public void setBackGroundConnectService(BackgroundConnectService service) {
        mBackGroundService = service;
    }

    public AppService() {
        super();

        // Capacity 10: put blocks when full, and pushCmd holds the lock on this service while it
        // waits.
        appQueue = new ArrayBlockingQueue<>(10);

    }

    @Override
    public void _startService() {
        appThread = new AppThread();
        appThread.start();
    }

    @Override
    protected void _release() {
        LoggerUtil.i(TAG, "_release +++");
        pushCmd(CMD_EXIT);
        appThread.interrupt();
        LoggerUtil.i(TAG, "_release ---");
    }

    private class AppThread extends Thread {


        @Override
        public void run() {
            LoggerUtil.i(TAG, "run +++");
            // Thread.interrupted is static, tests the current thread and clears its flag.
            while (!this.interrupted()) {
                // Stays 0 if take failed with a non-interrupt exception; 0 is skipped below.
                int cmd = 0;
                try {
                    cmd = appQueue.take();
                } catch (InterruptedException e) {
                    LoggerUtil.i(TAG, "appQueue interrupt");
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cmd == 0) {
                    continue;
                }

                switch (cmd) {
                    case CMD_LAUNCH_IME:
                        // When the connection comes from the app, the IME command is dropped.
                        if(ServiceManager.getInstance().IS_FROM_APP){
                            //App not support launch IME
                        }
                        else{
                            // Disabling before enabling and then setting the board as current
                            // re-registers the same input method.
                            AppServiceUtils.processCmd("ime disable com.telsara.blackey/.ime.BlackeyBoard");
                            AppServiceUtils.processCmd("ime enable com.telsara.blackey/.ime.BlackeyBoard");
                            AppServiceUtils.processCmd("ime set com.telsara.blackey/.ime.BlackeyBoard");
                        }
                        break;
                }
            }

            LoggerUtil.i(TAG, "run ---");
        }
    }

    private void pushCmd(int cmd) {
        // Serializes producers so the put and its logs for one command are not interleaved with
        // another's.
        synchronized (this) {
            try {
                LoggerUtil.d(TAG, "+++ Put cmd: " + cmd);
                appQueue.put(cmd);
                LoggerUtil.d(TAG, "--- Put cmd: " + cmd);
            } catch (Exception e) {
                LoggerUtil.e(TAG, "Add command to queue failed");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleReceiveMsg(ByteBuffer buffer) {

        // The whole backing array is read from index 0, and the buffer's position and limit are
        // not consulted.
        byte[] pbData = buffer.array();

        LoggerUtil.d(TAG, "handleReceiveMsg size:" + pbData.length);

        //Extra type
        int serviceType = ConnectUtil.parsingTwoBytes(pbData, 0);

        LoggerUtil.d(TAG, "Get serviceType: " + serviceType);

        if (serviceType == MSG_APP
                || serviceType == MSG_SEND_FILE_DATA
                || serviceType == MSG_SEND_FILE_START
                || serviceType == MSG_SEND_FILE_CLEAR
                || serviceType == MSG_SEND_WEBSITE_DATA) {
            LoggerUtil.d(TAG, "Type correct.");
        }
        else {
            LoggerUtil.e(TAG, "Type incorrect!!! Something wrong?");
            return;
        }

        // Strips the two type bytes: an 18-byte array gives a 16-byte payload.
        byte[] payload = Arrays.copyOfRange(pbData, 2, pbData.length);

        if (serviceType == MSG_APP) {
            if (DEBUG) {

                if (VERBOSE) {
                    for (int i = 0; i < payload.length; i++) {
                        LoggerUtil.d(TAG, "pbData: " + i + ": "
                                + ConnectUtil.unsignedToBytes(payload[i]));
                    }
                }
                String receiveStr = new String(payload);
                LoggerUtil.d(TAG, "receiveStr: " + receiveStr);
            }

            // Decoded with the platform default charset, then matched against exact command
            // strings.
            String receiveStr = new String(payload);

            LoggerUtil.d(TAG, "receiveStr: " + receiveStr);

            // Exact match with the strings CmdReceiver sends, including the trailing semicolon.
            if (receiveStr.equals("AUTHORIZED=TRUE;")) {
                LoggerUtil.d(TAG, "receive authorized");
                ServiceManager.getInstance().getCmdService().updateAuthorizeStatus(true);
            } else if (receiveStr.equals("AUTHORIZED=FALSE;")) {
                LoggerUtil.d(TAG, "receive authorized");

                ServiceManager.getInstance().getCmdService().updateAuthorizeStatus(false);
            }

            if (receiveStr.startsWith("updateMessageCount")) {
                // "updateMessageCount=5" splits into ["updateMessageCount", "5"], so 5 is passed
                // on. A payload with no "=" or a non-numeric value throws here.
                String strArray[] = receiveStr.split("=");
                int messageCount = Integer.valueOf(strArray[1]);
                LoggerUtil.d(TAG, "updateMessageCount: " + messageCount);
                ServiceManager.getInstance().getCmdService().updateNotifyMsgHints(messageCount);
            }

            // Same parsing as the message count: "notifyUserSubscribe=2" gives type 2.
            if (receiveStr.startsWith("notifyUserSubscribe")) {
                String strArray[] = receiveStr.split("=");
                int type = Integer.valueOf(strArray[1]);
                LoggerUtil.d(TAG, "notify user to subscribe: " + type);
                ServiceManager.getInstance().getCmdService().notifyUserSubscribe(type);
            }
        }
        else if (serviceType == MSG_SEND_FILE_CLEAR) {
            LoggerUtil.d(TAG, "Received MSG_SEND_FILE_CLEAR ");
            ServiceManager.getInstance().getCmdService().clearFileList();
        }
        else if (serviceType == MSG_SEND_FILE_DATA) {
            LoggerUtil.d(TAG, "Received MSG_MULTIPLE_FILE_DATA for length: " + payload.length);
            String receiveStr = new String(payload);
            ServiceManager.getInstance().getCmdService().insertFileList(receiveStr);
        }
        else if (serviceType == MSG_SEND_FILE_START) {
            LoggerUtil.d(TAG, "Received MSG_MULTIPLE_FILE_START for length: " + payload.length);
            // The count is parsed from the first four payload bytes and only logged;
            // startFileTransfer takes no argument.
            int transferCount = ConnectUtil.parsingFourBytes(payload, 0);
            LoggerUtil.d(TAG, "transferCount: " + transferCount);
            ServiceManager.getInstance().getCmdService().startFileTransfer();
        }
        else if (serviceType == MSG_SEND_WEBSITE_DATA) {
            LoggerUtil.d(TAG, "Received MSG_SEND_WEBSITE_DATA for length: " + payload.length);
            // As with files, the count is logged only, and the website transfer starts without it.
            int transferCount = ConnectUtil.parsingFourBytes(payload, 0);
            LoggerUtil.d(TAG, "transferCount: " + transferCount);
            ServiceManager.getInstance().getCmdService().startWebSiteTransfer();
        }
    }

    @Override
    public boolean isAlive() {
        return appThread != null && appThread.isAlive();
    }

    @Override
    public void _stopService() {
        LoggerUtil.i(TAG, "_stopService");
        mStop = true;
    }

    public void enableInputMethod() {
        LoggerUtil.d(TAG, "enableInputMethod");
        pushCmd(CMD_LAUNCH_IME);
    }

    @Override
    public boolean init(String tag, UsbAccessoryStreamTransport ust) {

        LoggerUtil.i(TAG, "AppService is locally port");
        // Both init overloads build a network transport, so ust is not used and isAoaTransport
        // stays false.
        super.initNetTransport(TAG);
        return true;
    }

    @Override
    public void init() {
        LoggerUtil.i(TAG, "Init: create AppSocket");
        super.initNetTransport(TAG);
    }

    @Override
    public boolean handleClientDisconnect() {
        LoggerUtil.d(TAG, "handleClientDisconnect()");
        return !mStop;
    }


    @Override
    protected int getServiceType() {
        // Service type 4 is passed to the transport in initNetTransport.
        return 4;
    }


    @Override
    public String getTag() {
        return TAG;
    }
}
