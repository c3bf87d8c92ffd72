/*
 * Ends intent records for the shared time-window tracker. The first active IntentRecord that
 * matches by request code or by PendingIntent is stamped with the current time. The same end time
 * is copied to the time span with that start, and the record is moved to the completed queue.
 */
package com.tencent.bugly.proguard;

import android.app.PendingIntent;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class IntentTimeTracker extends TimeWindowTracker {
    public IntentTimeTracker(long minDuration, long maxCount, long maxTotalDuration) {
        super(minDuration, maxCount, maxTotalDuration);
    }

    public final TimeRecord endIntentRecord(int requestCode, PendingIntent pendingIntent) {
        TimeRecord matched = null;
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeRecords) {
            if (!(record instanceof IntentRecord)) continue;
            IntentRecord intentRecord = (IntentRecord) record;
            // A request code of 0 never matches by code, so such records can only match by being
            // the same PendingIntent object. Within each record the code is tested first.
            if (intentRecord.requestCode != 0 && intentRecord.requestCode == requestCode) {
                matched = record;
                break;
            }
            if (intentRecord.intent == null || intentRecord.intent != pendingIntent) continue;
            matched = record;
            break;
        }
        if (matched != null) {
            matched.endTime = System.currentTimeMillis();
            // Spans are matched only by start time, so every span sharing this start gets the end
            // time.
            for (TimeSpan timeSpan : (ConcurrentLinkedQueue<TimeSpan>) this.timeSpans) {
                if (timeSpan.startTime != matched.startTime) continue;
                timeSpan.endTime = matched.endTime;
            }
            this.activeRecords.remove(matched);
            this.completedRecords.add(matched);
            return matched;
        }
        // Returns null and changes nothing when no active record matches.
        return null;
    }
}
