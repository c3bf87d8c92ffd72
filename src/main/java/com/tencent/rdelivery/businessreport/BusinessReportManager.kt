/*
 * Collects business events, samples them, stores each one as JSON under its UUID in per-instance
 * storage, and uploads them in batches. Saving happens on an IO task. A main-looper Handler
 * runnable, posted either after a delay or at once, then starts another IO task that runs
 * triggerBatchReport. A batch loads up to maxBatchSize stored events, drops those already tried
 * five or more times, raises the retry counts of the rest, sends them, and deletes them only on
 * success. isReporting keeps one batch in flight, and each success stores the server's new
 * ReportConfig in the same storage under its own key.
 */
package com.tencent.rdelivery.businessreport

import android.os.Handler
import android.os.Looper
import com.tencent.raft.standard.storage.IRStorage
import com.tencent.raft.standard.task.IRTask
import com.tencent.rdelivery.DependencyInjector
import com.tencent.rdelivery.RDeliverySetting
import com.tencent.rdelivery.util.getFinalTag
import org.json.JSONObject
import java.util.UUID

internal class BusinessReportManager(private val dependencyInjector: DependencyInjector,
                                     private val setting: RDeliverySetting) {

    /**
     * The main-looper Handler only acts as a timer, because reportRunnable hands the real work to
     * an IO task.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The initial post, real-time reports and scheduleDelayedReport all use this one instance, so
     * removeCallbacks can cancel whichever timer is pending before a new one is posted.
     */
    private val reportRunnable = object : Runnable {
        override fun run() {
            setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "reportRunnable called")
            dependencyInjector.taskInterface.startTask(IRTask.TaskType.IO_TASK, object : IRTask.Task(TAG_REPORT_RUNNABLE,
                IRTask.Priority.NORMAL_PRIORITY) {
                override fun run() {
                    triggerBatchReport()
                }
            })
        }
    }

    /**
     * Event records and the report config share this storage, and the instance identifier suffix
     * keeps RDelivery instances apart.
     */
    private var eventMsgStorage: IRStorage = dependencyInjector.storageFactory.createIRStorage(STORAGE_ID_PREFIX_BUSINESS_REPORT_DATA
            + setting.generateRDeliveryInstanceIdentifier())

    /**
     * Set when a batch starts and cleared on an empty batch, a success or a failure; these paths
     * run in task and network callbacks that may be on different threads.
     */
    @Volatile
    var isReporting = false
    private var reportConfigKey = STORAGE_KEY_PREFIX_REPORT_CONFIG + setting.generateRDeliveryInstanceIdentifier()
    /**
     * Restores the config saved by updateReportConfig, and a missing or empty value falls back to
     * a default ReportConfig().
     */
    private var reportConfig = eventMsgStorage.getString(reportConfigKey, "").let {
        if (it.isNullOrEmpty()) ReportConfig() else ReportConfig(it)
    }


    companion object {

        private const val TAG = "RDelivery_BRManager"
        private const val TAG_REPORT_RUNNABLE = "triggerBatchReport"

        private const val STORAGE_ID_PREFIX_BUSINESS_REPORT_DATA = "busi_report_data_"
        private const val STORAGE_KEY_PREFIX_REPORT_CONFIG = "key_report_config_"
        private const val INITIAL_DELAY = 5000L
    }

    init {
        // 首次启动延迟上报，延时一定时间后读取缓存并上报事件
        handler.postDelayed(reportRunnable, INITIAL_DELAY)
        setting.logger?.d(TAG, "init reportConfig = " + reportConfig.toJsonString())
    }

    /**
     * 添加上报事件
     * @param reportImmediately 是否是实时上报，如果为 true，会立刻触发批量上报，否则延迟上报
     */
    fun addReportEvent(
            event: String,
            cost: Long,
            errCode: Int,
            extInfo: Map<String, String>,
            reportImmediately: Boolean) {

        // Looks up the sampling rate for this event name; a missing entry or a non-numeric string
        // gives 1, which keeps every event.
        val sampling = try {
            reportConfig.samplingMap.get(event)?.toInt() ?: 1
        } catch (e: Throwable) {
            1
        }
        // A rate of N keeps the event only when a draw from 0..N-1 is 0; for example, rate 10
        // keeps about one event in ten, and a rate of zero or less drops them all.
        val isHitSampling = if (sampling <= 0) false else {
            val randomNum = (0 until sampling).random()
            (randomNum == 0).also {
                setting.logger?.d(TAG, "addReportEvent isHitSampling,event = $event, count = $sampling, randomNum = $randomNum")
            }
        }
        if (!isHitSampling) {
            setting.logger?.d(TAG, "addReportEvent return for not hit sampling,event: $event")
            return
        }


        val eventMsg = EventMsg().apply {
            this.eventName = event
            uuid = UUID.randomUUID().toString()
            systemId = setting.systemId
            appVer = setting.hostAppVersion
            sysVer = setting.androidSystemVersion
            eventTime = System.currentTimeMillis()
            sdkVer = "1.3.38-RC02"
            netType = dependencyInjector.netInterface.networkStatus.value
            this.cost = cost
            // The event records the rate that admitted it.
            this.sampling = sampling
            this.errCode = errCode
            this.extInfo.putAll(extInfo)
        }
        addReportEvent(eventMsg, reportImmediately)
    }

    private fun addReportEvent(eventMsg: EventMsg, isRealTime: Boolean) {
        setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "addReportEvent called")
        dependencyInjector.taskInterface.startTask(IRTask.TaskType.IO_TASK, object : IRTask.Task("addReportEvent",
            IRTask.Priority.NORMAL_PRIORITY) {
            override fun run() {
                saveEvent(eventMsg)

                // The real-time path cancels any pending timer and posts the runnable now, so the
                // batch starts without waiting for reportDelay.
                if (isRealTime) {
                    // 立即上报
                    handler.removeCallbacks(reportRunnable)
                    handler.post(reportRunnable)
                } else {
                    scheduleDelayedReport()
                }
            }
        })
    }

    private fun saveEvent(eventMsg: EventMsg) {
        eventMsgStorage.putString(eventMsg.uuid, eventMsg.toJsonObject().toString())
    }

    private fun deleteEvent(eventMsg: EventMsg) {
        eventMsgStorage.remove(eventMsg.uuid)
    }

    /**
     * Every key except the config key counts as an event, and values that fail to parse are
     * skipped but not deleted. At most maxCount parsed events are returned, in whatever key order
     * the storage gives.
     */
    private fun loadAllEvents(maxCount: Int): List<EventMsg> {
        val allKeys = eventMsgStorage.allKeys() ?: emptyArray()
        return allKeys.asSequence()
                .filter { key -> key != reportConfigKey && null != key }
                .mapNotNull { key -> eventMsgStorage.getString(key, null)?.let { runCatching { EventMsg.fromJson(JSONObject(it)) }.getOrNull() } }
                .take(maxCount)
                .toList()
    }

    /**
     * Returns at once while a batch is in flight; the flag is cleared only by the empty-batch
     * branch or by the result listener.
     */
    private fun triggerBatchReport() {
        if (isReporting) {
            setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "triggerBatchReport return for last task not finish ")
            return
        }
        isReporting = true

        val events = loadAllEvents(reportConfig.maxBatchSize).toMutableList()

        // 过滤掉达到最大重试次数的事件
        val iterator = events.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Events already sent five or more times are deleted from storage and dropped from
            // this batch unsent.
            if (event.retryCount >= 5) {
                deleteEvent(event)  // 直接删除
                iterator.remove()
            }
        }

        // Stored entries can remain even when the batch is empty, so a delayed run is scheduled
        // whenever any non-config key is left.
        if (events.isEmpty()) {
            isReporting = false
            setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "triggerBatchReport return for empty events ")
            // 若有未上报的，延时上报
            if ((eventMsgStorage.allKeys() ?: emptyArray()).any { it != reportConfigKey }) {
                scheduleDelayedReport()
            }
            return
        }

        val eventNameStr = events.joinToString(", ") { it.eventName.toString() }
        setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "Starting batch report for events: $eventNameStr")

        // Each retry count is raised and saved before sending, so a send that fails or never
        // answers still counts as one attempt.
        events.forEach { event ->
            val updatedEvent = EventMsg(event)
            updatedEvent.retryCount += 1  // 增加重试计数
            saveEvent(updatedEvent)  // 更新数据库中的重试次数
        }

        val resultListener = object : BusinessReportResultListener {
            // Applies the server's new config first, then deletes exactly the events in this batch
            // and reschedules if others remain.
            override fun onSuccess(batchSize: Int?, reportDelay: Int?, sampleMap: Map<String, String>?) {
                setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "reportBusinessEvent, batch onSuccess")
                updateReportConfig(batchSize, reportDelay, sampleMap)
                // 删除已上报的事件
                events.forEach { event ->
                    deleteEvent(event)
                }
                isReporting = false
                // 若有未上报的，延时上报
                if ((eventMsgStorage.allKeys() ?: emptyArray()).any { it != reportConfigKey }) {
                    scheduleDelayedReport()
                }
            }

            // Only clears the flag; the events stay stored with their raised retry count until a
            // later trigger sends them, up to the five-attempt limit.
            override fun onFail(errorCode: Int, reason: String) {
                isReporting = false
                setting.logger?.d(getFinalTag(TAG, setting.extraTagStr), "reportBusinessEvent, batch onFail, err: " + errorCode + ", reason: " + reason)
            }
        }
        // The request is built on the IO task and sent from a network task, and the listener runs
        // when the async request completes.
        val request = BusinessReportRequest.createRequest(events, resultListener, setting)
        dependencyInjector.taskInterface.startTask(IRTask.TaskType.NETWORK_TASK, object : IRTask.Task("reportBusinessEvent",
            IRTask.Priority.NORMAL_PRIORITY) {
            override fun run() {
                dependencyInjector.netInterface.asyncRequest(request)
            }
        })
    }

    /**
     * Keeps fields the server leaves null as they are, then persists the config so the next
     * instance starts with it.
     */
    private fun updateReportConfig(batchSize: Int?, reportDelay: Int?, samplingMap: Map<String, String>?) {
        reportConfig.update(batchSize, reportDelay, samplingMap)
        // 将新的上报配置存储
        eventMsgStorage.putString(reportConfigKey, reportConfig.toJsonString())
    }

    /**
     * Every call pushes the next report a full reportDelay away, so a steady stream of
     * non-real-time events keeps putting the upload off.
     */
    private fun scheduleDelayedReport() {
        // 先移除之前所有的 Runnable，确保上报任务会按照设置的延迟时间执行
        handler.removeCallbacks(reportRunnable)

        // 使用动态获取的上报间隔
        handler.postDelayed(reportRunnable, reportConfig.reportDelay)
    }
}
