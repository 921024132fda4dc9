/*
 * Owns the accessory's file descriptor and opens a reading stream and a writing stream on it.
 * Services register one callback per type with setCallback. startReading then runs one thread that
 * reads each frame, taking the ints big-endian through DataInputStream, and passes the payload to
 * the callback for that frame's type. Writers from any thread go through write, which sends one
 * whole buffer per call.
 */
package com.telsara.blackey.service.aoa;

import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.telsara.blackey.service.MsgCallback;
import com.telsara.blackey.service.aoa.common.Logger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The USB accessory's stream, shared by every service. A frame is [int service type][int length]
 * [payload]; each incoming frame goes to the callback of the service whose type it carries.
 */
public class UsbAccessoryStreamTransport {
    private final Logger mLogger;
    private final ParcelFileDescriptor mFd;
    private final DataInputStream mInputStream;
    private final FileOutputStream mOutputStream;
    /**
     * Keyed by service type and guarded by its own lock, because the read thread looks up entries
     * while services add or clear them.
     */
    private final SparseArray<MsgCallback> mCallbacks = new SparseArray<>();
    private Thread mReadThread;

    public UsbAccessoryStreamTransport(Logger logger, ParcelFileDescriptor fd) {
        mLogger = logger;
        mFd = fd;
        mInputStream = new DataInputStream(new FileInputStream(fd.getFileDescriptor()));
        mOutputStream = new FileOutputStream(fd.getFileDescriptor());
    }

    public void setCallback(int serviceType, MsgCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.put(serviceType, callback);
        }
    }

    /**
     * Synchronized so buffers from different services never interleave on the stream; each frame
     * from send is one call, flushed at once.
     */
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        mOutputStream.write(data, offset, length);
        mOutputStream.flush();
    }

    public void startReading() {
        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        int serviceType = mInputStream.readInt();
                        // A fresh array for each frame, since the callback keeps the buffer that
                        // wraps it.
                        byte[] payload = new byte[mInputStream.readInt()];
                        mInputStream.readFully(payload);
                        MsgCallback callback;
                        synchronized (mCallbacks) {
                            callback = mCallbacks.get(serviceType);
                        }
                        // The handler runs on the read thread outside the lock, so a slow handler
                        // does not hold up setCallback.
                        if (callback != null) {
                            callback.handleReceiveMsg(ByteBuffer.wrap(payload));
                        } else {
                            mLogger.log("drop a frame for service " + serviceType);
                        }
                    }
                } catch (IOException e) {
                    // Any read failure, including the end of the stream, ends the thread after one
                    // log line.
                    mLogger.log("accessory stream ended: " + e.getMessage());
                }
            }
        }, "BK_UsbRead");
        mReadThread.start();
    }

    public void close() {
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        try {
            mFd.close();
        } catch (IOException e) {
            mLogger.logError("close accessory: " + e.getMessage());
        }
    }
}
