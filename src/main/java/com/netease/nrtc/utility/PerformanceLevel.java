/*
 * Rates device speed once per process and maps it to a level from 1 to 10. computePoint scores the
 * CPU from its architecture code, core count, maximum frequency and, on some architectures, chip
 * model. It scores memory by total-size bands and keeps the larger of the two scores. getLevel
 * turns that score into a level in steps of ten.
 */
package com.netease.nrtc.utility;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.device.DeviceInfo;
import com.netease.nrtc.base.device.MemoryInfo;

/**
 * 性能相关的工具类
 */

public class PerformanceLevel {

    /**
     * Cached score, read without locking only after computed is seen as true.
     */
    private static int point;
    private static volatile boolean computed = false;

    /**
     * 计算性能分数, 只计算一次
     */
    private static int computePoint() {
        // Double-checked lock; computed is volatile and set after point, so a thread that sees it
        // also sees the point.
        if(!computed) {
            synchronized (PerformanceLevel.class) {
                if(!computed) {

                    //cpu
                    int cpuPoint = 0;
                    // Arch codes 0, 2 and 3 get a base of 17, codes 5 and 6 a base of 25, and
                    // codes 1 and 4 a chip score that needs feature bit 0 unless the arch reads as
                    // 4. Core and frequency points are added in every case, and any other code
                    // scores 0.
                    switch (DeviceInfo.getCpuArch()) {
                        case 0:
                            cpuPoint = cpuPointBasic();
                            break;
                        case 1:
                            if(DeviceInfo.getCpuArch() == 4) {
                                cpuPoint = chipPoint() + corePoint() + freqPoint();
                            } else {
                                if((DeviceInfo.getCpuFeatures() & 1) != 0) {
                                    cpuPoint = chipPoint() + corePoint() + freqPoint();
                                } else {
                                    cpuPoint = 0 + corePoint() + freqPoint();
                                }
                            }
                            break;
                        case 2:
                        case 3:
                            cpuPoint = cpuPointBasic();
                            break;
                        case 4:
                            if(DeviceInfo.getCpuArch() == 4) {
                                cpuPoint = chipPoint() + corePoint() + freqPoint();
                            } else {
                                if((DeviceInfo.getCpuFeatures() & 1) != 0) {
                                    cpuPoint = chipPoint() + corePoint() + freqPoint();
                                } else {
                                    cpuPoint = 0 + corePoint() + freqPoint();
                                }
                            }
                            break;
                        case 5:
                        case 6:
                            // For example, 8 cores at a maximum frequency of 2000000 give 25 + 20
                            // + 10 = 55.
                            cpuPoint = 25 + corePoint() + freqPoint();
                            break;
                        default:
                            break;
                    }
                    Trace.logInfo("HardwareLevel_J", "cpu point ->" + cpuPoint);
                    //memory
                    int memoryPoint = 0;
                    // Each band includes its upper bound: exactly 1 GiB scores 40 and one byte
                    // more scores 45, while a zero or negative total scores 0.
                    long total = MemoryInfo.getTotalMemory();
                    if (total <= 0) {
                        memoryPoint = 0;
                    } else if (total <= 512L*1024L*1024L) {
                        memoryPoint = 30;
                    } else if (total <= 1024L*1024L*1024L) {
                        memoryPoint = 40;
                    } else if (total <= 1536L*1024L*1024L) {
                        memoryPoint = 45;
                    } else if (total <= 2048L*1024L*1024L) {
                        memoryPoint = 50;
                    } else {
                        memoryPoint = 60;
                    }
                    Trace.logInfo("HardwareLevel_J", "mem point ->" + memoryPoint);
                    // Taking the maximum lets a strong CPU or plenty of memory alone set the
                    // score; for example, a CPU score of 47 and a memory score of 50 give 50,
                    // which is level 6.
                    point = Math.max(memoryPoint, cpuPoint);
                    // Set after point so that the volatile write publishes the score to threads
                    // that skip the lock.
                    computed = true;
                    Trace.logInfo("HardwareLevel_J", "point ->" + point);
                }
            }
        }
        return point;
    }



    /**
     * 获取计算出来的性能等级，其等级在[1-10]范围
     */
    public static int getLevel() {
        // Any score below 10, including a negative one, is level 1, and 90 or more is level 10;
        // for example, 55 is level 6.
        int point = computePoint();
        if (point < 10) {
            return 1;
        } else if (10 <= point && point < 20) {
            return 2;
        } else if (20 <= point && point < 30) {
            return 3;
        } else if (30 <= point && point < 40) {
            return 4;
        } else if (40 <= point && point < 50) {
            return 5;
        } else if (50 <= point && point < 60) {
            return 6;
        } else if (60 <= point && point < 70) {
            return 7;
        } else if (70 <= point && point < 80) {
            return 8;
        } else if (80 <= point && point < 90) {
            return 9;
        } else {
            return 10;
        }
    }

    private static int cpuPointBasic() {
        // For example, 2 cores at or below 1500000 give 17 + 10 + 0 = 27.
        return 17 + corePoint() + freqPoint();
    }
    /**
     * 根据芯片型号计算分数
     */
    private static int chipPoint() {
        int chipId = DeviceInfo.getChipId();
        int vendor = DeviceInfo.getVendorId();
        int cpuArch = DeviceInfo.getCpuArch();
        int chipPoint = 0;

        switch(chipId) {
            case 3077: chipPoint = 11;break;
            case 3080: chipPoint = 15;break;
            case 3079: chipPoint = 15;break;
            case 3081: chipPoint = 17;break;
            case 3084: chipPoint = 19;break;
            case 3086: chipPoint = 25;break;
            case 3087: chipPoint = 25;break;
            case 3331: chipPoint = 16;break;
            case 3335: chipPoint = 37;break;
            case 3336: chipPoint = 45;break;
            case 3337: chipPoint = 54;break;
            default: break;
        }

        // For vendor 81, a match in this second table overrides the first one, and a miss keeps
        // the first table's value.
        if(vendor == 81) {
            switch(chipId) {
                case 77: chipPoint = 19;break;
                case 111: chipPoint = 24;break;
                case 517: chipPoint = 48;break;
                case 15: chipPoint = 10;break;
                case 45: chipPoint = 16;break;
                default: break;
            }
        }
        // Both vendor branches give the same fallback: 37 for arch 4, otherwise 17.
        if(chipPoint == 0) {
            if (vendor == 81) {
                if (cpuArch == 4) chipPoint = 37;
                else chipPoint = 17;
            } else {
                if (cpuArch == 4) chipPoint = 37;
                else chipPoint = 17;
            }
        }
        return chipPoint;
    }

    /**
     * 根据CPU最大频率计算分数
     */
    private static int freqPoint() {
        long freq = DeviceInfo.getMaxFreq();
        // Only the part above 1500000 counts, at 2 points per 100000: 2000000 gives 500000 * 2 /
        // 100000 = 10, and anything at or below 1500000 gives 0.
        long f = freq - 1500000L;
        if(f < 0) f = 0;
        return (int) ((f << 1) / 100000);
    }

    /**
     * 根据CPU核数计算分数
     */
    private static int corePoint() {
        int core = DeviceInfo.getCoreCount();
        // Four or more cores give 20, two or three give 10, and fewer give 0.
        if(core >= 4) return 20;
        else if(core >= 2) return 10;
        else return 0;
    }


}
