package com.telsara.blackey.board.background;

import android.content.Intent;
import android.net.NetworkRequest;

// What ConnectActivity asks of BackgroundConnectService.
interface IConnectServiceAidlInterface {
    boolean isProjecting();
    void setProjection(in Intent intent, int result);
    void startProject();
    void setConnectNetworkId(int networkId);
    void cancelConnect();
    void setWifiMode(int mode);
    void setWifiSSID(String config);
    void requestNetwork(in NetworkRequest req);
}
