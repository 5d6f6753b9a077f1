/*
 * Robolectric tests of the wake alarm: scheduling the daily and snooze alarms (7101 and 7102), the
 * ringing WakeAlarmService with its foreground notification 7301, and the events and preferences
 * it leaves. Tests call MainActivity methods or fire alarms, then run the started services and
 * press notification buttons. The skip count decides the second button: 0 offers a seven-minute
 * snooze and 1 offers skipping the day.
 */
package com.garlatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import unnamed.DndScheduler;

public class WakeAlarmTest extends AppTest {

    static List<String> buttons(WakeAlarmService ringing) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : shadowOf(ringing).getLastForegroundNotification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    static void press(WakeAlarmService ringing, int button) throws Exception {
        // Sends the button's PendingIntent, then idles so the receiving code runs before the test
        // checks.
        shadowOf(ringing).getLastForegroundNotification().actions[button].actionIntent.send();
        idle();
    }

    /**
     * minuteOfDay 420 is 7 × 60, so the re-armed alarm must land on 7:00 within the 24 hours after
     * now.
     */
    static void assertNextSevenAm(long at, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        assertEquals(7, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, calendar.get(Calendar.MINUTE));
        assertTrue(at > now && at <= now + 86_400_000L);
    }

    @Test
    public void dailyAlarmRingsReArmsAndOpensTheWakeScreen() {
        MainActivity activity = launch();
        List<Object> events = listen("wake");
        long at = System.currentTimeMillis() + 60_000L;
        assertEquals(true, call(activity, "scheduleWakeAlarm", "atMillis", at, "minuteOfDay", 420, "itemId", "walk").value);
        assertEquals(at, alarm(7101).triggerAtTime);

        // Taken before firing, so the next 7:00 must fall strictly after it.
        long now = System.currentTimeMillis();
        fire(7101);
        assertNextSevenAm(alarm(7101).triggerAtTime, now);
        // The re-armed daily alarm keeps the item id for the next ring.
        assertEquals("walk", shadowOf(alarm(7101).operation).getSavedIntent().getStringExtra("wake_item_id"));
        WakeAlarmService ringing = runServices();
        assertEquals(7301, shadowOf(ringing).getLastForegroundNotificationId());
        assertEquals(List.of("I'm awake", "Snooze 7 min"), buttons(ringing));
        assertTrue(prefs().getBoolean("wake_ringing", false));
        assertEquals(List.of(map("action", "open", "itemId", "walk", "skipCount", 0)), events);
    }

    @Test
    public void snoozeRepeatsOnceThenSkipEndsTheDay() throws Exception {
        MainActivity activity = launch();
        List<Object> events = listen("wake");
        call(activity, "startWakeAlarm", "itemId", "walk");
        long now = System.currentTimeMillis();
        press(runServices(), 1);
        ScheduledAlarm repeat = alarm(7102);
        // Snooze means 420,000 ms (seven minutes) from the press, with 5 s allowed for the test's
        // own run time. The repeat carries skip count 1, the ring stops and no event is sent yet.
        assertTrue(Math.abs(repeat.triggerAtTime - (now + 420_000L)) < 5_000L);
        assertEquals(1, shadowOf(repeat.operation).getSavedIntent().getIntExtra("wake_skip_count", 0));
        assertNull(runServices());
        assertTrue(events.isEmpty());

        fire(7102);
        WakeAlarmService ringing = runServices();
        assertEquals(List.of("I'm awake", "Skip for today"), buttons(ringing));
        events.clear();
        press(ringing, 1);
        assertNull(runServices());
        assertEquals(List.of(map("action", "skip", "itemId", "walk", "skipCount", 1)), events);
        // Only startWakeAlarm was used, so an empty list means skipping leaves no snooze or other
        // alarm behind.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void awakeWithNoListenerIsKeptForOneConsume() throws Exception {
        MainActivity activity = launch();
        call(activity, "startWakeAlarm", "itemId", "walk");
        press(runServices(), 0);
        assertNull(runServices());
        assertFalse(prefs().getBoolean("wake_ringing", true));
        assertEquals(map("action", "done", "itemId", "walk", "skipCount", 0), call(activity, "consumeWakeAction").value);
        assertNull(call(activity, "consumeWakeAction").value);
    }

    @Test
    public void snoozeCancelStartAndStopCalls() {
        MainActivity activity = launch();
        // Without atMillis the snooze is refused; with it, the skip count defaults to 1.
        assertEquals(false, call(activity, "scheduleWakeSnooze", "itemId", "walk").value);
        long at = System.currentTimeMillis() + 120_000L;
        assertEquals(true, call(activity, "scheduleWakeSnooze", "atMillis", at, "itemId", "walk").value);
        assertEquals(at, alarm(7102).triggerAtTime);
        assertEquals(1, shadowOf(alarm(7102).operation).getSavedIntent().getIntExtra("wake_skip_count", 0));
        call(activity, "scheduleWakeAlarm", "atMillis", at, "minuteOfDay", 420);
        // Cancelling removes both the daily alarm and the snooze.
        call(activity, "cancelWakeAlarm");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // A start with skip count 1 rings straight away with the skip button.
        call(activity, "startWakeAlarm", "itemId", "walk", "skipCount", 1);
        assertEquals(List.of("I'm awake", "Skip for today"), buttons(runServices()));
        assertTrue(prefs().getBoolean("wake_ringing", false));
        call(activity, "stopWakeAlarm");
        assertNull(runServices());
        assertFalse(prefs().getBoolean("wake_ringing", true));
    }

    @Test
    public void bootArmsTheDailyAlarmAndTheStoredSnoozeAgain() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        call(activity, "scheduleWakeAlarm", "atMillis", now + 60_000L, "minuteOfDay", 420, "itemId", "walk");
        call(activity, "scheduleWakeSnooze", "atMillis", now - 1_000L, "itemId", "walk", "skipCount", 1);
        // Clearing every alarm leaves only the stored settings, as after a reboot.
        alarms.cancelAll();

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNextSevenAm(alarm(7101).triggerAtTime, now);
        long snoozeAt = alarm(7102).triggerAtTime;
        // The snooze whose time passed before boot is not dropped: it is armed about five seconds
        // after the boot broadcast.
        assertTrue(snoozeAt >= now + 5_000L && snoozeAt <= System.currentTimeMillis() + 5_000L);
    }

    @Test
    public void nextTriggerAtIsTheNextOccurrenceAfterNow() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 10, 23, 30, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long lateEvening = calendar.getTimeInMillis();
        calendar.set(2026, Calendar.MARCH, 11, 7, 0, 0);
        long nextMorning = calendar.getTimeInMillis();
        assertEquals(nextMorning, DndScheduler.nextTriggerAt(420, lateEvening));
        // One millisecond before 7:00 still gives that 7:00, while exactly 7:00 gives the next
        // day's, so a trigger equal to the reference time counts as passed.
        assertEquals(nextMorning, DndScheduler.nextTriggerAt(420, nextMorning - 1));
        calendar.set(2026, Calendar.MARCH, 12, 7, 0, 0);
        assertEquals(calendar.getTimeInMillis(), DndScheduler.nextTriggerAt(420, nextMorning));
    }

    @Test
    public void restartWithoutIntentResumesOnlyARingInProgress() {
        WakeAlarmService idleService = Robolectric.buildService(WakeAlarmService.class).create().get();
        // Restarted with a null intent and no ring stored, the service declines to be restarted
        // again and stops itself.
        assertEquals(Service.START_NOT_STICKY, idleService.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(idleService).isStoppedBySelf());

        prefs().edit().putBoolean("wake_ringing", true).putString("wake_ring_item_id", "walk")
                .putInt("wake_ring_skip_count", 1).commit();
        WakeAlarmService restarted = Robolectric.buildService(WakeAlarmService.class).create().get();
        // With a ring stored it stays sticky and rebuilds the notification from the stored item
        // and skip count.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals(List.of("I'm awake", "Skip for today"), buttons(restarted));
    }
}
