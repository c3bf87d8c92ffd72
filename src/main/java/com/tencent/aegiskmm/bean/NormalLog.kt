/*
 * Models a log entry with text, level, type and extra key/value pairs, and builds its JSON by
 * merging these into the inherited JsonBean object. toJsonString reuses toJson and drops the type
 * key to give a text form. needThrottle is kept for callers and never written to JSON.
 */
package com.tencent.aegiskmm.bean

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class NormalLog(
    msg: String,
    level: AegisLogLevel,
    type: AegisLogType,
    extInfo: JSONObject = JSONObject(),
    needThrottle: Boolean = true
): JsonBean() {
    private val msg: String
    var level: AegisLogLevel
        private set
    val type: AegisLogType
    private var extInfo: JSONObject
    var needThrottle: Boolean
        private set

    fun toJson(): JSONObject {
        json.put("msg", msg)
        // A NULL level leaves the key out; any other level is written as its lowercased enum name.
        if (this.level != AegisLogLevel.NULL) {
            json.put("level", level.name.lowercase())
        }
        json.put("type", type)
        // extInfo is copied last, so an extInfo key such as "msg" overwrites the value set above.
        for (key: String in extInfo.keys()) {
            json.put(key, extInfo.opt(key))
        }

        return json;
    }

    fun toJsonString(): String {
        val json = toJson()
        val obj = JSONObject()
        for (key: String in json.keys()) {
            // Copies into a fresh object so that skipping type does not alter the object toJson
            // returned.
            if (key == "type") continue
            obj.put(key, json.opt(key))
        }
        return obj.toString()
    }

    init {
        this.msg = msg
        this.level = level
        this.type = type
        this.extInfo = extInfo
        this.needThrottle = needThrottle
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NormalLog) return false

        if (msg != other.msg) return false
        if (level != other.level) return false
        if (type != other.type) return false
        if (extInfo != other.extInfo) return false
        if (needThrottle != other.needThrottle) return false

        return true
    }

    override fun hashCode(): Int {
        var result = msg.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + extInfo.hashCode()
        result = 31 * result + needThrottle.hashCode()
        return result
    }

    override fun toString(): String {
        return "NormalLog(msg=$msg, level=$level, type=$type, extInfo=$extInfo, needThrottle=$needThrottle)"
    }
}
