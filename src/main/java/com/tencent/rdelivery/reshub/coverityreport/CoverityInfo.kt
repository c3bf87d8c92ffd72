/*
 * Stores, per resource, the task id, version and time of the last pull, download and load report,
 * kept as one JSON string in an IRStorage. The companion's load reads that string and rebuilds an
 * instance through fromJson, and save writes toJson's output back under the same key. toJson and
 * fromJson share the nine key constants above, so whatever save writes, load reads back field for
 * field. The three stages are independent and never overwrite each other.
 */
package com.tencent.rdelivery.reshub.coverityreport

import com.tencent.raft.standard.storage.IRStorage

import org.json.JSONException
import org.json.JSONObject

/**
 * 覆盖率信息持久化时使用的 JSON key
 * */
private const val PULL_TASK_ID = "pullTaskId"
private const val PULL_VER = "pullVer"
private const val PULL_TIME = "pullTime"
private const val DOWNLOAD_TASK_ID = "downloadTaskId"
private const val DOWNLOAD_VER = "downloadVer"
private const val DOWNLOAD_TIME = "downloadTime"
private const val LOAD_TASK_ID = "loadTaskId"
private const val LOAD_VER = "loadVer"
private const val LOAD_TIME = "loadTime"

class CoverityInfo(
    var lastPullReportTaskId: String = "",
    var lastPullReportVersion: Int = 0,
    var lastPullReportTime: Long = 0,

    var lastDownloadReportTaskId: String = "",
    var lastDownloadReportVersion: Int = 0,
    var lastDownloadReportTime: Long = 0,

    var lastLoadReportTaskId: String = "",
    var lastLoadReportVersion: Int = 0,
    var lastLoadReportTime: Long = 0
) {
    /**
     * Restores the constructor defaults, so a saved reset record reads back equal to a fresh
     * CoverityInfo().
     */
    fun reset() {
        lastPullReportTaskId = ""
        lastPullReportVersion = 0
        lastPullReportTime = 0

        lastDownloadReportTaskId = ""
        lastDownloadReportVersion = 0
        lastDownloadReportTime = 0

        lastLoadReportTaskId = ""
        lastLoadReportVersion = 0
        lastLoadReportTime = 0
    }

    companion object {

        /**
         * Each resource gets its own record under this prefix plus its id, e.g. resId "abc" is
         * stored as "res_covered_abc".
         */
        private const val PREFIX = "res_covered_"

        fun load(storage: IRStorage, resId: String): CoverityInfo {
            return try {
                // A null result leaves value null, and text that is not a JSON object makes
                // JSONObject throw JSONException, caught below.
                val value = storage.getString("$PREFIX$resId", "").let { jsonString ->
                    jsonString?.let { fromJson(JSONObject(it)) }
                }

                value ?: CoverityInfo()

            } catch (e: JSONException) {
                // Unreadable data is not rethrown; the caller gets defaults, so a non-empty task
                // id or non-zero version counts as a first report again.
                CoverityInfo()
            }
        }

        fun save(storage: IRStorage, resId: String, info: CoverityInfo) {
            storage.putString("$PREFIX$resId", toJson(info).toString())
        }

        fun toJson(info: CoverityInfo): JSONObject {
            return JSONObject().apply {
                put(PULL_TASK_ID, info.lastPullReportTaskId)
                put(PULL_VER, info.lastPullReportVersion)
                put(PULL_TIME, info.lastPullReportTime)

                put(DOWNLOAD_TASK_ID, info.lastDownloadReportTaskId)
                put(DOWNLOAD_VER, info.lastDownloadReportVersion)
                put(DOWNLOAD_TIME, info.lastDownloadReportTime)

                put(LOAD_TASK_ID, info.lastLoadReportTaskId)
                put(LOAD_VER, info.lastLoadReportVersion)
                put(LOAD_TIME, info.lastLoadReportTime)
            }
        }

        /**
         * Missing or absent keys fall back to the constructor defaults, so records holding fewer
         * keys still load.
         */
        fun fromJson(json: JSONObject): CoverityInfo {
            val pullTaskId = json.optString(PULL_TASK_ID, "")
            val pullVer = json.optInt(PULL_VER, 0)
            val pullTime = json.optLong(PULL_TIME, 0)

            val downloadTaskId = json.optString(DOWNLOAD_TASK_ID, "")
            val downloadVer = json.optInt(DOWNLOAD_VER, 0)
            val downloadTime = json.optLong(DOWNLOAD_TIME, 0)

            val loadTaskId = json.optString(LOAD_TASK_ID, "")
            val loadVer = json.optInt(LOAD_VER, 0)
            val loadTime = json.optLong(LOAD_TIME, 0)

            return CoverityInfo(
                pullTaskId, pullVer, pullTime,
                downloadTaskId, downloadVer, downloadTime,
                loadTaskId, loadVer, loadTime
            )
        }
    }
}
