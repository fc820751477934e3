/*
 * Stand-in for the build version of the native engine (libnrtc_engine), run as a Robolectric
 * shadow: the stand-ins implement the native side of version 1103 of the Java code.
 */
package nrtc.stubs;

import com.netease.nrtc.utility.NativeVersion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeVersion.class)
public class ShadowNativeVersion {
    @Implementation
    protected static int buildVersionCode() {
        return 1103;
    }
}
