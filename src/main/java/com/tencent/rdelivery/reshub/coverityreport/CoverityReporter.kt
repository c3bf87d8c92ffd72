/*
 * Sends first-time and daily report events for a resource's pull, download and load stages through
 * RDelivery, deduplicated against the record CoverityInfo keeps in storage. Each public method
 * loads the resource's record and passes its stage's last task id, version and time to
 * checkIfCoveredReportNeed, together with two callbacks bound to that stage's first and daily
 * event names. The record is updated and saved only when that check reports that a callback ran.
 * eventReport builds the parameter map, drops the empty pair, sends and logs.
 */
package com.tencent.rdelivery.reshub.coverityreport

import com.tencent.raft.standard.storage.IRStorage
import com.tencent.rdelivery.RDelivery
import com.tencent.rdelivery.reshub.LogDebug

/**
 * 资源覆盖率上报。
 * */
class CoverityReporter(val storage: IRStorage, val rDelivery: RDelivery?) {

    private val TAG = "CoverityReporter"

    /**
     * The first events fire once per new (task id, version) pair; the "-s" variants fire with
     * every first event and again at most once per calendar day for an unchanged pair.
     */
    private val EVENT_FIRST_PULL = "rn-pull"
    private val EVENT_FIRST_DOWNLOAD = "rn-download"
    private val EVENT_FIRST_LOAD = "rn-load"
    private val EVENT_DAILY_PULL = "rn-pull-s"
    private val EVENT_DAILY_DOWANLOAD = "rn-download-s"
    private val EVENT_DAILY_LOAD = "rn-load-s"

    private val KEY_TASK_ID = "task_id"
    private val KEY_RES_VERSION = "res_ver"

    /**
     * 上报对应资源的拉取覆盖率
     * */
    fun reportResPulled(resId: String, taskId: String, version: Int) {
        // Read fresh on every call, so each decision is made against what was last saved.
        val info = CoverityInfo.load(storage, resId)

        if (checkIfCoveredReportNeed(taskId, version, info.lastPullReportTaskId, info.lastPullReportVersion, info.lastPullReportTime, {id, ver ->
                eventReport(EVENT_FIRST_PULL, id, ver) },
                { id, ver ->
                    eventReport(EVENT_DAILY_PULL, id, ver)
                }
            )) {
            // The empty id with version 0 sends no event (eventReport drops it), but when it
            // differs from the stored pair the record is cleared, so a later real pair counts as
            // first again.
            if (taskId.isEmpty() && version == 0) {
                info.reset()
            } else {
                info.lastPullReportTaskId = taskId
                info.lastPullReportVersion = version
                // Stamping the time on every report is what holds the daily event to once per
                // calendar day.
                info.lastPullReportTime = System.currentTimeMillis()
            }
            CoverityInfo.save(storage, resId, info)
        }
    }

    /**
     * 上报对应资源的下载覆盖率
     * */
    fun reportResDownloaded(resId: String, taskId: String, version: Int) {
        val info = CoverityInfo.load(storage, resId)

        if (checkIfCoveredReportNeed(taskId, version, info.lastDownloadReportTaskId, info.lastDownloadReportVersion, info.lastDownloadReportTime, {id, ver ->
                eventReport(EVENT_FIRST_DOWNLOAD, id, ver) },
                { id, ver ->
                    eventReport(EVENT_DAILY_DOWANLOAD, id, ver)
                }
            )) {
            if (taskId.isEmpty() && version == 0) {
                info.reset()
            } else {
                info.lastDownloadReportTaskId = taskId
                info.lastDownloadReportVersion = version
                // Same update rule as the pull stage, on the download fields only.
                info.lastDownloadReportTime = System.currentTimeMillis()
            }
            CoverityInfo.save(storage, resId, info)
        }
    }

    /**
     * 上报对应资源的加载覆盖率
     * */
    fun reportResLoaded(resId: String, taskId: String, version: Int) {
        val info = CoverityInfo.load(storage, resId)

        if (checkIfCoveredReportNeed(taskId, version, info.lastLoadReportTaskId, info.lastLoadReportVersion, info.lastLoadReportTime, {id, ver ->
                eventReport(EVENT_FIRST_LOAD, id, ver) },
                { id, ver ->
                    eventReport(EVENT_DAILY_LOAD, id, ver)
                }
            )) {
            if (taskId.isEmpty() && version == 0) {
                info.reset()
            } else {
                info.lastLoadReportTaskId = taskId
                info.lastLoadReportVersion = version
                info.lastLoadReportTime = System.currentTimeMillis()
            }
            // Saved only when an event was attempted; an unchanged pair already reported today
            // causes no write.
            CoverityInfo.save(storage, resId, info)
        }
    }

    /**
     * Returns true when either callback ran, telling the caller to update and save. Example:
     * stored ("t1", 3) reported yesterday; incoming ("t1", 3) fires only the daily callback and
     * returns true, ("t2", 3) fires both, and ("t1", 3) already reported today fires neither and
     * returns false.
     */
    private fun checkIfCoveredReportNeed(curTaskId: String, curVersion: Int,
                                         lastTaskId: String, lastVersion: Int,
                                         lastReportTime: Long,
                                         firstReport: (taskId: String, version: Int) -> Unit,
                                         dailyReport: (taskId: String, version: Int) -> Unit): Boolean {

        /** 没有上报过的新资源ID或新资源版本 */
        val isFirstTimeReport = !(curTaskId == lastTaskId && curVersion == lastVersion)
        /** 如果当前上报的资源ID和版本已经上报过，但当前上报时间和最后一次上报时间不在同一天 */
        val isNotTodayReport = !isFirstTimeReport && lastReportTime != 0L && !isTimestampToday(lastReportTime)

        // A stored time of 0 never counts as not-today, so an unchanged pair with no recorded time
        // triggers nothing.
        val firstReportNeed = isFirstTimeReport
        /** 首次上报或非当天上报 */
        val dailyReportNeed = isFirstTimeReport || isNotTodayReport
        if (firstReportNeed) {
            firstReport(curTaskId, curVersion)
        }
        if (dailyReportNeed){
            dailyReport(curTaskId, curVersion)
        }

        return firstReportNeed || dailyReportNeed
    }

    /**
     * 判断时间戳是否是当前天的
     *
     * @param timestamp 要判断的时间戳
     * @return 是当天返回true，否则返回false
     */
    private fun isTimestampToday(timestamp: Long): Boolean {
        // Compares calendar days in Calendar's default time zone, not a 24-hour window: a report
        // at 23:59 and a call at 00:01 the next day fall on different days.
        val today = java.util.Calendar.getInstance()
        today.timeInMillis = System.currentTimeMillis()

        val todayYear = today.get(java.util.Calendar.YEAR)
        val todayDayOfYear = today.get(java.util.Calendar.DAY_OF_YEAR)

        val timestampCalendar = java.util.Calendar.getInstance()
        timestampCalendar.timeInMillis = timestamp

        val timestampYear = timestampCalendar.get(java.util.Calendar.YEAR)
        val timestampDayOfYear = timestampCalendar.get(java.util.Calendar.DAY_OF_YEAR)

        // The year must match too, since DAY_OF_YEAR alone repeats each year.
        return todayYear == timestampYear && todayDayOfYear == timestampDayOfYear
    }

    private fun eventReport(event: String, taskId: String, version: Int) {
        if (taskId.isEmpty() && version == 0) {
            return
        }

        val params = mapOf(
            KEY_TASK_ID to taskId,
            KEY_RES_VERSION to version.toString()
        )
        // With a null rDelivery nothing is sent, yet the next line still logs the event as
        // reported.
        rDelivery?.reportBusinessEvent(event, params = params)
        LogDebug.i(TAG, "eventReport, Report event: $event with params: $params")
    }
}
