/*
 * Operating-system category codes: 6 marks ITV, 1 every other system.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcOSCategory {
    /** 除ITV以外的系统 */
    int OS_DEFAULT = 1;
    /** ITV */
    int OS_ITV = 6;
}
