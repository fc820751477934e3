/*
 * Declares one native call that returns an integer build code.
 */
package com.netease.nrtc.utility;

public class NativeVersion {

    public native static int buildVersionCode();
}
