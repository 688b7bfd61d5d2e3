/*
 * Starts UpdateTokenService for every broadcast this receiver gets; the intent's action is not
 * checked, so any broadcast it is registered for triggers it.
 */
package com.quarono.cloudtime.cloudtimemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarono.cloudtime.cloudtimemanager.services.UpdateTokenService;

public class bootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context,UpdateTokenService.class);
        context.startService(startServiceIntent);
    }
}
