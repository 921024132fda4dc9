/*
 * Callback interface through which the board config connection reports start, each config update
 * by command type, finish, setup success or failure, and connection failure.
 */
package com.telsara.blackey.board.background.handler;

public interface ConfigCallback {
    public void onStart();
    public void onConfigUpdate(int cmdType);
    public void onConfigFinish();
    public void onConfigCallback(boolean success);
    public void onConnectionFail();
}
