/*
 * Integer codes for RtcConfig.encrypt_type, which defaults to NONE.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcAuthEncryptType {
    int NONE = 0;
    int AES = 1;
    int DES = 2;
}
