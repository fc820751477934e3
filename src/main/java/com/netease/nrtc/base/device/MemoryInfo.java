/*
 * Reads total RAM in bytes from /proc/meminfo by finding the MemTotal line in the raw bytes,
 * parsing its kilobyte count and scaling it. Any failure gives 0.
 */
package com.netease.nrtc.base.device;

import com.netease.nrtc.base.IOUtils;
import com.netease.nrtc.base.Trace;

import java.io.FileInputStream;
import java.io.IOException;

public final class MemoryInfo {

    public static long getTotalMemory() {
        long ramSize = 0;
        try {
            FileInputStream inputStream = new FileInputStream("/proc/meminfo");
            try {
                // /proc/meminfo reports the value in KB.
                ramSize = ((long) readMemField("MemTotal", inputStream)) << 10;
            } finally {
                IOUtils.close(inputStream);
            }
        } catch (IOException io ) {
        }

        Trace.logInfo("MemInfo_J", "ram:" + (ramSize / 1024 / 1024) + " MB");
        return ramSize;
    }

    /**
     * Scans only the bytes from a single read of up to 1024 bytes. A field counts only when it
     * starts a line, at offset 0 or right after a newline. The value is the first run of digits
     * after the name; reaching a newline before any digit gives 0, and so does a field that is not
     * found.
     */
    private static int readMemField(String field, FileInputStream inputStream) {
        final int BUF_LEN = 1024;
        byte[] buf = new byte[BUF_LEN];
        try {
            int len = inputStream.read(buf);
            for (int i = 0; i < len; i++) {
                if (buf[i] == '\n' || i == 0) {
                    if (buf[i] == '\n') i++;
                    for (int j = i; j < len; j++) {
                        int k = j - i;
                        if (buf[j] != field.charAt(k)) break;
                        if (k == field.length() - 1) {
                            // Found a matching field, see how long the value is
                            int start, end;
                            for (start = j; start < BUF_LEN; start++) {
                                if (buf[start] == '\n') return 0;
                                if (Character.isDigit(buf[start])) break;
                            }
                            if (start >= BUF_LEN) return 0;
                            for (end = start + 1; end < BUF_LEN; end++) {
                                if (!Character.isDigit(buf[end])) break;
                            }
                            String value = new String(buf, 0, start, end-start);
                            return Integer.parseInt(value);
                        }
                    }
                }
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e2) {
            e2.printStackTrace();
        }
        return 0;
    }
}
