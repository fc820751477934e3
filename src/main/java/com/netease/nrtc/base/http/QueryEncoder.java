package com.netease.nrtc.base.http;

import java.net.URLEncoder;

public final class QueryEncoder {
    /**
     * Encodes each key and value of a "k=v&k=v" query, keeping the '&' and '=' that separate
     * them; a value's own '=' after the first one is encoded.
     */
    public static String encode(String query, String charset) throws Exception {
        StringBuilder out = new StringBuilder(query.length());
        // The -1 limit keeps empty trailing pairs, so "a=1&" encodes back to "a=1&".
        for (String pair : query.split("&", -1)) {
            if (out.length() > 0) {
                out.append('&');
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                // A pair without '=' is encoded whole, as a key alone.
                out.append(URLEncoder.encode(pair, charset));
            } else {
                out.append(URLEncoder.encode(pair.substring(0, eq), charset)).append('=')
                        .append(URLEncoder.encode(pair.substring(eq + 1), charset));
            }
        }
        return out.toString();
    }
}
