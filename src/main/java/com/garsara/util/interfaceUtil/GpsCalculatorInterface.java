/*
 * Callback for handing position updates to a listener, from either an NMEA event or an Android
 * location.
 */
package com.garsara.util.interfaceUtil;

import android.location.Location;

import net.sf.marineapi.provider.event.PositionEvent;

public interface GpsCalculatorInterface {

    void onNewPositionEventArrived(PositionEvent positionEvent);

    void onNewAndroidPositionArrived(Location locationAndroid);
}
