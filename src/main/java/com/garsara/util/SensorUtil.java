/*
 * Keeps one shared listener for the ambient temperature sensor. It is registered once, when the
 * first getInstance call builds it, and this class never unregisters it. Each sensor event
 * overwrites the cached reading that getmCurrentTemp returns, and that value is 0 until the first
 * event arrives.
 */
package com.garsara.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorUtil implements SensorEventListener {
    private static SensorUtil instance;
    private SensorManager mSensorManager;
    private Sensor mTempSensor;
    private float mCurrentTemp = 0;

    private Context mContext;

    private SensorUtil() {
        mContext = ContextUtil.getInstance().getContext();

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor gives null on devices without this sensor; registration then fails, no
        // events arrive, and the reading stays 0.
        mTempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        mSensorManager.registerListener(this, mTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static SensorUtil getInstance() {
        if (instance == null) {
            instance = new SensorUtil();
        }

        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For an ambient temperature event, values[0] is in degrees Celsius.
        float temp = event.values[0];
        Log.i("sensor", "sensor temp = " + temp);
        mCurrentTemp = temp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public float getmCurrentTemp() {
        return mCurrentTemp;
    }

}
