/*
 * Turns accelerometer readings into a screen rotation index from 0 to 3 and reports each change
 * through onOrientationChanged. The constructor looks up the accelerometer and, when one exists,
 * builds an AccelerometerOrientation callback. Each sensor event is low-pass filtered, its tilt
 * angle is recorded in a 200-slot ring history, and a candidate quadrant is derived from it. The
 * candidate becomes the reported orientation only after it has held for a while. Per-event state
 * changes under lock, while the subclass callback runs after the lock is released, and the
 * reported value is kept in lastOrientation for later hysteresis checks.
 */
package com.netease.nrtc.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public abstract class OrientationListener {

    /**
     * 传感器管理器
     */
    public SensorManager sensorManager;
    /**
     * Sensor对象
     */
    public Sensor sensor;
    /**
     * 传感器回调
     */
    public SensorCallback listener;

    public boolean enabled;
    /**
     * 构造时传入的handler
     */
    public Handler handler;
    /**
     * 传感器数据获取频率
     */
    public int sensorDelay;
    /**
     * 保护方向状态的同步锁
     */
    public final Object lock;

    /**
     * Last value passed to onOrientationChanged; -1 until the first report, which disables the
     * hysteresis checks in onSensorChanged. It is written outside the lock.
     */
    int lastOrientation = -1;

    /**
     * 构造方法，获取加速度传感器并创建对应的回调
     * @param context 上下文环境，用于初始化sensor manager
     * @param handler 保存的handler
     */
    public OrientationListener(Context context, Handler handler) {
        lock = new Object();
        this.handler = handler;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorDelay = SensorManager.SENSOR_DELAY_UI;
        if (this.listener == null) {
            this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer, sensor is null and listener stays null.
            if (this.sensor != null) {
                this.listener = new AccelerometerOrientation();
            }
        }
    }

    /**
     * 抽象的方法，由用户实现，会在旋转状态变化时调用
     * @param rotation 0 到 3 的方向序号
     */
    public abstract void onOrientationChanged(int rotation);

    /**
     * 抽象的传感器回调
     */
    public abstract class SensorCallback implements SensorEventListener {
        SensorCallback() {}

        /**
         * AccelerometerOrientation also calls this itself whenever the event stream breaks, so it
         * must leave the callback ready for the next event.
         */
        public abstract void reset();
    }

    final class AccelerometerOrientation extends SensorCallback {

        /**
         * Size of the angle/time ring buffer; one slot holds the Long.MIN_VALUE end marker,
         * leaving room for 199 readings.
         */
        private static final int NUM_CYCLE = 200;
        /**
         * Time constant in milliseconds of the low-pass filter: alpha = interval / (interval +
         * 200).
         */
        private static final float CYCLE_PERIOD = 200f;
        /**
         * One second in nanoseconds, the unit of SensorEvent.timestamp; a larger gap between
         * events restarts the filter.
         */
        private static final long NANO_SECOND = 1000_000_000;
        private static final float RAD_TO_DEG = (float)(180d / Math.PI);

        /**
         * Acceleration magnitudes outside [G_MIN, G_MAX] count as the device being moved.
         */
        private static final float G_MIN = 5.80665f;
        /**
         * The bounds are standard gravity, 9.80665, minus and plus 4 m/s².
         */
        private static final float G_MAX = 13.80665f;

        /**
         * Allowed tilt angle range {min, max} for each of the four orientations.
         */
        private final int[][] RANGE =
                {{-25, 70}, {-25, 65}, {-25, 60}, {-25, 65},};
        /**
         * A rotation has happened when the angle increases by 20 degrees within 300 ms
         */
        private static final float INC_ANGLE = 20f;
        private static final long INC_TIME = 300_000_000L;

        /**
         * smoothed x, y, z
         */
        private float smoothedX, smoothedY, smoothedZ;

        /**
         * history of tilt angle and timestamp
         */
        private float[] angleHistory = new float[NUM_CYCLE];
        /**
         * A timeHistory slot holding Long.MIN_VALUE marks the end of valid history for the
         * backward walks.
         */
        private long[] timeHistory = new long[NUM_CYCLE];

        /**
         * last timestamp
         */
        private long lastTimestamp;

        /**
         * movement state, tilt state and rotate state with their timestamps
         */
        private long stableTime;
        /**
         * stable is set for events whose acceleration magnitude lies outside [G_MIN, G_MAX];
         * stableTime keeps the last such event time, and the update gate waits 500 ms after it.
         */
        private boolean stable;
        private long tiltTime;
        /**
         * tiltDetected marks an event where the tilt stayed at 80 degrees or more for a full
         * second; tiltTime blocks updates for 500 ms after it.
         */
        private boolean tiltDetected;
        private long rotateTime;
        /**
         * rotateDetected marks a rise of 20 degrees within 300 ms; rotateTime blocks updates for
         * 300 ms after it.
         */
        private boolean rotateDetected;

        /**
         * next write index of angle/time history
         */
        private int historyIndex;

        /**
         * orientation state and locked;
         */
        private int orientation;
        /**
         * Set at a tilt of -40 degrees or less and cleared at -15 or more; in between it keeps its
         * value, and while set no candidate is kept.
         */
        private boolean locked;

        /**
         * pending orientation
         */
        private int pendingOrientation;
        /**
         * Event time when pendingOrientation last changed value; the candidate must hold 40 ms
         * from here before it is reported.
         */
        private long pendingSince;

        public AccelerometerOrientation() {
            super();
        }

        /**
         * Called to reset all the states
         */
        @Override
        public final void reset() {
            // Long.MIN_VALUE times let every time >= x + delay check in the update gate pass,
            // because adding the delay to Long.MIN_VALUE stays far below any real timestamp.
            lastTimestamp = Long.MIN_VALUE;
            orientation = -1;
            tiltTime = Long.MIN_VALUE;
            tiltDetected = false;
            rotateTime = Long.MIN_VALUE;
            rotateDetected = false;
            stableTime = Long.MIN_VALUE;
            stable = false;
            locked = false;
            clearPending();
            // Marks slot 0 as the end of history and starts writing at slot 1, so the backward
            // walks see no readings from before the reset.
            timeHistory[0] = Long.MIN_VALUE;
            historyIndex = 1;
        }

        /**
         * reset pending orientation
         */
        private void clearPending() {
            pendingOrientation = -1;
            pendingSince = Long.MIN_VALUE;
        }

        /*
         * get previous index, used for angle/time history.
         */
        private int previousValidIndex(int index) {

            // Wraps from slot 0 back to slot 199.
            if (index == 0) {
                index = NUM_CYCLE;
            }

            final int prevIndex = index - 1;

            // Returns -1 at the end marker, which stops both backward walks in onSensorChanged.
            if (timeHistory[prevIndex] != Long.MIN_VALUE) {
                return prevIndex;
            }

            return -1;
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public final void onSensorChanged(SensorEvent event) {
            int oldOrientation;
            int newOrientation;
            synchronized (OrientationListener.this.lock) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long time = event.timestamp;
                // Gap since the previous event in milliseconds, e.g. 20 for events 20,000,000 ns
                // apart.
                float interval = (time - this.lastTimestamp) * 1e-6f;
                // The filter restarts when timestamps go backwards, when more than one second has
                // passed, or on an all-zero reading; the raw reading then becomes the smoothed
                // value and the rest of the analysis is skipped for this event.
                boolean reset = time < this.lastTimestamp
                        || time > this.lastTimestamp + NANO_SECOND
                        || (x == 0 && y == 0 && z == 0);
                if (!reset){
                    // Exponential smoothing: a 20 ms gap gives alpha = 20 / 220 ≈ 0.09, so the
                    // smoothed value moves about 9% of the way toward the new reading.
                    float alpha = interval / (interval + CYCLE_PERIOD);
                    x = this.smoothedX + alpha * (x - this.smoothedX);
                    y = this.smoothedY + alpha * (y - this.smoothedY);
                    z = this.smoothedZ + alpha * (z - this.smoothedZ);
                } else {
                    // Clears the flags, the candidate and the reported orientation, and empties
                    // the history.
                    this.reset();
                }

                lastTimestamp = time;
                smoothedX = x;
                smoothedY = y;
                smoothedZ = z;

                // Locals shadow the fields so each event stores fresh flags; on a reset event all
                // three are stored as false.
                boolean stable = false;
                boolean tiltDetected = false;
                boolean rotateDetected = false;

                if (!reset) {
                    float magnitude =(float) Math.sqrt(x * x + y * y + z * z);
                    // A magnitude under 1 m/s², as in free fall, gives no usable direction, so the
                    // candidate is dropped.
                    if (magnitude < 1.0f) {
                        clearPending();
                    } else {
                        if (magnitude < G_MIN || magnitude > G_MAX) {
                            stable = true;
                            stableTime = time;
                        }
                        //The smoothed tilt angle
                        long arcVal = Math.round(RAD_TO_DEG * Math.asin(z / magnitude));
                        // Degrees of the screen normal above the horizontal: 90 lying face up, 0
                        // standing upright; e.g. z = 4.9 with magnitude 9.8 gives asin(0.5) = 30.
                        float tiltAngle = (float)arcVal;

                        // first get the tilt angle, then update history
                        this.angleHistory[this.historyIndex] = tiltAngle;
                        this.timeHistory[this.historyIndex] = time;
                        this.historyIndex = (this.historyIndex + 1) % NUM_CYCLE;
                        // Writes the end marker into the next slot, which held the oldest reading,
                        // so backward walks never reach stale data.
                        this.timeHistory[this.historyIndex] = Long.MIN_VALUE;

                        // full tilt backward: remember tilt time

                        int index = this.historyIndex;
                        boolean recentlyTilted = false;
                        // Walks back from the newest reading: any reading under 80 degrees ends
                        // with false, while reaching one at least a second old, with all newer
                        // ones at 80 or more, ends with true, meaning the device has lain nearly
                        // flat for a full second.
                        while (true) {
                            index = previousValidIndex(index);
                            if (index < 0
                                    || this.angleHistory[index] < 80) {
                                recentlyTilted = false;
                                break;
                            }
                            if (this.timeHistory[index] + NANO_SECOND <= time) {
                                recentlyTilted = true;
                                break;
                            }
                        }
                        if (recentlyTilted) {
                            tiltDetected = true;
                            tiltTime = time;
                        }
                        // rotation backward: remember rotate time

                        index = historyIndex;
                        boolean recentlyRotated = false;
                        // Looks only at readings from the last 300 ms; one at least 20 degrees
                        // below the current angle, e.g. 10 degrees 250 ms ago against 35 now,
                        // flags a rotation. The newest entry is the current angle itself and never
                        // matches.
                        while (true) {
                            index = previousValidIndex(index);
                            if (index < 0
                                    || this.timeHistory[index] + INC_TIME < time) {
                                recentlyRotated = false;
                                break;
                            }
                            if (this.angleHistory[index] + INC_ANGLE <= tiltAngle) {
                                recentlyRotated = true;
                                break;
                            }
                        }
                        if (recentlyRotated) {
                            rotateDetected = true;
                            rotateTime = time;
                        }
                        // Lock when tilted to -40 degrees or below, unlock again at -15 or above.
                        if (tiltAngle <= -40) {
                            this.locked = true;
                        } else if (tiltAngle >= -15) {
                            this.locked = false;
                        }

                        // Tilts beyond 80 degrees either way, or the locked state, give no
                        // orientation.
                        if (locked || ((int) Math.abs(tiltAngle)) > 80) {
                            clearPending();
                        } else {
                            // Rotation angle of the gravity vector in the x/y plane, normalised to
                            // [0, 360).
                            long raw = Math.round(-RAD_TO_DEG * Math.atan2(-x, y));
                            int angle = (int) raw;
                            if (angle < 0) {
                                angle += 360;
                            }
                            // Rounds to the nearest multiple of 90: 100 gives 145 / 90 = 1, and
                            // 330 gives 375 / 90 = 4, which wraps to 0.
                            int quadrant = (angle + 45) / 90;
                            if (quadrant == 4) {
                                quadrant = 0;
                            }

                            // if tilt-based pitch angle is valid, then it's possible to update orientation.
                            if (((int)tiltAngle) >= RANGE[quadrant][0]
                                    && ((int)tiltAngle) <= RANGE[quadrant][1]) {
                                boolean canUpdate = true;
                                // Hysteresis around the last reported quadrant applies only after
                                // a first report.
                                if (OrientationListener.this.lastOrientation >= 0) {

                                    // clockwise rotation detection
                                    if (quadrant == OrientationListener.this.lastOrientation
                                            || quadrant == (OrientationListener.this.lastOrientation + 1) % 4) {
                                        // Entering the next clockwise quadrant needs 22 degrees
                                        // past the 45-degree boundary: with lastOrientation 0,
                                        // angle 60 is in quadrant 1 but under the threshold 67, so
                                        // the candidate is dropped, while 70 passes. For quadrant
                                        // 0 the threshold is 337, so 315 to 336 are blocked.
                                        final int threshold = quadrant * 90 - 45 + 22;
                                        if (quadrant == 0) {
                                            if (angle >= 315 && angle < threshold + 360) {
                                                canUpdate = false;
                                            }
                                        } else if (angle < threshold) {
                                            canUpdate = false;
                                        }
                                    }

                                    // counter-clockwise rotation detection
                                    if ((quadrant == OrientationListener.this.lastOrientation
                                            || quadrant == (OrientationListener.this.lastOrientation + 3) % 4)) {
                                        // Mirror of the clockwise check: with lastOrientation 1,
                                        // quadrant 0 is blocked for angles 24 to 45. When quadrant
                                        // equals lastOrientation both checks run, so only angles
                                        // within 23 degrees of its centre keep a candidate.
                                        final int threshold = quadrant * 90 + 45 - 22;
                                        if (quadrant == 0) {
                                            if (angle <= 45 && angle > threshold) {
                                                canUpdate = false;
                                            }
                                        } else if (angle > threshold) {
                                            canUpdate = false;
                                        }
                                    }
                                }

                                if (canUpdate) {
                                    // pendingSince moves only when the candidate changes, so
                                    // repeated readings of the same quadrant let the 40 ms hold
                                    // build up.
                                    if (this.pendingOrientation != quadrant) {
                                        this.pendingOrientation = quadrant;
                                        this.pendingSince = time;
                                    }
                                } else {
                                    clearPending();
                                }
                            } else {
                                // A tilt outside the quadrant's RANGE row drops the candidate;
                                // e.g. quadrant 2 accepts only -25 to 60.
                                clearPending();
                            }
                        }
                    }
                }
                this.tiltDetected = tiltDetected;
                this.rotateDetected = rotateDetected;
                this.stable = stable;

                oldOrientation = this.orientation;
                // With no candidate the orientation falls to -1, so a later candidate equal to
                // lastOrientation still counts as a change and is reported again.
                if (this.pendingOrientation >= 0) {
                    // The pending orientation must have lasted 40 ms, and the last tilt (500 ms),
                    // rotation (300 ms) and movement (500 ms) must be long enough ago.
                    boolean shouldUpdate = false;
                    if (time >= pendingSince + 40_000_000) {
                        if (time >= tiltTime + 500_000_000) {
                            if (time >= rotateTime + 300_000_000) {
                                if (time >= stableTime + 500_000_000) {
                                    shouldUpdate = true;
                                }
                            }
                        }
                    }
                    if (shouldUpdate) {
                        this.orientation = this.pendingOrientation;
                    }
                } else {
                    this.orientation = this.pendingOrientation;
                }
                newOrientation = this.orientation;
            }

            // Call back is executed out of the lock!
            if (newOrientation != oldOrientation && newOrientation >= 0){
                // Feeds the hysteresis checks of later events.
                lastOrientation = newOrientation;
                onOrientationChanged(newOrientation);
            }
        }
    }
}
