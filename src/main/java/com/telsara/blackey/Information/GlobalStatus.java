/*
 * Keeps one process-wide record of what a connection has learned: the phone screen size and the
 * PC's protocol version, OS, version, image quality and video rotation. Callers reach it through
 * getInstance and plain setters and getters.
 */
package com.telsara.blackey.Information;

/**
 * What the current connection knows of the phone and the PC.
 */
public class GlobalStatus {
    /**
     * Created eagerly when the class loads, so every getInstance caller shares this one object,
     * and each field reads 0 until its setter runs.
     */
    private static final GlobalStatus sInstance = new GlobalStatus();

    private int mPcProtocolVersion;
    private int mPhoneWidth;
    private int mPhoneHeight;
    /**
     * The PC OS and PC version have setters but no getters in this class, so nothing here reads
     * them back.
     */
    private int mPcOS;
    private int mPcVersion;
    private int mImageQuality;
    private int mPcVideoRotation;

    public static GlobalStatus getInstance() {
        return sInstance;
    }

    public int getPcProtocolVersion() {
        return mPcProtocolVersion;
    }

    public void setPcProtocolVersion(int version) {
        mPcProtocolVersion = version;
    }

    public int getPhoneWidth() {
        return mPhoneWidth;
    }

    public void setPhoneWidth(int width) {
        mPhoneWidth = width;
    }

    public int getPhoneHeight() {
        return mPhoneHeight;
    }

    public void setPhoneHeight(int height) {
        mPhoneHeight = height;
    }

    public void setPcOS(int os) {
        mPcOS = os;
    }

    public void setPcVersion(int version) {
        mPcVersion = version;
    }

    public int getImageQuality() {
        return mImageQuality;
    }

    public void setImageQuality(int quality) {
        mImageQuality = quality;
    }

    public int getPcVideoRotation() {
        return mPcVideoRotation;
    }

    public void setPcVideoRotation(int rotation) {
        mPcVideoRotation = rotation;
    }
}
