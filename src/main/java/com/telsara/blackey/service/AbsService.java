/*
 * Base for services that talk through a single DataTransport: a network, USB accessory stream or
 * dummy transport, picked by whichever init method runs. Subclasses supply the start, release and
 * stop hooks and a service type, which is handed to the transport. This class forwards send calls
 * to the transport. An init method must run before startService, the send methods or release,
 * since they all use dataTransport.
 */
package com.telsara.blackey.service;

import com.telsara.blackey.service.aoa.AoaTransportImpl;
import com.telsara.blackey.service.aoa.UsbAccessoryStreamTransport;
import com.telsara.blackey.service.net.DummyTransportImpl;
import com.telsara.blackey.service.net.NetTransportImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public abstract class AbsService implements MsgCallback {
    private static final String TAG = "BK_AbsService";
    private DataTransport dataTransport;
    /**
     * Set true only by init(tag, ust); initNetTransport sets it false, and initDummySocket leaves
     * it unchanged.
     */
    private boolean mIsAoaTransport = false;

    public void startService(boolean receiveMsg) {
        dataTransport.setReceiveMsg(receiveMsg);
        _startService();
    }

    protected abstract void _startService();


    /**
     * The subclass cleans up first, while the transport it may still use is open; the transport is
     * released afterwards.
     */
    public void release() {
        _release();
        dataTransport.release();
    }

    protected abstract void _release();

    protected void initNetTransport(String tag) {
        mIsAoaTransport = false;
        dataTransport = new NetTransportImpl(tag, this, getServiceType());
    }

    public boolean init(String tag, UsbAccessoryStreamTransport ust) {
        mIsAoaTransport = true;
        dataTransport = new AoaTransportImpl(tag, ust, getServiceType(),this);

        return true;
    }

    protected boolean isAoaTransport() {
        return mIsAoaTransport;
    }

    /**
     * Returns null for the USB and dummy transports.
     */
    protected InetAddress getClientAddress() {
        return dataTransport instanceof NetTransportImpl ? ((NetTransportImpl) dataTransport).getClientAddress() : null;
    }

    protected void initDummySocket() {
        dataTransport = new DummyTransportImpl();
    }

    protected void waitConnectionReady() {
        dataTransport.waitConnectionReady();
    }

    public abstract void init();

    public abstract boolean isAlive();

    public void send(byte[] buffer) throws IOException {
        dataTransport.send(ByteBuffer.wrap(buffer));
    }

    /**
     * Sends only the first len bytes of buffer.
     */
    public void send(byte[] buffer, int len) throws IOException {
        dataTransport.send(ByteBuffer.wrap(buffer, 0, len));
    }

    public void directSend(byte[] buffer) throws IOException {
        dataTransport.directSend(ByteBuffer.wrap(buffer));
    }

    public void directSendRaw(byte[] buffer, int offset, int readed)
            throws IOException {
        dataTransport.directSendRaw(buffer, offset, readed);
    }

    public void directSendProvider(DataProvider dp) throws IOException {
        dataTransport.directSendProvider(dp);

    }

    /**
     * Stop runs the subclass stop hook, then the full release sequence (_release, then the
     * transport).
     */
    public void stopService() {
        _stopService();
        release();
    }

    public abstract void _stopService();

    protected abstract int getServiceType();

    public abstract String getTag();
}
