/*
 * Runs the chunked upload flow as four separate steps. A file's name, size, type and hashes come
 * from a content Uri. initUpload sends them to get an upload id and URL, and uploadPart posts raw
 * byte chunks to that URL. finishUpload then sends the id, CRC64 and part list. Init and finish
 * are built with RxHttp and return CallAwait objects that only run when the caller awaits them.
 * Part uploads use a separate OkHttpClient on the IO dispatcher. The methods do not enforce this
 * order: callers pass each step's results into the next.
 */
package com.miravik.upload.repository

import android.content.Context
import android.net.Uri
import com.miravik.upload.model.AssetParams
import com.miravik.upload.model.UploadFinishResponse
import com.miravik.upload.model.UploadInitResponse
import com.miravik.upload.model.UploadPartResponse
import com.miravik.utils.FileHashUtil
import com.obvodor.core.appContext
import com.obvodor.core.net.createChuckerInterceptor
import com.obvodor.util.LogUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.toAwait
import rxhttp.wrapper.coroutines.CallAwait
import rxhttp.wrapper.param.RxHttp

/**
 * 上传接口封装
 */
object UploadRepository {
    private val gson = Gson()
    /**
     * Part uploads go to the absolute URL returned by init through this client, which adds only
     * the Chucker interceptor.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(createChuckerInterceptor(appContext))
        .build()

    /**
     * 完成上传
     */
    fun finishUpload(
        uploadId: String,
        fileCrc64: String,
        fileUploadParts: List<Any>
    ): CallAwait<UploadFinishResponse> {
        // postJson puts every added field into one JSON body, with the part list placed under
        // file_upload_parts as given.
        return RxHttp.postJson("/muse/upload/finish")
            .add("upload_id", uploadId)
            .add("file_crc64", fileCrc64)
            .add("file_upload_parts", fileUploadParts)
            .toAwait<UploadFinishResponse>()
    }

    /**
     * 初始化上传
     */
    fun initUpload(
        fileName: String,
        fileSha1: String,
        fileType: String,
        fileSize: Long,
        fileMd5: String,
        assetParams: AssetParams
    ): CallAwait<UploadInitResponse> {
        // The fixed task_type 9 and asset_type 2 sent at the top level match AssetParams'
        // defaults, which also travel nested in asset_params.
        return RxHttp.postJson("/muse/upload/init")
            .add("file_name", fileName)
            .add("file_sha1", fileSha1)
            .add("file_type", fileType)
            .add("file_size", fileSize)
            .add("file_md5", fileMd5)
            .add("asset_params", assetParams)
            .add("task_type", 9)
            .add("asset_type", 2)
            .add("client_net", 2)
            .toAwait<UploadInitResponse>()
    }

    /**
     * 分片上传
     * @param uploadUrl 上传地址，可已包含 partnum 参数
     * @param fileBytes 分片数据
     * @param partNum 分片序号，默认为1
     */
    suspend fun uploadPart(uploadUrl: String, fileBytes: ByteArray, partNum: Int = 1): UploadPartResponse {
        return withContext(Dispatchers.IO) {
            try {
                val requestUrl = if (uploadUrl.contains("partnum=")) {
                    // 如果已经包含 partnum，替换它
                    uploadUrl.replace("partnum=", "partnum=$partNum")
                } else {
                    // 如果不包含 partnum，则添加
                    val separator = if (uploadUrl.contains("?")) "&" else "?"
                    "$uploadUrl${separator}partnum=$partNum"
                }
                
                LogUtil.d("UploadRepository", "upload part start partNum=$partNum bytes=${fileBytes.size}")
                val requestBody = fileBytes.toRequestBody("application/octet-stream".toMediaType())
                val request = Request.Builder()
                    .url(requestUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/octet-stream")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // The body is read before the status check so that error text can be returned.
                // string() consumes it, so it is read only once.
                val bodyString = response.body?.string()
                // A non-2xx status returns the HTTP code instead of throwing, with the body text
                // or else the status message as msg.
                if (!response.isSuccessful) {
                    return@withContext UploadPartResponse(
                        code = response.code,
                        msg = bodyString ?: response.message,
                        partSha = null
                    )
                }
                // A 2xx reply with no body still carries a success HTTP code such as 200, but
                // partSha is null. Callers cannot judge success by the code alone.
                if (bodyString.isNullOrEmpty()) {
                    return@withContext UploadPartResponse(
                        code = response.code,
                        msg = "响应体为空",
                        partSha = null
                    )
                }
                gson.fromJson(bodyString, UploadPartResponse::class.java)
            } catch (e: Exception) {
                // Network, URL and JSON parse failures all end here and map to code -1.
                LogUtil.e("UploadRepository", "upload part failed", e)
                UploadPartResponse(
                    code = -1,
                    msg = e.message ?: "上传失败",
                    partSha = null
                )
            }
        }
    }

    /**
     * 根据Uri计算文件哈希值
     */
    @Throws(Exception::class)
    fun calculateFileHash(context: Context, uri: Uri): FileHashInfo {
        val fileName = FileHashUtil.getFileName(context, uri)
        // fileType is derived from the file name, not the content. Each hash comes from its own
        // FileHashUtil call on the same Uri, and any failure propagates to the caller.
        return FileHashInfo(
            fileName = fileName,
            fileSize = FileHashUtil.getFileSize(context, uri),
            fileType = FileHashUtil.getFileType(fileName),
            fileSha1 = FileHashUtil.calculateSHA1(context, uri),
            fileMd5 = FileHashUtil.calculateMD5(context, uri),
            fileCrc64 = FileHashUtil.calculateCRC64(context, uri)
        )
    }
}
