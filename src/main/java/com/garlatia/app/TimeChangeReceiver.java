/*
 * When a time or time-zone broadcast arrives, the receiver takes the activity's static event sink.
 * If the sink is null the event is dropped. Otherwise it sends one map to the sink holding the
 * broadcast action, the default zone ID, the current UTC offset in whole minutes, the
 * daylight-saving flag and the timestamp.
 */
package com.garlatia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import unnamed.CollectionUtils;
import unnamed.EventSink;
import unnamed.Pair;

// Reports time and time-zone changes to the running app.
public final class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        EventSink sink = MainActivity.wakeSink;
        if (sink == null) return;

        TimeZone zone = TimeZone.getDefault();
        // One timestamp feeds the offset, the daylight flag and nowMillis, so all three describe
        // the same instant. An offset of 19800000 ms becomes 330 minutes.
        long now = System.currentTimeMillis();
        String reason = intent.getAction();
        if (reason == null) reason = "unknown";

        Date nowDate = new Date(now);
        Boolean isDaylight = zone.inDaylightTime(nowDate);

        // Build the data payload
        Map payload = CollectionUtils.mapOf(new Pair[] {
            new Pair("reason", reason),
            new Pair("identifier", zone.getID()),
            new Pair("offsetMinutes", zone.getOffset(now) / 60_000),
            new Pair("isDaylight", isDaylight),
            new Pair("nowMillis", now)
        });

        // send the payload
        sink.success(payload);
    }
}
