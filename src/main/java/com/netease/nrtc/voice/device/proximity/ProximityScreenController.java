package com.netease.nrtc.voice.device.proximity;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

/**
 * While enabled, tells its callback the screen orientation at once and whenever it changes, so the
 * proximity wake lock follows how the phone is held.
 */
public final class ProximityScreenController implements ComponentCallbacks {

    public interface ProximityCallback {
        /**
         * @param orientation a Configuration.ORIENTATION_* value
         */
        void onOrientationChanged(int orientation);
    }

    private final Context context;
    private final ProximityCallback callback;
    private boolean enabled;
    private boolean displayOn = true;

    public ProximityScreenController(Context context, ProximityCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    public synchronized void setEnabled(boolean enabled) {
        // Repeating the same value does nothing, so the callbacks are registered at most once.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            context.registerComponentCallbacks(this);
            // The current orientation is reported at once, without waiting for a change.
            report(context.getResources().getConfiguration());
        } else {
            context.unregisterComponentCallbacks(this);
        }
    }

    /**
     * The orientation is told again when the display comes back on.
     */
    public synchronized void setDisplayOn(boolean on) {
        // Only an off-to-on transition reports. displayOn starts true, so a first
        // setDisplayOn(true) stays silent.
        boolean turnedOn = on && !displayOn;
        displayOn = on;
        if (turnedOn && enabled) {
            report(context.getResources().getConfiguration());
        }
    }

    private void report(Configuration configuration) {
        callback.onOrientationChanged(configuration.orientation);
    }

    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        // This runs on the main thread and shares enabled with the synchronized setters.
        if (enabled) {
            report(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
    }
}
