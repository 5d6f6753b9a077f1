/*
 * Runs the wake alarm as a foreground service. A WAKE_STOP intent tears everything down and stops
 * the service. Any other start saves the ring state to the native prefs, then posts an ongoing
 * alarm notification. Its action buttons broadcast to WakeAlarmReceiver, which reschedules or
 * stops the alarm. On the first start of an instance the service also starts a looping tone on the
 * alarm stream, a timed wake lock and repeating vibration. The player, vibrator and wake lock
 * fields are released either by WAKE_STOP or by onDestroy. The saved ring state lets a restart
 * with a null intent resume the same ring.
 */
package com.garlatia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import unnamed.TextHelper;

// Foreground service that rings the wake alarm on the alarm stream until it is
// acknowledged.
public final class WakeAlarmService extends Service {
    
    public static final int UNSET = 0;

    /**
     * Later starts, such as the seven-minute repeat, only repost the notification while this is
     * true. This keeps a second player, wake lock and vibration from being created. stopTone
     * clears it.
     */
    public boolean toneStarted = false;

    public MediaPlayer player = null;
    public Vibrator vibrator = null;
    public PowerManager.WakeLock wakeLock = null;

    // Returns a new PendingIntent for the action passed in.
    public final PendingIntent createActionPendingIntent(String action, int skipCount, int requestCode, String itemId) {
        Intent intent = new Intent(this, WakeAlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("wake_item_id", itemId);
        intent.putExtra("wake_skip_count", skipCount);
        // The request codes 7202 and 7203 are distinct, so the two actions do not overwrite each
        // other. FLAG_UPDATE_CURRENT refreshes the extras of an existing match, so the buttons
        // carry the latest item id and skip count.
        return PendingIntent.
            getBroadcast(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
    }

    // Stops Media Player
    public final void stopTone() {
        // Stop and release sit in separate try blocks. This way a stop that throws in a bad player
        // state still lets the player be released.
        try {
            MediaPlayer p = player;
            if (p != null && p.isPlaying()) p.stop();
        }
        catch (Exception ignored) {}
        try {
            MediaPlayer p = player;
            if (p != null) p.release();
        }
        catch (Exception ignored) {}
        player = null;
        toneStarted = false;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service takes no bindings and is driven only by start commands.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. Older builds set the priority on the
        // builder instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;

        NotificationManager notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // This channel ID must match the one passed to the builder in onStartCommand.
        NotificationChannel alarm = new NotificationChannel(
                "garlatia.wake4",
                "Wake alarm",
                NotificationManager.IMPORTANCE_MAX
        );
        alarm.setDescription("The morning alarm. Rings on the alarm stream until acknowledged.");
        // The tone comes from the alarm usage, not from the channel.
        alarm.setSound(null, null);
        alarm.enableVibration(true);
        // Starts with no delay, then vibrates for 1000 ms and pauses for 1000 ms.
        long[] vibrationPattern = { 0L, 1000L, 1000L};
        alarm.setVibrationPattern(vibrationPattern);
        alarm.enableLights(true);
        alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarm.setBypassDnd(true);
        notifManager.createNotificationChannel(alarm);
    }

    @Override
    public final void onDestroy() {
        // Does the same cleanup as the WAKE_STOP path, so resources are freed however the service
        // ends.
        stopTone();
        PowerManager.WakeLock wl = wakeLock;
        if (wl != null && wl.isHeld()) wl.release();
        wakeLock = null;
        try {
            Vibrator v = vibrator;
            if (v != null) v.cancel();
        } catch (Exception ignored) {}
        vibrator = null;
        try {
            this.stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        // ---- Silence the ringtone immediately
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals("com.garlatia.app.WAKE_STOP")) {
                // ---- Reset the ring state
                getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).
                edit().
                putBoolean("wake_ringing", false).
                apply();

                // ---- Stop sound
                stopTone();

                // ---- Release wakeLock
                PowerManager.WakeLock wl = wakeLock;
                // The lock was acquired with a timeout and may already have expired. Calling
                // release on a lock that is not held throws, hence the check.
                if (wl != null && wl.isHeld()) wl.release();
                wakeLock = null;
                // ---- Stop vibrator
                try {
                    Vibrator v = vibrator;
                    if (v != null) v.cancel();
                } catch (Exception ignored) {}
                vibrator = null;

                // ---- Leave the foreground and remove the notification
                try {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } catch (Exception ignored) {}
                // onDestroy then repeats the cleanup, which does nothing because the fields are
                // already null.
                stopSelf();
                // A deliberate stop should not be restarted by the system.
                return START_NOT_STICKY;
            }
        }

        // ---- intent is null when the service is restarted by the OS;
        // the ring state is then read from the native prefs.
        SharedPreferences prefs = this.
            getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);

        // The item id from the intent wins; otherwise the stored one is used.
        String itemId = intent != null ? intent.getStringExtra("wake_item_id") : null;
        // With no intent, or no item extra, the item saved by the previous start is used.
        if (itemId == null) itemId = prefs.getString("wake_ring_item_id", null);

        int skipCount = intent != null ? intent.getIntExtra("wake_skip_count", 0)
            : prefs.getInt("wake_ring_skip_count", 0);

        // START_STICKY restarts arrive with a null intent. They resume ringing only if the saved
        // flag says an alarm was ringing. Otherwise the service stops at once.
        if (intent == null && !prefs.getBoolean("wake_ringing", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Saved before ringing so that a later restart can recover the same item and skip count.
        prefs.edit()
            .putBoolean("wake_ringing", true)
            .putString("wake_ring_item_id", itemId)
            .putInt("wake_ring_skip_count", skipCount)
            .apply();

        // ---- Open the app when tapping the notification itself
        Intent open = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new copy.
        open.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK
        );
        open.putExtra("garlatia_wake_action", "open");
        open.putExtra("garlatia_wake_item_id", itemId);
        open.putExtra("garlatia_wake_skip_count", skipCount);
        PendingIntent contentIntent = PendingIntent.
            getActivity(
                this,
                7201,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

        // ---- Both actions are broadcasts handled by WakeAlarmReceiver.
        PendingIntent donePi = createActionPendingIntent("com.garlatia.app.WAKE_DONE_ACTION", skipCount, 7202, itemId);
        // The snooze and skip buttons share this intent. WakeAlarmReceiver chooses by skip count:
        // at 0 it schedules a repeat 420000 ms (seven minutes) later with skip count 1. At 1 or
        // more it cancels the alarms for the day.
        PendingIntent snoozePi = createActionPendingIntent("com.garlatia.app.WAKE_SNOOZE_ACTION", skipCount, 7203, itemId);

        // ---- Notification
        int os = android.os.Build.VERSION.SDK_INT;
        Notification.Builder builder = os >= android.os.Build.VERSION_CODES.O
            ? new Notification.Builder(this, "garlatia.wake4")
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
        // Ongoing and not auto-cancelled, so the alarm stays visible until one of the actions ends
        // it. The full-screen intent can open the app over the lock screen.
        builder
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Time to get up")
            .setContentText(
                skipCount > 0 ? "Final reminder. Tap I'm awake to stop the alarm."
                : "GarlaTia is ringing until you acknowledge it."
            )
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(true)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .setStyle(
                new Notification.BigTextStyle()
                    .bigText(
                        skipCount > 0
                        ? "The seven-minute repeat is here. Tap I'm awake to stop the alarm, or skip it for today."
                        : "Your wake alarm is ringing. Tap I'm awake to stop it, or snooze for seven minutes."
                    )
            );

        Icon icon = Icon.createWithResource(this, R.drawable.ic_stat_route);
        Notification.Action done = new Notification.Action.
            Builder(
                icon,
                "I'm awake",
                donePi
            )
            .build();
        builder.addAction(done);

        // A skip count above 0 marks the repeat ring. On that ring the second button offers
        // skipping instead of another snooze.
        if (skipCount > 0) {
            // Skip CTA
            Notification.Action skip = new Notification.Action.
                Builder(
                    icon,
                    "Skip for today",
                    snoozePi
                )
                .build();
            builder.addAction(skip);
        }
        else {
            // Snooze CTA
            Notification.Action snooze = new Notification.Action.
                Builder(
                    icon,
                    "Snooze 7 min",
                    snoozePi
                )
                .build();
            builder.addAction(snooze);
        }

        Notification notification = builder.build();

        // Each start, repeats included, reposts under ID 7301 and replaces the earlier
        // notification content.
        this.startForeground(7301, notification);

        // ---- Start media player to be repeated on alarm stream
        if (!toneStarted) {
            // Set before any setup, so a tone that fails to play is not retried on later starts of
            // this instance.
            toneStarted = true;

            AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

            SharedPreferences prefsMedia =
                getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);
            String customUri = prefsMedia.getString("wake_tone_uri", null);

            Uri ringtone = null;            
            // A blank or unparsable saved URI leaves ringtone null, which selects the system
            // defaults below.
            if (customUri != null && !TextHelper.isBlank(customUri)) {
                try {
                    ringtone = Uri.parse(customUri);
                } catch (Exception ignored) {

                }
            }
            
            // Tries the default alarm tone first, then the default ringtone.
            if (ringtone == null) {
                ringtone = Settings.System.DEFAULT_ALARM_ALERT_URI;
                if (ringtone == null) {
                    ringtone = Settings.System.DEFAULT_RINGTONE_URI;
                }
            }

            MediaPlayer newPlayer = null;
            try {
                newPlayer = new MediaPlayer();
                newPlayer.setAudioAttributes(attr);
                newPlayer.setDataSource(this, ringtone);
                newPlayer.setLooping(true);
                newPlayer.setVolume(1f, 1f);
                // prepare is synchronous, so start runs only on a ready player. Any failure falls
                // through to the catch.
                newPlayer.prepare();
                newPlayer.start();
            } catch (Exception playError) {
                Log.e("GarlaTia", "Could not play wake tone", playError);
                // The failed player is released before a new one is built, so no native player is
                // left open.
                if (newPlayer != null) newPlayer.release();

                // The chosen tone did not play; fall back to the system default
                // alarm tone.
                try {
                    // The retry always uses the default alarm tone, whatever was chosen above.
                    Uri fallback = Settings.System.DEFAULT_ALARM_ALERT_URI;
                    newPlayer = new MediaPlayer();
                    newPlayer.setAudioAttributes(attr);
                    newPlayer.setDataSource(this, fallback);
                    newPlayer.setLooping(true);
                    newPlayer.setVolume(1f, 1f);
                    newPlayer.prepare();
                    newPlayer.start();
                } catch (Exception playError2) {
                    if (newPlayer != null) newPlayer.release();
                    newPlayer = null; Log.e("GarlaTia", "Could not play fallback tone", playError2);
                }
            }
            // With a null player, stopTone does nothing while vibration and the notification still
            // alert the user.
            player = newPlayer; // If nothing worked, player = null.

            // ---- Keep CPU awake while the wake alarm is ringing.
            PowerManager.WakeLock pwl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "GarlaTia:wakeRing"
            );
            // The 1800000 ms cap is 30 minutes, so the CPU lock expires even if no stop ever
            // arrives.
            pwl.acquire(1800000L);
            wakeLock = pwl;
            // wakeLock is released in onDestroy() or on WAKE_STOP.

            // ---- Vibration as backup
            // Repeat `effects` forever until vibrator.cancel() stops it.
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator = v;
                long[] effects = new long[] { 0, 1000, 1000 };
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the whole pattern from its start until cancel is
                    // called.
                    v.vibrate(VibrationEffect.createWaveform(effects, 0));
                }
                else {
                    v.vibrate(effects, 0);
                }
            } catch (Exception ignored) {
            }
        }
        // Lets the system restart the service after it is killed. The null intent that restart
        // delivers is handled by the saved-state check.
        return START_STICKY;
    }
}
