/*
 * Runs an input method whose text comes from a TCP peer on port 16242. Each time input starts, a
 * background thread connects if it is not already running, then reads length-framed UTF-8 messages
 * and commits them to the current editor. Show and hide events go the other way: they are posted
 * to a dedicated handler thread, which writes a 10-byte frame on the same socket. The socket and
 * its streams are shared by the receiver thread, the handler thread and the release path, which
 * nulls them on close. A connect or read failure switches back to the previous input method and
 * closes the sockets.
 */
package com.telsara.blackey.ime;

import android.content.ContentResolver;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.telsara.blackey.R;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.service.ServiceManager;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BlackeyBoard extends InputMethodService {
    private static final String TAG = "BK_BlackeyBoard";

    /**
     * Looper thread that runs notifyMessage, so socket writes stay off the main thread and go out
     * one at a time.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Handler message codes; handleMessage maps each one to the matching two-byte wire code below.
     */
    private final static int NOTIFY_HIDE = 0;
    private final static int NOTIFY_SHOW = 1;
    /**
     * Codes written into the last two bytes of the notify frame: SHOW for NOTIFY_SHOW, HIDE for
     * NOTIFY_HIDE.
     */
    private final static int BLACKEY_IME_SHOW = 0x1001;
    private final static int BLACKEY_IME_HIDE = 0x1000;

    private ServerSocket mServerSocket;
    private Socket mClientSocket;
    private DataInputStream mInputStream;
    private DataOutputStream mOutputStream;

    /**
     * Kept so a live connection is reused on the next onStartInput and so doRelease can interrupt
     * it.
     */
    private Thread mEventReceiverThread = null;

    @Override
    public void onCreate(){
        LoggerUtil.d(TAG, "onCreate");
        super.onCreate();

        mHandlerThread = new HandlerThread("ImeHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case NOTIFY_HIDE:
                        notifyMessage(BLACKEY_IME_HIDE);

                        break;

                    case NOTIFY_SHOW:
                        notifyMessage(BLACKEY_IME_SHOW);
                        break;
                }
            }
        };
    }


    @Override
    public View onCreateInputView(){
        LoggerUtil.d(TAG, "onCreateInputView");
        return getLayoutInflater().inflate(R.layout.keyboard,null);
    }

    /**
     * Starts the connect-and-receive thread unless the previous one is still alive, so repeated
     * onStartInput calls share one connection.
     */
    private void createThreadIfNeed(){
        if(mEventReceiverThread!=null && mEventReceiverThread.isAlive()){
            LoggerUtil.d(TAG, "mEventReceiverThread is still alive");
            return;
        }
        mEventReceiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    mClientSocket = new Socket();
                    // When the flag is set, the peer is the remote IP held by the application and
                    // the connect times out after 1000 ms. Otherwise the local host is used with
                    // no timeout.
                    if(ServiceManager.getInstance().IS_FROM_APP) {
                        InetAddress remoteIpAddr = InetAddress.getByName(((BlackeyApplication) getApplication()).getRemoteIp());
                        mClientSocket.connect(new InetSocketAddress(remoteIpAddr, 16242), 1000);
                    } else {
                        InetAddress address = InetAddress.getLocalHost();
                        mClientSocket.connect(new InetSocketAddress(address, 16242));
                    }
                    mInputStream = new DataInputStream(mClientSocket.getInputStream());
                    mOutputStream = new DataOutputStream(mClientSocket.getOutputStream());
                    // A NOTIFY_SHOW posted by onStartInput can run before the streams exist and
                    // then writes nothing. Posting it again here makes sure the peer hears "shown"
                    // once the connection is up.
                    mHandler.sendMessage(mHandler.obtainMessage(NOTIFY_SHOW));
                } catch (Exception e){
                    LoggerUtil.d(TAG, "Cannot connect to TextServerSocket");
                    e.printStackTrace();
                    // With no connection this keyboard cannot type anything, so the user is handed
                    // back to the previous input method.
                    switchPreviousInput();
                    closeSockets();
                    return;
                }

                while (!Thread.interrupted()) {
                    try {
                        // A frame is two equal 4-byte lengths followed by that many bytes of UTF-8
                        // text. For example, 5, 5 and then the bytes "hello" commits "hello".
                        int msgLength = mInputStream.readInt();
                        int checkLength = mInputStream.readInt();
                        // If the two lengths differ, the frame is treated as empty: no body bytes
                        // are read and an empty string is committed.
                        if (msgLength != checkLength) {
                            LoggerUtil.e(TAG, "msgLength is wrong");
                            msgLength = 0;
                        }
                        byte[] buffer = new byte[msgLength];
                        int buffOffset = 0;
                        // read may return fewer bytes than asked for, so the loop runs until the
                        // buffer is full. A negative count means the peer closed the stream.
                        while (buffOffset < msgLength) {
                            int count = mInputStream.read(buffer, buffOffset, msgLength - buffOffset);
                            if (count < 0) {
                                LoggerUtil.w(TAG, "receive data error");
                                switchPreviousInput();
                                closeSockets();
                                return;
                            }
                            buffOffset += count;
                        }
                        String str = new String(buffer, StandardCharsets.UTF_8);
                        // With no editor bound, the connection is null and the received text is
                        // dropped.
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.commitText(str, 1);
                        }
                    } catch (Exception e) {
                        // This also ends the loop when doRelease closes the socket under a blocked
                        // read, because the read then throws.
                        switchPreviousInput();
                        closeSockets();
                        break;
                    }
                }
            }
        });
        mEventReceiverThread.start();
    }


    /**
     * Builds a 10-byte frame in the same shape the receiver reads. Bytes 0–3 and 4–7 both hold the
     * payload length 2 (10 − 8), and bytes 8–9 hold msgType.
     */
    private void notifyMessage(int msgType){
        LoggerUtil.d(TAG, "notifyMessage: " + msgType);
        // The socket is null before the first connect and after closeSockets; in both cases the
        // event is only logged.
        if(mClientSocket!=null) {
            byte[] msg = new byte[10];
            ConnectUtil.fillInFourBytes(msg, msg.length - 8, 0);
            ConnectUtil.fillInFourBytes(msg, msg.length - 8, 4);
            ConnectUtil.fillInTwoBytes(msg, msgType, 8);
            if(mOutputStream!=null) {
                try {
                    mOutputStream.write(msg);
                    mOutputStream.flush();
                }catch ( Exception e){
                    e.printStackTrace();
                }
            }
        } else{
            LoggerUtil.d(TAG, "client socket is null");
        }
    }

    /**
     * Closing the client socket is what unblocks a receiver thread waiting in readInt, since a
     * blocked socket read does not react to interrupt. This is called from the receiver thread as
     * well as from doRelease.
     */
    private void closeSockets(){
        LoggerUtil.d(TAG, "closeSockets");
        try{
            if(mClientSocket!=null) {
                LoggerUtil.d(TAG, "Close client socket");
                mClientSocket.close();
                mClientSocket = null;
            }
            if(mServerSocket!=null) {
                LoggerUtil.d(TAG, "Close server socket");
                mServerSocket.close();
                mServerSocket = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the sockets first so a blocked read fails at once, then interrupts the thread so the
     * loop condition also stops it.
     */
    private void doRelease(){
        closeSockets();
        if(mEventReceiverThread!=null) {
            mEventReceiverThread.interrupt();
            mEventReceiverThread = null;
        }
    }

    @Override
    public void onDestroy(){
        LoggerUtil.d(TAG, "onDestroy");
        // The hide frame is written on the handler thread. The 100 ms pause gives it time to go
        // out before doRelease closes the socket.
        mHandler.sendMessage(mHandler.obtainMessage(NOTIFY_HIDE));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        doRelease();
        // quitSafely lets messages already queued be handled before the looper stops.
        mHandlerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Finds the first enabled input method whose id contains "blackey" and returns true only if
     * that one is the current default. The loop stops at the first match, so later matching ids
     * are never checked.
     */
    private boolean isBlackeyImeUsed() {
        ContentResolver contentResolver = getContentResolver();
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethodList =
                inputMethodManager.getEnabledInputMethodList();

        for (InputMethodInfo info : enabledInputMethodList) {
            if (info.getId().contains("blackey")) {
                if (info.getId().equals(Settings.Secure.getString(contentResolver,
                        Settings.Secure.DEFAULT_INPUT_METHOD))) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    private void switchPreviousInput() {
        LoggerUtil.d(TAG, "switchPreviousInput");
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Nothing is switched when this input method is not the default, for example when a
            // connection fails while another keyboard is active.
            if (!isBlackeyImeUsed()) {
                return;
            }
            // switchToLastInputMethod needs the token of this input method's own window.
            IBinder binder = this.getWindow().getWindow().getAttributes().token;
            inputMethodManager.switchToLastInputMethod(binder);
        } catch (Throwable e) {
            LoggerUtil.e(TAG, "cannot set the previous input method:");
            e.printStackTrace();
        }
    }

    @Override
    public void onFinishInput() {
        LoggerUtil.d(TAG, "onFinishInput");
        super.onFinishInput();
        // Leaving an editor tells the peer the keyboard is hidden; the connection itself stays
        // open.
        mHandler.sendMessage(mHandler.obtainMessage(NOTIFY_HIDE));
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        LoggerUtil.d(TAG, "onStartInput: " + attribute.imeOptions +
                ", restarting: " + restarting);
        super.onStartInput(attribute, restarting);
        createThreadIfNeed();
        // An editor whose imeOptions equals exactly IME_NULL is reported as hidden, and any other
        // value as shown. The message is queued after the thread starts, so it may run before the
        // connection exists.
        if(attribute.imeOptions==EditorInfo.IME_NULL){
            mHandler.sendMessage(mHandler.obtainMessage(NOTIFY_HIDE));
        } else{
            mHandler.sendMessage(mHandler.obtainMessage(NOTIFY_SHOW));
        }
    }

}
