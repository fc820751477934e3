/*
 * Chooses the audio payload type number. A ready local config that names a codec wins: "opus",
 * "ilbc" and "g711" map to 4, 5 and 2, and any other name maps to -1. Otherwise the performance
 * level decides, with separate tables for multi mode and single mode.
 */
package com.netease.nrtc.voice.payload;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.utility.LocalConfig;
import com.netease.nrtc.utility.PerformanceLevel;

public final class PayloadTypes {

    /**
     * get the audio codec payload type.
     *
     * @return the audio codec payload type.
     */
    public static int getPayloadType(final boolean multiMode) {
        LocalConfig config = LocalConfig.getInstance();
        boolean configValid = config.ready && StringUtils.isNotEmpty(config.audioCodecs);
        // A config that isn't ready, or has an empty codec string, falls through to the
        // level-based choice.
        if (configValid) {
            switch (LocalConfig.getInstance().audioCodecs) {
                case "opus":
                    return 4;
                case "ilbc":
                    return 5;
                case "g711":
                    return 2;
                default:
                    return -1;


            }
        }
        // In multi mode, level 1 gives 2, levels 2 and 3 give 5, and any other level gives 4.
        if (multiMode) {
            switch (PerformanceLevel.getLevel()) {
                case 1:
                    return 2;
                case 2:
                case 3:
                    return 5;
                default:
                    return 4;
            }
        }
        // Outside multi mode, each level returns a fixed value parsed from a digit string.
        switch (PerformanceLevel.getLevel()) {
            case 1:
                return Integer.parseInt("25");
            case 2:
                return Integer.parseInt("52");
            default:
                return Integer.parseInt("452");
        }
    }
}
