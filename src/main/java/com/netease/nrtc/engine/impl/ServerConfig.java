/*
 * Parses the server's JSON reply to a session request into public fields. The constructor reads
 * the status code first; on anything but 200 it keeps only the optional description and leaves
 * every other field at its default. On success it reads source, cid and token, passes the required
 * ips object to parseIps for relay and proxy address lists, and passes the optional config object
 * to parseConfig for per-network audio and video bitrates plus p2p, dtunnel and record switches.
 * Fields the reply does not supply stay null, so readers must check them.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerConfig {

    /**
     * Status code from the reply; only 200 leads to the remaining fields being parsed.
     */
    public int code;
    public String desc = "";
    public long cid;
    public String token;

    /**
     * Groups of TURN addresses, one inner list per JSON sub-array; null when no group had entries.
     */
    public List<List<String>> turnAddrs;
    /**
     * Null unless proxyaddrs is present and yields at least one address.
     */
    public List<String> proxyAddrs;

    /**
     * These parameter objects stay null unless config carries the matching section; netParam also
     * stays null when net has neither p2p nor dtunnel.
     */
    public RtcConfig.AudioOptionalParam audioParam;
    public RtcConfig.NetOptionalParam netParam;
    public RtcConfig.VideoOptionalParam videoParam;
    public boolean recordEnabled = false;
    public int source;

    public ServerConfig(String data) throws JSONException {
        // An empty string is rejected before any JSON parsing; malformed JSON or a missing
        // required key instead raises JSONException from the getters below.
        if (StringUtils.isEmpty(data)) {
            throw new IllegalArgumentException("config json is empty!");
        }

        JSONObject root = new JSONObject(data);
        code = root.getInt("code");
        if (code != 200) {
            // desc keeps its default when the key is missing or JSON null.
            if (!root.isNull("desc")) {
                desc = root.getString("desc");
            }
            return;
        } else {
            // source defaults to 0, but cid, token and ips are required, so a 200 reply without
            // any of them throws out of the constructor.
            source = root.optInt("source", 0);
            cid = root.getLong("cid");
            token = root.getString("token");
            JSONObject ipJson = root.getJSONObject("ips");
            parseIps(ipJson);

            if (!root.isNull("config")) {
                JSONObject configJson = root.getJSONObject("config");
                parseConfig(configJson);
            }
        }
    }

    private void parseIps(JSONObject ips) throws JSONException {
        // turnaddrs is required and must be an array of arrays; a non-array element throws out of
        // the constructor. Empty inner arrays are dropped, e.g. [["a","b"],[]] yields a single
        // group of two addresses.
        JSONArray turnJson = ips.getJSONArray("turnaddrs");
        List<List<String>> turnList = new ArrayList<>();
        for (int i = 0; i < turnJson.length(); i++) {
            List<String> iceList = new ArrayList<>();
            JSONArray jiceList = turnJson.getJSONArray(i);
            for (int j = 0; j < jiceList.length(); j++) {
                iceList.add(jiceList.getString(j));
            }
            if (iceList.size() > 0) {
                turnList.add(iceList);
            }
        }
        // Only a non-empty result replaces the field, so a turnaddrs holding only empty groups
        // leaves turnAddrs null.
        if (turnList.size() > 0) {
            turnAddrs = turnList;
        }
        // Unlike the TURN list, proxy parsing errors are caught and logged, so a malformed
        // proxyaddrs leaves proxyAddrs null without failing the whole reply.
        try {
            if (!ips.isNull("proxyaddrs")) {
                List<String> proxyAddrsTmp = new ArrayList<>();
                JSONArray proxyaddrs = ips.getJSONArray("proxyaddrs");
                for (int i = 0; i < proxyaddrs.length(); i++) {
                    proxyAddrsTmp.add(proxyaddrs.getString(i));
                }
                if (proxyAddrsTmp.size() > 0) {
                    proxyAddrs = proxyAddrsTmp;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseConfig(JSONObject config) {
        // Collects the per-network bitrate maps by section name; the block after the try copies
        // them into the typed parameter objects.
        Map<String, Object> parsedConfigMap = new HashMap<>();
        if (config!=null) {
            // One JSONException stops the remaining sections, but a map already stored in
            // parsedConfigMap is still applied below, e.g. a valid video section survives a broken
            // audio section.
            try {
                if (!config.isNull("video")) {
                    JSONArray videoConfig = config.getJSONArray("video");
                    Map<String,RtcConfig.CodecBitrate> bitrateMap = new HashMap<>();
                    for (int i = 0; i < videoConfig.length(); i++) {
                        JSONObject item = videoConfig.getJSONObject(i);
                        if (item!=null) {
                            RtcConfig.CodecBitrate bitrate = new RtcConfig.CodecBitrate();
                            bitrate.operation = parseOperation(item.getString("op"));
                            bitrate.value = item.getInt("rate");
                            // Keyed by the net name, so a repeated net value overwrites the
                            // earlier entry.
                            bitrateMap.put(item.getString("net"),bitrate);
                        }
                    }
                    parsedConfigMap.put("video",bitrateMap);
                }
                if (!config.isNull("audio")) {
                    JSONArray audioConfig = config.getJSONArray("audio");
                    Map<String,RtcConfig.CodecBitrate> bitrateMap = new HashMap<>();
                    for (int i = 0; i < audioConfig.length(); i++) {
                        JSONObject item = audioConfig.getJSONObject(i);
                        if (item!=null) {
                            RtcConfig.CodecBitrate bitrate = new RtcConfig.CodecBitrate();
                            bitrate.operation = parseOperation(item.getString("op"));
                            bitrate.value = item.getInt("rate");
                            bitrateMap.put(item.getString("net"),bitrate);
                        }
                    }
                    parsedConfigMap.put("audio",bitrateMap);
                }
                if (!config.isNull("net")) {
                    JSONObject net = config.getJSONObject("net");
                    // Each switch creates netParam on first use and sets only its own sub-object,
                    // so a reply with only dtunnel leaves netParam.p2p null.
                    if (!net.isNull("p2p")) {
                        if (netParam==null)
                            netParam = new RtcConfig.NetOptionalParam();
                        netParam.p2p = new RtcConfig.NetOptionalParam.P2PStatus();
                        netParam.p2p.enable = net.getBoolean("p2p");
                    }
                    if (!net.isNull("dtunnel")) {
                        if (netParam==null)
                            netParam = new RtcConfig.NetOptionalParam();
                        netParam.dTunnel = new RtcConfig.NetOptionalParam.DTunnel();
                        netParam.dTunnel.enable = net.getBoolean("dtunnel");
                    }
                    // recordEnabled stays false unless net.record is present.
                    if (!net.isNull("record")) {
                        recordEnabled = net.getBoolean("record");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The unchecked casts hold because only Map<String, CodecBitrate> values are ever put
        // under these two keys.
        Map<String,RtcConfig.CodecBitrate> videoConfig = (Map<String, RtcConfig.CodecBitrate>) parsedConfigMap.get("video");
        Map<String,RtcConfig.CodecBitrate> audioConfig = (Map<String, RtcConfig.CodecBitrate>) parsedConfigMap.get("audio");

        if (videoConfig!=null) {
            if (videoParam==null)
                videoParam = new RtcConfig.VideoOptionalParam();
            // Video reads only the cellular, ethernet and wifi entries; other net names in the map
            // are ignored.
            if (videoConfig.containsKey("cellular")) {
                videoParam.bitrateCellular = videoConfig.get("cellular");
            }
            if (videoConfig.containsKey("ethernet")) {
                videoParam.bitrateEthernet = videoConfig.get("ethernet");
            }
            if (videoConfig.containsKey("wifi")) {
                videoParam.bitrateWifi = videoConfig.get("wifi");
            }
        }

        if (audioConfig!=null) {
            if (audioParam==null)
                audioParam = new RtcConfig.AudioOptionalParam();
            // Audio reads 2g, 3g, 4g and wifi; e.g. an entry with net "4g", op "upper" and rate 32
            // sets bitrate4G to operation 1 and value 32.
            if (audioConfig.containsKey("2g")) {
                audioParam.bitrate2G = audioConfig.get("2g");
            }
            if (audioConfig.containsKey("3g")) {
                audioParam.bitrate3G = audioConfig.get("3g");
            }
            if (audioConfig.containsKey("4g")) {
                audioParam.bitrate4G = audioConfig.get("4g");
            }
            if (audioConfig.containsKey("wifi")) {
                audioParam.bitrateWifi = audioConfig.get("wifi");
            }
        }
    }

    // Maps the bitrate operation name to its code; unknown names count as "force".
    private static int parseOperation(String op) {
        switch (op) {
            case "force":
                return 0;
            case "upper":
                return 1;
            case "lower":
                return 2;
            default:
                return 0;
        }
    }
}
