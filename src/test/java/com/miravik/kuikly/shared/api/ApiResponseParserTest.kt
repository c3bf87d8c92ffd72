package com.miravik.kuikly.shared.api

import com.miravik.kuikly.shared.utils.toJsonObject
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The bridge's HTTP answers as the pages parse them (Kuikly JSON, read from Java). */
class ApiResponseParserTest {

    @Test
    fun successKeepsTheNestedBody() {
        val raw = JSONObject("""{"success":true,"statusCode":201,"body":{"code":0,"data":{"list":[{"id":7,"title":"猫"}]}}}""")
        val response = ApiResponseParser.INSTANCE.parseRaw(raw)
        assertTrue(response.success)
        assertEquals(201, response.statusCode)
        assertNull(response.error)
        val item = (response.body as JSONObject).optJSONObject("data")!!.optJSONArray("list")!!.optJSONObject(0)!!
        assertEquals(7, item.optInt("id"))
        assertEquals("猫", item.optString("title"))
    }

    @Test
    fun bodyAsJsonTextIsParsed() {
        // The Android side may hand the body over as JSON text; a Map payload becomes nested JSON.
        val fromText = ApiResponseParser.INSTANCE.parseRaw(JSONObject().put("success", true).put("body", """{"token":"t1"}"""))
        assertEquals("t1", (fromText.body as JSONObject).optString("token"))
        val raw = mapOf("success" to true, "body" to mapOf("n" to listOf(1, 2), "s" to "a\"b")).toJsonObject()
        assertEquals("""{"n":[1,2],"s":"a\"b"}""", ApiResponseParser.INSTANCE.parseRaw(JSONObject(raw.toString())).body.toString())
    }

    @Test
    fun failureCarriesTheErrorAndDropsTheBody() {
        val raw = JSONObject("""{"success":false,"statusCode":200,"body":{"x":1},"error":{"code":1000463,"message":"体验次数已用完"}}""")
        val response = ApiResponseParser.INSTANCE.parseRaw(raw)
        assertFalse(response.success)
        assertNull(response.body)
        assertEquals(ApiError(1000463, "体验次数已用完", null), response.error)
        // Without a message (or without an error at all) the fixed text stands in.
        assertEquals("请求失败", ApiResponseParser.INSTANCE.parseRaw(JSONObject("""{"statusCode":502}""")).error!!.message)
        assertEquals(ApiError(null, "响应为空", null), ApiResponseParser.INSTANCE.parseRaw(null).error)
    }
}
