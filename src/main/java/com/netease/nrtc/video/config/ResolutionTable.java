/*
 * Maps resolution levels 1 to 11 to fixed landscape formats, from 176x144 up to 1920x1080, all at
 * 15 fps.
 */
package com.netease.nrtc.video.config;

import android.util.SparseArray;

/**
 * 分辨率列表查询
 */
public final class ResolutionTable {

    private static SparseArray<VideoFormat> resolutionTable;

    /**
     * 通过分辨率等级查询分辨率等信息
     */
    public static VideoFormat getResolution(int level) {
        initResolutionTable();
        // Levels outside 1 to 11, such as 0 or 12, fall back to level 4, which is 480x320@15. Each
        // lookup first goes through the synchronized initializer, so the table is built once and
        // is fully filled before it is read.
        return level <= 0 || level > 11 ? resolutionTable.get(4) : resolutionTable.get(level);
    }

    private synchronized static void initResolutionTable() {
        if (resolutionTable != null) {
            return;
        }
        resolutionTable = new SparseArray<VideoFormat>();
        resolutionTable.put(1, new VideoFormat(176, 144, 15));
        resolutionTable.put(2, new VideoFormat(240, 160, 15));
        resolutionTable.put(3, new VideoFormat(320, 240, 15));
        resolutionTable.put(4, new VideoFormat(480, 320, 15));
        resolutionTable.put(5, new VideoFormat(640, 360, 15));
        resolutionTable.put(6, new VideoFormat(640, 480, 15));
        resolutionTable.put(7, new VideoFormat(720, 480, 15));
        resolutionTable.put(8, new VideoFormat(854, 480, 15));
        resolutionTable.put(9, new VideoFormat(960, 720, 15));
        resolutionTable.put(10, new VideoFormat(1280, 720, 15));
        resolutionTable.put(11, new VideoFormat(1920, 1080, 15));
    }
}
