package com.netease.nrtc.sdk;

/**
 * 代理信息
 */

public class NRtcNetworkProxy {

    /**
     * socks5代理
     */
    public final static String SOCKS5 = "socks5";
    /**
     * 代理的方案
     */
    public String scheme;

    /**
     * 代理服务器地址
     */
    public String host;

    /**
     * 代理的端口
     */
    public int port;

    /**
     * 代理的用户名
     */
    public String userName;

    /**
     * 代理的密码
     */
    public String userPassword;

}
