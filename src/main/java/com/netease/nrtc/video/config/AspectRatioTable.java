package com.netease.nrtc.video.config;

import android.util.SparseArray;

import com.netease.camera.motion.Size;

/**
 * 常用分辨率比例列表查询
 */
public final class AspectRatioTable {

    public static volatile SparseArray<Size> ratios;

    /**
     * 通过分辨率宽高查找对应的常用比例
     */
    public static int findClosestRatio(int width, int height) {
        // Lazy init; initRatios rechecks under its lock and publishes the table once filled, so
        // concurrent first calls build it once and never see it partly filled.
        if (ratios == null) {
            initRatios();
        }
        // height of 0 gives an infinite or NaN ratio, no entry beats it, and 0 is returned.
        float p = width / ((float) height);
        // Starting minDiff at p itself means a ratio wins only if it is closer than p is to zero;
        // if none qualifies the result is 0, not a table key.
        float minDiff = p;
        int index = 0;
        float tmp = 0;
        // Keys 1 to 7 must all exist in ratios, or ratios.get returns null and the loop throws.
        for (int i = 1; i <= 7; i++) {
            Size ratio = ratios.get(i);
            tmp = ratio.width / ((float) ratio.height);
            // Strict less-than keeps the lower key on ties. Example: 1280x720 gives p about 1.778,
            // matching key 6 (16:9) exactly.
            if (Math.abs(tmp - p) < minDiff) {
                minDiff = Math.abs(tmp - p);
                index = i;
            }
        }
        return index;
    }

    private synchronized static void initRatios() {
        if (ratios != null) {
            return;
        }
        SparseArray<Size> table = new SparseArray<Size>();
        table.put(1, new Size(1, 1));
        table.put(2, new Size(3, 2));
        table.put(3, new Size(2, 3));
        table.put(4, new Size(4, 3));
        table.put(5, new Size(3, 4));
        table.put(6, new Size(16, 9));
        table.put(7, new Size(9, 16));
        ratios = table;
    }
}
