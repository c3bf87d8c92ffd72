/*
 * Turns request parameters into one canonical string and signs it. The caller first serializes the
 * parameters with serializeFormParams, then passes that string to generateSignature.
 * generateSignature computes HMAC-SHA256 with the salt as key and returns it Base64-encoded
 * without line breaks.
 */
package com.obvodor.core.net

import android.util.Base64
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 签名工具类
 * 
 * 用于生成请求签名。
 * 
 * 使用 HMAC-SHA256 算法生成签名。
 */
object SignatureUtils {
    
    /**
     * 生成签名
     * 
     * @param message 要签名的消息（串化后的参数字符串）
     * @param salt 盐值
     * @return 签名值（Base64编码）
     */
    fun generateSignature(message: String, salt: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(salt.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        val signatureBytes = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
    }
    
    /**
     * 串化表单参数字典
     * 
     * 按字典序排序，格式：key1=value1&key2=value2&key3=value3
     * 
     * @param params 表单参数字典
     * @return 串化后的字符串
     */
    fun serializeFormParams(params: Map<String, Any>): String {
        // Sorts on the raw key before encoding, and values go through toString. URLEncoder turns a
        // space into '+', so {b=2, a="x y"} gives "a=x+y&b=2". An empty map gives "".
        val sortedParams = params.entries
            .sortedBy { it.key } // 按key字典序排序
            .joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value.toString(), "UTF-8")}"
            }
        return sortedParams
    }
}
