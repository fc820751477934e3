/*
 * Gives the milliseconds since the engine start time as an int.
 */
package com.netease.nrtc.utility;

import android.os.SystemClock;

import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.engine.impl.EngineGlobals;

/**
 * 时间相关操作工具类
 */

@Annotated
public class TimeUtil {

    /*
     * 设备启动到现在的毫秒数, 以会话引擎初始化为起点计算, 好处是int类型能表示更长的时间
     */
    @Annotated
    public static int elapsedRealtime() {
        // An int holds about 24.8 days of milliseconds before the cast wraps.
        return (int) (SystemClock.elapsedRealtime() - EngineGlobals.startTime);
    }
}
