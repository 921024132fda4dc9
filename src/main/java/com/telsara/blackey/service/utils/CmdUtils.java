/*
 * Runs a shell command through sh -c and returns its combined output as a string.
 */
package com.telsara.blackey.service.utils;

import com.telsara.blackey.utils.LoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CmdUtils {
    private static final String TAG = "BK_CmdUtils";

    /**
     * Runs the command in a shell and returns what it printed, trimmed, or "" when it cannot run.
     */
    public static String writeShellCmd(String cmd) {
        try {
            // Error output is merged into standard output, so one read loop drains both, and the
            // returned text includes any error messages.
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // The exit code is not looked at; only the printed text counts.
            process.waitFor();
            return out.toString().trim();
        } catch (Exception e) {
            LoggerUtil.e(TAG, "writeShellCmd failed: " + cmd);
            return "";
        }
    }
}
