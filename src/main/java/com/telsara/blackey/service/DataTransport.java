/*
 * Connection contract that sets up by address and port or by port alone, and sends ByteBuffers,
 * byte ranges or DataProvider output; its send methods declare IOException.
 */
package com.telsara.blackey.service;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataTransport{
    boolean init(String ip, int port);

    boolean init(int replacePort);

    void setReceiveMsg(boolean enable);

    void release();

    void directSend(ByteBuffer dataBb) throws IOException;

    void directSendRaw(byte[] data, int offset, int length) throws IOException;

    void send(ByteBuffer dataBb) throws IOException;


    void directSendProvider(DataProvider provider) throws IOException;

    void waitConnectionReady();
}
