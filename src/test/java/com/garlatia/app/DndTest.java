/*
 * Tests Do Not Disturb handling: turning it on and off by call, and restoring only a DND the app
 * set itself (dnd_owned). It also covers the timed window's two alarms, rebuilding the window
 * after boot, and the edges' need for notification policy access.
 */
package com.garlatia.app;

import static android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
import static android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class DndTest extends AppTest {
    static final String ON = "com.garlatia.app.DND_ON";
    static final String OFF = "com.garlatia.app.DND_OFF";

    @Test
    public void dndNowFollowsTheCalls() {
        MainActivity activity = launch();
        // Without notification policy access, setDnd reports false and the filter stays at all.
        assertEquals(false, call(activity, "setDnd", "enable", true).value);
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        assertEquals(true, call(activity, "dndAccess").value);
        assertEquals("all", call(activity, "notificationPolicyState").value);
        assertEquals(true, call(activity, "setDnd", "enable", true).value);
        assertEquals("priority", call(activity, "notificationPolicyState").value);
        assertTrue(prefs().getBoolean("dnd_owned", false));
        assertEquals(true, call(activity, "setDnd", "enable", false).value);
        assertEquals("all", call(activity, "notificationPolicyState").value);
        // The default true shows that dnd_owned was written as false, not removed.
        assertFalse(prefs().getBoolean("dnd_owned", true));
    }

    @Test
    public void reconcileRestoresOnlyADndThisAppOwns() {
        MainActivity activity = launch();
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY);
        call(activity, "setDnd", "enable", true);
        // The user turned DND on first, so the app does not own it; reconcile leaves it on and
        // reports no change.
        assertEquals(false, call(activity, "reconcileDnd", "active", false).value);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        notifications.setInterruptionFilter(INTERRUPTION_FILTER_ALL);
        call(activity, "setDnd", "enable", true);
        assertEquals(false, call(activity, "reconcileDnd", "active", true).value);
        // Now the app set DND itself: active true changes nothing, while active false restores all
        // and reports true.
        assertEquals(true, call(activity, "reconcileDnd", "active", false).value);
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void theWindowTurnsDndOnAndBackOff() {
        MainActivity activity = launch();
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        long now = System.currentTimeMillis();
        assertEquals(true, call(activity, "scheduleDndWindow", "onAtMillis", now + 60_000L, "offAtMillis", now + 120_000L).value);
        assertEquals(now + 60_000L, prefs().getLong("dnd_on_at", 0));
        // Alarms are looked up by action: ON at now plus one minute and OFF at now plus two.
        assertEquals(now + 60_000L, alarm(ON).triggerAtTime);
        assertEquals(now + 120_000L, alarm(OFF).triggerAtTime);

        fire(ON);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        fire(OFF);
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        // The default -1 shows both instants were written back as 0 once the window ended.
        assertEquals(0, prefs().getLong("dnd_on_at", -1));
        assertEquals(0, prefs().getLong("dnd_off_at", -1));

        // A DND that the user turned on before the window began outlasts it.
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY);
        call(activity, "scheduleDndWindow", "onAtMillis", now + 60_000L, "offAtMillis", now + 120_000L);
        fire(ON);
        fire(OFF);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void bootRestoresTheWindow() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        long now = System.currentTimeMillis();
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY);
        // Both edges lie in the past, two hours and one hour ago. The user's priority filter stays
        // because the app does not own it, and the window is cleared.
        bootWithWindow("dnd", now - 7_200_000L, now - 3_600_000L);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(0, prefs().getLong("dnd_off_at", -1));
        prefs().edit().putBoolean("dnd_owned", true).commit();
        bootWithWindow("dnd", now - 7_200_000L, now - 3_600_000L);
        // The same past window, now marked as owned, sets the filter back to all.
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        bootWithWindow("dnd", now - 3_600_000L, now + 3_600_000L);
        // A window that began an hour ago turns DND on at boot; only the OFF edge is armed, an
        // hour from now.
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertNull(alarm(ON));
        assertEquals(now + 3_600_000L, alarm(OFF).triggerAtTime);

        bootWithWindow("dnd", now + 3_600_000L, now + 7_200_000L);
        assertEquals(now + 3_600_000L, alarm(ON).triggerAtTime);
        assertNotNull(alarm(OFF));

        // An off instant of 0 leaves no alarm armed, even with the on instant in the future, and
        // dnd_on_at is cleared.
        bootWithWindow("dnd", now + 3_600_000L, 0);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, prefs().getLong("dnd_on_at", -1));
    }

    @Test
    public void windowEdgesNeedPolicyAccessAndNeverRestorePriority() {
        launch();
        broadcast(ON);
        // Without policy access, the ON broadcast leaves the filter at all.
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        prefs().edit().putInt("previous_filter", INTERRUPTION_FILTER_PRIORITY).putBoolean("dnd_owned", true).commit();
        notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY);
        broadcast(OFF);
        // The OFF edge restores all even though previous_filter holds priority.
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }
}
