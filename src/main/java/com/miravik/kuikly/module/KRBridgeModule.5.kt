package com.miravik.kuikly.module

import android.content.Context
import android.net.Uri
import com.miravik.upload.model.AssetParams
import com.miravik.upload.model.FileUploadPart
import com.miravik.upload.repository.UploadRepository
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    /**
     * 桥接头像上传能力
     */
    private fun uploadProfileImage(params: String?, callback: KuiklyRenderCallback?) {
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("上传参数不能为空", "INVALID_PARAMS"))
            return
        }

        // Malformed JSON becomes null here instead of throwing.
        val jsonObject = runCatching { JSONObject(params) }.getOrNull()
        if (jsonObject == null) {
            callback?.invoke(actionFailed("上传参数解析失败", "INVALID_PARAMS"))
            return
        }

        val source = jsonObject.optString("source")
        // profileType wins, and previewMode is used only when it is missing or blank. optString
        // returns an empty string for absent keys.
        val previewMode = normalizeProfileImageType(
            jsonObject.optString("profileType").ifBlank { jsonObject.optString("previewMode") }
        )

        val currentContext = context
        if (currentContext == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        if (source.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        // The upload runs on IO, and every callback is switched to Main before it is invoked.
        CoroutineScope(Dispatchers.IO).launch {
            // These are declared outside the try so the finally block can reach them; null means
            // that step was never reached.
            var resolvedMedia: ResolvedMediaFile? = null
            var preparedUploadFile: PreparedUploadFile? = null
            try {
                resolvedMedia = resolveImageSourceFile(currentContext, source)
                if (!resolvedMedia.file.exists()) {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(actionFailed("文件不存在", "FILE_NOT_FOUND"))
                    }
                    return@launch
                }

                preparedUploadFile = prepareProfileUploadFile(currentContext, resolvedMedia.file)
                val uploadUri = Uri.fromFile(preparedUploadFile.file)
                // Size and hashes come from the prepared file, because that is the file actually
                // uploaded, not the original source.
                val uploadHashResult = UploadRepository.calculateFileHash(currentContext, uploadUri)
                // 上传大小上限 20MB
                if (uploadHashResult.fileSize > 20L * 1024 * 1024) {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(actionFailed("图片大小不能超过20MB", "FILE_TOO_LARGE"))
                    }
                    return@launch
                }

                val initResponse = UploadRepository.initUpload(
                    fileName = uploadHashResult.fileName,
                    fileSha1 = uploadHashResult.fileSha1,
                    fileType = uploadHashResult.fileType,
                    fileSize = uploadHashResult.fileSize,
                    fileMd5 = uploadHashResult.fileMd5,
                    assetParams = AssetParams(fileName = uploadHashResult.fileName)
                ).await()

                val initData = initResponse.data
                if (initResponse.code != 0 || initData == null) {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(
                            actionFailed("初始化上传失败: code=${initResponse.code}", "UPLOAD_INIT_FAILED")
                        )
                    }
                    return@launch
                }

                val partResponse = UploadRepository.uploadPart(
                    uploadUrl = initData.uploadUrl,
                    fileBytes = preparedUploadFile.file.readBytes()
                )

                if (partResponse.code != 0 || partResponse.partSha.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(
                            actionFailed("分片上传失败: code=${partResponse.code}", "UPLOAD_PART_FAILED")
                        )
                    }
                    return@launch
                }

                // The file goes up as one part, so the finish request lists a single part numbered
                // 1. A blank partSha has already returned above, so the empty fallback is never
                // sent.
                val finishResponse = UploadRepository.finishUpload(
                    uploadId = initData.uploadId,
                    fileCrc64 = uploadHashResult.fileCrc64,
                    partInfo = listOf(FileUploadPart(partNumber = 1, partSha = partResponse.partSha ?: ""))
                ).await()

                val finishData = finishResponse.data
                // A blank cdnUrl counts as failure, since the caller only needs the returned URL.
                if (finishResponse.code != 0 || finishData == null || finishData.cdnUrl.isBlank()) {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(
                            actionFailed("完成上传失败: code=${finishResponse.code}", "UPLOAD_FINISH_FAILED")
                        )
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    callback?.invoke(
                        mapOf(
                            "success" to true,
                            "url" to finishData.cdnUrl,
                            "profileType" to previewMode
                        )
                    )
                }
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "uploadProfileImage error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    callback?.invoke(actionFailed(e.message ?: "上传失败", "UPLOAD_ERROR"))
                }
            } finally {
                // This runs on every exit, including early returns and exceptions, so the
                // temporary files never outlive the upload.
                preparedUploadFile?.let { prepared ->
                    val cleanupTarget = prepared.cleanupFile
                    if (cleanupTarget != null && cleanupTarget.exists()) {
                        cleanupTarget.delete()
                    }
                }

                // The source temp file is deleted only when it is not the prepared cleanup file,
                // because that file was already deleted just above.
                resolvedMedia?.let { media ->
                    if (media.tempFile != null && media.tempFile.exists() && media.tempFile != preparedUploadFile?.cleanupFile) {
                        media.tempFile.delete()
                    }
                }
            }
        }
    }
}
