/*
 * Wraps a TCP server socket on the port SocketConst gives the service type and holds at most one
 * client. waitForClient blocks for a connection and replaces any earlier client. Reads go
 * unsynchronized through the current input stream, while writes, client swaps and releases share
 * the object lock. Once there is no client, writes are dropped and reads throw.
 */
package com.telsara.blackey.connect.socket;

import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the port of one service and talks to one client at a time. Frames are
 * [int length][int length][payload]; send adds that header, sendPure and sendPureRaw write as given.
 */
public class MsgSocketServer {
    private static final String TAG = "BK_MsgSocketServer";
    private final int mPort;
    private ServerSocket mServerSocket;
    private Socket mClient;
    private DataInputStream mInputStream;
    private DataOutputStream mOutputStream;

    public MsgSocketServer(int serviceType) {
        mPort = SocketConst.getPort(serviceType);
        try {
            // Reuse-address is set before bind so the port can be bound again soon after a
            // previous socket closed. A failure is only logged, and waitForClient reports it
            // later.
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(mPort));
        } catch (IOException e) {
            LoggerUtil.e(TAG, "cannot listen on port " + mPort + ": " + e.getMessage());
        }
    }

    public int getPort() {
        return mPort;
    }

    public void waitForClient() throws IOException {
        if (mServerSocket == null) {
            throw new IOException("port " + mPort + " is not listening");
        }
        // accept runs outside the lock, so sends and releases are not blocked while waiting. The
        // swap to the new client then happens under the lock.
        Socket client = mServerSocket.accept();
        synchronized (this) {
            // Any previous client is closed before the new one takes its place, so at most one is
            // connected.
            releaseClient();
            mClient = client;
            mInputStream = new DataInputStream(client.getInputStream());
            mOutputStream = new DataOutputStream(client.getOutputStream());
        }
    }

    public int getMsgLength() throws IOException {
        return ConnectUtil.getMsgLength(input());
    }

    public void receive(byte[] buffer) throws IOException {
        input().readFully(buffer);
    }

    private DataInputStream input() throws IOException {
        // Reads the field once into a local, so a concurrent releaseClient cannot null it between
        // the check and the use. Reads are not synchronized, so a blocked read never holds the
        // lock that senders need.
        DataInputStream in = mInputStream;
        if (in == null) {
            throw new IOException("no client on port " + mPort);
        }
        return in;
    }

    public synchronized void send(byte[] data) throws IOException {
        if (mOutputStream == null) {
            LoggerUtil.w(TAG, "no client on port " + mPort + ", drop " + data.length + " bytes");
            return;
        }
        // The header is the payload length written twice as big-endian ints. A 100-byte payload
        // goes out as 00 00 00 64 twice, then the data: 108 bytes in all.
        byte[] header = new byte[8];
        ConnectUtil.fillInFourBytes(header, data.length, 0);
        ConnectUtil.fillInFourBytes(header, data.length, 4);
        mOutputStream.write(header);
        mOutputStream.write(data);
        mOutputStream.flush();
    }

    /**
     * No header is added; the receiver must know the length some other way.
     */
    public void sendPure(byte[] data) throws IOException {
        sendPureRaw(data, 0, data.length);
    }

    public synchronized void sendPureRaw(byte[] data, int offset, int length) throws IOException {
        if (mOutputStream == null) {
            LoggerUtil.w(TAG, "no client on port " + mPort + ", drop " + length + " bytes");
            return;
        }
        mOutputStream.write(data, offset, length);
        mOutputStream.flush();
    }

    public synchronized void setNoDelay(boolean on) throws IOException {
        if (mClient != null) {
            mClient.setTcpNoDelay(on);
        }
    }

    public synchronized InetAddress getClientAddress() {
        return mClient == null ? null : mClient.getInetAddress();
    }

    public synchronized void releaseClient() throws IOException {
        // The streams are nulled before closing, so later sends log and drop instead of writing to
        // a closed socket. Closing also makes a read blocked on that socket throw.
        mInputStream = null;
        mOutputStream = null;
        if (mClient != null) {
            Socket client = mClient;
            mClient = null;
            client.close();
        }
    }

    /**
     * Closes the client and then the listening socket; an I/O error is logged, not thrown.
     */
    public void release() {
        try {
            releaseClient();
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            LoggerUtil.w(TAG, "release port " + mPort + ": " + e.getMessage());
        }
    }
}
