// Stand-in for Kuikly (not served by any registry): the core's JSON object, written from the
// project's call sites. A small tree of its own: nested values are always these JSONObject /
// JSONArray types, and toString() gives compact JSON text.
package com.tencent.kuikly.core.nvi.serialization.json

class JSONObject() {
    private val map = LinkedHashMap<String, Any?>()

    /** Parses [json]; throws [JSONException] on malformed input or when the text is not an object. */
    constructor(json: String) : this() {
        val value = JsonParser(json).parseDocument()
        if (value !is JSONObject) throw JSONException("Not a JSON object: $json")
        map.putAll(value.map)
    }

    /** Putting null removes the key. Maps, lists and arrays are converted to JSON values. */
    fun put(key: String, value: Any?): JSONObject {
        val v = wrapJson(value)
        // Because null removes the key, a JSON null read by JsonParser drops its key: after
        // parsing {"a":null}, has("a") is false, unlike org.json, which keeps the key holding
        // JSONObject.NULL.
        if (v == null) map.remove(key) else map[key] = v
        return this
    }

    fun opt(key: String): Any? = map[key]
    fun has(key: String): Boolean = map.containsKey(key)
    /**
     * Iterates over a copy of the keys, so calling remove while iterating does not throw, unlike
     * org.json, whose iterator runs over the live key set.
     */
    fun keys(): Iterator<String> = map.keys.toList().iterator()
    fun remove(key: String): Any? = map.remove(key)
    fun length(): Int = map.size

    fun optString(key: String): String = optString(key, "")
    fun optString(key: String, fallback: String): String = map[key]?.let { jsonString(it) } ?: fallback

    fun optInt(key: String): Int = optInt(key, 0)
    fun optInt(key: String, fallback: Int): Int = jsonNumber(map[key])?.toInt() ?: fallback

    fun optLong(key: String): Long = optLong(key, 0L)
    fun optLong(key: String, fallback: Long): Long {
        val v = map[key]
        if (v is String) v.trim().toLongOrNull()?.let { return it }
        return jsonNumber(v)?.toLong() ?: fallback
    }

    fun optDouble(key: String): Double = optDouble(key, Double.NaN)
    fun optDouble(key: String, fallback: Double): Double = jsonNumber(map[key])?.toDouble() ?: fallback

    fun optBoolean(key: String): Boolean = optBoolean(key, false)
    fun optBoolean(key: String, fallback: Boolean): Boolean = jsonBoolean(map[key]) ?: fallback

    fun optJSONObject(key: String): JSONObject? = map[key] as? JSONObject
    fun optJSONArray(key: String): JSONArray? = map[key] as? JSONArray

    override fun toString(): String = StringBuilder().also { writeJson(it, this) }.toString()
    /**
     * Compares contents, unlike org.json's JSONObject, which does not override equals and so
     * compares by identity.
     */
    override fun equals(other: Any?): Boolean = other is JSONObject && other.map == map
    override fun hashCode(): Int = map.hashCode()

    internal fun entries(): Set<Map.Entry<String, Any?>> = map.entries
}

class JSONException(message: String) : RuntimeException(message)

/** Maps, lists, arrays and org.json values (from the Android side) become this package's types. */
internal fun wrapJson(value: Any?): Any? = when (value) {
    null -> null
    is JSONObject, is JSONArray, is String, is Boolean -> value
    is Number -> value
    is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> if (k != null) o.put(k.toString(), v) } }
    is Collection<*> -> JSONArray().also { a -> value.forEach { a.put(it) } }
    is Array<*> -> JSONArray().also { a -> value.forEach { a.put(it) } }
    is CharSequence, is Char -> value.toString()
    else -> {
        val name = value.javaClass.name
        when {
            name == "org.json.JSONObject" || name == "org.json.JSONArray" -> JsonParser(value.toString()).parseDocument()
            value.toString() == "null" && name.startsWith("org.json.") -> null
            else -> value
        }
    }
}

internal fun jsonString(v: Any): String = when (v) {
    is Double -> if (v == Math.floor(v) && !v.isInfinite() && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()
    is Float -> jsonString(v.toDouble())
    else -> v.toString()
}

internal fun jsonNumber(v: Any?): Number? = when (v) {
    is Number -> v
    is String -> v.trim().toDoubleOrNull()
    else -> null
}

internal fun jsonBoolean(v: Any?): Boolean? = when (v) {
    is Boolean -> v
    is String -> when (v.lowercase()) { "true" -> true; "false" -> false; else -> null }
    else -> null
}

internal fun writeJson(sb: StringBuilder, v: Any?) {
    when (v) {
        null -> sb.append("null")
        is JSONObject -> {
            sb.append('{')
            var first = true
            for ((k, value) in v.entries()) {
                if (!first) sb.append(',')
                first = false
                writeJsonString(sb, k)
                sb.append(':')
                writeJson(sb, value)
            }
            sb.append('}')
        }
        is JSONArray -> {
            sb.append('[')
            for (i in 0 until v.length()) {
                if (i > 0) sb.append(',')
                writeJson(sb, v.opt(i))
            }
            sb.append(']')
        }
        is Boolean -> sb.append(v)
        is Double, is Float -> {
            val d = (v as Number).toDouble()
            // NaN and the infinities are written as quoted strings such as "NaN". org.json instead
            // refuses such numbers with a JSONException when they are put.
            if (d.isNaN() || d.isInfinite()) writeJsonString(sb, d.toString()) else sb.append(jsonString(d))
        }
        is Number -> sb.append(v.toString())
        else -> writeJsonString(sb, v.toString())
    }
}

private fun writeJsonString(sb: StringBuilder, s: String) {
    sb.append('"')
    for (c in s) {
        when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
    }
    sb.append('"')
}

/** A small recursive-descent JSON reader. */
internal class JsonParser(private val s: String) {
    private var i = 0

    fun parseDocument(): Any? {
        val v = value()
        ws()
        if (i < s.length) fail("trailing characters")
        return v
    }

    private fun fail(what: String): Nothing = throw JSONException("$what at $i in: ${s.take(200)}")

    private fun ws() {
        while (i < s.length && s[i].isWhitespace()) i++
    }

    private fun value(): Any? {
        ws()
        if (i >= s.length) fail("unexpected end")
        return when (val c = s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (c == '-' || c.isDigit()) num() else fail("unexpected '$c'")
        }
    }

    private fun word(w: String, v: Any?): Any? {
        if (!s.startsWith(w, i)) fail("bad literal")
        i += w.length
        return v
    }

    private fun obj(): JSONObject {
        val o = JSONObject()
        i++
        ws()
        if (i < s.length && s[i] == '}') { i++; return o }
        while (true) {
            ws()
            if (i >= s.length || s[i] != '"') fail("expected key")
            val k = str()
            ws()
            if (i >= s.length || s[i] != ':') fail("expected ':'")
            i++
            o.put(k, value())
            ws()
            if (i >= s.length) fail("unterminated object")
            when (s[i++]) {
                ',' -> continue
                '}' -> return o
                else -> fail("expected ',' or '}'")
            }
        }
    }

    private fun arr(): JSONArray {
        val a = JSONArray()
        i++
        ws()
        if (i < s.length && s[i] == ']') { i++; return a }
        while (true) {
            a.put(value())
            ws()
            if (i >= s.length) fail("unterminated array")
            when (s[i++]) {
                ',' -> continue
                ']' -> return a
                else -> fail("expected ',' or ']'")
            }
        }
    }

    private fun str(): String {
        val sb = StringBuilder()
        i++
        while (true) {
            if (i >= s.length) fail("unterminated string")
            val c = s[i++]
            when (c) {
                '"' -> return sb.toString()
                '\\' -> {
                    if (i >= s.length) fail("bad escape")
                    when (val e = s[i++]) {
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'u' -> {
                            if (i + 4 > s.length) fail("bad unicode escape")
                            sb.append(s.substring(i, i + 4).toInt(16).toChar())
                            i += 4
                        }
                        else -> sb.append(e)
                    }
                }
                else -> sb.append(c)
            }
        }
    }

    private fun num(): Number {
        val start = i
        if (s[i] == '-') i++
        while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
        val t = s.substring(start, i)
        if (t.any { it == '.' || it == 'e' || it == 'E' }) return t.toDoubleOrNull() ?: fail("bad number")
        return t.toIntOrNull() ?: t.toLongOrNull() ?: t.toDoubleOrNull() ?: fail("bad number")
    }
}
