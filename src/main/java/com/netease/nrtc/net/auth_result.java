/*
 * Holds the parsed result of a native login, built by unflatten from a comma-separated key=value
 * string; NetEngine.cb_login treats a null result or any code other than 200 as a failed login.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class auth_result {
    public int code;
    public String audioFileName;
    public String videoFileName;
    public String filePath;
    public boolean audioQualityLegal;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("code:").append(code).append(",");
        sb.append("audio:").append(audioFileName).append(",");
        sb.append("video:").append(videoFileName).append(",");
        sb.append("audioQualityLegal:").append(audioQualityLegal).append(".");
        return sb.toString();
    }

    /**
     * Returns null for empty input or when no field survives parsing; otherwise missing keys keep
     * their defaults. For example "code=200,filePath" gives code 200, filePath " ",
     * audioQualityLegal false and null names. Fields with more than one '=' are skipped, and
     * Boolean.parseBoolean yields true only for "true" in any letter case.
     */
    public static auth_result unflatten(String input) {
        if (StringUtils.isEmpty(input)) {
            return null;
        }
        String[] fields = input.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String f : fields) {
            if (StringUtils.isNotEmpty(f)) {
                String[] values = f.split("=");
                if (values.length == 2) {
                    map.put(values[0], values[1]);
                } else if (values.length == 1) {
                    // A bare key maps to a single space rather than an empty string.
                    map.put(values[0], " ");
                }
            }
        }
        if (map.size() > 0) {
            auth_result ret = new auth_result();
            if (map.containsKey("code")) {
                ret.code = Integer.parseInt(map.get("code"));
            }
            if (map.containsKey("audioFileName")) {
                ret.audioFileName = map.get("audioFileName");
            }
            if (map.containsKey("videoFileName")) {
                ret.videoFileName = map.get("videoFileName");
            }
            if (map.containsKey("filePath")) {
                ret.filePath = map.get("filePath");
            }
            if (map.containsKey("audioQualityLegal")) {
                ret.audioQualityLegal = Boolean.parseBoolean(map.get("audioQualityLegal"));
            }
            return ret;
        }
        return null;
    }
}
