/*
 * Runs a framed socket exchange with a board to read its LED configuration. start connects on a
 * reader thread. Once connected, that thread starts a writer thread that drains a lock-guarded
 * queue of outgoing frames, then parses incoming frames into the color and brightness fields
 * served by the getters. Each result is reported through the ConfigCallback on the reader thread.
 * sendMsg and sendQuery may be called before or after start, because frames wait in the queue
 * until the writer runs. stop interrupts both threads, waits for each, and closes the socket.
 */
package com.telsara.blackey.board.background.handler;

import android.net.Network;

import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

public class ConfigHandler {
    /**
     * Command codes, read from the first two bytes of an incoming frame; finish triggers
     * onConfigFinish, and the other codes are echoed to onConfigUpdate.
     */
    public static final int BKB_LED_COLOR       = 0x1001;
    public static final int BKB_LED_BRIGHT      = 0x1002;
    public static final int BKB_LED_IDLE_BRIGHT = 0x1003;
    public static final int BKB_FINISH          = 0x9000;

    private String TAG = "BK_ConfigHandler";
    private ConfigCallback mCB;

    Thread mConnectReadThread = null;
    Thread mConnectWriteThread = null;
    Socket mConnectSocket = null;
    ServerSocket mServerSocket = null;

    /**
     * Outgoing frames shared between sendMsg callers and the writer thread; it is only touched
     * while holding lock.
     */
    LinkedList<byte[]> mLinkList;

    private Network mNetwork;
    private boolean mIsStart = false;

    /**
     * Last values parsed by the reader thread; each stays 0 until its command frame arrives.
     */
    int mBrightness = 0;
    int mIdleBrightness = 0;
    int mStandbyColor = 0;
    int mActiveColor = 0;
    int mProjectColor = 0;

    private Lock lock = new ReentrantLock();
    /**
     * The writer thread sleeps on this while the queue is empty.
     */
    private Condition notEmpty = lock.newCondition();

    public ConfigHandler(ConfigCallback cb) {
        mCB = cb;
        mLinkList = new LinkedList<byte[]>();
    }

    public int getBrightness() {
        return mBrightness;
    }

    public int getIdleBrightness() {
        return mIdleBrightness;
    }

    public int getStandbyColor() {
        return mStandbyColor;
    }

    public int getActiveColor() {
        return mActiveColor;
    }

    public int getProjectColor() {
        return mProjectColor;
    }

    public boolean isStart() {
        return mIsStart;
    }

    /**
     * Prefixes the payload with an 8-byte header that holds its length twice, at offsets 0 and 4,
     * so a 2-byte query becomes a 10-byte frame.
     */
    public void sendMsg(byte[] payload) {
        byte[] header = new byte[8];
        ConnectUtil.fillInFourBytes(header, payload.length, 0);
        ConnectUtil.fillInFourBytes(header, payload.length, 4);
        byte[] sData = ConnectUtil.conjunctionByteArray(header, payload);

        LoggerUtil.d(TAG, "SendMsg +++");
        lock.lock();
        // push inserts at the head of the list, so the writer takes the oldest from the tail.
        // signal wakes the writer waiting on notEmpty.
        mLinkList.push(sData);
        notEmpty.signal();
        lock.unlock();
        LoggerUtil.d(TAG, "SendMsg ---");
    }

    /**
     * The query payload is just the two-byte query-mode code from BackgroundConnectService.
     */
    public void sendQuery() {
        byte[] query = new byte[2];
        ConnectUtil.fillInTwoBytes(query, BackgroundConnectService.PROTOCOL_QUERY_MODE, 0);
        sendMsg(query);
    }

    /**
     * Runs on the reader thread, so callbacks fire there too. A color frame is a 2-byte command
     * followed by three 4-byte little-endian ints at offsets 2, 6 and 10, so it must be at least
     * 14 bytes long. Unknown command types are ignored.
     */
    private void handleMsg(byte[] data) {
        int cmdType = ConnectUtil.parsingTwoBytes(data, 0);
        LoggerUtil.d(TAG, "handleMsg: cmdType=" + cmdType);
        switch (cmdType) {
            case BKB_LED_COLOR :
                mStandbyColor = ConnectUtil.parsingFourBytesLittleEndian(data, 2);
                mActiveColor = ConnectUtil.parsingFourBytesLittleEndian(data, 6);
                mProjectColor = ConnectUtil.parsingFourBytesLittleEndian(data, 10);
                mCB.onConfigUpdate(BKB_LED_COLOR);
                break;
            case BKB_LED_BRIGHT:
                // data[2] is a signed byte, so a raw value above 127 is stored as a negative
                // number.
                mBrightness = data[2];
                mCB.onConfigUpdate(BKB_LED_BRIGHT);
                break;
            case BKB_LED_IDLE_BRIGHT:
                mIdleBrightness = data[2];
                mCB.onConfigUpdate(BKB_LED_IDLE_BRIGHT);
                break;
            case BKB_FINISH:
                mCB.onConfigFinish();
                break;
        }
    }

    /**
     * Connects to the board in the background, then sends the queued frames oldest first and
     * hands the board's [len][len][data] frames to handleMsg.
     */
    public void start(int mtu, final SocketFactory factory, final InetAddress serverIp, final int port) {
        LoggerUtil.i(TAG, "serverIp: " + serverIp + ", port: " + port);
        // Set before the connection is attempted, so isStart is already true while connecting and
        // stays true after a failed connect until stop.
        mIsStart = true;
        mConnectReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream in;
                try {
                    // The writer thread is created only after the socket connects, so frames
                    // queued earlier are sent from then on.
                    mConnectSocket = factory.createSocket(serverIp, port);
                    in = new DataInputStream(mConnectSocket.getInputStream());
                    final DataOutputStream out = new DataOutputStream(mConnectSocket.getOutputStream());
                    mConnectWriteThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            writeFrames(out);
                        }
                    });
                    mConnectWriteThread.start();
                } catch (IOException e) {
                    // On failure both failure callbacks fire and the thread ends without any
                    // writer thread being started.
                    LoggerUtil.e(TAG, "connect failed: " + e.getMessage());
                    mCB.onConnectionFail();
                    mCB.onConfigCallback(false);
                    return;
                }
                // These run after the writer has started, so frames sent from inside onStart go
                // out at once.
                mCB.onStart();
                mCB.onConfigCallback(true);
                try {
                    // interrupt alone does not wake a read blocked on the socket; closing the
                    // socket in stop makes the read throw, which ends this loop.
                    while (!Thread.currentThread().isInterrupted()) {
                        int len = ConnectUtil.getMsgLength(in);
                        // A negative length is skipped and the loop reads the next header.
                        if (len < 0) {
                            continue;
                        }
                        byte[] data = new byte[len];
                        // Blocks until exactly len bytes arrive, or throws EOFException if the
                        // stream ends first, which ends the loop.
                        in.readFully(data);
                        handleMsg(data);
                    }
                } catch (IOException e) {
                    LoggerUtil.d(TAG, "read ends: " + e.getMessage());
                }
            }
        });
        mConnectReadThread.start();
    }

    /**
     * The writer takes frames oldest first and writes them outside the lock, so sendMsg callers
     * are not held up by socket I/O. It ends on an interrupt during await or on a write error, and
     * any frames still queued stay in the list.
     */
    private void writeFrames(DataOutputStream out) {
        try {
            while (true) {
                byte[] frame;
                lock.lock();
                try {
                    while (mLinkList.isEmpty()) {
                        notEmpty.await();
                    }
                    frame = mLinkList.removeLast();
                } finally {
                    lock.unlock();
                }
                out.write(frame);
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            LoggerUtil.d(TAG, "write ends: " + e.getMessage());
        }
    }

    /**
     * Each join waits at most 1000 ms. The thread and socket fields keep their old references
     * afterwards.
     */
    public void stop() {
        if(mConnectReadThread != null) {
            mConnectReadThread.interrupt();
            try {
                LoggerUtil.d(TAG, "Stop join +++");
                mConnectReadThread.join(1000);
                LoggerUtil.d(TAG, "Stop join ---");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(mConnectWriteThread != null) {
            mConnectWriteThread.interrupt();
            try {
                LoggerUtil.d(TAG, "Stop join +++");
                mConnectWriteThread.join(1000);
                LoggerUtil.d(TAG, "Stop join ---");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Closing the socket makes a blocked read or write throw, which stops a loop that the
        // interrupt could not reach.
        if(mConnectSocket != null) {
            try {
                mConnectSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mIsStart = false;
    }
}
