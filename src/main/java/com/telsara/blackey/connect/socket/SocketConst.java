package com.telsara.blackey.connect.socket;

public class SocketConst {
    /** Port of service type 0 (Cmd); 1 Audio (UDP), 2 Video, 3 touch and 4 App follow it. */
    private static final int BASE_PORT = 16243;

    public static int getPort(int serviceType) {
        return BASE_PORT + serviceType;
    }
}
