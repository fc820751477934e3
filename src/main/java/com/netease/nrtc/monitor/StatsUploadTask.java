/*
 * Runs on a handler thread to POST one JSON report as a UTF-8 body, reading the endpoint from the
 * app's manifest metadata and falling back to a built-in default. Success is quiet; any other
 * outcome is logged once and not retried.
 */
package com.netease.nrtc.monitor;

import android.util.Log;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.utility.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

final class StatsUploadTask implements Runnable
{
    final String json;
    final StatsData statsData;

    StatsUploadTask(final StatsData statsData, final String json) {
        this.statsData = statsData;
        this.json = json;
    }

    @Override
    public final void run() {
        try {
            final HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            // The payload is logged only in the dev server environment.
            if ("dev".equals(IRtcEngine.serverEnv())) {
                Log.i("Monitor", "upload statistics:" + this.json);
            }
            // A meta-data entry under this key in the app manifest overrides the built-in
            // endpoint.
            final String url = AppUtils.getMetaData(EngineGlobals.appContext, "com.netease.nrtc.statistic",
                    "http://statistic.live.sdk.example/statistic/realtime/sdkinfo");
            final HttpClient.HttpResponse posted = HttpClient.post(url, headers, this.json.getBytes("UTF-8"));
            // A null response produces no log at all.
            if (posted != null) {
                int ret = posted.code;
                // After an HTTP 200, the code field of a parseable body replaces ret; if the body
                // is not JSON or has no code, ret stays 200 and nothing is logged.
                if (ret == 200) {
                    // the server reports its own result code in the body
                    try {
                        final JSONObject retJson = new JSONObject(posted.body);
                        ret = retJson.getInt("code");
                    }
                    catch (Exception ignored) {}
                }
                if (ret != 200) {
                    Trace.logInfo("Monitor", "upload res:" + posted.toString());
                }
            }
        }
        catch (Exception e) {
            // Encoding, network and other failures are printed and the report is dropped.
            e.printStackTrace();
        }
    }
}
