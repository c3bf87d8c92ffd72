/*
 * Carries a named event with up to three extra strings and turns it into JSON through the
 * inherited JsonBean object. Value equality and hashing use all four strings, whether empty or
 * not.
 */
package com.tencent.aegiskmm.bean

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class EventLog(
    name: String,
    ext1: String,
    ext2: String,
    ext3: String
): JsonBean() {
    private val name: String
    private val ext1: String
    private val ext2: String
    private val ext3: String

    fun toJson(): JSONObject {
        json.put("name", name)
        // name is always written, but each ext key is written only when non-empty, so
        // EventLog("x", "", "b", "") yields just name and ext2.
        if(ext1.isNotEmpty()) { json.put("ext1", ext1) }
        if(ext2.isNotEmpty()) { json.put("ext2", ext2) }
        if(ext3.isNotEmpty()) { json.put("ext3", ext3) }
        return json
    }

    init {
        this.name = name
        this.ext1 = ext1
        this.ext2 = ext2
        this.ext3 = ext3
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventLog) return false

        if (name != other.name) return false
        if (ext1 != other.ext1) return false
        if (ext2 != other.ext2) return false
        if (ext3 != other.ext3) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + ext1.hashCode()
        result = 31 * result + ext2.hashCode()
        result = 31 * result + ext3.hashCode()
        return result
    }

    override fun toString(): String {
        return "EventLog(name=$name, ext1=$ext1, ext2=$ext2, ext3=$ext3)"
    }
}
