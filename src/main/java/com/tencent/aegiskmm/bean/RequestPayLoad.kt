/*
 * Serializes a topic and its DataItem entries into JSON, each item converted in list order into a
 * "data" array.
 */
package com.tencent.aegiskmm.bean

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class RequestPayLoad(private val topic: String, private val data: ArrayList<DataItem>): JsonBean() {

    fun toJson(): JSONObject {
        val dataArray = JSONArray()
        for(item in data){
            dataArray.put(item.toJson())
        }
        // Fills the json object inherited from JsonBean, not a new one.
        json.put("topic",topic)
        json.put("data",dataArray)
        return json
    }
}
