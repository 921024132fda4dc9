/*
 * Carries one service's messages over a USB accessory stream that several services share. Each
 * instance holds a service type and a callback. setReceiveMsg and release register or clear that
 * callback in the shared transport, whose read thread hands it the payloads of frames tagged with
 * this type. Outgoing bytes go through the shared write, framed here by send or written as given
 * by the direct sends.
 */
package com.telsara.blackey.service.aoa;

import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.service.DataProvider;
import com.telsara.blackey.service.DataTransport;
import com.telsara.blackey.service.MsgCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One service's share of the USB accessory stream. send adds the [service type][length] header;
 * the direct sends write what the caller built.
 */
public class AoaTransportImpl implements DataTransport {
    private final String TAG;
    private final UsbAccessoryStreamTransport mTransport;
    private final int mServiceType;
    private final MsgCallback mCallback;

    public AoaTransportImpl(String tag, UsbAccessoryStreamTransport transport, int serviceType,
                            MsgCallback callback) {
        TAG = tag;
        mTransport = transport;
        mServiceType = serviceType;
        mCallback = callback;
    }

    /**
     * There is no address or port to connect, because the stream comes in through the
     * constructor's transport; both init overloads answer false.
     */
    @Override
    public boolean init(String ip, int port) {
        return false;
    }

    @Override
    public boolean init(int replacePort) {
        return false;
    }

    @Override
    public void setReceiveMsg(boolean enable) {
        // Disabling stores null under this type, so the reader logs and drops this service's
        // incoming frames.
        mTransport.setCallback(mServiceType, enable ? mCallback : null);
    }

    @Override
    public void release() {
        mTransport.setCallback(mServiceType, null);
    }

    @Override
    public void directSend(ByteBuffer dataBb) throws IOException {
        // Writes every byte of the backing array from index 0, with no header, so the caller
        // supplies the whole frame.
        mTransport.write(dataBb.array(), 0, dataBb.array().length);
    }

    @Override
    public void directSendRaw(byte[] data, int offset, int length) throws IOException {
        mTransport.write(data, offset, length);
    }

    @Override
    public void send(ByteBuffer dataBb) throws IOException {
        // Example: service type 2 and 5 bytes remaining give a 13-byte frame, with the type in
        // bytes 0 to 3, the length 5 in bytes 4 to 7 and the payload in bytes 8 to 12.
        byte[] frame = new byte[8 + dataBb.remaining()];
        ConnectUtil.fillInFourBytes(frame, mServiceType, 0);
        ConnectUtil.fillInFourBytes(frame, dataBb.remaining(), 4);
        // duplicate has its own position, so the caller's buffer is left as it was after the copy.
        dataBb.duplicate().get(frame, 8, dataBb.remaining());
        mTransport.write(frame, 0, frame.length);
    }

    @Override
    public void directSendProvider(DataProvider provider) throws IOException {
        byte[] buff = provider.getAllocateBuffer();
        int size = provider.provideData(buff);
        while (size > 0) {
            mTransport.write(buff, 0, size);
            size = provider.provideData(buff);
        }
    }

    @Override
    public void waitConnectionReady() {
    }
}
