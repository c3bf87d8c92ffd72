/*
 * Posts a signed, encrypted request carrying a QR code id and a user id type and value to the
 * server, then reports the result to a listener. createRequest fills the fields from
 * RDeliverySetting and the scanned QR JSON and signs them last. doRequest serializes them with
 * getRequestJsonString, wraps them in AES plus RSA encryption and posts them. The AES key made
 * during encryption is stored on the instance and is the only state tying the outgoing body to
 * decrypting the reply. A reply passes a ret_code check, then AES decryption, then handleSuccess's
 * code check, before onSuccess or onFail fires.
 */
package com.tencent.rdelivery.net

import android.util.Base64
import com.tencent.raft.standard.net.IRNetwork
import com.tencent.rdelivery.RDeliverySetting
import com.tencent.rdelivery.listener.AddExperienceListResultListener
import com.tencent.rdelivery.util.CryptoUtil
import com.tencent.rdelivery.util.Logger
import com.tencent.rdelivery.util.SecureHelper
import com.tencent.rdelivery.util.getFinalTag
import java.security.Key
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one request's fields. createRequest is the intended way to fill them, because it sets sign
 * only after every field that generateSign reads.
 */
class AddExperienceListRequest : BaseProto {

    var systemId: String = ""

    var logicEnvironment: String? = null

    var appId: String = ""

    var sign: String? = null

    /**
     * Seconds, not milliseconds. createRequest divides the clock by 1000, so 1234567 ms becomes
     * 1234.
     */
    var timestamp: Long? = null

    /**
     * The default is replaced by setting.pullTarget in createRequest. Its value is serialized
     * under "target", and it is left out when null.
     */
    var pullTarget: BaseProto.PullTarget? = BaseProto.PullTarget.PROJECT

    var qrCodeId: String? = null

    /**
     * Only the default source for idValue. It is never serialized, so changing it after
     * createRequest has no effect on the request.
     */
    var userId: String = ""

    var idType: String = "guid"

    var idValue: String = ""

    var taskIdList = mutableListOf<Long>()

    /**
     * Written by getRequestEncryptJsonObj on every call and read by decryptRespData. Building the
     * payload again replaces it, so only the latest payload's response can be decrypted.
     */
    var aesKey: Key? = null

    var listener: AddExperienceListResultListener? = null

    /**
     * 计算sign：各参数以$拼接后取md5
     */
    fun generateSign(appKey: String, extraTag: String?, logger: Logger?): String {
        // The joined string is systemId, appId, timestamp, "rdelivery"+appKey, qrCodeId, idType,
        // idValue and env, separated by "$". For example "s$a$100$rdeliveryk$q$guid$u$" with an
        // empty env. A null env becomes "", but a null qrCodeId or timestamp is rendered as the
        // text "null".
        val appKeyPrefix = "rdelivery$appKey"
        val logicEnv = logicEnvironment ?: ""
        val signParams = "$systemId" +
                "$$appId" +
                "$$timestamp" +
                "$$appKeyPrefix" +
                "$$qrCodeId" +
                "$$idType" +
                "$$idValue" +
                "$$logicEnv"
        val sign = SecureHelper.md5(signParams)
        logger?.d(
            TAG.getFinalTag(extraTag),
            "generateSign $sign"
        )
        return sign
    }

    /*
* 组装&加密请求参数
* */
    fun getRequestEncryptJsonString(
        logger: Logger?,
        doPrintLog: Boolean = true,
        extraTag: String? = null
    ): String = getRequestEncryptJsonObj(logger, doPrintLog, extraTag).toString()

    fun getRequestEncryptJsonObj(
        logger: Logger?,
        doPrintLog: Boolean = true,
        extraTag: String? = null
    ): JSONObject {
        // The plain JSON is what gets encrypted. It is logged only when doPrintLog is true.
        val reqStr = getRequestJsonString()
        logger?.d(TAG.getFinalTag(extraTag), "origin reqStr = $reqStr", doPrintLog)
        val obj = JSONObject()
        // A fresh random AES key is made per call. It is kept on the instance because the server's
        // reply is encrypted with it.
        val aesKey = CryptoUtil.genAesRandomKey().also {
            this.aesKey = it
        }
        // The request body is AES-encrypted and then Base64-encoded without line breaks, so the
        // value fits in one JSON string.
        val encryptStr = String(
            Base64.encode(
                CryptoUtil.aesEncrypt(
                    reqStr.toByteArray(), aesKey
                ), Base64.NO_WRAP
            )
        )
        val key = CryptoUtil.parsePublicKey(
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/rT6ULqXC32dgz4t/Vv4WS9pT\nks5Z2fPmbTHIXEVeiOEnjOpPBHOi1AUz+Ykqjk11ZyjidUwDyIaC/VtaC5Z7Bt/W\n+CFluDer7LiiDa6j77if5dbcvWUrJbgvhKqaEhWnMDXT1pAG2KxL/pNFAYguSLpO\nh9pK97G8umUMkkwWkwIDAQAB"
        )
        // Only the AES key's raw bytes are RSA-encrypted with the parsed public key. The server
        // can recover them and decrypt cipher_text.
        val encryptKey =
            String(Base64.encode(CryptoUtil.rsaEncrypt(aesKey.encoded, key), Base64.NO_WRAP))
        obj.put("cipher_text", encryptStr)
        obj.put("public_key_version", 1)
        obj.put("pull_key", encryptKey)
        return obj
    }

    fun getRequestJsonString(): String {
        // taskIdList is copied into targetArray, but the array is not added to obj, so task ids
        // are not part of the body.
        val target = taskIdList.toTypedArray()
        val targetArray = JSONArray()
        for (i in target) {
            targetArray.put(i)
        }
        val obj = JSONObject()
        // putOpt skips null values, so a null envID, sign, timestamp, target or QRCodeID is
        // omitted rather than sent as null.
        obj.putOpt("systemID", systemId)
        obj.putOpt("envID", logicEnvironment)
        obj.putOpt("appID", appId)
        obj.putOpt("sign", sign)
        obj.putOpt("timestamp", timestamp)
        obj.putOpt("target", pullTarget?.value)
        obj.putOpt("QRCodeID", qrCodeId)
        obj.putOpt("IDType", idType)
        obj.putOpt("IDValue", idValue)
        return obj.toString()
    }

    companion object RequestHandler {
        const val TAG = "RDeliveryAddExpListRequest"

        private const val ERR_RET = "get_req_ret_error"

        private const val ERR_DECODE = "get_req_decode_error"

        const val ERR_CODE_QRCODE_EXPIRE = 100

        const val ERR_CODE_OVER_LIMIT = 101

        const val ERR_CODE_NOT_VIP = 102

        const val ERR_CODE_TYPE_ERR = 103

        const val ERR_CODE_NET_ERR = -100

        const val ERR_CODE_DECRYPT_ERR = -200

        fun getCurrentTimeStamp() = System.currentTimeMillis()

        fun createRequest(
            qrCodeContent: String,
            customIDType: String? = null,
            customIDValue: String? = null,
            listener: AddExperienceListResultListener? = null,
            setting: RDeliverySetting
        ): AddExperienceListRequest {
            setting.logger?.d(TAG.getFinalTag(setting.extraTagStr), "createRequest ")
            val request = AddExperienceListRequest()
            // If qrCodeContent is not valid JSON, the error is swallowed and qrCodeId stays null.
            // If the JSON lacks "qr_code_id", optString gives "".
            runCatching {
                val qrContent = JSONObject(qrCodeContent)
                request.qrCodeId = qrContent.optString("qr_code_id")
            }
            request.systemId = setting.systemId
            request.logicEnvironment = setting.logicEnvironment
            request.appId = setting.appId
            request.pullTarget = setting.pullTarget
            // 单位是秒
            request.timestamp = getCurrentTimeStamp() / 1000
            request.userId = setting.userId
            // idValue defaults to the user id, and customIDValue overrides it when given. idType
            // likewise keeps "guid" unless customIDType is given.
            request.idValue = setting.userId
            if (customIDType != null) {
                request.idType = customIDType
            }
            if (customIDValue != null) {
                request.idValue = customIDValue
            }
            // This must stay after every field assignment, because generateSign reads systemId,
            // appId, timestamp, qrCodeId, idType, idValue and logicEnvironment.
            request.sign = request.generateSign(
                setting.appKey,
                setting.extraTagStr,
                setting.logger
            )
            request.listener = listener
            return request
        }

        fun getServerUrl(setting: RDeliverySetting) = ServerUrlGenerator.getServerUrl(
            setting,
            ServerUrlGenerator.ProtocolPathInUrl.ADD_EXP_LIST_ENCRYPT
        ).also {
            setting.logger?.d(TAG, "getServerUrl, result = $it")
        }

        fun doRequest(
            request: AddExperienceListRequest,
            netInterface: IRNetwork,
            setting: RDeliverySetting
        ) {
            var payload = ""
            // If building the encrypted payload throws, the error is logged and payload stays "".
            // The request is still posted with that empty body.
            runCatching {
                payload = request.getRequestEncryptJsonString(
                    setting.logger,
                    setting.enableDetailLog,
                    setting.extraTagStr
                )
            }.onFailure {
                setting.logger?.e(
                    TAG.getFinalTag(setting.extraTagStr),
                    "getFinalRequestString err",
                    it
                )
            }
            setting.logger?.d(TAG, "doRequest payload = $payload")
            netInterface.requestWithMethod(
                IRNetwork.HttpMethod.POST,
                getServerUrl(setting),
                mapOf("content-type" to "application/json"),
                emptyMap(),
                payload,
                object : IRNetwork.INetworkResult {
                    override fun onSuccess(result: Any) {
                        setting.logger?.d(
                            TAG.getFinalTag(setting.extraTagStr),
                            "doRequest onSuccess = $result",
                            setting.enableDetailLog
                        )
                        var decryptResponse: JSONObject? = null
                        try {
                            // A non-String result becomes "". Parsing "" throws, which lands in
                            // the catch, leaves decryptResponse null and ends in
                            // ERR_CODE_DECRYPT_ERR.
                            val resultObj = JSONObject(result as? String ?: "")
                            // A missing ret_code reads as -1, so it counts as failure unless -1 is
                            // the success value.
                            val retCode = resultObj.optInt("ret_code", -1)
                            val retMsg = resultObj.optString("ret_msg")
                            setting.logger?.d(
                                TAG.getFinalTag(setting.extraTagStr),
                                "decryptRespData code = $retCode, msg = $retMsg",
                                setting.enableDetailLog
                            )
                            if (retCode != BaseProto.Code.SUCCESS.value) {
                                request.listener?.onFail(retCode, retMsg)
                                // This return exits onSuccess entirely, so no decryption is
                                // attempted and the listener gets exactly one onFail.
                                return
                            }
                            decryptResponse = RequestHandler.decryptRespData(
                                resultObj,
                                request.aesKey
                            )
                        } catch (e: Exception) {
                            setting.logger?.e(
                                TAG.getFinalTag(setting.extraTagStr),
                                "handleSuccess fail to decrypt response",
                                e
                            )
                        }
                        // Any failure to parse or decrypt leaves decryptResponse null, and the
                        // listener gets ERR_CODE_DECRYPT_ERR. Otherwise the decrypted object is
                        // turned back into a string for handleSuccess to parse again.
                        decryptResponse?.toString()?.let {
                            RequestHandler.handleSuccess(
                                result = it,
                                listener = request.listener,
                                logger = setting.logger
                            )
                        } ?: request.listener?.onFail(
                            ERR_CODE_DECRYPT_ERR,
                            "decrypt_fail"
                        )
                    }

                    override fun onFail(result: IRNetwork.ResultInfo) {
                        setting.logger?.d(TAG, "doRequest onFail")
                        // Transport failures are reported as ERR_CODE_NET_ERR. A null error
                        // message is passed on as "".
                        request.listener?.onFail(
                            ERR_CODE_NET_ERR,
                            result.errorMessage ?: ""
                        )
                    }
                })
        }

        private fun decryptRespData(response: JSONObject, aesKey: Key?): JSONObject? {
            // With no stored key, for example when payload building failed before the key was
            // made, null is returned and the caller reports a decrypt failure.
            if (aesKey != null) {
                val retData = response.optString("cipher_text")
                val jsonText = CryptoUtil.aesDecrypt(
                    Base64.decode(retData, Base64.NO_WRAP),
                    aesKey.encoded
                ).toString(Charsets.UTF_8)
                return JSONObject(jsonText)
            }
            return null
        }

        /**
         * 解析接口返回值并回调listener
         *
         */
        fun handleSuccess(
            result: String,
            listener: AddExperienceListResultListener?,
            logger: Logger?
        ): Pair<Boolean, String> {
            logger?.d(TAG, "handleSuccess result = $result")

            var jsonObject: JSONObject? = null
            var code = -1
            try {
                jsonObject = JSONObject(result)
                // A reply without "code" yields -1. A parse failure also keeps code at -1 and
                // leaves jsonObject null.
                code = jsonObject?.optInt("code", -1) ?: -1
            } catch (e: Exception) {
                logger?.e(TAG, "handleSuccess fail to decode code", e)
            }
            return if (code == BaseProto.Code.SUCCESS.value) {
                listener?.onSuccess()
                true to ""
            } else {
                // ERR_RET is used only when parsing failed. A parsed reply without "msg" gives ""
                // from optString. The returned pair mirrors the listener call: true with "" on
                // success, otherwise false with the same message passed to onFail.
                val errMsg = jsonObject?.optString("msg") ?: ERR_RET
                listener?.onFail(code, errMsg)
                false to errMsg
            }
        }
    }
}
