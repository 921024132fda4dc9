package com.telsara.blackey.Information;

/**
 * This phone app's version, 2.6.1.0. A PC program works with it when their major versions match.
 */
public class Version {
    private static final int MAJOR = 2;
    private static final int MINOR = 6;
    private static final int PATCH = 1;
    private static final int BUILD = 0;

    public static int getMajorVersion() {
        return MAJOR;
    }

    public static int getMinorVersion() {
        return MINOR;
    }

    public static int getPatchVersion() {
        return PATCH;
    }

    public static int getBuildVersion() {
        return BUILD;
    }

    public static boolean checkVersion(int major, int minor, int patch, int build) {
        return major == MAJOR;
    }
}
