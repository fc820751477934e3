/*
 * Holds mutable static fields shared across the process: an application Context and a start time.
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;

public final class EngineGlobals {

    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public static long startTime;
}
