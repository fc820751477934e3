/*
 * Keeps a moving input-rate estimate and a target rate, and answers per frame whether to drop it.
 * update turns the timestamps array into inputFps. shouldDrop reads inputFps and the target to
 * spread drops evenly, keeping its counters across calls. getOutputFps refreshes the estimate with
 * the current elapsed-realtime clock and reports the lower of the two rates.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

/**
 * Estimates the incoming frame rate from timestamps and decides which frames to drop to approach
 * the target rate; targetFps is read and written under this.
 */
public final class FpsController {

    /** 目标帧率 */
    private int targetFps = 15;

    /** 当前帧率 */
    public float inputFps = 0.f;

    /** 帧时间戳数组 */
    public long[] timestamps = new long[90];

    /** 丢帧判断状态 */
    private int accumulatedError = 0;
    /**
     * These run-length counters carry the drop pattern from one shouldDrop call to the next.
     */
    private int consecutiveDrops = 0;
    private int consecutiveKeeps = 0;

    /**
     * The lock pairs with the synchronized reads in shouldDrop and getOutputFps.
     */
    public final void setTargetFps(int fps) {
        Trace.logInfo("VideoFpsController", "set target frame rate:" + fps);
        synchronized (this) {
            this.targetFps = fps;
        }
    }

    /**
     * 根据帧时间戳计算当前帧率
     * @param currentTime 当前时间（毫秒）
     */
    public final void update(long currentTime) {
        // 统计2秒内的帧数
        int count = 0;
        // Index 0 is never read. Counting stops at the first zero entry, at the first entry older
        // than 2000 ms, or at index 89.
        int i = 1;
        while (i < 89 && timestamps[i] > 0 && (currentTime - timestamps[i] <= 2000)) {
            ++i;
            ++count;
        }
        if (i > 1) {
            // timestamps[i - 1] is the oldest counted entry. For example, 30 entries with the
            // oldest 1450 ms back give 30*1000/1450 ≈ 20.7.
            final long timeSpan = currentTime - timestamps[i - 1];
            inputFps = 1.f;
            if (0 < timeSpan) {
                inputFps = count * 1000.0f / timeSpan;
            }
        } else {
            inputFps = count;
        }
    }

    /**
     * 丢帧判断，使用累积误差控制丢帧
     *
     * @return true 丢帧，false 保留
     */
    public final boolean shouldDrop() {
        // 无效值检查
        if (inputFps <= 0) {
            // When there is no estimate yet, every frame is kept.
            return false;
        }

        // The estimate is rounded to the nearest integer, so 20.7 becomes 21.
        int fps = (int)(inputFps + 0.5f);
        int target;
        synchronized (this) {
            target = this.targetFps;
        }

        if (target <= 0) {
            // A target of zero or less drops every frame.
            return true;  // 目标帧率无效，丢帧
        }

        // 只处理需要丢帧的情况：实际帧率 > 目标帧率
        if (fps > target) {
            // 第一步：计算累积误差
            int error = accumulatedError + (fps - target);

            // 重置累积误差（如果为负数）
            if (error < 0) {
                error = 0;
                accumulatedError = 0;
            }

            // 误差较小：保留多帧后丢一帧
            if (error != 0 && (error * 2) < fps) {
                // This is the small-excess branch. With fps 20 and target 15 the error is 5, and
                // 10 < 20. If the large branch had been dropping, that run ends with one more
                // drop.
                if (consecutiveDrops != 0) {
                    consecutiveDrops = 0;
                    return true;
                }
                // With fps 20 and error 5 the window is 4, so after the first four keeps the
                // pattern is one drop every fourth call.
                int window = fps / error;  // 窗口大小，每window次丢1次

                if (consecutiveKeeps >= window) {
                    // 重置计数器
                    consecutiveKeeps = 1;
                    // 更新累积误差
                    int remainder = fps % error;  // 处理余数部分
                    // The leftover is carried as a negative error. For example, fps 23 and error 8
                    // give window 2 and remainder 7, so accumulatedError becomes -2.
                    accumulatedError = -remainder/3;  // 调整累积误差，准备下一轮
                    return true;
                } else {
                    // 保留
                    consecutiveKeeps++;
                    return false;
                }
            } else {
                // 误差较大：连续丢dropWindow帧后保留一帧
                consecutiveKeeps = 0;
                // With fps 30 and target 15 the error is 15 and dropWindow is 1, so drops and
                // keeps alternate and 15 of 30 frames pass.
                int dropWindow = error / target;  // 连续丢帧次数

                if (consecutiveDrops < dropWindow) {
                    consecutiveDrops++;
                    return true;
                } else {
                    // 重置计数器
                    consecutiveDrops = 0;
                    // 更新累积误差
                    int remainder = error % target;  // 处理余数部分
                    accumulatedError = remainder;  // 调整累积误差，准备下一轮
                    return false;
                }
            }
        }

        // 不丢帧
        return false;
    }

    /**
     * The estimate is taken against SystemClock.elapsedRealtime, so the timestamps must use that
     * clock for the 2000 ms window to hold. An input of 20.7 with target 15 gives 15.
     */
    public final int getOutputFps() {
        long nowTime = SystemClock.elapsedRealtime();
        update(nowTime);

        int target;
        synchronized (this) {
            target = this.targetFps;
        }

        return Math.min(target, (int)(inputFps + 0.5f));
    }
}
