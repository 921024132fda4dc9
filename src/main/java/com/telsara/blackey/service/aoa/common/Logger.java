package com.telsara.blackey.service.aoa.common;

/**
 * Where the USB accessory link reports what it does.
 */
public abstract class Logger {
    public abstract void log(String msg);

    public void logError(String msg) {
        log("Error: " + msg);
    }
}
