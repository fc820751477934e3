/*
 * Native CPU queries plus small text helpers that turn sysfs and /proc lines into numbers,
 * returning 0 or an empty string instead of throwing.
 */
package com.netease.nrtc.base.device;

import com.netease.nrtc.base.IOUtils;
import com.netease.nrtc.base.Trace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {

    public static native int getCpuFamily();

    public static native long getCpuFeatures();

    public static native int getCpuCount();

    /**
     * Parses only the first line of the file. A missing file, a read error, an empty file
     * (readLine gives null, which parseLong rejects) or non-numeric text each yield 0.
     */
    public static long readLongFile(String fileName) {
        long ret = 0;
        try {
            BufferedReader br = new BufferedReader(new FileReader(fileName));
            try {
                String line = br.readLine();
                ret = parseLongSafe(line);
            } finally {
                IOUtils.close(br);
            }
        } catch (FileNotFoundException e1) {
        } catch (IOException e2) {
        }

        return ret;
    }

    private static long parseLongSafe(String target) {
        long ret = 0;
        try {
            ret = Long.parseLong(target);
        } catch (NumberFormatException e) {
            Trace.logError("DeviceUtils", "parseLong error." + e);
        }
        return ret;
    }

    /**
     * Gives the trimmed text after the colon, or "" when the line does not split into exactly two
     * parts, such as a line with no colon or with two colons.
     */
    public static String valueAfterColon(String line) {
        String result = null;
        String[] values = line.split(":");
        if (values.length != 2) {
            result = "";
        } else {
            result = values[1].trim();
        }
        return result;
    }
}
