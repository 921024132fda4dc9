package com.telsara.blackey;

import android.os.RemoteException;
import android.view.IWindowManager;

/**
 * State of the services when a shell starts them outside the app: the system window manager,
 * which tells the display rotation.
 */
public class Main {
    public static final WindowManagerClient sWindowManager = new WindowManagerClient();

    public static class WindowManagerClient {
        private final IWindowManager mService =
                IWindowManager.Stub.asInterface(android.os.ServiceManager.getService("window"));

        public int getDefaultDisplayRotation() throws RemoteException {
            return mService.getDefaultDisplayRotation();
        }

        public int getRotation() throws RemoteException {
            return mService.getDefaultDisplayRotation();
        }
    }
}
