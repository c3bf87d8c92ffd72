/*
 * Holds one timestamped log record with a message and a fields string, and writes all three into
 * the JSON object inherited from JsonBean; equals, hashCode and toString work on the same three
 * values.
 */
package com.tencent.aegiskmm.bean

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class DataItem(
    timestamp: Long, message: String, fields: String
): JsonBean() {
    private val timestamp: Long
    private val message: String
    private val fields: String

    fun toJson(): JSONObject {
        json.put("timestamp", timestamp)
        json.put("message", message)
        // fields goes in as a plain string, not a nested object, even when it holds JSON text.
        json.put("fields", fields)
        return json
    }

    init {
        this.timestamp = timestamp
        this.message = message
        this.fields = fields
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataItem) return false

        if (timestamp != other.timestamp) return false
        if (message != other.message) return false
        if (fields != other.fields) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + fields.hashCode()
        return result
    }

    override fun toString(): String {
        return "DataItem(timestamp=$timestamp, message=$message, fields=$fields)"
    }
}
