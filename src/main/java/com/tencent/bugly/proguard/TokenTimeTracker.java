/*
 * Ends token records for the shared time-window tracker. The first active TokenRecord holding the
 * given binder gets the current time as its end time. The time span with the same start gets that
 * end time too, and the record moves to the completed queue.
 */
package com.tencent.bugly.proguard;

import android.os.IBinder;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class TokenTimeTracker extends TimeWindowTracker {
    public TokenTimeTracker(long minDuration, long maxCount, long maxTotalDuration) {
        super(minDuration, maxCount, maxTotalDuration);
    }

    public final TimeRecord endTokenRecord(IBinder binder) {
        TimeRecord matched = null;
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeRecords) {
            if (!(record instanceof TokenRecord)) continue;
            // Tokens are compared by identity, so a null binder matches a TokenRecord whose token
            // is null.
            if (((TokenRecord) record).token != binder) continue;
            matched = record;
            break;
        }
        if (matched != null) {
            matched.endTime = System.currentTimeMillis();
            // Every span with the matched record's start time is closed, including spans that
            // belong to other records starting in the same millisecond.
            for (TimeSpan timeSpan : (ConcurrentLinkedQueue<TimeSpan>) this.timeSpans) {
                if (timeSpan.startTime != matched.startTime) continue;
                timeSpan.endTime = matched.endTime;
            }
            this.activeRecords.remove(matched);
            this.completedRecords.add(matched);
            return matched;
        }
        return null;
    }
}
