package com.netease.nrtc.engine.rawapi;

/**
 * Result and event codes the engine passes to its callbacks. The join codes and live codes use
 * separate numeric ranges, 101 to 417 and 500 to 508.
 */
public interface RtcCode {

    /**
     * The code returned to the
     * {@link com.netease.nrtc.engine.rawapi.IRtcEventHandler#onJoinedChannel(int, String, String)} to indicate whether join channel success
     */
    interface ConnectCode {
        /**
         *  connect common ok.
         */
        int CONNECT_COMMON_OK = 200;
        /**
         * join channel timeout.
         */
        int CONNECT_ERROR_TIMEOUT = 101;
        /**
         * join channel mismatch mode.
         */
        int CONNECT_ERROR_MODE_INCORRECT = 102;
        /**
         * join channel live mode incorrect.
         */
        int CONNECT_ERROR_LIVE_MODE_INCORRECT = 103;
        /**
         * live user number limit.
         */
        int CONNECT_ERROR_LIVE_USER_LIMIT = 104;
        /**
         * live host number limit.
         */
        int CONNECT_ERROR_LIVE_HOST_LIMIT = 105;
        /**
         * live host invalid.
         */
        int CONNECT_ERROR_LIVE_HOST_INVALID = 106;
        /**
         * disconnect server.
         */
        int  CONNECT_ERROR_DISCONNECT_SERVER = 150;
        /**
         * live layout error.
         */
        int CONNECT_ERROR_LIVE_LAYOUT_ERROR = 208;
        /**
         * illegal sample rate.
         */
        int CONNECT_ERROR_SAMPLE_RATE_ILLEGALITY = 301;
        /**
         * invalid channel.
         */
        int CONNECT_ERROR_INVALID_CHANNEL= 417;
        /**
         * invalid parameters.
         */
        int CONNECT_ERROR_INVALID_PARAMS = 400;
        /**
         * auth failed.
         */
        int CONNECT_ERROR_AUTH_FAILED = 401;
    }

    /**
     * The code notified to the
     * {@link com.netease.nrtc.engine.rawapi.IRtcEventHandler#onLiveEvent(int)} to indicate live state change.
     */
    interface LiveEventCode {
        /**
         * initial state.
         */
        int LIVE_INITIAL = 500;
        /**
         * layout error.
         */
        int LIVE_PIP_LAYOUT_ERROR = 501;
        /**
         * start connecting.
         */
        int LIVE_START_CONNECTING = 502;
        /**
         * connected state.
         */
        int LIVE_CONNECTED = 503;
        /**
         * connection failed.
         */
        int LIVE_CONNECT_FAIL = 504;
        /**
         * pushing.
         */
        int LIVE_PUSHING = 505;
        /**
         * pushing failed.
         */
        int LIVE_PUSH_FAIL = 506;
        /**
         * internal error inside live module.
         */
        int LIVE_INNER_ERROR = 507;
        /**
         * user count limit.
         */
        int LIVE_USER_COUNT_LIMIT = 508;
    }

}
