package com.telsara.blackey.activity;

import android.app.Application;
import android.content.Intent;

/**
 * Holds what the screens and services share: the address of the PC side, the screen-capture grant,
 * and whether the main screen is in front.
 */
public class BlackeyApplication extends Application {
    private static boolean sActivityVisible;
    private String mRemoteIp;
    private int mResultCode;
    private Intent mProjectIntent;

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    public static void setActivityVisible(boolean visible) {
        sActivityVisible = visible;
    }

    public String getRemoteIp() {
        return mRemoteIp;
    }

    public void setRemoteIp(String ip) {
        mRemoteIp = ip;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public Intent getProjectIntent() {
        return mProjectIntent;
    }

    public void setProjectIntent(Intent intent) {
        mProjectIntent = intent;
    }
}
