/*
 * Holds the parameters handed to the network layer as public mutable fields, grouped into session
 * setup, rate-adaptation thresholds, client and network description, recording, live push and
 * proxy settings. Nothing here validates or defaults them beyond Java's 0, false and null, so
 * callers fill them in before use. toLog() reads the fields and renders nine "net[key=value, ...]"
 * strings for diagnostics, one per group, in a fixed order.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络层参数封装
 */
public class net_config {

    /**
     * 初始化相关参数
     */
    public String id;
    public String turnip;
    public String proxyip;
    public int checkproxy;
    public int checkp2p;
    public int checkstun;
    public int checkpull;
    public int log_level;
    public String log_path;
    public int video_parameter;
    public int audio_parameter;
    public int video_resolution;
    public int voip_mode;
    public int bandwidth_threshold;   // 可用带宽阈值
    public int packetloss_threshold;  // 丢包率阈值
    /**
     * Used together with encrypt_type; toLog writes neither field.
     */
    public byte[] encrypt_token;
    public int encrypt_type;

    public int codec_rate_max_threshold; //编码最大码率阈值
    public int codec_rate_min_threshold; //编码最小码率阈值
    public int rtt_max_threshold;//最大RTT阈值
    public int rtt_min_threshold;//最小RTT阈值
    public int rate_up_weight;//上调权重
    public int rate_down_weight;//下调权重

    /**
     * Named values for net_type; the field itself accepts any int.
     */
    public static final int NET_TYPE_UNKNOWN = 0;
    public static final int NET_TYPE_3G = 1;
    public static final int NET_TYPE_WIFI = 2;
    public static final int NET_TYPE_2G = 11;
    public static final int NET_TYPE_4G = 12;

    public static final int ISP_TYPE_OTHERS = 255;

    public int client_type;
    /**
     * peer_client_type, os_type and screen_resolution are not included in any toLog line.
     */
    public int peer_client_type;
    public int net_type;  ///2:WIFI 1:3G 0:unknow 11:2G 12:4G
    public int os_type;
    public int screen_resolution;
    public boolean multi_user;
    public int isp_type;
    public boolean double_tunnel;
    public String channel;
    public String client_name;

    /**
     * 录制相关参数
     */
    public boolean support_audio_record;
    public boolean support_video_record;

    /**
     * 移动直播推流相关参数
     */
    public boolean bypass_is_host;
    public boolean support_bypass_rtmp;
    public int participant_mode;
    public String bypass_rtmp_url;
    public boolean support_live_record;
    public String layout_string;

    public int app_key_source;

    /**
     * 网络代理配置
     */
    public boolean use_net_proxy;//设置开关
    public String net_proxy_scheme;
    public String net_proxy_username;
    public String net_proxy_password;
    public String net_proxy_address;//IP地址和端口号字符串表示，如192.168.0.1:80
    public boolean audio_high_quality;

    /**
     * Builds each line with its own StringBuilder, so a null String field such as channel or
     * log_path prints as "null" instead of failing, and booleans print as true/false. It returns a
     * fresh list of nine entries on each call. turnip, proxyip, the encryption fields,
     * client_name, layout_string and audio_high_quality appear in none of the lines.
     */
    List<String> toLog() {
        String note_net1 = new StringBuilder().append("net[")
                .append("source=").append(app_key_source)
                .append(", ").append("channel=").append(channel)
                .append("]").toString();
        String note_net2 = new StringBuilder().append("net[")
                .append("cproxy=").append(checkproxy)
                .append(", ").append("cp2p=").append(checkp2p)
                .append(", ").append("cstun=").append(checkstun)
                .append(", ").append("cpull=").append(checkpull)
                .append(", ").append("dtunnel=").append(double_tunnel)
                .append("]").toString();
        String note_net3 = new StringBuilder().append("net[")
                .append("log_level=").append(log_level)
                .append(", ").append("log_path=").append(log_path)
                .append("]").toString();
        String note_net4 = new StringBuilder().append("net[")
                .append("vparameter=").append(video_parameter)
                .append(", ").append("aparameter=").append(audio_parameter)
                .append(", ").append("vresolution=").append(video_resolution)
                .append(", ").append("mode=").append(voip_mode)
                .append("]").toString();
        // Thresholds and weights print exactly as stored, e.g. rtt_max_threshold 400 gives
        // "rtt_max=400", with no unit conversion.
        String note_net5 = new StringBuilder().append("net[")
                .append("bandwidth=").append(bandwidth_threshold)
                .append(", ").append("packetloss=").append(packetloss_threshold)
                .append(", ").append("rate_max=").append(codec_rate_max_threshold)
                .append(", ").append("rate_min=").append(codec_rate_min_threshold)
                .append(", ").append("rtt_max=").append(rtt_max_threshold)
                .append(", ").append("rtt_min=").append(rtt_min_threshold)
                .append(", ").append("rate_up=").append(rate_up_weight)
                .append(", ").append("rate_down=").append(rate_down_weight)
                .append("]").toString();
        String note_net6 = new StringBuilder().append("net[")
                .append("client_type=").append(client_type)
                .append(", ").append("net_type=").append(net_type)
                .append(", ").append("multi_user=").append(multi_user)
                .append(", ").append("isp=").append(isp_type)
                .append(",").append("id=").append(id)
                .append("]").toString();
        String note_net7 = new StringBuilder().append("net[")
                .append("arecord=").append(support_audio_record)
                .append(", ").append("vrecord=").append(support_video_record)
                .append("]").toString();
        // Outside the dev server environment, live_url logs only whether bypass_rtmp_url is
        // non-empty, never the URL itself.
        String note_net8 = new StringBuilder().append("net[")
                .append("live_host=").append(bypass_is_host)
                .append(", ").append("record=").append(support_live_record)
                .append(", ").append("support_live=").append(support_bypass_rtmp)
                .append(", ").append("live_pip=").append(participant_mode)
                .append(", ").append("live_url=").append("dev".equals(IRtcEngine.serverEnv()) ? bypass_rtmp_url : StringUtils.isNotEmpty(bypass_rtmp_url))
                .append("]").toString();
        // Only the proxy switch is logged; the scheme, username, password and address fields are
        // never written out.
        String note_net9 = new StringBuilder().append("net[")
                .append("use_net_proxy=").append(use_net_proxy)
                .append("]").toString();

        // The add order fixes the order a consumer sees: app key source and channel first, the
        // proxy switch last.
        List<String> ss = new ArrayList<String>();
        ss.add(note_net1);
        ss.add(note_net2);
        ss.add(note_net3);
        ss.add(note_net4);
        ss.add(note_net5);
        ss.add(note_net6);
        ss.add(note_net7);
        ss.add(note_net8);
        ss.add(note_net9);

        return ss;
    }
}
