/*
 * Stand-in for the audio device cache of the native voice engine (libnrtc_engine): the native
 * method of AudioDeviceParameters, run as a Robolectric shadow. It keeps the capture parameters
 * for the voice engine stand-in that built the object.
 */
package nrtc.stubs;

import com.netease.nrtc.voice.device.AudioDeviceParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioDeviceParameters.class)
public class ShadowAudioDeviceParameters {
    @RealObject
    private AudioDeviceParameters realParameters;

    @Implementation
    protected void nativeCacheAudioParameters(int sampleRate, int channelsO, int channelsI, boolean lowLatencyO,
            boolean lowLatencyI, boolean proAudio, int bufferSizeO, int bufferSizeI, boolean openSlesEnabled, long nativePointer) {
        ShadowVoiceEngineNative.cacheAudioParameters(nativePointer, realParameters, sampleRate, channelsI);
    }
}
