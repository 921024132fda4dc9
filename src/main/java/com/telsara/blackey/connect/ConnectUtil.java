/*
 * Static helpers that write and read fixed-width integers in byte arrays, big-endian by default
 * and little-endian on request. They also join arrays and read the doubled-length message header
 * from a stream.
 */
package com.telsara.blackey.connect;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Byte helpers for the wire protocols. Numbers are big-endian unless a call asks for little-endian;
 * the board reads LED values little-endian.
 */
public class ConnectUtil {

    public static void fillInTwoBytes(byte[] buf, int value, int offset) {
        fillInTwoBytes(buf, value, offset, true);
    }

    public static void fillInTwoBytes(byte[] buf, int value, int offset, boolean bigEndian) {
        fillIn(buf, value, offset, 2, bigEndian);
    }

    public static void fillInFourBytes(byte[] buf, int value, int offset) {
        fillInFourBytes(buf, value, offset, true);
    }

    public static void fillInFourBytes(byte[] buf, int value, int offset, boolean bigEndian) {
        fillIn(buf, value, offset, 4, bigEndian);
    }

    public static void fillInEightBytes(byte[] buf, long value, int offset) {
        fillIn(buf, value, offset, 8, true);
    }

    /**
     * Byte i takes the bits shifted by 8*(size-1-i) for big-endian, or 8*i for little-endian. For
     * example, 0x1234 in two bytes gives 12 34 big-endian and 34 12 little-endian. Higher bits
     * beyond size are dropped.
     */
    private static void fillIn(byte[] buf, long value, int offset, int size, boolean bigEndian) {
        for (int i = 0; i < size; i++) {
            int shift = 8 * (bigEndian ? size - 1 - i : i);
            buf[offset + i] = (byte) (value >> shift);
        }
    }

    public static int parsingTwoBytes(byte[] buf, int offset) {
        // Two bytes come back as 0 to 65535; four bytes are cast to int, so FF FF FF FF reads as
        // -1.
        return (int) parsing(buf, offset, 2);
    }

    public static int parsingFourBytes(byte[] buf, int offset) {
        return (int) parsing(buf, offset, 4);
    }

    public static long parsingEightBytes(byte[] buf, int offset) {
        return parsing(buf, offset, 8);
    }

    public static int parsingFourBytesLittleEndian(byte[] buf, int offset) {
        int value = 0;
        // Walks from the last byte to the first, so bytes 01 00 00 00 give 1.
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | unsignedToBytes(buf[offset + i]);
        }
        return value;
    }

    private static long parsing(byte[] buf, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | unsignedToBytes(buf[offset + i]);
        }
        return value;
    }

    public static byte[] conjunctionByteArray(byte[] first, byte[] second) {
        // The result holds first's bytes followed by second's, with length the sum of both.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static int unsignedToBytes(byte b) {
        // Masking makes the byte 0 to 255, so a negative byte does not sign-extend into the value
        // being built.
        return b & 0xFF;
    }

    public static byte[] intToByteArray(int value) {
        byte[] buf = new byte[4];
        fillInFourBytes(buf, value, 0);
        return buf;
    }

    /**
     * Reads the 8-byte header, which carries the length twice. Returns -1 when the two differ.
     */
    public static int getMsgLength(DataInputStream in) throws IOException {
        int len = in.readInt();
        int check = in.readInt();
        return len == check ? len : -1;
    }
}
