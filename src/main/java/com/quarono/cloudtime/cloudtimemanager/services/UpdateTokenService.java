/*
 * On each start command, builds a client for the firmware server's address, posts this device's
 * hardware id, package version, push token and id kind, and stops itself from either callback, so
 * the service lives only as long as that one post.
 */
package com.quarono.cloudtime.cloudtimemanager.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garsara.util.APKUtil;
import com.garsara.util.ContextUtil;
import com.garsara.util.FirmwareUtil;
import com.garsara.util.PhoneDeviceUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quarono.cloudtime.cloudtimemanager.dao.resultUpdateTokenDao;
import com.quarono.cloudtime.cloudtimemanager.http.APIService;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Started by bootReceiver: registers this device's push token with the server, then stops itself
 * when the server has answered or the post has failed.
 */
public class UpdateTokenService extends Service {
    public static final String TAG = "UpdateTokenService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set first because PhoneDeviceUtil and APKUtil, used just below, read this context when
        // they are first made.
        ContextUtil.getInstance().setContext(getApplicationContext());
        APIService service = new RestAdapter.Builder()
                .setEndpoint(FirmwareUtil.getServer())
                .build().create(APIService.class);
        PhoneDeviceUtil device = PhoneDeviceUtil.getInstance();
        // The last text part labels the id from getHWIden: "IMEI" when isHasIMEI is true,
        // otherwise "MAC".
        service.addFirebaseToken(device.getHWIden(),
                APKUtil.getInstance().getPackageVersion(getPackageName()),
                FirebaseInstanceId.getInstance().getToken(),
                device.isHasIMEI() ? "IMEI" : "MAC",
                new Callback<resultUpdateTokenDao>() {
                    @Override
                    public void success(resultUpdateTokenDao result, Response response) {
                        Log.d(TAG, "Token updated");
                        // Stopping in both callbacks ends the service whether the server answered
                        // or the post failed.
                        stopSelf();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "Token update failed : " + error.toString());
                        stopSelf();
                    }
                });
        // Not sticky: if the process is killed, the service is not brought back until something
        // starts it again.
        return START_NOT_STICKY;
    }
}
