/*
 * Tracks alarm and lock records in separate pairs of concurrent queues, one for active records and
 * one for completed ones. addRecord sends each record to the lock or alarm pair by its type, and
 * endAlarm moves a matching record from active to completed and stamps its end time. removeExpired
 * drops entries whose trigger time is ten minutes or more old. getOverflowAlarms and
 * getOverflowLocks count the recent entries that are not yet flagged and return them only when the
 * count passes the configured cap. Flagging them then keeps those entries out of later reports.
 */
package com.tencent.bugly.proguard;

import android.app.AlarmManager;
import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AlarmTracker {
    protected long maxAlarmCount;
    protected long maxLockCount;
    protected ConcurrentLinkedQueue activeAlarms = new ConcurrentLinkedQueue();
    protected ConcurrentLinkedQueue completedAlarms = new ConcurrentLinkedQueue();
    protected ConcurrentLinkedQueue activeLocks = new ConcurrentLinkedQueue();
    protected ConcurrentLinkedQueue completedLocks = new ConcurrentLinkedQueue();

    public AlarmTracker(long maxAlarmCount, long maxLockCount) {
        this.maxAlarmCount = maxAlarmCount;
        this.maxLockCount = maxLockCount;
    }

    public final void addRecord(TimeRecord record) {
        // Every record is cast to AlarmRecord, so any other TimeRecord would throw
        // ClassCastException here. Types 0 and 2 go to the lock queues and every other type goes
        // to the alarm queues, and the contains check makes a repeated add a no-op.
        if (((AlarmRecord) record).type == 0 || ((AlarmRecord) record).type == 2) {
            if (!this.activeLocks.contains(record)) {
                this.activeLocks.add(record);
                return;
            }
            return;
        }
        if (!this.activeAlarms.contains(record)) {
            this.activeAlarms.add(record);
        }
    }

    /**
     * Returns the first AlarmRecord whose PendingIntent or listener is the same object as the
     * argument, skipping any other record type. A null argument never matches, because a field
     * must be non-null before it is compared.
     */
    private static TimeRecord findRecord(PendingIntent pendingIntent, AlarmManager.OnAlarmListener listener, ConcurrentLinkedQueue queue) {
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) queue) {
            if (!(record instanceof AlarmRecord)) continue;
            AlarmRecord alarmRecord = (AlarmRecord) record;
            if (alarmRecord.pendingIntent != null && alarmRecord.pendingIntent == pendingIntent) return record;
            if (alarmRecord.listener != null && alarmRecord.listener == listener) return record;
        }
        return null;
    }

    /**
     * Alarms are searched before locks, so a handle present in both queues only ends the alarm. If
     * nothing matches, nothing changes.
     */
    public final void endAlarm(PendingIntent pendingIntent, AlarmManager.OnAlarmListener listener) {
        TimeRecord record = findRecord(pendingIntent, listener, this.activeAlarms);
        if (record != null) {
            record.endTime = System.currentTimeMillis();
            this.activeAlarms.remove(record);
            this.completedAlarms.add(record);
        } else {
            TimeRecord lockRecord = findRecord(pendingIntent, listener, this.activeLocks);
            if (lockRecord != null) {
                lockRecord.endTime = System.currentTimeMillis();
                this.activeLocks.remove(lockRecord);
                this.completedLocks.add(lockRecord);
            }
        }
    }

    /**
     * Matches are gathered first and removed afterwards, keeping removal out of the queue
     * traversal. For example, with triggerTime 1,000 and curTime 601,000 the age is exactly
     * 600,000 ms, so the entry is purged.
     */
    private static void purgeQueue(long curTime, ConcurrentLinkedQueue queue) {
        ArrayList<TimeRecord> purged = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) queue) {
            if (curTime - ((AlarmRecord) record).triggerTime >= 600000) {
                purged.add(record);
            }
        }
        for (TimeRecord record2 : purged) {
            queue.remove(record2);
        }
    }

    /**
     * The still-active queues are purged as well, so an alarm that is never ended still disappears
     * ten minutes after its trigger time.
     */
    public final void removeExpired(long curTime) {
        purgeQueue(curTime, this.activeAlarms);
        purgeQueue(curTime, this.completedAlarms);
        purgeQueue(curTime, this.activeLocks);
        purgeQueue(curTime, this.completedLocks);
    }

    // onDelivery1 holds the still active records, onDelivery2 the completed ones
    private static boolean isRecordDue(AlarmRecord record, long curTime, ConcurrentLinkedQueue onDelivery1, ConcurrentLinkedQueue onDelivery2) {
        // A completed record counts if it ended after its trigger time, and an active one counts
        // if its trigger time has passed. Both must also be under ten minutes old and not yet
        // flagged. For example, trigger 5,000 and curTime 300,000 gives an age of 295,000, which
        // counts.
        if (onDelivery2.contains(record) && record.endTime > record.triggerTime && curTime - record.triggerTime < 600000 && !record.overflowed) return true;
        if (onDelivery1.contains(record) && record.triggerTime < curTime && curTime - record.triggerTime < 600000 && !record.overflowed) return true;
        return false;
    }

    private static void markOverdue(ArrayList records) {
        for (Object obj : records) {
            ((TimeRecord) obj).overflowed = true;
        }
    }

    /**
     * The comparison is strictly greater. With maxAlarmCount 3, four due alarms are all flagged
     * and returned, while three return an empty list and stay unflagged, so they can still count
     * toward a later burst.
     */
    public final ArrayList getOverflowAlarms(long curTime) {
        ArrayList<TimeRecord> overflowed = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeAlarms) {
            if (isRecordDue((AlarmRecord) record, curTime, this.activeAlarms, this.completedAlarms)) {
                overflowed.add(record);
            }
        }
        for (TimeRecord record2 : (ConcurrentLinkedQueue<TimeRecord>) this.completedAlarms) {
            if (isRecordDue((AlarmRecord) record2, curTime, this.activeAlarms, this.completedAlarms)) {
                overflowed.add(record2);
            }
        }
        if (overflowed.size() > this.maxAlarmCount) {
            markOverdue(overflowed);
            return overflowed;
        }
        return new ArrayList();
    }

    /**
     * This is the same burst rule as for alarms, applied to the lock queues and checked against
     * maxLockCount.
     */
    public final ArrayList getOverflowLocks(long curTime) {
        ArrayList<TimeRecord> overflowed = new ArrayList<>();
        for (TimeRecord record : (ConcurrentLinkedQueue<TimeRecord>) this.activeLocks) {
            if (isRecordDue((AlarmRecord) record, curTime, this.activeLocks, this.completedLocks)) {
                overflowed.add(record);
            }
        }
        for (TimeRecord record2 : (ConcurrentLinkedQueue<TimeRecord>) this.completedLocks) {
            if (isRecordDue((AlarmRecord) record2, curTime, this.activeLocks, this.completedLocks)) {
                overflowed.add(record2);
            }
        }
        if (overflowed.size() > this.maxLockCount) {
            markOverdue(overflowed);
            return overflowed;
        }
        return new ArrayList();
    }
}
