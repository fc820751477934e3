/*
 * Session id and data, left empty unless NetEngine fills them.
 */
package com.netease.nrtc.net;

public final class SessionInfo {
    public String sessionId = "";
    public String sessionData = "";
}
