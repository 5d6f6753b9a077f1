/*
 * Bridges a host UI layer to Android alarm, Do Not Disturb, sleep-screen and deep-link features
 * from a single activity. The static handle method dispatches named method calls, reads their
 * arguments, calls this activity or the scheduler helpers, and answers each call through its
 * result. Launch intents and deep links that arrive in onCreate or onNewIntent are turned into
 * static pending data. setListener hands that data over when the matching stream's sink attaches.
 * onDestroy drops the sinks but keeps the buffers. setDnd and reconcileDnd share the "dnd_owned"
 * and "previous_filter" preferences, which record whether this app turned DND on and which filter
 * was active before it did.
 */
package com.garlatia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import unnamed.AlarmController;
import unnamed.BaseActivity;
import unnamed.CollectionUtils;
import unnamed.DndScheduler;
import unnamed.EventSink;
import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.NotificationChannelFactory;
import unnamed.Pair;
import unnamed.PendingWakeStore;
import unnamed.PrefsFactory;
import unnamed.PrefsHolder;
import unnamed.SleepScheduler;
import unnamed.TextHelper;
import unnamed.ToneCompletionListener;

public final class MainActivity extends BaseActivity {
    /**
     * The sinks are static, so they outlive any one activity instance. A null sink means no
     * listener is attached for that stream, and its events are buffered instead.
     */
    public static EventSink wakeSink;
    public static EventSink sleepSink;
    /**
     * Launch data waiting for a listener. It holds one map at a time, so a newer launch overwrites
     * an undelivered one. Its "action" entry decides whether it goes to the sleep or the wake
     * stream.
     */
    public static Map pendingLaunchData;
    public static EventSink deepLinkSink;
    /**
     * Deep link waiting for the deepLink sink. A newer link replaces an undelivered one.
     */
    public static String pendingDeepLink;
    /**
     * Preview player currently held by the activity. It is null when no preview was started or
     * after stopTonePreview has run.
     */
    public MediaPlayer tonePlayer;
    /**
     * Source of the SharedPreferences returned by prefs(), which the DND, wake and sleep-surface
     * methods read and write.
     */
    public final PrefsHolder prefsHolder;

    public MainActivity() {
        prefsHolder = new PrefsHolder(new PrefsFactory(this, 1));
    }

    /**
     * Every matched branch answers the result and returns. Names that match no case fall out of
     * the switch to notImplemented. Any exception, including a ClassCastException when an argument
     * has an unexpected type, is reported as "platform_error" with the exception's message.
     */
    public static void handle(MainActivity activity, MethodCall call, MethodResult result) {
        try {
            switch (call.method) {
                // ---- Wake alarm
                case "scheduleWakeAlarm": {
                    // Arguments are read as Number, so both Integer and Long values from the
                    // caller are accepted. Both atMillis and minuteOfDay must be present;
                    // otherwise the call answers false without scheduling anything.
                    Number atNumber = (Number) call.argument("atMillis");
                    Long at = atNumber != null ? Long.valueOf(atNumber.longValue()) : null;
                    Number minNumber = (Number) call.argument("minuteOfDay");
                    Integer min = minNumber != null ? Integer.valueOf(minNumber.intValue()) : null;
                    if (at != null && min != null) {
                        DndScheduler.scheduleWakeAlarm(activity, at, min, (String) call.argument("itemId"));
                        result.success(Boolean.TRUE);
                        return;
                    }
                    result.success(Boolean.FALSE);
                    return;
                }
                case "setWakeTone": {
                    String uri = (String) call.argument("uri");
                    // A null uri is stored as an empty string, so the preference always holds a
                    // string after this call.
                    activity.prefs().edit().putString("wake_tone_uri", uri == null ? "" : uri).apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                case "stopWakeAlarm":
                    AlarmController.stopWakeAlarm(activity);
                    result.success(null);
                    return;
                case "dndAccess": {
                    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    result.success(nm.isNotificationPolicyAccessGranted());
                    return;
                }
                // ---- Sleep window: persist both instants before (re)arming.
                case "scheduleSleepWindow": {
                    Context applicationContext = activity.getApplicationContext();
                    Number onNumber = (Number) call.argument("onAtMillis");
                    // A missing instant becomes 0 instead of failing the call.
                    long on = onNumber != null ? onNumber.longValue() : 0L;
                    Number offNumber = (Number) call.argument("offAtMillis");
                    long off = offNumber != null ? offNumber.longValue() : 0L;
                    applicationContext.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                            .putLong("sleep_on_at", on).putLong("sleep_off_at", off).apply();
                    SleepScheduler.schedule(applicationContext, on, off);
                    result.success(Boolean.TRUE);
                    return;
                }
                // ---- DND (policy-access gated)
                case "reconcileDnd":
                    // Only a literal Boolean.TRUE counts as active. Null or any other value passes
                    // false.
                    result.success(activity.reconcileDnd(TextHelper.areEqual(call.argument("active"), Boolean.TRUE)));
                    return;
                case "stopWakeTonePreview":
                    activity.stopTonePreview();
                    result.success(null);
                    return;
                case "alarmTones":
                    result.success(activity.listAlarmTones());
                    return;
                case "requestExactAlarm": {
                    // Below Android 12 there is no exact-alarm permission screen, so the call only
                    // answers null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                    result.success(null);
                    return;
                }
                case "setDnd":
                    result.success(activity.setDnd(TextHelper.areEqual(call.argument("enable"), Boolean.TRUE)));
                    return;
                // ---- Exact alarms (Android 12+)
                case "exactAlarmStatus": {
                    String status;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        status = "not_required";
                    } else {
                        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        // Reports "not_required" below Android 12, because exact alarms need no
                        // grant there.
                        status = am.canScheduleExactAlarms() ? "granted" : "denied";
                    }
                    result.success(status);
                    return;
                }
                case "scheduleWakeSnooze": {
                    // A snooze needs atMillis. Here skipCount defaults to 1, whereas
                    // startWakeAlarm defaults it to 0.
                    Number atNumber = (Number) call.argument("atMillis");
                    Long at = atNumber != null ? Long.valueOf(atNumber.longValue()) : null;
                    if (at == null) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    String itemId = (String) call.argument("itemId");
                    Number skipNumber = (Number) call.argument("skipCount");
                    DndScheduler.scheduleSnooze(skipNumber != null ? skipNumber.intValue() : 1, at, activity, itemId);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "previewWakeTone":
                    activity.previewWakeTone((String) call.argument("uri"));
                    result.success(Boolean.TRUE);
                    return;
                case "startWakeAlarm": {
                    String itemId = (String) call.argument("itemId");
                    Number skipNumber = (Number) call.argument("skipCount");
                    AlarmController.startWakeAlarm(activity, skipNumber != null ? skipNumber.intValue() : 0, itemId);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "consumeWakeAction":
                    // Answers null unless a "done" or "skip" action was stored.
                    result.success(activity.takePendingWakeAction());
                    return;
                case "openAppSettings": {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result.success(null);
                    return;
                }
                case "requestIgnoreBatteryOptimizations": {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result.success(null);
                    return;
                }
                case "openNotificationSettings": {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result.success(null);
                    return;
                }
                case "notificationPolicyState": {
                    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    int filter = nm.getCurrentInterruptionFilter();
                    // Maps the filter to a name: ALL gives "all", PRIORITY gives "priority", NONE
                    // gives "none", ALARMS gives "alarms", and any other value gives "unknown".
                    result.success(filter != NotificationManager.INTERRUPTION_FILTER_ALL
                            ? filter != NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            ? filter != NotificationManager.INTERRUPTION_FILTER_NONE
                            ? filter != NotificationManager.INTERRUPTION_FILTER_ALARMS ? "unknown" : "alarms"
                            : "none" : "priority" : "all");
                    return;
                }
                case "cancelWakeAlarm": {
                    // Cancel exact triggers and reset native dismiss state.
                    activity.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                            .putInt("wake_minute_of_day", -1)
                            .putLong("wake_snooze_at", 0L)
                            .putInt("wake_snooze_skip", 0)
                            .apply();
                    // After the stored wake state is reset (minute -1, no snooze time, skip count
                    // 0), both ids are cancelled through DndScheduler.
                    DndScheduler.cancel(activity, 7101);
                    DndScheduler.cancel(activity, 7102);
                    result.success(null);
                    return;
                }
                case "timeSnapshot":
                    result.success(buildTimeSnapshot());
                    return;
                case "batteryOptimizationIgnored": {
                    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    result.success(pm.isIgnoringBatteryOptimizations(activity.getPackageName()));
                    return;
                }
                // ---- Sleep shield
                case "showSleepSurface": {
                    Number untilNumber = (Number) call.argument("untilMillis");
                    // A missing untilMillis passes null, which showSleepSurface stores as 0.
                    activity.showSleepSurface(untilNumber != null ? Long.valueOf(untilNumber.longValue()) : null);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "scheduleDndWindow": {
                    // Persist both instants so the receiver reads the real pair when it re-arms.
                    Context applicationContext = activity.getApplicationContext();
                    Number onNumber = (Number) call.argument("onAtMillis");
                    long onAt = onNumber != null ? onNumber.longValue() : 0L;
                    Number offNumber = (Number) call.argument("offAtMillis");
                    long offAt = offNumber != null ? offNumber.longValue() : 0L;
                    applicationContext.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                            .putLong("dnd_on_at", onAt).putLong("dnd_off_at", offAt).apply();
                    DndScheduler.scheduleDndWindow(applicationContext, onAt, offAt);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "requestDndAccess": {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result.success(null);
                    return;
                }
                case "hideSleepSurface":
                    activity.hideSleepSurface();
                    result.success(null);
                    return;
                case "fullScreenIntent": {
                    boolean allowed;
                    // Before Android 14, full-screen intents need no runtime grant, so true is
                    // reported.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        allowed = true;
                    } else {
                        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        allowed = nm.canUseFullScreenIntent();
                    }
                    result.success(allowed);
                    return;
                }
                case "sdkInfo":
                    result.success(CollectionUtils.mapOf(
                            new Pair("sdkInt", Build.VERSION.SDK_INT),
                            new Pair("manufacturer", Build.MANUFACTURER),
                            new Pair("model", Build.MODEL)));
                    return;
                default:
                    break;
            }
            // Reached only through the default branch, because every other case returns.
            result.notImplemented();
        } catch (Exception e) {
            result.error("platform_error", e.getMessage(), null);
        }
    }

    /**
     * Attaches the host's listener of one stream ("wake", "sleep" or "deepLink"), or detaches it
     * with null, and hands it what was buffered for it: the deep link, or a sleep or wake launch.
     */
    public static void setListener(String stream, EventSink sink) {
        // An unknown stream name throws before any sink is changed.
        switch (stream) {
            case "wake":
                wakeSink = sink;
                break;
            case "sleep":
                sleepSink = sink;
                break;
            case "deepLink":
                deepLinkSink = sink;
                break;
            default:
                throw new IllegalArgumentException("Unknown stream " + stream);
        }
        // Detaching leaves the buffered link and launch data in place for the next listener.
        if (sink == null) {
            return;
        }
        if (stream.equals("deepLink") && pendingDeepLink != null) {
            sink.success(pendingDeepLink);
            pendingDeepLink = null;
        }
        // Launch data is delivered only on its own stream: "sleep" and "sleep_auto" go to the
        // sleep sink, and every other action goes to the wake sink. For example, a pending "done"
        // stays buffered when the sleep sink attaches and is sent once the wake sink does.
        Map data = pendingLaunchData;
        if (data != null) {
            Object action = data.get("action");
            boolean sleepLaunch = "sleep".equals(action) || "sleep_auto".equals(action);
            if (stream.equals(sleepLaunch ? "sleep" : "wake")) {
                // The buffer is cleared only after success returns. If the sink throws, the
                // exception leaves this method and the data stays pending.
                sink.success(data);
                pendingLaunchData = null;
            }
        }
    }

    /**
     * Accept only the verify / reset deep links the app handles, over https or the
     * custom scheme. The raw URI goes to the listener, or is buffered until one attaches.
     */
    public static void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // A null path is treated as empty, so an https link with no path never passes the /verify
        // or /reset prefix test.
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }
        boolean webLink = TextHelper.areEqual(uri.getScheme(), "https")
                && TextHelper.areEqual(uri.getHost(), "app.example")
                && (path.startsWith("/verify") || path.startsWith("/reset"));
        boolean schemeLink = TextHelper.areEqual(uri.getScheme(), "garlatia")
                && (TextHelper.areEqual(uri.getHost(), "verify") || TextHelper.areEqual(uri.getHost(), "reset"));
        if (!webLink && !schemeLink) {
            return;
        }
        String raw = uri.toString();
        EventSink sink = deepLinkSink;
        // If delivery throws, the link is buffered instead of being lost.
        if (sink != null) {
            try {
                sink.success(raw);
                return;
            } catch (Exception e) {
                // fall through to buffer
            }
        }
        // Overwrites any earlier undelivered link.
        pendingDeepLink = raw;
    }

    public static Map buildTimeSnapshot() {
        // Reads the default zone and one timestamp, so every field describes the same instant.
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The short name depends on whether daylight time is in effect at that instant, so a zone
        // can report either its standard or its daylight abbreviation.
        String abbreviation = zone.getDisplayName(zone.inDaylightTime(new Date(now)), TimeZone.SHORT);
        // offsetMinutes includes any daylight shift and is whole minutes by integer division. For
        // example, UTC+5:30 is 19800000 ms, which gives 330.
        return CollectionUtils.mapOf(
                new Pair("identifier", zone.getID()),
                new Pair("offsetMinutes", zone.getOffset(now) / 60000),
                new Pair("abbreviation", abbreviation),
                new Pair("isDaylight", zone.inDaylightTime(new Date(now))),
                new Pair("nowMillis", now));
    }

    public final ArrayList listAlarmTones() {
        // The first entry is always the system default with a null uri, so the list is never
        // empty, even when the query fails.
        Map[] defaults = {CollectionUtils.mapOf(new Pair("id", "default"), new Pair("name", "System default"), new Pair("uri", null))};
        ArrayList tones = new ArrayList<>(Arrays.asList(defaults));
        // Insertion-ordered set of the uri strings already added. The provider can repeat a uri,
        // and repeats are skipped.
        Set seen = new LinkedHashSet<>();
        try {
            RingtoneManager manager = new RingtoneManager(this);
            manager.setType(RingtoneManager.TYPE_ALARM);
            Cursor cursor = manager.getCursor();
            while (cursor.moveToNext()) {
                Uri ringtoneUri = manager.getRingtoneUri(cursor.getPosition());
                if (ringtoneUri == null) {
                    continue;
                }
                String uri = ringtoneUri.toString();
                if (uri == null || !seen.add(uri)) {
                    continue;
                }
                String rawTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // Titles are trimmed. A null or blank title becomes "Alarm tone".
                String title = rawTitle != null ? trimWhitespace(rawTitle) : "";
                if (TextHelper.isBlank(title)) {
                    title = "Alarm tone";
                }
                tones.add(CollectionUtils.mapOf(new Pair("id", uri), new Pair("name", title), new Pair("uri", uri)));
                // The cap counts the default entry too, so at most 39 provider tones are listed.
                if (tones.size() >= 40) {
                    break;
                }
            }
            cursor.close();
        } catch (Exception e) {}
        return tones;
    }

    // Trims characters that are whitespace or Unicode space separators from both ends.
    private static String trimWhitespace(String text) {
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && (Character.isWhitespace(text.charAt(start)) || Character.isSpaceChar(text.charAt(start)))) {
            start++;
        }
        while (end >= start && (Character.isWhitespace(text.charAt(end)) || Character.isSpaceChar(text.charAt(end)))) {
            end--;
        }
        return text.substring(start, end + 1);
    }

    /**
     * If the activity was launched from a sleep-lock or wake notification, show it over the
     * lock screen and queue the transition as pending launch data.
     */
    @SuppressWarnings("deprecation")
    public final void consumeLaunchIntent(Intent intent) {
        // The sleep-lock extra is checked first, so an intent carrying both it and a wake action
        // is treated as a sleep launch.
        if (intent != null && intent.getBooleanExtra("garlatia_sleep_lock", false)) {
            AlarmController.showSleepGuard(this);
            // The auto flag selects "sleep_auto", which setListener still routes to the sleep
            // stream. untilMillis defaults to 0 when the extra is absent.
            String action = intent.getBooleanExtra("garlatia_sleep_auto", false) ? "sleep_auto" : "sleep";
            Map data = CollectionUtils.mapOf(
                    new Pair("action", action),
                    new Pair("untilMillis", intent.getLongExtra("garlatia_sleep_until", 0L)));
            if (!TextHelper.isEmpty(data)) {
                pendingLaunchData = data;
            }
            return;
        }
        if (intent == null) {
            return;
        }
        // Any non-null wake action string is queued, not only "done" and "skip".
        String action = intent.getStringExtra("garlatia_wake_action");
        if (action == null) {
            return;
        }
        // The guard is shown for every wake action before the data is queued.
        AlarmController.showSleepGuard(this);
        Map data = CollectionUtils.mapOf(
                new Pair("action", action),
                new Pair("itemId", intent.getStringExtra("garlatia_wake_item_id")),
                new Pair("skipCount", intent.getIntExtra("garlatia_wake_skip_count", 0)));
        // Stop the ring only when the launch came from a "done"/"skip" tap.
        if (action.equals("done") || action.equals("skip")) {
            AlarmController.stopWakeAlarm(this);
        }
        if (!TextHelper.isEmpty(data)) {
            pendingLaunchData = data;
        }
    }

    // Drains the pending wake action; only "done" or "skip" are returned, and the store is
    // cleared either way.
    public final Map takePendingWakeAction() {
        // Reads the stored action from prefs().
        String action = prefs().getString("wake_pending_action", null);
        if (!TextHelper.areEqual(action, "done") && !TextHelper.areEqual(action, "skip")) {
            PendingWakeStore.clear(this);
            return null;
        }
        String itemId = prefs().getString("wake_pending_item", null);
        // skipCount defaults to 0 and itemId to null when they were not stored.
        int skipCount = prefs().getInt("wake_pending_skip", 0);
        Map result = CollectionUtils.mapOf(
                new Pair("action", action),
                new Pair("itemId", itemId),
                new Pair("skipCount", skipCount));
        PendingWakeStore.clear(this);
        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls only fill the static buffers. The data reaches the host once setListener
        // attaches the matching sink.
        consumeLaunchIntent(getIntent());
        // A cold start may itself be a deep-link tap; capture it until a listener exists.
        handleDeepLink(getIntent());
    }

    @Override
    public final void onDestroy() {
        // Releases any preview player so it does not outlive the activity.
        stopTonePreview();
        // Only the sinks are cleared. pendingLaunchData and pendingDeepLink stay, so a listener
        // attached later still receives them.
        wakeSink = null;
        sleepSink = null;
        deepLinkSink = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        consumeLaunchIntent(intent);
        handleDeepLink(intent);
    }

    public final SharedPreferences prefs() {
        return prefsHolder.getValue();
    }

    @SuppressWarnings("deprecation")
    public final void hideSleepSurface() {
        // Each cancel has its own try, so a failure on one does not skip the other. 7401 is the id
        // that showSleepSurface posts.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(7403);
        } catch (Exception e) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(7401);
        } catch (Exception e) {}
        // setShowWhenLocked and setTurnScreenOn exist from Android 8.1. Older versions clear the
        // equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Writes 0, the same value showSleepSurface stores when it is given no positive end time.
        prefs().edit().putLong("sleep_surface_until", 0L).apply();
    }

    public final void previewWakeTone(String uri) {
        // Any earlier preview is stopped and released first, so at most one player is held at a
        // time.
        stopTonePreview();
        Uri toneUri = null;
        if (uri != null && !TextHelper.isBlank(uri)) {
            toneUri = Uri.parse(uri);
        }
        // A null or blank uri falls back to the system default alarm sound. If that is also
        // unavailable, the method returns without playing anything.
        if (toneUri == null) {
            toneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            if (toneUri == null) {
                return;
            }
        }
        try {
            MediaPlayer player = new MediaPlayer();
            // Stored at once, so stopTonePreview releases it if a step below fails.
            tonePlayer = player;
            // USAGE_ALARM routes playback through the alarm stream, so the preview follows the
            // alarm volume.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, toneUri);
            player.setLooping(false);
            player.setVolume(1.0F, 1.0F);
            // prepare is synchronous, so an unreadable uri throws here and the catch releases the
            // stored player.
            player.prepare();
            player.start();
            player.setOnCompletionListener(new ToneCompletionListener(this));
        } catch (Exception e) {
            stopTonePreview();
        }
    }

    // Restores normal interruptions only if this app turned DND on and it is still active.
    public final boolean reconcileDnd(boolean active) {
        // Acts only when active is false and the owned flag is set. Otherwise it returns false and
        // changes nothing.
        if (!active && prefs().getBoolean("dnd_owned", false)) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                // Already normal.
                prefs().edit().putBoolean("dnd_owned", false).apply();
                return false;
            }
            // The owned flag is cleared before the restore is attempted. Missing policy access or
            // a SecurityException therefore still drops ownership and answers false.
            prefs().edit().putBoolean("dnd_owned", false).apply();
            NotificationManager policyNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (policyNm.isNotificationPolicyAccessGranted()) {
                try {
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    // true means the filter was actually changed back to ALL by this call.
                    return true;
                } catch (SecurityException e) {
                    return false;
                }
            }
        }
        return false;
    }

    // Sets the interruption filter; without policy access it returns false.
    public final boolean setDnd(boolean enable) {
        // Both enabling and disabling need notification policy access. Without it, nothing is
        // written.
        NotificationManager policyNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (!policyNm.isNotificationPolicyAccessGranted()) {
            return false;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (enable) {
                // Remember the prior filter so disabling restores it.
                int current = nm.getCurrentInterruptionFilter();
                // The prior filter and ownership are recorded only when DND was off. Enabling over
                // an existing DND leaves them as they were. For example, with the filter at ALL,
                // ALL is stored, owned is set and the filter becomes PRIORITY; a later
                // setDnd(false) restores ALL.
                if (current == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    prefs().edit()
                            .putInt("previous_filter", current)
                            .putBoolean("dnd_owned", true)
                            .apply();
                }
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            } else {
                // Defaults to ALL when no filter was ever stored.
                int prev = prefs().getInt("previous_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
                // Don't restore PRIORITY (that would leave DND on); treat it as ALL.
                nm.setInterruptionFilter(prev == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                        ? NotificationManager.INTERRUPTION_FILTER_ALL : prev);
            }
            if (!enable) {
                // Every successful disable clears ownership, whichever filter was restored.
                prefs().edit().putBoolean("dnd_owned", false).apply();
            }
            return true;
        } catch (SecurityException e) {
            // A SecurityException from the filter change answers false. Preferences written before
            // it stay as written.
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public final void showSleepSurface(Long until) {
        // A null or non-positive end time is stored as 0.
        long untilMillis = 0L;
        if (until != null && until.longValue() > 0L) {
            untilMillis = until;
        }
        prefs().edit().putLong("sleep_surface_until", untilMillis).apply();
        AlarmController.showSleepGuard(this);
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // 7403 is cancelled before 7401 is posted. hideSleepSurface cancels the same pair.
            nm.cancel(7403);
        } catch (Exception e) {}
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // On Android 8 and later the builder comes from NotificationChannelFactory for the
        // "garlatia.sleepguard1" channel. Older versions set a low priority directly on the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannelFactory.builder(this, "garlatia.sleepguard1");
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        }
        // Ongoing and not auto-cancelled, so the notification stays until hideSleepSurface cancels
        // 7401. Tapping it fires the intent that carries untilMillis.
        builder.setSmallIcon(R.drawable.ic_stat_route)
                .setContentTitle("Sleep mode is on")
                .setContentText("Tap to return to the sleep screen.")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(AlarmController.sleepSurfaceIntent(this, untilMillis));
        // A failed post is swallowed. The stored end time and the guard shown above remain.
        try {
            nm.notify(7401, builder.build());
        } catch (Exception e) {}
    }

    /**
     * Can be called when nothing is playing. tonePlayer is set to null even if stop or release
     * throws, so a failed player is never reused.
     */
    public final void stopTonePreview() {
        try {
            MediaPlayer player = this.tonePlayer;
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
        } catch (Exception e) {}
        this.tonePlayer = null;
    }
}
