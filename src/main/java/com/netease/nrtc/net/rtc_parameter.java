/*
 * Parses and prints the per-call RTC parameters carried as a flat "key=value,key=value" string.
 * unflatten() splits on commas, then on "=", and collects the pairs in a map. It builds an
 * instance only when exactly ten distinct keys were seen. toString() writes the fields back under
 * short labels (vc, ac, o_net, ...) that unflatten does not read, so its output is not parseable
 * by unflatten.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class rtc_parameter {
    public int video_parameter;
    public int audio_parameter;
    public int video_resolution;
    public int voip_mode;
    public long clientid;
    public int my_protocal_version;
    public int other_protocal_version;
    public int other_net_type;
    public int other_screen_resolution;
    public int other_os_type;

    /**
     * Returns null for a null or empty string, or when the distinct key count is not ten. A
     * non-numeric value for an expected key makes parseInt or parseLong throw
     * NumberFormatException, which propagates to the caller.
     */
    public static rtc_parameter unflatten(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        String[] ss = str.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String s : ss) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            // A part with two or more "=" splits into three or more pieces and is dropped. A
            // leading "=" yields an empty key that still counts toward the ten.
            String[] sPair = s.split("=");
            if (sPair.length == 2) {
                // A repeated key keeps its last value but counts once, so a repeat lowers the key
                // count.
                map.put(sPair[0], sPair[1]);
            } else if (sPair.length == 1) { // Java的字符串中最后一个空字符串会被去除
                // A key with an empty value keeps the field's default of 0.
                map.put(sPair[0], "0");
            }
        }
        // Only the number of distinct keys is checked, not their names. With ten keys where one is
        // misspelled, the check still passes and the missing field stays 0. Example: ten expected
        // keys ending "other_os_type=" give ten entries, and other_os_type parses "0".
        if (map.size() == 10) {
            rtc_parameter result = new rtc_parameter();
            if (map.containsKey("video_parameter")) {
                result.video_parameter = Integer.parseInt(map.get("video_parameter"));
            }
            if (map.containsKey("audio_parameter")) {
                result.audio_parameter = Integer.parseInt(map.get("audio_parameter"));
            }
            if (map.containsKey("video_resolution")) {
                result.video_resolution = Integer.parseInt(map.get("video_resolution"));
            }
            if (map.containsKey("voip_mode")) {
                result.voip_mode = Integer.parseInt(map.get("voip_mode"));
            }
            if (map.containsKey("clientid")) {
                // clientid is read with Long.parseLong because the field is long. The other fields
                // use parseInt, which throws on values outside int range.
                result.clientid = Long.parseLong(map.get("clientid"));
            }
            if (map.containsKey("my_protocal_version")) {
                result.my_protocal_version = Integer.parseInt(map.get("my_protocal_version"));
            }
            if (map.containsKey("other_protocal_version")) {
                result.other_protocal_version = Integer.parseInt(map.get("other_protocal_version"));
            }
            if (map.containsKey("other_net_type")) {
                result.other_net_type = Integer.parseInt(map.get("other_net_type"));
            }
            if (map.containsKey("other_os_type")) {
                result.other_os_type = Integer.parseInt(map.get("other_os_type"));
            }
            if (map.containsKey("other_screen_resolution")) {
                result.other_screen_resolution = Integer.parseInt(map.get("other_screen_resolution"));
            }
            return result;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("rtc_info->{")
                .append("vc=").append(video_parameter)
                .append(", ac=").append(audio_parameter)
                .append(", vr=").append(video_resolution)
                .append(", vm=").append(voip_mode)
                .append(", id=").append(clientid)
                .append(", ver=").append(my_protocal_version)
                .append(", o_ver=").append(other_protocal_version)
                .append(", o_net=").append(other_net_type)
                .append(", o_screen=").append(other_screen_resolution)
                .append(", o_os=").append(other_os_type)
                .append('}');
        return sb.toString();
    }
}
