/*
 * Checks boot-time token registration from end to end. A MockWebServer takes the place of the
 * server named by the "fwserver.url" system property, and every receiver the manifest lists for
 * BOOT_COMPLETED is handed the intent. The test then runs the UpdateTokenService that a receiver
 * started, checks its one POST, and waits until the service stops itself.
 */
package com.quarono.cloudtime.cloudtimemanager;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garsara.util.PhoneDeviceUtil;
import com.garsara.util.TestBase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quarono.cloudtime.cloudtimemanager.services.UpdateTokenService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootTokenTest extends TestBase {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps later tests from sending to this server once it is shut
        // down.
        System.clearProperty("fwserver.url");
        server.shutdown();
    }

    @Test
    public void bootCompletedRegistersTheTokenAndTheServiceStops() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":{\"message\":\"ok\"}}"));
        server.start();
        // The property can only be set after start(), because the port is not known before then.
        System.setProperty("fwserver.url", "http://localhost:" + server.getPort());

        // Android hands BOOT_COMPLETED to each receiver that the manifest lists for it
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(boot, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, boot);
        // If no receiver started a service, this returns null and the next line fails with a
        // NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateTokenService.class.getName(), started.getComponent().getClassName());
        final UpdateTokenService service = Robolectric.buildService(UpdateTokenService.class, started)
                .create().startCommand(0, 1).get();

        // takeRequest returns null after 10 seconds with no request, so a service that never posts
        // fails on the next line.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /web/receiver/add.token HTTP/1.1", request.getRequestLine());
        // The body must match exactly and in this order. The token comes from the same
        // FirebaseInstanceId instance the service uses, since that instance lasts as long as the
        // process.
        assertEquals("imei=" + PhoneDeviceUtil.getInstance().getHWIden() + "&version=1&token="
                + FirebaseInstanceId.getInstance().getToken() + "&type=IMEI", request.getBody().readUtf8());
        // The service may stop only after the request, so the main looper is run until stopSelf is
        // seen, for up to ten seconds.
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
    }
}
