/*
 * Creates and releases one virtual display that mirrors the device screen into a caller's surface,
 * using the system context of a process started from the shell.
 */
package com.telsara.blackey.virtualdisplay;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import com.telsara.blackey.utils.LoggerUtil;

/**
 * Mirrors the screen into a surface when the services run outside the app, through the system
 * context of the shell-started process.
 */
public class VirtualDisplayFactory {
    private static final String TAG = "BK_VirtualDisplayFactory";
    private VirtualDisplay mVirtualDisplay;

    public void createVirtualDisplay(String name, int width, int height, Surface surface, int rotation) {
        LoggerUtil.d(TAG, "createVirtualDisplay " + width + " x " + height + ", rotation " + rotation);
        Context context = ActivityThread.systemMain().getSystemContext();
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        // Density 1 and the auto-mirror flag: having no content of its own, the display shows the
        // default display's content.
        mVirtualDisplay = displayManager.createVirtualDisplay(name, width, height, 1, surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
    }

    public void release() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            // Cleared so that a second release does nothing.
            mVirtualDisplay = null;
        }
    }
}
