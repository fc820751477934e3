/*
 * Collects CPU facts once per process and caches them in static fields: the core count, CPU family
 * and feature bits from native calls, the highest max frequency found across the per-core sysfs
 * files, and the CPU part and implementer numbers parsed from /proc/cpuinfo. Every public getter
 * first calls ensureInitialized. The first call from any thread therefore does the probing and
 * logs the results, and later calls only read the cached values.
 */
package com.netease.nrtc.base.device;

import com.netease.nrtc.base.IOUtils;
import com.netease.nrtc.base.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfo {

    private static int cores;
    private static long maxFreq;
    private static int cpuFamily;
    private static long cpuFeatures;
    private static int cpuPart;
    private static int cpuImplementer;
    /**
     * Volatile so that a thread which sees true also sees the fields written before it in
     * ensureInitialized, which is what makes the unlocked first check valid.
     */
    private static volatile boolean initialized = false;

    /**
     * 核心数
     */
    public static int getCoreCount() {
        ensureInitialized();
        return cores;
    }

    /**
     * 最大频率
     */
    public static long getMaxFreq() {
        ensureInitialized();
        return maxFreq;
    }

    public static int getChipId() {
        ensureInitialized();
        return cpuPart;
    }

    public static int getVendorId() {
        ensureInitialized();
        return cpuImplementer;
    }

    /**
     * CPU类型
     */
    public static int getCpuArch() {
        ensureInitialized();
        return cpuFamily;
    }

    /**
     * CPU支持的类型
     */
    public static long getCpuFeatures() {
        ensureInitialized();
        return cpuFeatures;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the flag is set, and the inner
     * check stops a thread that waited on the lock from probing a second time. The flag is set
     * only after every field has been written.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (DeviceInfo.class) {
                if (!initialized) {
                    cores = DeviceUtils.getCpuCount();
                    // highest max freq over all cores
                    long highestFreq = 0;
                    // Probes cpu0 to cpuN-1. A missing or unreadable file reads as 0, so maxFreq
                    // stays 0 if no core reports a value.
                    for (int i = 0; i < DeviceUtils.getCpuCount(); ++i) {
                        long coreMaxFreq = DeviceUtils
                                .readLongFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                        if (coreMaxFreq > highestFreq) {
                            highestFreq = coreMaxFreq;
                        }
                    }
                    maxFreq = highestFreq;

                    cpuFamily = DeviceUtils.getCpuFamily();
                    cpuFeatures = DeviceUtils.getCpuFeatures();

                    readCpuInfo();

                    initialized = true;
                    Trace.logInfo("CPUInfo_J", "cores:" + cores + ", max freq:" + maxFreq + ", arch:" + cpuFamily
                            + ", features:" + cpuFeatures + ", part:" + cpuPart + ", implementer:" + cpuImplementer);
                }
            }
        }
    }

    /**
     * Scans every line, so when several cores each list these keys, the last parsed value wins. If
     * the file is missing or a value fails to parse, the field keeps its earlier value, which is 0
     * by default.
     */
    private static void readCpuInfo() {
        File file = new File("/proc/cpuinfo");
        if (!file.exists()) {
            return;
        }

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                //must use remove blank, such as "CPU implementer	: 0x41"
                if (line.contains("CPU implementer\t:")) {
                    try {
                        String str = DeviceUtils.valueAfterColon(line);
                        // Integer.decode accepts the hex form: "CPU implementer\t: 0x41" yields "
                        // 0x41" after the colon, trims to "0x41" and decodes to 65.
                        cpuImplementer = Integer.decode(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (line.contains("CPU part\t:")) {
                    try {
                        String str = DeviceUtils.valueAfterColon(line);
                        cpuPart = Integer.decode(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(bufferedReader);
        }
    }
}
