package com.netease.nrtc.sdk;

/**
 * NRTC版本信息类
 */
public class NRtcVersion {
    /**
     * 构建分支
     */
    public String buildBranch;

    /**
     * 构建版本
     */
    public String buildRevision;

    /**
     * 构建日期
     */
    public String buildDate;

    /**
     * 构建主机
     */
    public String buildHost;

    /**
     * 版本号
     */
    public int versionCode;

    /**
     * 版本名称
     */
    public String versionName;

    /**
     * 构建类型
     */
    public String buildType;

    /**
     * 服务环境
     */
    public String serverEnv;
}
