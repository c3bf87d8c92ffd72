package com.miravik.kuikly.module

import android.net.Uri
import com.miravik.upload.model.AssetParams
import com.miravik.upload.model.FileUploadPart
import com.obvodor.util.LogUtil
import com.miravik.upload.repository.UploadRepository
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    // Validates the parameters, resolves the source file and runs the upload on a background
    // scope while reporting each outcome back on the main dispatcher.
    private fun uploadGenerationImage(params: String?, callback: ((Any?) -> Unit)?) {
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("上传参数不能为空", "INVALID_PARAMS"))
            return
        }
        // The return inside getOrElse leaves uploadGenerationImage itself, so malformed JSON
        // reports INVALID_PARAMS and never reaches the launch.
        val json = runCatching { JSONObject(params) }.getOrElse {
            callback?.invoke(actionFailed("上传参数解析失败", "INVALID_PARAMS"))
            return
        }
        // optString yields an empty string for a missing key, so the blank check below also covers
        // an absent source.
        val source = json.optString("source")
        val context = this.context
        // Context is checked before source, so a call missing both reports NO_CONTEXT.
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        if (source.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            var resolvedFile: ResolvedMediaFile? = null
            try {
                val file = resolveImageSourceFile(context, source)
                // Assigned before the existence check so the finally block can remove a temp file
                // on every exit path, including the missing-file return and exceptions.
                resolvedFile = file
                if (!file.file.exists()) {
                    withContext(Dispatchers.Main) {
                        notifyMissingFile(callback, this@KRBridgeModule)
                    }
                    return@launch
                }
                val uri = Uri.fromFile(file.file)

                // The hashes taken here feed initUpload, and fileCrc64 is reused later at
                // finishUpload.
                val precheck = UploadRepository.calculateFileHash(context, uri)
                val initResult = UploadRepository.initUpload(
                    fileName = precheck.fileName,
                    fileSha1 = precheck.fileSha1,
                    fileType = precheck.fileType,
                    fileSize = precheck.fileSize,
                    fileMd5 = precheck.fileMd5,
                    asset = AssetParams(
                        name = precheck.fileName,
                    ),
                ).await()

                val initData = initResult.data
                if (initResult.code == 0 && initData != null) {
                    // The whole file is read into memory and sent as a single part, which is why
                    // the part list below always has exactly part number 1.
                    val bytes = file.file.readBytes()
                    val partResult = UploadRepository.uploadPart(initData.uploadUrl, bytes)
                    val partSha1 = partResult.partSha
                    // Finishing needs the part's sha, so a code of 0 with a blank sha is still
                    // reported as a part failure.
                    if (partResult.code == 0 && !partSha1.isNullOrBlank()) {
                        val fileParts = listOf(
                            FileUploadPart(
                                part_number = 1,
                                part_sha = partSha1,
                            ),
                        )
                        val finishResult = UploadRepository.finishUpload(
                            uploadId = initData.uploadId,
                            fileCrc64 = precheck.fileCrc64,
                            fileParts = fileParts,
                        ).await()
                        val finishData = finishResult.data
                        // A code of 0 without a non-blank cdnUrl counts as a finish failure.
                        if (finishResult.code == 0 && finishData != null && finishData.cdnUrl.isNotBlank()) {
                            withContext(Dispatchers.Main) {
                                notifyUploaded(
                                    callback,
                                    this@KRBridgeModule,
                                    finishData,
                                )
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                notifyFinishFailed(
                                    callback,
                                    this@KRBridgeModule,
                                    finishResult,
                                )
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            notifyPartFailed(
                                callback,
                                this@KRBridgeModule,
                                partResult,
                            )
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        notifyInitFailed(callback, this@KRBridgeModule, initResult)
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "uploadGenerationImage error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    notifyError(callback, this@KRBridgeModule, e)
                }
            } finally {
                // Only a temp copy made while resolving is deleted; the source file is left in
                // place.
                resolvedFile?.tempFile?.takeIf { it.exists() }?.delete()
            }
        }
    }

}
