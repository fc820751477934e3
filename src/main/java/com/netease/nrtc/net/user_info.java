/*
 * Parses and prints a two-field user descriptor from a "net_version=..,join_type=.." string. It
 * uses the same comma and equals rules as rtc_parameter.unflatten but requires exactly two
 * distinct keys.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class user_info {
    public int net_version;
    public int join_type;

    /**
     * Returns null on empty input or when the distinct key count is not two. For example,
     * "net_version=3,join_type=" gives net_version 3 and join_type 0, while "net_version=3" alone
     * returns null. Non-numeric values throw NumberFormatException.
     */
    public static user_info unflatten(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        String[] ss = str.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String s : ss) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            String[] sPair = s.split("=");
            if (sPair.length == 2) {
                map.put(sPair[0], sPair[1]);
            } else if (sPair.length == 1) { // Java的字符串中最后一个空字符串会被去除
                map.put(sPair[0], "0");
            }
        }
        if (map.size() == 2) {
            user_info result = new user_info();
            if (map.containsKey("net_version")) {
                // An empty value was stored as "0", the default.
                result.net_version = Integer.parseInt(map.get("net_version"));
            }
            if (map.containsKey("join_type")) {
                result.join_type = Integer.parseInt(map.get("join_type"));
            }
            return result;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("user info[")
                .append("net ver:").append(net_version)
                .append(", ")
                .append("joint type:").append(join_type)
                .append("]");
        return sb.toString();
    }
}
