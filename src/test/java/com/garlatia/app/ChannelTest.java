/*
 * Tests the parts of the channel other than alarms: deep-link delivery and waiting, time-zone
 * snapshots and change events, exact-alarm status and settings screens, and error replies.
 */
package com.garlatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ChannelTest extends AppTest {

    @Test
    public void deepLinksGoLiveOrWaitForTheListener() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("garlatia://verify?token=abc")));
        // The link came with the launch before any listener existed, so it waited and reaches the
        // listener as soon as one is attached.
        List<Object> links = listen("deepLink");
        assertEquals(List.of("garlatia://verify?token=abc"), links);

        MainActivity.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/reset?t=1")));
        MainActivity.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/other")));
        MainActivity.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("garlatia://home")));
        // Only the reset link joins the list; the https link to another path and the custom-scheme
        // home link are expected to be dropped.
        assertEquals(List.of("garlatia://verify?token=abc", "https://app.example/reset?t=1"), links);

        MainActivity.setListener("deepLink", null);
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("garlatia://reset")));
        // With no listener, a new intent's link is held in pendingDeepLink; attaching a listener
        // delivers it and clears the field.
        assertEquals("garlatia://reset", MainActivity.pendingDeepLink);
        assertEquals(List.of("garlatia://reset"), listen("deepLink"));
        assertEquals(null, MainActivity.pendingDeepLink);
    }

    @Test
    public void timeSnapshotAndZoneChangesReachTheWakeListener() {
        MainActivity activity = launch();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Map snapshot = (Map) call(activity, "timeSnapshot").value;
            assertEquals("Asia/Kolkata", snapshot.get("identifier"));
            // Asia/Kolkata is five and a half hours ahead of UTC with no daylight time, so the
            // offset is 5 × 60 + 30 = 330 minutes on any date.
            assertEquals(330, snapshot.get("offsetMinutes"));

            List<Object> events = listen("wake");
            broadcast(Intent.ACTION_TIMEZONE_CHANGED);
            Map event = (Map) events.get(0);
            assertEquals(Intent.ACTION_TIMEZONE_CHANGED, event.get("reason"));
            assertEquals("Asia/Kolkata", event.get("identifier"));
            assertEquals(330, event.get("offsetMinutes"));
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void permissionStatusAndSettingsScreens() {
        MainActivity activity = launch();
        // Robolectric starts with exact alarms not allowed, so the first answer is denied.
        assertEquals("denied", call(activity, "exactAlarmStatus").value);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("granted", call(activity, "exactAlarmStatus").value);

        call(activity, "openAppSettings");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.garlatia.app", started.getDataString());
        call(activity, "requestExactAlarm");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void sdkInfoUnknownMethodAndPlatformError() {
        MainActivity activity = launch();
        assertEquals(Build.VERSION.SDK_INT, ((Map) call(activity, "sdkInfo").value).get("sdkInt"));
        assertTrue(call(activity, "noSuchMethod").notImplemented);
        // "soon" where a number belongs makes the call report platform_error through the reply.
        assertEquals("platform_error", call(activity, "scheduleWakeAlarm", "atMillis", "soon", "minuteOfDay", 420).error);
    }
}
