/*
 * Turns device sensor readings into a compass heading in degrees and hands it to a FloatCallback.
 * start() registers either the orientation sensor or the accelerometer and magnetometer pair.
 * onSensorChanged then reads the azimuth directly or derives it from the latest pair of vectors
 * through a rotation matrix. Each heading goes through updateHeading, which eases it toward the
 * last reported heading with smoothAngle and fires the callback only on a large enough move.
 * Nothing is reported until start has supplied a callback, and stop clears it and unregisters
 * whatever start registered.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.norbelix.mobile.lbs.tracking.AngleUtil;
import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.util.List;

class CompassSensorListener implements SensorEventListener {
	private SensorManager sensorManager;
	private FloatCallback callback = null;

	private Sensor accelerometer;
	private Sensor magnetometer;

	/**
	 * Each event of one type overwrites only its own array, so every fused heading pairs the
	 * newest reading of one sensor with the most recent reading of the other.
	 */
	private float[] accelerometerValues = new float[3];
	private float[] magnetometerValues = new float[3];
	/**
	 * Sixteen entries is the 4x4 form that SensorManager.getRotationMatrix and getOrientation also
	 * accept; the inclination matrix stays null, so it is never computed.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] inclinationMatrix = null;
	private float[] orientationValues = new float[3];

	/**
	 * Fraction of the wrapped gap applied per reading in smoothAngle. With 0.3 and the 3 degree
	 * gate in updateHeading, a reading must lie at least 10 degrees from the stored heading to be
	 * reported.
	 */
	private float smoothingFactor = 0.3f;
    /**
     * Smoothed heading in 0..360 as of the last callback; it starts at 0 and changes only when a
     * callback fires.
     */
    protected float currentHeading = 0;
    private Sensor orientationSensor;
    /**
     * registerListener reads this as microseconds, so events come about once per second; it only
     * affects registrations made by a later start.
     */
    public int samplingPeriod = 1000000;

    public CompassSensorListener(Context context) {
		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

    private boolean registered = false;
    public void start(FloatCallback callback) {
		// The callback is replaced even when already registered, so a second start only swaps the
		// receiver without registering the sensors twice.
		this.callback = callback;
        if (registered) {
            return;
        }
        try {
            //打印手机所有传感器
            if (LbsLog.enabled) {
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                for (Sensor sensor : sensors) {
                    String info = "\n  设备名称：" + sensor.getName()
                            + "\n  设备版本：" + sensor.getVersion()
                            + "\n  供应商：" + sensor.getVendor()
                            + "\n";
                    switch (sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            Log.d("qhLocation", sensor.getType() + " 加速度传感器accelerometer" + info);
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            Log.d("qhLocation", sensor.getType() + " 电磁场传感器magnetic field" + info);
                            break;
                        case Sensor.TYPE_ORIENTATION:
                            Log.d("qhLocation", sensor.getType() + " 方向传感器orientation" + info);
                            break;
                        case Sensor.TYPE_GYROSCOPE:
                            Log.d("qhLocation", sensor.getType() + " 陀螺仪传感器gyroscope" + info);
                            break;
                        case Sensor.TYPE_LIGHT:
                            Log.d("qhLocation", sensor.getType() + " 环境光线传感器light" + info);
                            break;
                        case Sensor.TYPE_PRESSURE:
                            Log.d("qhLocation", sensor.getType() + " 压力传感器pressure" + info);
                            break;
                        case Sensor.TYPE_TEMPERATURE:
                            Log.d("qhLocation", sensor.getType() + " 温度传感器temperature" + info);
                            break;
                        case Sensor.TYPE_PROXIMITY:
                            Log.d("qhLocation", sensor.getType() + " 距离传感器proximity" + info);
                            break;
                        case Sensor.TYPE_GRAVITY:
                            Log.d("qhLocation", sensor.getType() + " 重力传感器gravity" + info);
                            break;
                        case Sensor.TYPE_LINEAR_ACCELERATION:
                            Log.d("qhLocation", sensor.getType() + " 线性加速度传感器linear_accelerometer" + info);
                            break;
                        case Sensor.TYPE_ROTATION_VECTOR:
                            Log.d("qhLocation", sensor.getType() + " 旋转矢量传感器rotation_vector" + info);
                            break;
                        case Sensor.TYPE_RELATIVE_HUMIDITY:
                            Log.d("qhLocation", sensor.getType() + " 湿度传感器relative_humidity" + info);
                            break;
                        case Sensor.TYPE_AMBIENT_TEMPERATURE:
                            Log.d("qhLocation", sensor.getType() + " 温度传感器temperature" + info);
                            break;
                        default:
                            Log.d("qhLocation", sensor.getType() + " 未知传感器" + info);
                            break;
                    }
                }
            }

            //有没有方向传感器，有的话，直接用这个
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            // Only one of the two paths is registered, and its sensors are kept in fields so stop
            // can unregister exactly those.
            if (sensors != null && sensors.size() > 0) {
                orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                sensorManager.registerListener(this, orientationSensor, samplingPeriod);
            } else {
                accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                this.sensorManager.registerListener(this, this.accelerometer, samplingPeriod);
                this.sensorManager.registerListener(this, this.magnetometer, samplingPeriod);
            }
            // Set only after registration succeeded; if anything above throws, the flag stays
            // false and a later start tries again.
            registered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void stop() {
        // A null callback means start never ran or stop already did, so a repeated stop does
        // nothing.
        if (callback == null) {
            return;
        }
        try {
            callback = null;
            if (this.accelerometer != null) {
                this.sensorManager.unregisterListener(this, this.accelerometer);
            }
            if (this.magnetometer != null) {
                this.sensorManager.unregisterListener(this, this.magnetometer);
            }
            if (orientationSensor != null) {
                this.sensorManager.unregisterListener(this, orientationSensor);
            }
            registered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

    // Reports the raw heading only when the smoothed heading moved by at least 3 degrees.
    private void updateHeading(float heading) {
        if (callback == null)
            return;
        // Example: stored 0, reading 5 gives smoothed 1.5, so it is ignored and the stored value
        // stays 0. A reading of 20 gives smoothed 6, which is stored while 20 is reported.
        float smoothedHeading = smoothAngle(currentHeading, heading);
        // Wrapping keeps the step within -180..180, so a move across north, such as 359 to 1,
        // counts as 2 degrees rather than -358.
        float diff = smoothedHeading - currentHeading;
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        if (Math.abs(diff) < 3)
            return;
        currentHeading = smoothedHeading;
        callback.onValueChanged(heading);
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
        // Events that carry an accuracy of -1 are dropped before any stored vector or heading
        // changes.
        if (event.accuracy == -1) {
            return;
        }
        int type = event.sensor.getType();
        // The orientation sensor's first value is already an azimuth in degrees, so the
        // rotation-matrix step is skipped.
        if (type == Sensor.TYPE_ORIENTATION) {
            updateHeading(event.values[0]);
            return;
        }
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerValues[0] = event.values[0];
                accelerometerValues[1] = event.values[1];
                accelerometerValues[2] = event.values[2];
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetometerValues[0] = event.values[0];
                magnetometerValues[1] = event.values[1];
                magnetometerValues[2] = event.values[2];
                break;
            default:
                return;
        }
        if (accelerometerValues == null || magnetometerValues == null)
            return;
        // When getRotationMatrix returns false it could not build a matrix from the two vectors,
        // and this event yields no heading.
        if (SensorManager.getRotationMatrix(rotationMatrix,inclinationMatrix,accelerometerValues, magnetometerValues)) {
            SensorManager.getOrientation(rotationMatrix, orientationValues);
            // getOrientation puts the azimuth in radians at index 0. It passes through
            // AngleUtil.normalizeAngle before the conversion to degrees.
            float heading = (float)Math.toDegrees(AngleUtil.normalizeAngle(orientationValues[0]));
            updateHeading(heading);
        }
	}

    protected float smoothAngle(float oldAngle, float newAngle) {
        // Taking the shorter way round makes the step toward the new angle at most 180 degrees in
        // either direction.
        float diff = newAngle - oldAngle;
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        // Java's % keeps the sign, so a negative result is shifted up. Old 2 and new 350 give a
        // diff of -12 and 2 - 3.6 = -1.6, which becomes 358.4. Old 350 and new 10 give a diff of
        // 20 and a result of 356.
        float result = (diff * smoothingFactor + oldAngle) % 360;
        if (result < 0)
            result += 360;
        return result;
    }
}
