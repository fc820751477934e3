package com.netease.nrtc.engine.rawapi;

//上层实体类
public class VideoTxStatistics extends RtcStatistics {
}
