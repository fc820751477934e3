/*
 * Process-wide singleton that turns the network level and caller settings into audio and video
 * bitrate ranges and network-probing thresholds. applyConfig loads configuration into
 * NetThresholds, AudioBitrateState and CodecState, reads the current network level and subscribes
 * to NetworkMonitor. After that, network changes and setMinLevel push a new level into all three.
 * Setters change state under the object monitor and call notifyChange, which posts listener
 * callbacks to the main thread. A separate lock guards the listener set, and reset unsubscribes
 * and drops the instance so the next getInstance builds a new one.
 */
package com.netease.nrtc.utility.bitrate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.utility.device.DeviceUtils2;
import com.netease.nrtc.utility.network.NetworkListener;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.video.config.EncodingPolicy;

import java.util.HashSet;
import java.util.Set;

public class BitrateController implements NetworkListener {

	public interface ChangeListener {
		void onBitrateChanged(boolean net, boolean audio, boolean video);
	}

	/**
	 * 0 means no floor; otherwise updateBitrate uses the larger of minLevel and the network level.
	 */
	private int minLevel = 0;
	private int networkLevel;
	private NetThresholds netThresholds;
	private AudioBitrateState audioState;
	private CodecState videoState;
	private Set<ChangeListener> listeners = new HashSet<>();
	/**
	 * Guards only the listener set, so registering does not wait on the object monitor.
	 */
	private final Object lock = new Object();
	/**
	 * Listener callbacks are posted here and run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public final void registerListener(ChangeListener l, boolean isReg) {
		synchronized (lock) {
			if (isReg) {
				listeners.add(l);
			} else {
				listeners.remove(l);
			}
		}
	}

	private static volatile BitrateController instance;

	/**
	 * Get the controller instance;
	 */
	public static BitrateController getInstance() {
		// Double-checked locking; the volatile field makes the fully built instance visible to
		// other threads.
		if (instance == null) {
			synchronized (BitrateController.class) {
				if (instance == null) {
					instance = new BitrateController();
				}
			}
		}

		return instance;
	}

	/**
	 * Constructor, creates the default states.
	 */
	private BitrateController() {
		netThresholds = new NetThresholds();
		audioState = new AudioBitrateState();
		videoState = new CodecState();
	}

	/**
	 * Apply config params and register for network changes.
	 * 
	 * @param context
	 *            , android system's context, used for network level detecting.
	 * @param netConfig
	 *            , functional values for net threshold configuring.
	 * @param audioConfig
	 *            , functional values for audio bitrate configuring.
	 * @param videoConfig
	 *            , functional values for video bitrate configuring.
	 */
	public final synchronized void applyConfig(Context context, RtcConfig.NetOptionalParam netConfig,
	        RtcConfig.AudioOptionalParam audioConfig, RtcConfig.VideoOptionalParam videoConfig) {
		if (netConfig != null) {
			// Each missing group falls back to the same defaults the NetThresholds constructor
			// uses; the four RTT maxima come before the four minima.
			netThresholds.setThresholds(netConfig.threshold == null ? 27 * 1000 : netConfig.threshold.bandwidthThreshold,
			        netConfig.threshold == null ? 6 : netConfig.threshold.packetLossThreshold,
			        netConfig.rtt2G == null ? 900 : netConfig.rtt2G.max, netConfig.rtt3G == null ? 800 : netConfig.rtt3G.max,
			        netConfig.rtt4G == null ? 800 : netConfig.rtt4G.max, netConfig.rttWifi == null ? 700 : netConfig.rttWifi.max,
			        netConfig.rtt2G == null ? 400 : netConfig.rtt2G.min, netConfig.rtt3G == null ? 300 : netConfig.rtt3G.min,
			        netConfig.rtt4G == null ? 300 : netConfig.rtt4G.min, netConfig.rttWifi == null ? 300 : netConfig.rttWifi.min);
		}
		if (audioConfig != null) {
			// setWeights also resets the audio bounds to 8 to 64 kbps. audioState.setLevel
			// below then recomputes the target.
			audioState.setWeights(audioConfig.weight == null ? 10 : audioConfig.weight.down,
			        audioConfig.weight == null ? 10 : audioConfig.weight.up);
		}

		// Null entries are copied too and then leave the limit untouched in getVideoBitrateRange.
		if (videoConfig != null) {
			videoState.cellularBitrate = videoConfig.bitrateCellular;
			videoState.ethernetBitrate = videoConfig.bitrateEthernet;
			videoState.wifiBitrate = videoConfig.bitrateWifi;
		}

		// The raw level is applied here without minLevel, and no listener is notified.
		networkLevel = DeviceUtils2.getNetworkLevel(context);
		netThresholds.setLevel(networkLevel);
		audioState.setLevel(networkLevel);
		videoState.updateLevel(networkLevel);

		NetworkMonitor.addListener(this);
	}

	@Override
	public final synchronized void onNetworkChanged(int newLevel) {
		this.networkLevel = newLevel;
		updateBitrate();
	}

	private void updateBitrate() {
		int level = this.networkLevel;
		// Larger level numbers give lower audio scales and video level 1; e.g. minLevel 30 with
		// network level 10 applies level 30, so the audio target becomes 0.7 × maxBitrate.
		if (minLevel != 0) {
			level = Math.max(minLevel, level);
		}
		netThresholds.setLevel(level);
		audioState.setLevel(level);
		videoState.updateLevel(level);
		// Only the net flag is set, even though the audio and video states were recomputed too.
		notifyChange(true, false, false);
	}

	public final synchronized void setMinLevel(int level) {
		this.minLevel = level;
		updateBitrate();
	}

	/**
	 * Update the audio bitrate bounds and recompute the target bitrate.
	 * 
	 * @param netOk
	 *            , selects the higher bitrate bounds.
	 * @param accOk
	 *            , selects the highest bounds when netOk is set.
	 */
	public final synchronized void updateAudioBitrate(boolean netOk, boolean accOk) {
		if (netOk) {
			if (accOk) {
				audioState.maxBitrate = 64 * 1000;
				audioState.minBitrate = 32 * 1000;
			} else {
				audioState.maxBitrate = 40 * 1000;
				audioState.minBitrate = 28 * 1000;
			}
		} else {
			audioState.maxBitrate = 20 * 1000;
			audioState.minBitrate = 8 * 1000;
		}
		// Same formula as AudioBitrateState.setLevel on the stored level, but with the bounds
		// above; e.g. level 20 with netOk and not accOk gives 0.8 × 40000 = 32000, inside 28000 to
		// 40000.
		switch (audioState.level) {
		case 10:
			audioState.targetBitrate = Math.max((int) (AudioBitrateState.scale10 * audioState.maxBitrate),
			        audioState.minBitrate);
			break;
		case 20:
			audioState.targetBitrate = Math.max((int) (AudioBitrateState.scale20 * audioState.maxBitrate),
			        audioState.minBitrate);
			break;
		case 30:
			audioState.targetBitrate = Math.max((int) (AudioBitrateState.scale30 * audioState.maxBitrate),
			        audioState.minBitrate);
			break;
		case 40:
			audioState.targetBitrate = Math.max((int) (AudioBitrateState.scale40 * audioState.maxBitrate),
			        audioState.minBitrate);
			break;
		case 50:
			audioState.targetBitrate = Math.max((int) (AudioBitrateState.scale50 * audioState.maxBitrate),
			        audioState.minBitrate);
			break;
		default:
			audioState.targetBitrate = Math.max((int) (AudioBitrateState.scaleDefault * audioState.maxBitrate),
			        audioState.minBitrate);
			break;
		}

		notifyChange(false, true, false);
	}

	public final synchronized void setVideoQualityLevel(int level) {

		// Levels outside 1 to 4 keep the current percentages but still notify.
		switch (level) {
		case 1:
		case 2:
		case 3:
			videoState.minPercent = 40;
			videoState.maxPercent = 80;
			break;
		case 4:
			videoState.minPercent = 60;
			videoState.maxPercent = 90;
			break;
		default:
			break;
		}

		notifyChange(false, false, true);
	}

	public final synchronized void setVideoMaxBitrate(int bitrate) {
		Trace.logInfo("Controller_J", "update video max bitrate : " + bitrate);
		// Clamps to 102400 to 5242880. The stored value is then above zero, so
		// getVideoBitrateRange uses it instead of the resolution-based limit.
		if (bitrate > 5 * 1024 * 1024) {
			bitrate = 5 * 1024 * 1024;
			Trace.logInfo("Controller_J", "Too large, limit video max bitrate to default");
		}

		if (bitrate < 100 * 1024) {
			bitrate = 100 * 1024;
			Trace.logInfo("Controller_J", "Too small, limit video max bitrate to default");
		}

		videoState.fixedBitrate = bitrate;
		notifyChange(false, false, true);
	}

	public final synchronized void setVideoSize(int w, int h) {

		// Taken before the size changes so listeners hear only of a change in resolution level.
		int videoLevel = videoState.getVideoLevel();

		// The check runs before any field is written.
		Preconditions.checkArgument(w * h > 0);
		videoState.width = w;
		videoState.height = h;

		if (videoLevel != videoState.getVideoLevel()) {
			notifyChange(false, false, true);
		}
	}

	private void notifyChange(final boolean net, final boolean audio, final boolean video) {
		Trace.logInfo("Controller_J", "notifyChange [net:" + net + ", audio:" + audio + ", video:" + video + "]");
		synchronized (lock) {
			// Copying under the lock lets registerListener run during delivery; a listener removed
			// after this point still gets this notification.
			final Set<ChangeListener> snapshot = new HashSet<>(listeners);
			if (!snapshot.isEmpty()) {
				// Runs later on the main thread, after the synchronized caller has returned.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						for (ChangeListener l : snapshot) {
							l.onBitrateChanged(net, audio, video);
						}
					}
				});
			}
		}
	}

	public final synchronized void reset() {
		synchronized (lock) {
			listeners.clear();
		}
		NetworkMonitor.removeListener(this);
		// Holders of the old reference keep its state; getInstance then creates a fresh controller
		// with default states.
		instance = null;
	}

	/**
	 * Get video range
	 */
	public final synchronized BitrateRange getVideoBitrateRange() {
		int max;
		// Base maximum by resolution level; unknown levels get the level-5 value.
		switch (EncodingPolicy.getResolutionLevel(videoState.width, videoState.height)) {
		case 1:
			max = 200 * 1000;
			break;
		case 2:
			max = 350 * 1000;
			break;
		case 3:
			max = 550 * 1000;
			break;
		case 4:
			max = 800 * 1000;
			break;
		case 5:
			max = 1500 * 1000;
			break;
		default:
			max = 1500 * 1000;
			break;
		}

		Preconditions.checkArgument(max > 0);
		int adjust = max;
		// Video level 1 keeps 80% and level 2 keeps 90%, while level 3 keeps the full value; e.g.
		// resolution level 3 at video level 2 gives 550000 × 90 / 100 = 495000.
		switch (videoState.level) {
		case 1:
			adjust = max * 80 / 100;
			break;
		case 2:
			adjust = max * 90 / 100;
			break;
		}

		// A bitrate set through setVideoMaxBitrate replaces the resolution-based limit.
		int netLimit = videoState.fixedBitrate > 0 ? videoState.fixedBitrate : adjust;
		RtcConfig.CodecBitrate bitrate = null;

		// Picks the configured entry for the current network: level 1 cellular, 2 wifi, 3
		// ethernet.
		switch (videoState.level) {
		case 1:
			bitrate = videoState.cellularBitrate;
			break;
		case 2:
			bitrate = videoState.wifiBitrate;
			break;
		case 3:
			bitrate = videoState.ethernetBitrate;
			break;
		}

		if (bitrate != null) {
			// 0: use the configured value, 1: cap at it, 2: raise to it
			switch (bitrate.operation) {
			case 0:
				netLimit = bitrate.value;
				break;
			case 1:
				netLimit = Math.min(netLimit, bitrate.value);
				break;
			case 2:
				netLimit = Math.max(netLimit, bitrate.value);
				break;
			default:
				break;
			}
		}

		// Continuing the example with 40 and 80 percent: min = 198000, init = 396000, max =
		// 495000.
		int larger = netLimit;
		larger = larger * videoState.maxPercent / 100;
		int smaller = netLimit;
		smaller = smaller * videoState.minPercent / 100;
		// Keeps init at or above min if maxPercent is below minPercent, so the BitrateRange check
		// holds.
		larger = larger < smaller ? smaller : larger;
		// Arguments are (min, init, max), so the upper percentage becomes the initial value and
		// netLimit the maximum.
		return new BitrateRange(smaller, larger, netLimit);
	}

	/**
	 * Get audio range
	 */
	public final synchronized BitrateRange getAudioBitrateRange() {
		// The target lies between the bounds because each scale shown is at most 1 and the target
		// is floored at minBitrate.
		return new BitrateRange(audioState.minBitrate, audioState.targetBitrate, audioState.maxBitrate);
	}

	/**
	 * Get the audio bitrate's down weight.
	 */
	public final synchronized int getAudioDownWeight() {
		return audioState.downWeight;
	}

	/**
	 * Get the audio bitrate's up weight.
	 */
	public final synchronized int getAudioUpWeight() {
		return audioState.upWeight;
	}

	/**
	 * Get bandwidth threshold for net judgement.
	 */
	public final synchronized int getBandwidthThreshold() {
		return netThresholds.bandwidthThreshold;
	}

	/**
	 * Get packet loss threshold for net judgement.
	 */
	public final synchronized int getPacketLossThreshold() {
		return netThresholds.packetLossThreshold;
	}

	/**
	 * Get min limit of active probing, which matches for current net level.
	 */
	public final synchronized int getActiveRttMin() {
		return netThresholds.activeRttMin;
	}

	/**
	 * Get max limit of active probing, which matches for current net level.
	 */
	public final synchronized int getActiveRttMax() {
		return netThresholds.activeRttMax;
	}

	/**
	 * Get current net type.
	 */
	public final synchronized int getNetworkType() {
		// One of the codes set by NetThresholds.setLevel: 2, 12, 1, 11 or 0.
		return netThresholds.networkType;
	}

	/**
	 * Get video level.
	 */
	public final synchronized int getVideoLevel() {
		return videoState.getVideoLevel();
	}
}
