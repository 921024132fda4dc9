package com.telsara.blackey.service;

import com.telsara.blackey.Information.GlobalStatus;

/**
 * The touch area the PC maps its pointer to when the services run outside the app: the phone's
 * size, turned by the rotation the PC last asked for (0 to 3 quarter turns).
 */
public class TouchService {
    private int mRotationDegree;

    public void setRotationDegree(int degree) {
        mRotationDegree = degree;
    }

    public int getWidth() {
        GlobalStatus status = GlobalStatus.getInstance();
        return mRotationDegree % 2 == 0 ? status.getPhoneWidth() : status.getPhoneHeight();
    }

    public int getHeight() {
        GlobalStatus status = GlobalStatus.getInstance();
        return mRotationDegree % 2 == 0 ? status.getPhoneHeight() : status.getPhoneWidth();
    }
}
