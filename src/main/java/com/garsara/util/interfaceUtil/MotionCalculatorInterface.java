/*
 * Callback for handing raw sensor events to a listener.
 */
package com.garsara.util.interfaceUtil;

import android.hardware.SensorEvent;

public interface MotionCalculatorInterface {
    void onNewMotionEventArrived(SensorEvent sensorEvent);
}
