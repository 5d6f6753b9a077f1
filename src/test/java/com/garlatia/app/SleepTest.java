/*
 * Robolectric tests of MainActivity's sleep window and sleep surface, built on the AppTest
 * helpers. Each test launches or boots the app and drives it by method calls, fired alarms,
 * notification taps or launch intents. It then checks the preferences, the pending alarms, the
 * notifications and the events on the sleep and wake listeners. Notification 7403 belongs to the
 * window and 7401 to the surface.
 */
package com.garlatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import unnamed.SleepScheduler;

public class SleepTest extends AppTest {
    /**
     * Actions that alarm and fire use to pick out the window's start and end alarms.
     */
    static final String ON = "com.garlatia.app.SLEEP_ON";
    static final String OFF = "com.garlatia.app.SLEEP_OFF";

    /**
     * Adds one calendar day rather than 86,400,000 ms, so across a daylight-saving change the
     * expected start keeps its wall-clock time.
     */
    static long nextDay(long at) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /** Taps the notification as a person would: its intent reaches the running MainActivity. */
    void tap(int id) throws Exception {
        // Under Robolectric the send only records an activity start, so that recorded intent is
        // taken from the application shadow and delivered to the running activity.
        shadowOf(notifications).getNotification(id).contentIntent.send();
        idle();
        activity.newIntent(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theWindowShowsTheSleepNotificationAndMovesOn() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        // The start is one second in the past, so the window is already open, yet both alarms keep
        // the exact times given.
        assertEquals(true, call(activity, "scheduleSleepWindow", "onAtMillis", now - 1_000L, "offAtMillis", now + 3_600_000L).value);
        assertEquals(now - 1_000L, alarm(ON).triggerAtTime);
        assertEquals(now + 3_600_000L, alarm(OFF).triggerAtTime);

        fire(ON);
        assertNotNull(shadowOf(notifications).getNotification(7403));
        assertEquals(nextDay(now - 1_000L), prefs().getLong("sleep_on_at", 0));
        assertEquals(nextDay(now - 1_000L), alarm(ON).triggerAtTime);
        assertEquals(now + 3_600_000L, alarm(OFF).triggerAtTime);

        // With the surface also shown, the end alarm must clear both notifications.
        call(activity, "showSleepSurface", "untilMillis", now + 3_600_000L);
        fire(OFF);
        assertNull(shadowOf(notifications).getNotification(7403));
        assertNull(shadowOf(notifications).getNotification(7401));
    }

    @Test
    public void bootRestoresTheWindow() {
        long now = System.currentTimeMillis();
        // A window that ended an hour ago is dropped at boot: the start reads a stored 0 (the
        // default is -1) and nothing is scheduled.
        bootWithWindow("sleep", now - 7_200_000L, now - 3_600_000L);
        assertEquals(0, prefs().getLong("sleep_on_at", -1));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        bootWithWindow("sleep", now - 3_600_000L, now + 3_600_000L);
        assertNotNull(shadowOf(notifications).getNotification(7403));
        assertEquals(nextDay(now - 3_600_000L), alarm(ON).triggerAtTime);
        assertEquals(now + 3_600_000L, alarm(OFF).triggerAtTime);
    }

    @Test
    public void sleepSurfaceShowsHidesAndOpensTheSleepScreen() throws Exception {
        MainActivity activity = launch();
        long until = System.currentTimeMillis() + 3_600_000L;
        call(activity, "showSleepSurface", "untilMillis", until);
        assertEquals(until, prefs().getLong("sleep_surface_until", 0));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        tap(7401);
        assertEquals(List.of(map("action", "sleep", "untilMillis", until)), listen("sleep"));

        call(activity, "hideSleepSurface");
        assertNull(shadowOf(notifications).getNotification(7401));
        assertEquals(0, prefs().getLong("sleep_surface_until", -1));
    }

    @Test
    public void tappingTheSleepNotificationGivesSleepAuto() throws Exception {
        launch();
        long off = System.currentTimeMillis() + 3_600_000L;
        bootWithWindow("sleep", System.currentTimeMillis() - 60_000L, off);
        tap(7403);
        assertEquals(List.of(map("action", "sleep_auto", "untilMillis", off)), listen("sleep"));
    }

    @Test
    public void aDoneLaunchStopsRingingAndWaitsForTheWakeListener() {
        MainActivity activity = launch();
        call(activity, "startWakeAlarm", "itemId", "walk");
        runServices();
        // The done extras end the ring, so runServices finds no service, and the action reaches
        // only the wake listener, with the skip count taken from the extra.
        launch(new Intent().putExtra("garlatia_wake_action", "done").putExtra("garlatia_wake_item_id", "walk")
                .putExtra("garlatia_wake_skip_count", 1));
        assertNull(runServices());
        assertEquals(List.of(), listen("sleep"));
        assertEquals(List.of(map("action", "done", "itemId", "walk", "skipCount", 1)), listen("wake"));
    }

    @Test
    public void theSleepExtraWinsOverAWakeExtra() {
        // The sleep-lock extra overrides the wake action: there is no wake event and no service
        // start.
        launch(new Intent().putExtra("garlatia_sleep_lock", true).putExtra("garlatia_sleep_until", 5L)
                .putExtra("garlatia_wake_action", "done"));
        assertEquals(List.of(), listen("wake"));
        assertEquals(List.of(map("action", "sleep", "untilMillis", 5L)), listen("sleep"));
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void nextOccurrenceKeepsTheTimeOfDay() {
        // 0 stays 0 and a future time is kept, while a past time moves on by whole days. Example:
        // now minus three days plus one minute gives now plus one minute, and the extra minute
        // keeps that answer in the future while the test runs.
        assertEquals(0, SleepScheduler.nextOccurrence(0));
        long ahead = System.currentTimeMillis() + 60_000L;
        assertEquals(ahead, SleepScheduler.nextOccurrence(ahead));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        calendar.add(Calendar.MINUTE, 1);
        long threeDaysAgo = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(calendar.getTimeInMillis(), SleepScheduler.nextOccurrence(threeDaysAgo));
    }
}
