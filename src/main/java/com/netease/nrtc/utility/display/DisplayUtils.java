/*
 * Static helpers for video display: they map a Surface rotation constant to degrees, compute a raw
 * frame's byte size from a format code and its dimensions, read the default display's rotation as
 * degrees, and map an int to a GlCommon.ScalingType.
 */
package com.netease.nrtc.utility.display;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.video.gl.GlCommon;

public final class DisplayUtils {

    /**
     * Unknown rotation values fall through to 0 degrees, the same as ROTATION_0.
     */
    public static int rotationToDegrees(int rc) {
        switch (rc) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getYuvFrameSize(int fmt, int width, int height) {
        int size = 0;
        switch (fmt) {
            case 1:
            case 2:
            case 10:
            case 13:
            case 14:
            case 999:
                // One full-size plane plus two planes at half width and half height, rounded up
                // for odd sizes; for example, 5x3 gives 15 + 3*2*2 = 27 bytes.
                size = width * height + ((width + 1) >> 1) * ((height + 1) >> 1) * 2;
                break;
            case 5:
            case 15:
                // Four bytes per pixel; for example, 4x2 gives 32 bytes.
                size = width * height << 2;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                // Two bytes per pixel, and the code 3 below uses three.
                size = width * height << 1;
                break;
            case 3:
                size = width * height * 3;
                break;
            // Unlisted codes return 0, so callers cannot tell an unknown format from a zero-sized
            // frame.
            default:
                break;
        }
        return size;
    }

    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        return rotationToDegrees(rotation);
    }

    /**
     * Both 2 and any unlisted value give SCALE_ASPECT_BALANCED.
     */
    public static GlCommon.ScalingType getScalingType(int type) {
        switch (type) {
            case 0:
                return GlCommon.ScalingType.SCALE_ASPECT_FIT;
            case 1:
                return GlCommon.ScalingType.SCALE_ASPECT_FILL;
            case 2:
                return GlCommon.ScalingType.SCALE_ASPECT_BALANCED;
            default:
                return GlCommon.ScalingType.SCALE_ASPECT_BALANCED;
        }
    }

}
