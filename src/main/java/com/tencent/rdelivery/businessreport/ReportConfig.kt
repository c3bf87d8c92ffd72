/*
 * Holds report batching and sampling settings, defaulting to batches of 10 and a 5000 ms delay;
 * they can be parsed from JSON, serialized back by toJsonString, and changed in place by update.
 */
package com.tencent.rdelivery.businessreport

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ReportConfig {

    var maxBatchSize = 10
    var reportDelay = 5 * 1000L
    var samplingMap = ConcurrentHashMap<String, String>()

    constructor()

    constructor(jsonString: String) : this() {
        // Parse errors are swallowed, so fields read before the failure keep their parsed values
        // and later ones keep their defaults.
        runCatching {
            /**
             * {
             *   "maxBatchSize": 30
             *   "reportDelay": 300000
             *   "samplingMap": {
             *      "report-000": "0",
             *      "report-001": "0",
             *      "report-002": "1",
             * }
             */
            val json = JSONObject(jsonString)
            maxBatchSize = json.optInt("maxBatchSize", 10)
            reportDelay = json.optLong("reportDelay", 5 * 1000)
            json.optJSONObject("samplingMap")?.let { sampleObject ->
                sampleObject.keys()?.forEach { key ->
                    samplingMap[key] = sampleObject.getString(key)
                }
            }
        }
    }

    fun toJsonString(): String {
        val json = JSONObject()
        json.put("maxBatchSize", maxBatchSize)
        json.put("reportDelay", reportDelay)
        json.put("samplingMap", JSONObject(samplingMap.toMap()))
        return json.toString()
    }

    fun update(
        batchSize: Int?,
        reportDelay: Int?,
        sampleMap: Map<String, String>?
    ) {
        // Null or non-positive arguments keep the current value, so update(0, 2000, null) changes
        // only reportDelay.
        maxBatchSize = if (batchSize != null && batchSize > 0) batchSize else maxBatchSize
        this.reportDelay = if (reportDelay != null && reportDelay > 0) reportDelay.toLong() else this.reportDelay
        // A non-empty map replaces every sampling entry instead of merging with them.
        if (!sampleMap.isNullOrEmpty()) {
            samplingMap.clear()
            samplingMap.putAll(sampleMap)
        }
    }

}
