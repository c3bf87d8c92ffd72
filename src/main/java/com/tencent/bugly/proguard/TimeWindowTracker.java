/*
 * Keeps timed records in active and completed concurrent queues, plus a queue of time spans keyed
 * by start time. Subclasses end a record by copying its end time into the matching span. Three
 * checks report records: collectOverdue by each record's own duration, getOverThreshold by the
 * merged busy time of all records, and getOverCount by the number of recent records. Each check
 * sets its own flag on the records it reports, so no record is reported twice by the same check.
 */
package com.tencent.bugly.proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class TimeWindowTracker {
    protected ConcurrentLinkedQueue activeRecords = new ConcurrentLinkedQueue();
    protected ConcurrentLinkedQueue completedRecords = new ConcurrentLinkedQueue();
    /**
     * Holds the merged duration from the last getOverThreshold call.
     */
    public long mergedDuration;
    protected long maxTotalDuration;
    protected long minDuration;
    protected long maxCount;
    /**
     * Holds one span per distinct start time, and an endTime of 0 means the span is still open.
     */
    protected ConcurrentLinkedQueue timeSpans;

    /**
     * A second record with the same start time reuses the existing span rather than adding
     * another.
     */
    public final void addRecord(TimeRecord record) {
        if (!this.activeRecords.contains(record)) {
            this.activeRecords.add(record);
        }
        boolean exists = false;
        for (TimeSpan timeSpan : (ConcurrentLinkedQueue<TimeSpan>) this.timeSpans) {
            if (timeSpan.startTime == record.startTime) {
                exists = true;
            }
        }
        if (!exists) {
            TimeSpan timeSpan2 = new TimeSpan(record.startTime, 0);
            this.timeSpans.add(timeSpan2);
        }
    }

    public TimeWindowTracker(long minDuration, long maxCount, long maxTotalDuration) {
        this.minDuration = minDuration;
        this.maxCount = maxCount;
        this.maxTotalDuration = maxTotalDuration;
        this.timeSpans = new ConcurrentLinkedQueue();
    }

    /**
     * Only completed records are pruned, aged from startTime, so active records and timeSpans are
     * left as they are.
     */
    public final void removeExpired(long curTime) {
        ArrayList<TimeRecord> expiredRecords = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.completedRecords) {
            if (curTime - record.startTime >= 600000) {
                expiredRecords.add(record);
            }
        }
        for (TimeRecord record2 : expiredRecords) {
            this.completedRecords.remove(record2);
        }
    }

    /**
     * Active records are measured up to curTime and completed records by their own duration. For
     * example, with minDuration 60,000 an active record started at 0 is reported at curTime
     * 70,000. The collected flag stops it from being reported again.
     */
    public final ArrayList collectOverdue(long curTime) {
        ArrayList<TimeRecord> overdue = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeRecords) {
            if (!record.collected && curTime - record.startTime >= this.minDuration) {
                overdue.add(record);
                record.collected = true;
            }
        }
        for (TimeRecord record2 : (ConcurrentLinkedQueue<TimeRecord>) this.completedRecords) {
            if (!record2.collected && record2.endTime - record2.startTime >= this.minDuration) {
                overdue.add(record2);
                record2.collected = true;
            }
        }
        return overdue;
    }

    /**
     * Works on copies, so the stored open spans keep endTime 0 while each copy's open span is
     * closed at curTime for this total only.
     */
    public final long calcTotalDuration(long curTime) {
        ArrayList<TimeSpan> spans = new ArrayList<>();
        for (TimeSpan original : (ConcurrentLinkedQueue<TimeSpan>) this.timeSpans) {
            TimeSpan copy = new TimeSpan(original.startTime, curTime);
            if (original.endTime != 0) {
                copy.endTime = original.endTime;
            }
            spans.add(copy);
        }
        return mergeDuration(spans);
    }

    /**
     * The bounds are strict, so spans that only touch, such as [0,5] and [5,9], are not treated as
     * overlapping. Their summed total is the same either way.
     */
    private static ArrayList findOverlaps(TimeSpan target, ArrayList candidates) {
        ArrayList<TimeSpan> overlapping = new ArrayList<>();
        for (TimeSpan candidate : (ArrayList<TimeSpan>) candidates) {
            if (target.endTime > candidate.startTime && target.startTime < candidate.endTime) {
                overlapping.add(candidate);
            }
        }
        return overlapping;
    }

    /**
     * Each span is folded into a sorted list of disjoint merged spans, and it absorbs every span
     * it overlaps. Because the list is sorted and disjoint, the first overlap has the smallest
     * start and the last has the largest end. For example, [0,10], [5,20] and [30,40] merge to
     * [0,20] and [30,40], for a total of 30. The input spans are modified in place.
     */
    private static long mergeDuration(ArrayList<TimeSpan> spans) {
        int size = spans.size();
        ArrayList<TimeSpan> merged = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            TimeSpan span = spans.get(i);
            ArrayList overlapping = findOverlaps(span, merged);
            merged.removeAll(overlapping);
            if (overlapping.size() != 0) {
                span.startTime = Math.min(span.startTime, ((TimeSpan) overlapping.get(0)).startTime);
                span.endTime = Math.max(span.endTime, ((TimeSpan) overlapping.get(overlapping.size() - 1)).endTime);
            }
            merged.add(span);
            Collections.sort(merged);
        }
        long total = 0;
        for (TimeSpan merged2 : merged) {
            total += merged2.endTime - merged2.startTime;
        }
        return total;
    }

    /**
     * The merged duration includes every record still in the queues, but only records under ten
     * minutes old and not yet flagged are returned and flagged. This happens only when the total
     * exceeds maxTotalDuration.
     */
    public final ArrayList getOverThreshold(long curTime) {
        ArrayList<TimeRecord> overThreshold = new ArrayList<>();
        ArrayList<TimeSpan> allSpans = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeRecords) {
            if (!record.overThreshold && curTime - record.startTime < 600000) {
                overThreshold.add(record);
            }
            allSpans.add(new TimeSpan(record.startTime, curTime));
        }
        for (TimeRecord record2 : (ConcurrentLinkedQueue<TimeRecord>) this.completedRecords) {
            if (!record2.overThreshold && curTime - record2.startTime < 600000) {
                overThreshold.add(record2);
            }
            allSpans.add(new TimeSpan(record2.startTime, record2.endTime));
        }
        this.mergedDuration = mergeDuration(allSpans);
        if (this.mergedDuration > this.maxTotalDuration) {
            for (TimeRecord record3 : overThreshold) {
                record3.overThreshold = true;
            }
            return overThreshold;
        }
        return new ArrayList();
    }

    /**
     * The test is strictly greater. With maxCount 5, six recent unflagged records are all flagged
     * and returned, while five return an empty list.
     */
    public final ArrayList getOverCount(long curTime) {
        ArrayList<TimeRecord> allRecords = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeRecords) {
            if (!record.overflowed && curTime - record.startTime < 600000) {
                allRecords.add(record);
            }
        }
        for (TimeRecord record2 : (ConcurrentLinkedQueue<TimeRecord>) this.completedRecords) {
            if (!record2.overflowed && curTime - record2.startTime < 600000) {
                allRecords.add(record2);
            }
        }
        if (allRecords.size() > this.maxCount) {
            for (TimeRecord record3 : allRecords) {
                record3.overflowed = true;
            }
            return allRecords;
        }
        return new ArrayList();
    }

    /**
     * Orders spans by start time only, which is the order mergeDuration sorts by.
     */
    final class TimeSpan implements Comparable {
        long startTime;
        long endTime;

        @Override
        public final int compareTo(Object obj) {
            TimeSpan timeSpan = (TimeSpan) obj;
            return Long.compare(this.startTime, timeSpan.startTime);
        }

        public TimeSpan(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
