/*
 * Base class for the Robolectric tests. resetHost clears MainActivity's static listeners and
 * pending values and fetches the system services. The helpers let a test launch MainActivity, send
 * channel calls through MainActivity.handle, collect stream events, read garlatia_native, and fire
 * alarms or broadcasts. Alarms and broadcasts take effect only after idle runs the main looper,
 * which fire and broadcast do themselves. The activity and service controllers are kept in fields
 * so a test can send new intents or later starts to the same instances.
 */
package com.garlatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** Plays the UI host and Android's deliveries for the tests: calls, listeners, alarms, services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    AlarmManager alarms;
    NotificationManager notifications;
    ActivityController<MainActivity> activity;
    ServiceController<WakeAlarmService> service;
    int startId;

    @Before
    public void resetHost() {
        // These statics outlive a single test, so a listener or pending link left by an earlier
        // test would otherwise reach this one.
        MainActivity.wakeSink = null;
        MainActivity.sleepSink = null;
        MainActivity.deepLinkSink = null;
        MainActivity.pendingDeepLink = null;
        MainActivity.pendingLaunchData = null;
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static final class Reply implements MethodResult {
        Object value;
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        String error;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            error = code;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume. The controller is kept for
        // later calls such as newIntent.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity.get();
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static Reply call(MainActivity activity, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments alternate key and value: call(a, "setDnd", "enable", true) gives
        // {enable=true}. Keys must be Strings and the count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        MainActivity.handle(activity, new MethodCall(method, arguments), reply);
        return reply;
    }

    static List<Object> listen(String stream) {
        List<Object> events = new ArrayList<>();
        // The returned list fills as events arrive. deepLinksGoLiveOrWaitForTheListener expects a
        // waiting link to be in it as soon as the listener is set.
        MainActivity.setListener(stream, events::add);
        return events;
    }

    static Map<Object, Object> map(Object... keysAndValues) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarm whose PendingIntent has this request code (Integer) or action (String). */
    ScheduledAlarm alarm(Object key) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An Integer key matches only a request code and a String key only an action, since
            // equals is false across the two types. The first match wins.
            if (key.equals(shadowOf(alarm.operation).getRequestCode())
                    || key.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    void fire(Object key) {
        shadowOf(alarms).fireAlarm(alarm(key));
        idle();
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** Stores a window ("dnd" or "sleep") as the calls leave it, then reboots: alarms gone, boot broadcast. */
    void bootWithWindow(String window, long onAt, long offAt) {
        // commit, unlike apply, has written the keys before the boot broadcast is handled. Window
        // "dnd" writes dnd_on_at and dnd_off_at.
        prefs().edit().putLong(window + "_on_at", onAt).putLong(window + "_off_at", offAt).commit();
        alarms.cancelAll();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
    }

    /** Hands the service starts to WakeAlarmService as Android would; null once it stopped itself. */
    WakeAlarmService runServices() {
        Intent intent;
        // Drains every queued start in order, and each gets the next startId: 1, 2, 3 and so on. A
        // service that stopped itself is destroyed so the next start builds a new one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WakeAlarmService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        return service == null ? null : service.get();
    }
}
