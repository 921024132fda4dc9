/*
 * Lists, in insertion order, the runtime permissions this device's Android level needs, each
 * paired with a dialog code. getMissingPermission walks that order, so the first missing entry
 * decides which explanation dialog the main screen shows, and getPermission maps a code back to
 * its permission.
 */
package com.telsara.blackey.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The runtime permissions the app needs, each with the AlertDialogFragment code that explains it.
 */
public class PermissionMap {
    private final Map<String, Integer> mPermissions = new LinkedHashMap<>();

    /**
     * Bluetooth connect and scan are added only on Android 12 and up. Android 13 and up asks for
     * notifications instead of external-storage reading.
     */
    public PermissionMap() {
        mPermissions.put(Manifest.permission.CAMERA, 3);
        mPermissions.put(Manifest.permission.ACCESS_FINE_LOCATION, 2);
        mPermissions.put(Manifest.permission.RECORD_AUDIO, 12);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissions.put(Manifest.permission.BLUETOOTH_CONNECT, 14);
            mPermissions.put(Manifest.permission.BLUETOOTH_SCAN, 15);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mPermissions.put(Manifest.permission.POST_NOTIFICATIONS, 5);
        } else {
            mPermissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, 1);
        }
    }

    public boolean checkAllPermission(Activity activity) {
        return getMissingPermission(activity) == null;
    }

    /** The first permission not granted yet, or null. */
    public String getMissingPermission(Context context) {
        for (String permission : mPermissions.keySet()) {
            // Checks the permissions in insertion order: camera, then location, audio, the
            // Bluetooth pair, then notifications or storage.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return permission;
            }
        }
        return null;
    }

    public int getDialogCode(String permission) {
        // Meant only for a permission present in the map; for any other, get returns null and the
        // unboxing throws.
        return mPermissions.get(permission);
    }

    /** The permission a dialog code explains, or null. */
    public String getPermission(int dialogCode) {
        for (Map.Entry<String, Integer> entry : mPermissions.entrySet()) {
            // A linear scan over the few entries; the codes are distinct, so at most one
            // permission matches.
            if (entry.getValue() == dialogCode) {
                return entry.getKey();
            }
        }
        return null;
    }
}
