/*
 * One network-detection measurement, as passed to IRtcNetDetectHandler.onDetectResult, with two
 * JSON encodings. toJson writes every field except uuid under lowercase keys, and toSimpleJson
 * writes only ip, loss and rttavg. Both catch a JSONException and return an empty string instead
 * of propagating it.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcNetDetectResult {

    public String uuid;
    public long timestamp;
    public int taskType;
    public String ip;
    public String proxyIp;
    public String osType;
    public String netType;
    public String mccmnc;
    public int loss;
    public int rttMax;
    public int rttMin;
    public int rttAvg;
    public int rttMdev;
    public String detailInfo;
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("timestamp", timestamp);
            obj.put("tasktype", taskType);
            obj.put("ip", StringUtils.trimToEmpty(ip));
            obj.put("proxyip", StringUtils.trimToEmpty(proxyIp));
            // osType alone skips trimToEmpty; with org.json, put of a null value removes the key,
            // so a null osType leaves "ostype" out.
            obj.put("ostype", osType);
            obj.put("nettype", StringUtils.trimToEmpty(netType));
            obj.put("mccmnc", StringUtils.trimToEmpty(mccmnc));
            obj.put("loss", loss);
            obj.put("rttmax", rttMax);
            obj.put("rttmin", rttMin);
            obj.put("rttavg", rttAvg);
            obj.put("rttmdev", rttMdev);
            obj.put("detailinfo", StringUtils.trimToEmpty(detailInfo));
            return obj.toString();
        } catch (JSONException e) {
            // The failure is only printed, then control falls through to the empty-string return.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Compact form: with loss 3 and rttAvg 40 the output holds "loss":3 and "rttavg":40 beside
     * "ip".
     */
    public String toSimpleJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ip", StringUtils.trimToEmpty(ip));
            obj.put("loss", loss);
            obj.put("rttavg", rttAvg);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
