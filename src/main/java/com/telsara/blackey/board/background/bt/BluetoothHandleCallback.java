/*
 * Declares the two notifications a Bluetooth handler sends when its paired peer link comes up or
 * goes down.
 */
package com.telsara.blackey.board.background.bt;

public interface BluetoothHandleCallback {
    void onBtConnect();

    void onBtDisconnect();
}
