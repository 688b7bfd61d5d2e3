package com.quarono.cloudtime.cloudtimemanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garsara.util.FirmwareUtil;
import com.quarono.cloudtime.cloudtimemanager.services.UpdateTokenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the Android host. This does the host's part only: it hands
 * BOOT_COMPLETED to the manifest's receivers, runs the service they start, and lets the service's
 * callback arrive; then it prints what the fleet server recorded. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class BootExample {
    @Test
    public void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            System.out.println("BOOT_COMPLETED to " + info.activityInfo.name);
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, boot);
        }
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + started.getComponent().getClassName());
        UpdateTokenService service = Robolectric.buildService(UpdateTokenService.class, started)
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Service stopped itself: " + shadowOf(service).isStoppedBySelf());
        try (InputStream in = new URL(FirmwareUtil.getServer() + "/recorded").openStream()) {
            System.out.println("The server recorded:\n" + new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
