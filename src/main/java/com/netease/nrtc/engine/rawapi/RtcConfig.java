/*
 * Plain mutable settings object handed to IRtcEngine.joinChannel, carrying identity and channel
 * numbers, proxy and turn address lists, an encryption type with its token, and three optional
 * tuning groups for audio, video and network. Each optional group starts null, so a caller fills
 * in only the parts it needs. Nothing in these classes checks or copies the values assigned to
 * them.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.List;

public class RtcConfig {

    public long userId;
    public long channel;

    public byte userType;
    public byte peerUserType;
    public List<String> proxy;
    public List<List<String>> turn;
    /**
     * Holds an RtcAuthEncryptType code; left unset it is NONE.
     */
    public int encrypt_type = RtcAuthEncryptType.NONE;
    public byte[] encryptToken;

    public int appKeyChannel = 0;

    public AudioOptionalParam audioOptionalParam = null;
    public VideoOptionalParam videoOptionalParam = null;
    public NetOptionalParam netOptionalParam = null;

    /**
     * Audio bitrates are split by network generation (2G, 3G, 4G, Wi-Fi), each a CodecBitrate
     * pairing a value with a setting mode.
     */
    public static class AudioOptionalParam {
        public CodecBitrate bitrate2G = null;
        public CodecBitrate bitrate3G = null;
        public CodecBitrate bitrate4G = null;
        public CodecBitrate bitrateWifi = null;
        public static class BitrateWeight {
            public int up;
            public int down;
        };
        public BitrateWeight weight = null;
    }

    /**
     * Video splits networks differently from audio: one cellular entry instead of per-generation
     * entries, plus Ethernet.
     */
    public static class VideoOptionalParam {
        public CodecBitrate bitrateCellular = null;
        public CodecBitrate bitrateWifi = null;
        public CodecBitrate bitrateEthernet = null;
    }

    /** 网络代理服务 */
    public static class NetworkProxy {

        /** SOCKS5 代理协议 */
        public static final String SOCKS5 = "socks5";

        /** 代理服务主机名称 */
        public String host;
        /** 代理服务端口号 */
        public int port;
        /** 代理服务用户名 */
        public String userName;
        /** 代理服务用户密码 */
        public String userPassword;
        /** 代理协议 */
        public String scheme;
    }

    /**
     * 每种网络性下各项网络质量阈值判断依据
     */
    public static class NetOptionalParam {

        /**
         * 各网络条件下对应的RTT范围
         */
        public static class RttRange{
            /**
             * 最小RTT范围值
             */
            public int min;
            /**
             * 最大RTT范围值
             */
            public int max;
        }

        /**
         * Packet loss and bandwidth thresholds used as the criteria for judging a network as poor,
         * kept beside the per-network RTT ranges.
         */
        public static class OtherThreshold {
            /**
             * 判断网络状况差的依据---丢包率阈值
             */
            public int packetLossThreshold;
            /**
             * 判断网络状况差的依据---带宽阀值
             */
            public int bandwidthThreshold;
        }

        /**
         * 表示P2P连接
         */
        public static class P2PStatus {
            /** 是否允许使用P2P连接 */
            public boolean enable = true;
        }

        /**
         * dtunnel连接
         */
        public static class DTunnel {
            /** 是否允许使用dtunnel连接 */
            public boolean enable = true;
        }

        /**
         * One RTT min/max range per network kind, mirroring the 2G/3G/4G/Wi-Fi split of the audio
         * bitrates.
         */
        public RttRange rtt2G = null;
        public RttRange rtt3G = null;
        public RttRange rtt4G = null;
        public RttRange rttWifi = null;

        public OtherThreshold threshold = null;
        /** P2P 连接设置 */
        public P2PStatus p2p = null;
        /**
         * Leaving p2p or dTunnel null is distinct from supplying an object, whose enable flag
         * starts true.
         */
        public DTunnel dTunnel = null;

        /**
         * Optional proxy; its scheme field can use the NetworkProxy.SOCKS5 constant.
         */
        public NetworkProxy networkProxy = null;
    }

    /**
     * Shared by audio and video settings; operation holds a bitrate setting mode such as the
     * RtcBitrateOption codes.
     */
    public static class CodecBitrate {
        /** bitrate值 */
        public int value;
        /** bitrate设置模式 */
        public int operation;
    }
}
