/*
 * Decides how the phone screen is blanked during a call, and when. At construction it uses
 * reflection to check whether PowerManager supports a proximity screen-off wake lock. If it does,
 * it creates that lock; if not, it looks up the raw proximity sensor instead. Orientation
 * callbacks from ProximityScreenController then either acquire the lock or release it. Sensor
 * readings report near or far through ProximityListener.setScreenOff. On Lollipop and later, an
 * inner DisplayListener passes default-display on/off changes back to that controller.
 */
package com.netease.nrtc.voice.device.proximity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.utility.device.ApiLevelChecker;
import com.netease.nrtc.voice.device.proximity.ProximityScreenController.ProximityCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CallProximityManager implements ProximityCallback, SensorEventListener {
    private static final String TAG = "CallProximityManager";

    /**
     * Looked up only when no proximity wake lock could be created, so it stays null on devices
     * with native support.
     */
    public  Sensor proximitySensor;
    public  SensorManager sensorManager;
    private  PowerManager powerManager;
    /**
     * Made non-reference-counted in the constructor, so a single release undoes any number of
     * acquires.
     */
    private  PowerManager.WakeLock wakeLock;
    private int orientation;
    public boolean tracking = false;
    public boolean sensorRegistered = false;
    public boolean wakeLockHelperEnabled = false;
    /**
     * While true, the next sensor event is ignored and this flag is cleared, so the first reading
     * after construction never changes the screen.
     */
    public boolean initialEvent = true;
    public boolean callActive = false;
    public ProximityScreenController wakeLockHelper;
    public DisplayListener displayListener;
    private ProximityListener listener = null;

    /**
     * Supplies whether a call is active and receives screen off/on requests; every use of it in
     * this class is null-guarded.
     */
    interface ProximityListener {
        boolean isCallActive();
        void setScreenOff(boolean off);
    }

    CallProximityManager(Context context, ProximityListener listener){
        Trace.logDebug(TAG, "CallProximityManager ctor");
        this.listener = listener;

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLockHelper = new ProximityScreenController(context, this);

        // DisplayManager.DisplayListener exists only from API 21, so displayListener stays null on
        // older releases.
        if(ApiLevelChecker.isAtLeast(Build.VERSION_CODES.LOLLIPOP)){
            displayListener = new DisplayListener((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE));
        }

        if(powerManager != null ){
            try {
                //check if we can use the native proximity sensor
                boolean native_proximity_supported = false;
                // The wake-lock level is read by reflection; if the field is missing, the
                // exception skips creating a lock and the sensor fallback is used.
                Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                int flags = (Integer) field.get(null);

                if (ApiLevelChecker.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)){
                    Method isWakeLockLevelSupportedMethod = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported",int.class);
                    native_proximity_supported = (Boolean)isWakeLockLevelSupportedMethod.invoke(powerManager,flags);
                    Trace.logDebug(TAG,"Use 4.2 detection way for proximity sensor detection. Result is " + native_proximity_supported);
                } else {
                    Method getSupportedWakeLockFlagsMethod = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                    int supportedFlags = (Integer)getSupportedWakeLockFlagsMethod.invoke(powerManager);
                    Trace.logDebug(TAG,"Proximity flags supported : " +supportedFlags );
                    // This is a bitmask test: if flags had bit 5 set and supportedFlags had bits 0
                    // and 5, the AND is nonzero and the native lock counts as supported.
                    native_proximity_supported = (supportedFlags & flags)!=0;
                }

                if (native_proximity_supported){
                    Trace.logDebug(TAG,"We can use native screen locker !!");
                    wakeLock = powerManager.newWakeLock(flags, "com.netease.nrtc.CallProximity");
                    wakeLock.setReferenceCounted(false);
                }
            } catch (Exception e) {
                Trace.logInfo(TAG, "Impossible to get power manager supported wake lock flags ");
            }

            //检测WakeLock.release方法
            if(releaseMethod == null){
                try {
                    // The release(int) overload is cached in a static field shared by all
                    // instances; if the lookup fails, releaseWakeLock falls back to plain
                    // release().
                    releaseMethod = wakeLock.getClass().getDeclaredMethod("release",int.class);
                } catch (Exception e) {
                    Trace.logInfo(TAG, "Impossible to get power manager release with it");
                }
            }
        }

        // The sensor path is chosen only when the native lock was unsupported or detection threw.
        if (wakeLock == null) {
            // use the sensor
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        // Only ORIENTATION_LANDSCAPE counts as horizontal; portrait and undefined both allow the
        // screen to be turned off.
        boolean isHorizontal =  this.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean activeForCall = false;
        if (listener!=null){
            activeForCall = listener.isCallActive();
        }
        Trace.logDebug(TAG,"Horizontal : "+isHorizontal+ " and activate for calls "+ activeForCall);
        // The screen is blanked only while the listener reports an active call and the device is
        // not in landscape.
        if( activeForCall && (!isHorizontal)){
             // Check whether wakelock has already been obtained.
             if ((wakeLock != null) && !wakeLock.isHeld()) {
                 // Acquiring lets the platform turn the screen off itself whenever the proximity
                 // sensor is covered.
                 wakeLock.acquire();
             }
             if(listener!=null){
                 listener.setScreenOff(true);
             }
         }else {
             // In portrait the lock is released with releaseFlag (1, wait for no proximity) through
             // the int overload, in landscape with 0; the screen is always reported on again.
             releaseWakeLock(isHorizontal?0:releaseFlag);
        }
    }

    private int releaseFlag = 1;
    private static  Method releaseMethod ;
    /**
     * Releases a held lock through release(int) with the given flag, or through release() if that
     * call is unavailable or throws. setScreenOff(false) is sent to the listener even when no lock
     * was held.
     */
    final void releaseWakeLock(int flag) {
        if (wakeLock != null && wakeLock.isHeld()) {
            boolean success = false;
            if (releaseMethod!=null) {
                try {
                    releaseMethod.invoke(wakeLock,flag);
                    success = true;
                } catch (Exception e) {
                    Trace.logInfo(TAG,"Error calling new release method "+e);
                }
            }
            if (!success) {
                wakeLock.release();
            }
        }
        if( listener!=null){
            listener.setScreenOff(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no implementation required
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings act only while tracking is set and the initial event has already been skipped.
        if (tracking && !initialEvent) {
            float distance = event.values[0];
            // Near means nonnegative, under 5 and under the sensor's maximum range. For example,
            // 3.0 with range 5.0 is near, 5.0 is far, and 3.0 with range 1.0 is far.
            boolean isNear = (distance >= 0 && distance < 5.0f && distance < event.sensor.getMaximumRange());
            Trace.logDebug(TAG, "Distance is now " + distance);

            boolean activeCall = false;
            if( listener!=null){
                activeCall = listener.isCallActive();
            }
            // A near reading blanks the screen only during an active call; every other reading
            // asks for the screen on.
            if (activeCall && isNear){
                if( listener!=null)
                    listener.setScreenOff(true);
            }else {
                if( listener!=null)
                    listener.setScreenOff(false);
            }
        }
        // Cleared even while tracking is off, so only the first event ever received is dropped.
        if (initialEvent) {
            initialEvent = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final class DisplayListener implements DisplayManager.DisplayListener {
        /**
         * Starts true, so the first change forwarded is the display going off.
         */
        private boolean displayOn = true;
        public  DisplayManager displayManager;

        DisplayListener(DisplayManager displayManager){
            Trace.logDebug(TAG,"ProximityDisplayListener ctor");
            this.displayManager = displayManager;
        }

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (displayId == Display.DEFAULT_DISPLAY){
                Display display = displayManager.getDisplay(displayId);
                // Any state other than STATE_OFF, for example dozing, counts as on.
                boolean isDisplayOn = display.getState() != Display.STATE_OFF;
                // Only transitions are passed to wakeLockHelper; repeated callbacks with the same
                // state are ignored.
                if (isDisplayOn != displayOn) {
                    displayOn = isDisplayOn;
                    Trace.logInfo(TAG, "isDisplayOn: " + displayOn);
                    wakeLockHelper.setDisplayOn(displayOn);
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }
    }
}
