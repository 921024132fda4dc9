package com.telsara.blackey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * A peer in the PC's or the board's place on loopback, speaking the [int length][int length]
 * [payload] frames the app writes and reads.
 */
public class Peer implements AutoCloseable {
    public final Socket socket;
    public final DataInputStream in;
    public final DataOutputStream out;

    public Peer(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Connects to a port of this machine, retrying while nothing listens there yet. */
    public static Peer connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Peer(new Socket("127.0.0.1", port));
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** A payload that starts with a 2-byte command. */
    public static byte[] cmd(int cmd, byte[] body) {
        byte[] payload = new byte[2 + body.length];
        payload[0] = (byte) (cmd >> 8);
        payload[1] = (byte) cmd;
        System.arraycopy(body, 0, payload, 2, body.length);
        return payload;
    }

    public void send(byte[] payload) throws IOException {
        out.writeInt(payload.length);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public byte[] read() throws IOException {
        int length = in.readInt();
        if (in.readInt() != length) {
            throw new IOException("the two lengths differ");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    /** Reads frames until one starts with the 2-byte command, and returns what follows it. */
    public byte[] readCmd(int cmd) throws IOException {
        while (true) {
            byte[] payload = read();
            if (((payload[0] & 0xFF) << 8 | (payload[1] & 0xFF)) == cmd) {
                byte[] body = new byte[payload.length - 2];
                System.arraycopy(payload, 2, body, 0, body.length);
                return body;
            }
        }
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
