/*
 * Robolectric tests of the wake tone. They cover which tone the ringing service plays, the tone
 * list that alarmTones returns, and the preview player held in MainActivity.tonePlayer.
 * ShadowMediaPlayer is given media info for the URIs that must play. deviceTones puts a fake media
 * provider behind the content resolver, so the tone list reads fixed rows.
 */
package com.garlatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class WakeToneTest extends AppTest {
    /**
     * The internal media store URI for row id 5, which alarmTones is expected to build for that
     * row.
     */
    static final String TONE = "content://media/internal/audio/media/5";

    void playable(String uri) {
        // Registers a 1,000 ms duration with no preparation delay for this URI; the preview test
        // relies on that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Gives the media store these alarm tones, each row an id and a title. */
    static void deviceTones(Object[][] rows) {
        MatrixCursor tones = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
        for (int i = 0; i < rows.length; i++) {
            // The uri column is left null and title_key follows row order, so the URI expected
            // from alarmTones has to come from the id.
            tones.addRow(new Object[] {rows[i][0], rows[i][1], null, String.format("k%03d", i)});
        }
        ContentProvider media = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Only the internal audio URI gets the rows; any other query gets an empty cursor
                // with the requested columns.
                return uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI) ? tones : new MatrixCursor(projection);
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registered under the media authority so resolver queries reach this provider.
        ShadowContentResolver.registerProviderInternal("media", media);
    }

    @Test
    public void theServiceRingsTheToneThatWasSet() {
        MainActivity activity = launch();
        playable(TONE);
        playable(Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
        call(activity, "setWakeTone", "uri", TONE);
        call(activity, "startWakeAlarm", "itemId", "walk");
        MediaPlayer player = runServices().player;
        assertEquals(DataSource.toDataSource(app, Uri.parse(TONE)), shadowOf(player).getDataSource());
        call(activity, "stopWakeAlarm");
        runServices();

        // Calling without a uri stores an empty string, and the service then plays the system
        // default alarm URI.
        call(activity, "setWakeTone");
        assertEquals("", prefs().getString("wake_tone_uri", null));
        call(activity, "startWakeAlarm", "itemId", "walk");
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                shadowOf(runServices().player).getDataSource());
    }

    @Test
    public void alarmTonesListTheDefaultThenEachDeviceToneOnce() {
        MainActivity activity = launch();
        // With ids 5, 5 and 6, the default entry comes first and the repeated id 5 appears once,
        // under its first title and with URI TONE. The blank title shows as Alarm tone.
        deviceTones(new Object[][] {{5L, "Bright"}, {5L, "Bright again"}, {6L, "  "}});
        List tones = (List) call(activity, "alarmTones").value;
        assertEquals(3, tones.size());
        assertEquals(map("id", "default", "name", "System default", "uri", null), tones.get(0));
        assertEquals("Bright", ((Map) tones.get(1)).get("name"));
        assertEquals(TONE, ((Map) tones.get(1)).get("uri"));
        assertEquals("Alarm tone", ((Map) tones.get(2)).get("name"));
    }

    @Test
    public void alarmTonesStopAtForty() {
        MainActivity activity = launch();
        Object[][] rows = new Object[60][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {(long) i + 1, "Tone " + i};
        }
        deviceTones(rows);
        // Sixty distinct tones give 40 entries in all, the default entry included, so 39 come from
        // the device.
        assertEquals(40, ((List) call(activity, "alarmTones").value).size());
    }

    @Test
    public void previewHoldsOnePlayerUntilStoppedOrDone() {
        MainActivity activity = launch();
        playable(TONE);
        assertEquals(true, call(activity, "previewWakeTone", "uri", TONE).value);
        MediaPlayer first = activity.tonePlayer;
        call(activity, "previewWakeTone", "uri", TONE);
        // A new preview replaces the player, and the old one is released to END.
        assertNotSame(first, activity.tonePlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        MediaPlayer second = activity.tonePlayer;
        call(activity, "stopWakeTonePreview");
        assertNull(activity.tonePlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        call(activity, "previewWakeTone", "uri", TONE);
        assertNotNull(activity.tonePlayer);
        // Two seconds of looper time pass the 1,000 ms tone, so completion clears the field.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(activity.tonePlayer);
    }
}
