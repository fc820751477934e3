/*
 * Holds four encoder settings in public fields and serializes them into a JSON object string under
 * fixed capitalized key names.
 */
package com.netease.nrtc.video.codec2;

import org.json.JSONObject;

/**
 * 编码器参数，通过json字符串传递
 */
public final class EncoderParams {
    /**
     * 时域分层的层数
     */
    public int temporalLayerNum;
    /**
     * 参考帧间隔
     */
    public int intraPeriod;
    /**
     * P帧参考的帧数目
     */
    public int numRefFrame;
    /**
     * 是否允许丢帧
     */
    public boolean frameSkip;

    /**
     * 序列化为json字符串，失败时返回null
     */
    public final String toJson() {
        try {
            JSONObject object = new JSONObject();
            // The key spellings below make up the produced string, so renaming one changes the
            // output format. Each field is written as its current value, with no range check.
            object.put("TemporalLayerNum", temporalLayerNum);
            object.put("IntraPeriod", intraPeriod);
            object.put("NumRefFrame", numRefFrame);
            object.put("FrameSkip", frameSkip);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
