// Stand-in for Kuikly (not served by any registry): the core's JSON array, written from the
// project's call sites.
package com.tencent.kuikly.core.nvi.serialization.json

class JSONArray() {
    private val list = ArrayList<Any?>()

    /** Parses [json]; throws [JSONException] on malformed input or when the text is not an array. */
    constructor(json: String) : this() {
        val value = JsonParser(json).parseDocument()
        if (value !is JSONArray) throw JSONException("Not a JSON array: $json")
        list.addAll(value.list)
    }

    fun put(value: Any?): JSONArray {
        // A JSON null is kept as Kotlin null, so opt gives null for [null], where org.json keeps
        // JSONObject.NULL in that slot.
        list.add(wrapJson(value))
        return this
    }

    fun length(): Int = list.size
    fun opt(index: Int): Any? = list.getOrNull(index)
    fun optString(index: Int): String = optString(index, "")
    fun optString(index: Int, fallback: String): String = list.getOrNull(index)?.let { jsonString(it) } ?: fallback
    fun optInt(index: Int): Int = optInt(index, 0)
    fun optInt(index: Int, fallback: Int): Int = jsonNumber(list.getOrNull(index))?.toInt() ?: fallback
    fun optLong(index: Int, fallback: Long): Long = jsonNumber(list.getOrNull(index))?.toLong() ?: fallback
    fun optDouble(index: Int, fallback: Double): Double = jsonNumber(list.getOrNull(index))?.toDouble() ?: fallback
    fun optBoolean(index: Int): Boolean = jsonBoolean(list.getOrNull(index)) ?: false
    fun optJSONObject(index: Int): JSONObject? = list.getOrNull(index) as? JSONObject
    fun optJSONArray(index: Int): JSONArray? = list.getOrNull(index) as? JSONArray
    fun remove(index: Int): Any? = if (index in list.indices) list.removeAt(index) else null

    override fun toString(): String = StringBuilder().also { writeJson(it, this) }.toString()
    override fun equals(other: Any?): Boolean = other is JSONArray && other.list == list
    override fun hashCode(): Int = list.hashCode()
}
