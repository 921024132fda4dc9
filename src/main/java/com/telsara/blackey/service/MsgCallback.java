/*
 * Callback with one method for received message buffers and one for client disconnects.
 */
package com.telsara.blackey.service;

import java.nio.ByteBuffer;

public interface MsgCallback {
    void handleReceiveMsg(ByteBuffer msgBb);
    boolean handleClientDisconnect();
}
