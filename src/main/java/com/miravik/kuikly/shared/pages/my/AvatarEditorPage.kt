/*
 * Runs a full-screen editor for cropping a profile avatar (square frame, circular mask) or a
 * profile background (4:3 frame), then uploading and saving it. Page params set the user,
 * nickname, mode and starting image; each image change asks the bridge for pixel size before the
 * crop view is built, and the crop view reports its transform back into cropState. Saving runs two
 * branches at once: the crop is exported, uploaded and polled until the asset is ready, while in
 * avatar mode the untouched source is also uploaded and polled. Both results then feed one profile
 * update request, a change notification and a page close. UI state is changed only on zero-delay
 * pager timers, and the saving flag also blocks back presses.
 */
package com.miravik.kuikly.shared.pages.my

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.AvatarCropTransformState
import com.miravik.kuikly.shared.model.AvatarPreviewPageData
import com.miravik.kuikly.shared.utils.buildProfileInfoUpdatedPayload
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.coroutines.CoroutineScope
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.miravik.kuikly.shared.components.common.AvatarCropImage
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

/**
 * Page class holding all editor state as observable fields, so the body's vif blocks and attr
 * lambdas redraw when a field changes.
 */
class AvatarEditorPage : BasePager() {

    /**
     * Decoder for the page params: unknown keys are ignored, so extra router params do not make
     * decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Native bridge used for image info, the picker, cropping, uploads and toasts; it is acquired
     * lazily on first use, so only after the page exists.
     */
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val apiClient by lazy { createApiClient() }
    // KRRouterModule: closePage
    private val router by lazy { acquireModule<RouterModule>(RouterModule.MODULE_NAME) }
    /**
     * Used only to broadcast a successful profile image change before the page closes.
     */
    private val notify by lazy { acquireModule<NotifyModule>(NotifyModule.MODULE_NAME) }

    /**
     * Normalized source of the image being edited; blank means none. Async bridge replies compare
     * against it to drop stale results.
     */
    private var imageSource by observable("")
    private var userId by observable("")
    private var nickName by observable("")
    /**
     * Pixel size reported by the bridge; 0 means not yet known or the lookup failed, and while
     * either is 0 the crop view is not shown and saving is refused.
     */
    private var imagePixelWidth by observable(0f)
    private var imagePixelHeight by observable(0f)
    /**
     * Last transform reported by the crop view; it is reset to defaults on every image change, and
     * its viewport must be positive before a save can start.
     */
    private var cropState by observable(AvatarCropTransformState())
    /**
     * Only "avatar" or "background", as normalized by resolveAvatarEditorMode; any other input
     * value ends up as avatar mode.
     */
    private var editorMode by observable("avatar")
    /**
     * Asset id of the uploaded original image, cleared when a new image is chosen and set after a
     * successful original upload and ready poll.
     */
    private var originalAvatarId by observable("")
    private var isReplaceActionSheetVisible by observable(false)
    private var isLoadingImageInfo by observable(false)
    private var isUploadingOriginalImage by observable(false)
    private var isSaving by observable(false)
    /**
     * One shared instance, so the containsCallback checks can tell whether it is already
     * registered.
     */
    private val savingBackPressCallback = SavingBackPressCallback()

    override fun created() {
        super.created()
        // Written to a top-level var that AvatarEditorActionBar reads for its bottom padding;
        // devices flagged as iPhone X get the safe-area inset plus 8, for example 34 + 8 = 42, and
        // others get 16. It must be set before body() builds the action bar.
        AVATAR_EDITOR_ACTION_BOTTOM_PADDING = if (pager.pageData.isIphoneX) {
            pager.pageData.safeAreaInsets.bottom + 8f
        } else {
            16f
        }
        initFromPageData()
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        // Removes the back-press interceptor so it does not outlive the page if the page is
        // destroyed mid-save.
        unregisterSavingBackPressInterceptor()
    }

    /**
     * Raw param values found under any of several alternative keys take precedence over the
     * decoded data class fields, which are used only when the raw value is missing or blank. If
     * decoding throws, all fallbacks are data class defaults. Example: raw editorMode "background"
     * with decoded previewMode "avatar" gives background mode.
     */
    private fun initFromPageData() {
        val rawParams = pager.pageData.params
        val params = try {
            rawParams?.let { json.decodeFromString<AvatarPreviewPageData>(it.toString()) } ?: AvatarPreviewPageData()
        } catch (_: Throwable) {
            AvatarPreviewPageData()
        }
        val rawUserId = if (rawParams != null) rawParams.optStringByKeys("userId") else null
        val resolvedUserId = (rawUserId ?: "").ifBlank { params.userId.trim() }
        userId = resolvedUserId
        val rawNickName = if (rawParams != null) rawParams.optStringByKeys("nickName", "nickname", "userName") else null
        val resolvedNickName = (rawNickName ?: "").ifBlank { params.nickName.trim() }
        nickName = resolvedNickName
        val rawEditorMode = if (rawParams != null) rawParams.optStringByKeys("previewMode", "editorMode") else null
        val resolvedMode = (rawEditorMode ?: "").ifBlank { params.previewMode }
        editorMode = resolveAvatarEditorMode(resolvedMode)
        val rawSource = if (rawParams != null) rawParams.optStringByKeys("avatarUrl", "imageSource", "source") else null
        val resolvedSource = (rawSource ?: "").ifBlank { params.avatarUrl.trim() }
        // Clears any original upload state before the first image is set, then loads it without a
        // failure toast, because the user has not acted yet.
        clearOriginalAvatarUploadState()
        updateImageSource(resolvedSource, showFailureToast = false)
    }

    private fun isBackgroundEditorMode(): Boolean = editorMode == "background"

    private fun isAvatarEditorMode(): Boolean = !isBackgroundEditorMode()

    private fun editorTitle(): String = if (isBackgroundEditorMode()) {
        "编辑背景"
    } else {
        "编辑头像"
    }

    /**
     * Shortens long sources for log lines: above 96 chars it keeps the first 56 and last 24 plus
     * the length, so a 200-char URL logs as head...tail(len=200).
     */
    private fun sourceSummary(source: String): String {
        if (source.isBlank()) return "<empty>"
        val maxLength = 96
        if (source.length <= maxLength) return source
        val head = source.take(56)
        val tail = source.takeLast(24)
        return "$head...$tail(len=${source.length})"
    }

    private fun cropStateSummary(): String {
        return "viewport=${cropState.viewportWidth}x${cropState.viewportHeight}, crop=${cropState.cropWidth}x${cropState.cropHeight}, scale=${cropState.scale}, translate=(${cropState.translateX}, ${cropState.translateY})"
    }

    /**
     * Every image change resets size, crop transform and loading flag first, so a half-configured
     * crop view for the old image cannot stay on screen. A blank source stops here and leaves the
     * placeholder text showing.
     */
    private fun updateImageSource(source: String, showFailureToast: Boolean = true) {
        val normalizedSource = normalizeAvatarImageSource(source)
        debugLog("updateImageSource source=${sourceSummary(normalizedSource)} showFailureToast=$showFailureToast")
        imageSource = normalizedSource
        imagePixelWidth = 0f
        imagePixelHeight = 0f
        cropState = AvatarCropTransformState()
        isLoadingImageInfo = false
        if (imageSource.isBlank()) {
            return
        }
        requestImageInfo(normalizedSource, showFailureToast)
    }

    /**
     * The reply is applied on a zero-delay pager timer instead of directly inside the bridge
     * callback. If another image was picked meanwhile (imageSource differs), the reply only clears
     * the loading flag, so an old size never pairs with a new image.
     */
    private fun requestImageInfo(source: String, showFailureToast: Boolean) {
        isLoadingImageInfo = true
        debugLog("requestImageInfo start source=${sourceSummary(source)}")
        bridge.getImageInfo(source) { response ->
            val result = parseAvatarImageInfoResult(response)
            debugLog(
                "requestImageInfo callback source=${sourceSummary(source)} success=${result.success} " +
                    "width=${result.width} height=${result.height} message=${result.message}"
            )
            setTimeout(pagerId, 0) {
                if (imageSource != source) {
                    isLoadingImageInfo = false
                    return@setTimeout
                }
                isLoadingImageInfo = false
                // On failure the size stays 0, so the preview keeps the "cannot load" text and
                // save stays blocked; the toast falls back to a generic message when the bridge
                // sent none.
                if (!result.success) {
                    imagePixelWidth = 0f
                    imagePixelHeight = 0f
                    if (showFailureToast) {
                        bridge.toast(result.message ?: "素材读取失败")
                    }
                    return@setTimeout
                }
                imagePixelWidth = result.width
                imagePixelHeight = result.height
            }
        }
    }

    private fun openReplaceActionSheet() {
        isReplaceActionSheetVisible = true
    }

    private fun closeReplaceActionSheet() {
        isReplaceActionSheetVisible = false
    }

    /**
     * Couples the saving flag with the back interceptor, so system back is intercepted exactly
     * while a save runs. Every save exit path must call this with false, or back stays blocked.
     */
    private fun setSavingState(saving: Boolean) {
        isSaving = saving
        if (saving) {
            registerSavingBackPressInterceptor()
        } else {
            unregisterSavingBackPressInterceptor()
        }
    }

    /**
     * The containsCallback checks make both register and unregister idempotent, so repeated calls
     * never add the callback twice or remove it when absent.
     */
    private fun registerSavingBackPressInterceptor() {
        if (!backPressHandler.containsCallback(savingBackPressCallback)) {
            backPressHandler.addCallback(savingBackPressCallback)
        }
    }

    private fun unregisterSavingBackPressInterceptor() {
        if (backPressHandler.containsCallback(savingBackPressCallback)) {
            backPressHandler.removeCallback(savingBackPressCallback)
        }
    }

    /**
     * The top bar back button uses the same rule as system back: it is ignored while saving, since
     * closing mid-upload would leave the save flow running with no page.
     */
    private fun handleBackRequest() {
        if (isSaving) {
            debugLog("handleBackRequest blocked while saving")
            return
        }
        router.closePage()
    }

    /**
     * Index 0 is the first action button (cancel) and just closes the sheet; 1 (album) and 2
     * (camera) are passed through unchanged as the picker type.
     */
    private fun handleReplaceAction(index: Int) {
        closeReplaceActionSheet()
        if (index == 0) {
            return
        }
        debugLog("handleReplaceAction index=$index")
        bridge.imagePicker(index) { response ->
            val source = extractImagePickerSource(response)
            debugLog("imagePicker callback index=$index source=${sourceSummary(source)}")
            setTimeout(pagerId, 0) {
                // A cancelled or failed pick yields a blank source, which leaves the current image
                // and its crop untouched.
                if (source.isNullOrBlank()) {
                    return@setTimeout
                }
                handlePickedImage(source)
            }
        }
    }

    /**
     * The guards run in order: no image, size not ready, already saving, then crop viewport not
     * measured. Only after all of them pass does the saving flag go on and the async flow start,
     * so the checks themselves never need to undo state.
     */
    private fun handleSaveClick() {
        debugLog(
            "handleSaveClick start image=${sourceSummary(imageSource)} imageSize=${imagePixelWidth}x$imagePixelHeight " +
                "isLoadingImageInfo=$isLoadingImageInfo isSaving=$isSaving isUploadingOriginalImage=$isUploadingOriginalImage " +
                "originalAvatarId=$originalAvatarId ${cropStateSummary()}"
        )
        if (imageSource.isBlank()) {
            debugLog("handleSaveClick blocked: imageSource blank")
            bridge.toast("请先选择图片")
            return
        }
        if (isLoadingImageInfo || imagePixelWidth <= 0f || imagePixelHeight <= 0f) {
            debugLog("handleSaveClick blocked: image info not ready")
            bridge.toast("图片还在加载，请稍后再试")
            return
        }
        if (isSaving) {
            debugLog("handleSaveClick blocked: already saving")
            return
        }
        if (cropState.viewportWidth <= 0f || cropState.viewportHeight <= 0f) {
            debugLog("handleSaveClick blocked: viewport invalid ${cropStateSummary()}")
            bridge.toast("编辑器尚未准备好")
            return
        }
        setSavingState(true)
        debugLog("handleSaveClick continue to perform save flow")
        // The launched coroutine's own scope is passed down, so the parallel branches and poll
        // delays run as children of it.
        lifecycleScope.launch {
            performSaveFlow(this)
        }
    }

    private suspend fun performSaveFlow(scope: CoroutineScope) {
        debugLog("performSaveFlow start source=${sourceSummary(imageSource)} isAvatarEditorMode=${isAvatarEditorMode()}")
        // awaitPreparedAssets normally never throws because each branch catches its own errors;
        // this catch covers anything outside those branches.
        val preparedResult = try {
            awaitPreparedAssets(scope)
        } catch (throwable: Throwable) {
            debugLog("performSaveFlow exception=${throwable.message}")
            finishSaveWithFailure("保存失败，请稍后重试")
            return
        }
        val cropAssetResult = preparedResult.first
        val originalAssetResult = preparedResult.second
        debugLog(
            "performSaveFlow finish cropSuccess=${cropAssetResult.success} cropAssetId=${cropAssetResult.assetId} " +
                "originalSuccess=${originalAssetResult.success} originalAssetId=${originalAssetResult.assetId}"
        )
        // The crop result is checked first, so when both branches fail the user sees the crop
        // message.
        if (!cropAssetResult.success) {
            finishSaveWithFailure(cropAssetResult.message)
            return
        }
        if (!originalAssetResult.success) {
            finishSaveWithFailure(originalAssetResult.message)
            return
        }
        val cropAssetId = cropAssetResult.assetId
        // Background mode keeps no original, so null is passed and updateProfileImage skips its
        // original id check.
        val originalAvatarIdForSave = if (isAvatarEditorMode()) originalAssetResult.assetId else null
        val previewSource = cropAssetResult.previewSource
        updateProfileImage(
            assetId = cropAssetId,
            originalAvatarId = originalAvatarIdForSave,
            previewSource = previewSource
        )
    }

    /**
     * Bridges two concurrent branches into one suspend result: each branch stores its result and
     * calls tryResume, and the continuation resumes only when both are non-null. Each branch turns
     * exceptions into a failed result, so both slots always get filled and the caller never hangs
     * on a branch that threw.
     */
    private suspend fun awaitPreparedAssets(scope: CoroutineScope): Pair<AvatarPreparedAssetResult, AvatarPreparedAssetResult> =
        suspendCoroutine { continuation ->
            var cropAssetResult: AvatarPreparedAssetResult? = null
            var originalAssetResult: AvatarPreparedAssetResult? = null
            // Guards against resuming the continuation twice, which would throw; once set, later
            // tryResume calls do nothing.
            var resumed = false

            fun tryResume() {
                if (resumed) return
                val cropResult = cropAssetResult ?: return
                val originalResult = originalAssetResult ?: return
                resumed = true
                debugLog(
                    "awaitPreparedAssets resume cropSuccess=${cropResult.success} cropAssetId=${cropResult.assetId} " +
                        "originalSuccess=${originalResult.success} originalAssetId=${originalResult.assetId}"
                )
                continuation.resume(cropResult to originalResult)
            }

            scope.launch {
                val result = try {
                    debugLog("awaitPreparedAssets crop branch start")
                    prepareCropAssetForSave(scope)
                } catch (throwable: Throwable) {
                    debugLog("awaitPreparedAssets crop branch exception=${throwable.message}")
                    AvatarPreparedAssetResult(
                        success = false,
                        message = "保存失败，请稍后重试"
                    )
                }
                debugLog(
                    "awaitPreparedAssets crop branch finish success=${result.success} assetId=${result.assetId} " +
                        "message=${result.message.ifBlank { "<empty>" }}"
                )
                cropAssetResult = result
                tryResume()
            }
            scope.launch {
                val result = try {
                    debugLog(
                        "awaitPreparedAssets original branch start isAvatarEditorMode=${isAvatarEditorMode()} " +
                            "isUploadingOriginalImage=$isUploadingOriginalImage"
                    )
                    // Background mode has no original upload, so this branch succeeds at once with
                    // a blank asset id.
                    if (!isAvatarEditorMode()) {
                        AvatarPreparedAssetResult(success = true)
                    } else {
                        prepareOriginalAssetForSave(scope)
                    }
                } catch (throwable: Throwable) {
                    debugLog("awaitPreparedAssets original branch exception=${throwable.message}")
                    AvatarPreparedAssetResult(
                        success = false,
                        message = "保存失败，请稍后重试"
                    )
                }
                debugLog(
                    "awaitPreparedAssets original branch finish success=${result.success} assetId=${result.assetId} " +
                        "message=${result.message.ifBlank { "<empty>" }}"
                )
                originalAssetResult = result
                tryResume()
            }
        }

    /**
     * Three steps, each returning a failed result on error: export the crop to a local file via
     * the bridge, upload that file, then poll the server until the asset is ready. The preview
     * source is the uploaded URL if the upload gave one, otherwise the local crop path, and it
     * travels along even on failure.
     */
    private suspend fun prepareCropAssetForSave(scope: CoroutineScope): AvatarPreparedAssetResult {
        val cropResult = exportCropAvatar()
        debugLog(
            "prepareCropAssetForSave crop success=${cropResult.success} path=${sourceSummary(cropResult.path)} " +
                "message=${cropResult.message}"
        )
        if (!cropResult.success || cropResult.path.isBlank()) {
            return AvatarPreparedAssetResult(
                success = false,
                message = cropResult.message
            )
        }
        val uploadResponse = bridge.uploadProfileImage(cropResult.path, editorMode)
        val uploadResult = parseProfileImageUploadResult(uploadResponse)
        val previewSource = uploadResult.imageUrl.trim().ifBlank { cropResult.path.trim() }
        debugLog(
            "prepareCropAssetForSave upload success=${uploadResult.success} assetId=${uploadResult.assetId} " +
                "imageUrl=${sourceSummary(uploadResult.imageUrl)} message=${uploadResult.message}"
        )
        if (!uploadResult.success || uploadResult.assetId.isBlank()) {
            return AvatarPreparedAssetResult(
                success = false,
                previewSource = previewSource,
                message = uploadResult.message
            )
        }
        // The label only names the asset in status and timeout messages.
        val assetLabel = if (isBackgroundEditorMode()) "背景图" else "裁剪图"
        val readyResult = waitForAssetReadyStatus(
            scope = scope,
            assetId = uploadResult.assetId.trim(),
            assetLabel = assetLabel
        )
        debugLog(
            "prepareCropAssetForSave ready success=${readyResult.success} assetId=${readyResult.assetId} " +
                "status=${readyResult.status} message=${readyResult.message}"
        )
        if (!readyResult.success) {
            return AvatarPreparedAssetResult(
                success = false,
                previewSource = previewSource,
                message = readyResult.message
            )
        }
        // The server's asset_id from the ready check wins; the upload's id is the fallback when
        // the server returned none.
        return AvatarPreparedAssetResult(
            success = true,
            assetId = readyResult.assetId.ifBlank { uploadResult.assetId.trim() },
            previewSource = previewSource
        )
    }

    /**
     * Uploads the unedited source image and polls it to ready. On success the id is also stored in
     * originalAvatarId on a zero-delay pager timer, so the UI fields change from a timer callback
     * like the other post-async updates.
     */
    private suspend fun prepareOriginalAssetForSave(scope: CoroutineScope): AvatarPreparedAssetResult {
        debugLog("prepareOriginalAssetForSave start isUploadingOriginalImage=$isUploadingOriginalImage")
        val uploadResult = uploadOriginalAssetForSave()
        debugLog(
            "prepareOriginalAssetForSave upload success=${uploadResult.success} assetId=${uploadResult.assetId} " +
                "message=${uploadResult.message}"
        )
        if (!uploadResult.success || uploadResult.assetId.isBlank()) {
            return AvatarPreparedAssetResult(
                success = false,
                message = uploadResult.message.ifBlank { "原图上传失败，请重新选择图片" }
            )
        }
        val readyResult = waitForAssetReadyStatus(
            scope = scope,
            assetId = uploadResult.assetId.trim(),
            assetLabel = "原图"
        )
        debugLog(
            "prepareOriginalAssetForSave ready success=${readyResult.success} assetId=${readyResult.assetId} " +
                "status=${readyResult.status} message=${readyResult.message}"
        )
        if (!readyResult.success) {
            return AvatarPreparedAssetResult(
                success = false,
                message = readyResult.message
            )
        }
        val resolvedAssetId = readyResult.assetId.ifBlank { uploadResult.assetId.trim() }
        setTimeout(pagerId, 0) {
            originalAvatarId = resolvedAssetId
            isUploadingOriginalImage = false
        }
        return AvatarPreparedAssetResult(
            success = true,
            assetId = resolvedAssetId
        )
    }

    /**
     * Suspends until the crop callback calls back. The crop uses the image source and transform as
     * they are at call time; those are fixed by then because the save button is disabled while
     * saving.
     */
    private suspend fun exportCropAvatar(): AvatarCropExportResult = suspendCoroutine { continuation ->
        bridge.cropAvatarImage(
            source = imageSource,
            viewportWidth = cropState.viewportWidth,
            viewportHeight = cropState.viewportHeight,
            cropWidth = cropState.cropWidth,
            cropHeight = cropState.cropHeight,
            scale = cropState.scale,
            translateX = cropState.translateX,
            translateY = cropState.translateY,
            callbackFn = AvatarEditorExportCropCallback(continuation)
        )
    }

    /**
     * Returns a failed result whenever the bridge reply lacks a success flag or an asset id, with
     * the id forced blank, so callers can test either field. isUploadingOriginalImage is true only
     * for the duration of the bridge upload.
     */
    private suspend fun uploadOriginalAssetForSave(): AvatarProfileImageUploadResult {
        val normalizedSource = normalizeAvatarImageSource(imageSource)
        // This check comes before any upload; in background mode the function succeeds without
        // contacting the bridge.
        if (!isAvatarEditorMode()) {
            return AvatarProfileImageUploadResult(success = true)
        }
        if (normalizedSource.isBlank()) {
            return AvatarProfileImageUploadResult(
                success = false,
                message = "原图上传失败，请重新选择图片"
            )
        }
        isUploadingOriginalImage = true
        originalAvatarId = ""
        debugLog("uploadOriginalAssetForSave start source=${sourceSummary(normalizedSource)}")
        val uploadResponse = bridge.uploadProfileImage(normalizedSource, editorMode)
        val uploadResult = parseProfileImageUploadResult(uploadResponse)
        val result = if (uploadResult.success && uploadResult.assetId.isNotBlank()) {
            uploadResult
        } else {
            uploadResult.copy(
                success = false,
                assetId = ""
            )
        }
        isUploadingOriginalImage = false
        debugLog(
            "uploadOriginalAssetForSave finish success=${result.success} assetId=${result.assetId} " +
                "message=${result.message}"
        )
        return result
    }

    /**
     * Polls up to 10 times with a 3000 ms delay between attempts (9 delays, so at least 27 s
     * before timing out). It returns at once on ready or on a non-retryable failure. If all 10
     * attempts are pending, it returns the last poll's status with a timeout message.
     */
    private suspend fun waitForAssetReadyStatus(
        scope: CoroutineScope,
        assetId: String,
        assetLabel: String
    ): AvatarAssetReadyResult {
        // This starting value is returned only if repeat never runs; after the first poll it holds
        // the latest poll result.
        var lastResult = AvatarAssetReadyResult(
            success = false,
            assetId = assetId.trim(),
            message = "${assetLabel}上传结果"
        )
        repeat(10) { attemptIndex ->
            val pollResult = queryAssetReadyStatus(
                assetId = assetId,
                assetLabel = assetLabel
            )
            lastResult = pollResult
            debugLog(
                "waitForAssetReadyStatus assetLabel=$assetLabel assetId=${assetId.trim()} " +
                    "attempt=${attemptIndex + 1}/10 success=${pollResult.success} " +
                    "status=${pollResult.status} shouldRetry=${pollResult.shouldRetry} message=${pollResult.message}"
            )
            if (pollResult.success || !pollResult.shouldRetry) {
                return pollResult
            }
            // No delay after the tenth attempt, so the timeout result returns right after the last
            // poll.
            if (attemptIndex < 10 - 1) {
                scope.delay(3000)
            }
        }
        return lastResult.copy(
            success = false,
            assetId = lastResult.assetId.ifBlank { assetId.trim() },
            message = messageForAssetPollingTimeout(assetLabel),
            shouldRetry = false
        )
    }

    /**
     * Maps one asset status request to a result, where shouldRetry marks the still-pending case. A
     * blank id, a transport failure, a nonzero business code or a terminal status all fail without
     * retry; READY succeeds; any other status, including blank, is treated as pending and retried.
     */
    private suspend fun queryAssetReadyStatus(
        assetId: String,
        assetLabel: String
    ): AvatarAssetReadyResult {
        val normalizedAssetId = assetId.trim()
        debugLog("queryAssetReadyStatus start assetLabel=$assetLabel assetId=$normalizedAssetId")
        if (normalizedAssetId.isBlank()) {
            return AvatarAssetReadyResult(
                success = false,
                assetId = normalizedAssetId,
                message = "${assetLabel}上传失败，请重新选择图片",
                shouldRetry = false
            )
        }
        val response = apiClient.getAsync(
            "/api/v1/assets/get",
            mapOf(
                "asset_id" to (normalizedAssetId.toLongOrNull() ?: normalizedAssetId)
            )
        )
        if (!response.success || response.body == null) {
            debugLog(
                "queryAssetReadyStatus request failed assetLabel=$assetLabel assetId=$normalizedAssetId message=${response.error?.message}"
            )
            return AvatarAssetReadyResult(
                success = false,
                assetId = normalizedAssetId,
                message = response.error?.message.orEmpty().ifBlank { "${assetLabel}状态查询失败" },
                shouldRetry = false
            )
        }
        val body = response.body as? JSONObject ?: JSONObject()
        // A body without "code" counts as -1, so a malformed reply is treated as a business
        // failure rather than success.
        val bizCode = body.optInt("code", -1)
        debugLog("queryAssetReadyStatus response assetLabel=$assetLabel assetId=$normalizedAssetId bizCode=$bizCode body=$body")
        if (bizCode != 0) {
            return AvatarAssetReadyResult(
                success = false,
                assetId = normalizedAssetId,
                message = body.optString("message").ifBlank { "${assetLabel}状态查询失败" },
                shouldRetry = false
            )
        }
        val data = body.optJSONObject("data")
        val status = data?.optString("status").orEmpty().trim()
        val rejectReason = data?.optString("audit_reject_reason").orEmpty().trim()
        // Only this exact status counts as ready; the returned id prefers the server's asset_id
        // over the one that was queried.
        if (status == "ASSET_STATUS_READY") {
            return AvatarAssetReadyResult(
                success = true,
                assetId = data?.optString("asset_id").orEmpty().ifBlank { normalizedAssetId },
                status = status,
                message = "",
                shouldRetry = false
            )
        }
        if (isTerminalAssetFailureStatus(status)) {
            return AvatarAssetReadyResult(
                success = false,
                assetId = normalizedAssetId,
                status = status,
                message = messageForAssetFailureStatus(status, rejectReason),
                shouldRetry = false
            )
        }
        return AvatarAssetReadyResult(
            success = false,
            assetId = normalizedAssetId,
            status = status,
            message = messageForPendingAssetStatus(assetLabel, status),
            shouldRetry = true
        )
    }

    /**
     * Final step of the save: it checks the ids, posts the profile update and applies the outcome
     * on a pager timer. Every exit path turns the saving state off, including the early aborts and
     * the exception path. In avatar mode a blank original id aborts before any request.
     */
    private suspend fun updateProfileImage(
        assetId: String,
        originalAvatarId: String?,
        previewSource: String
    ) {
        val normalizedAssetId = assetId.trim()
        val normalizedOriginalAvatarId = originalAvatarId?.trim().orEmpty()
        val normalizedPreviewSource = previewSource.trim()
        debugLog(
            "updateProfileImage start assetId=$normalizedAssetId " +
                "originalAvatarId=$normalizedOriginalAvatarId previewSource=${sourceSummary(normalizedPreviewSource)}"
        )
        if (normalizedAssetId.isBlank()) {
            debugLog("updateProfileImage abort: normalizedAssetId blank")
            setTimeout(pagerId, 0) {
                setSavingState(false)
                bridge.toast("裁剪图上传失败，请稍后重试")
            }
            return
        }
        if (isAvatarEditorMode() && normalizedOriginalAvatarId.isBlank()) {
            debugLog("updateProfileImage abort: normalizedOriginalAvatarId blank in avatar mode")
            setTimeout(pagerId, 0) {
                setSavingState(false)
                bridge.toast("原图上传失败，请重新选择图片")
            }
            return
        }
        try {
            val requestBody = JSONObject()
            // Background saves send only background_id; avatar saves send avatar_id and
            // original_avatar_id. Each id goes as a Long when numeric and as a string otherwise.
            if (isBackgroundEditorMode()) {
                requestBody.put(
                    "background_id",
                    normalizedAssetId.toLongOrNull() ?: normalizedAssetId
                )
            } else {
                requestBody.put("avatar_id", normalizedAssetId.toLongOrNull() ?: normalizedAssetId)
                requestBody.put(
                    "original_avatar_id",
                    normalizedOriginalAvatarId.toLongOrNull() ?: normalizedOriginalAvatarId
                )
            }
            debugLog("updateProfileImage requestBody=$requestBody")
            val response = apiClient.postAsync("/api/v1/user/info/update", requestBody)
            val body = response.body as? JSONObject
            val bizCode = body?.optInt("code", -1) ?: -1
            // Success needs both transport success and business code 0. A transport success with a
            // nonzero code falls to the generic failure text unless the response carries an error
            // message.
            val success = response.success && bizCode == 0
            val message = if (success) {
                "保存成功"
            } else {
                response.error?.message ?: "保存失败，请稍后重试"
            }
            debugLog(
                "updateProfileImage response success=${response.success} bizCode=$bizCode " +
                    "message=$message body=$body"
            )
            setTimeout(pagerId, 0) {
                // Only a success is broadcast, with the preview URL in just the edited field (the
                // avatar preview closes on it, profile edit merges it), and then the page closes.
                if (success) {
                    notify.postNotify(
                        "miravik_profile_info_updated",
                        buildProfileInfoUpdatedPayload(
                            userId,
                            nickName,
                            if (isAvatarEditorMode()) normalizedPreviewSource else "",
                            if (isBackgroundEditorMode()) normalizedPreviewSource else "",
                        )
                    )
                    setSavingState(false)
                    router.closePage()
                    return@setTimeout
                }
                // On failure the page stays open with a toast.
                setSavingState(false)
                bridge.toast(message)
            }
        } catch (_: Exception) {
            setTimeout(pagerId, 0) {
                setSavingState(false)
                bridge.toast("保存失败，请稍后重试")
            }
        }
    }

    /**
     * Called whenever the image is replaced, so an original id from a previous image is never
     * reused with a new one.
     */
    private fun clearOriginalAvatarUploadState() {
        debugLog("clearOriginalAvatarUploadState")
        originalAvatarId = ""
        isUploadingOriginalImage = false
    }

    private fun handlePickedImage(source: String) {
        val normalizedSource = normalizeAvatarImageSource(source)
        debugLog("handlePickedImage source=${sourceSummary(normalizedSource)}")
        clearOriginalAvatarUploadState()
        updateImageSource(normalizedSource)
    }

    /**
     * Computes the crop frame from the page size. Width is the page width minus 32, height is the
     * page height minus the status bar, the 48 top bar and the 76 action area, and each is floored
     * at 160. Example: 375x812 with a 44 status bar gives 343x644 available, so the avatar frame
     * is 343x343.
     */
    private fun cropFrame(): AvatarEditorCropFrame {
        val horizontalInset = 32f
        val availableWidth = (pager.pageData.pageViewWidth - horizontalInset)
            .coerceAtLeast(160f)
        val availableHeight =
            (
                pager.pageData.pageViewHeight -
                    pager.pageData.statusBarHeight -
                    48f -
                    AVATAR_EDITOR_ACTION_AREA_HEIGHT
                ).coerceAtLeast(160f)

        if (!isBackgroundEditorMode()) {
            val avatarEdge = minOf(availableWidth, availableHeight)
            return AvatarEditorCropFrame(width = avatarEdge, height = avatarEdge)
        }

        // Background frames are 4:3. With 343x644 available, 343*0.75 = 257.25 fits, giving
        // 343x257.25. With 768x276 available, 576 exceeds 276, so the height-bound case gives
        // 368x276.
        val estimatedHeightByWidth = availableWidth * 0.75f
        return if (estimatedHeightByWidth <= availableHeight) {
            AvatarEditorCropFrame(
                width = availableWidth,
                height = estimatedHeightByWidth
            )
        } else {
            val estimatedWidthByHeight = availableHeight * (4f / 3f)
            AvatarEditorCropFrame(
                width = estimatedWidthByHeight,
                height = availableHeight
            )
        }
    }

    /**
     * Shared failure exit: it turns saving off and toasts on a pager timer, and a blank message
     * falls back to the generic save failure text.
     */
    private fun finishSaveWithFailure(message: String) {
        setTimeout(pagerId, 0) {
            setSavingState(false)
            bridge.toast(message.ifBlank { "保存失败，请稍后重试" })
        }
    }

    // No-op: debug output is disabled.
    private fun debugLog(message: String) {
    }

    override fun body(): ViewContainer<*, *>.() -> Unit = {
        attr { attr(AvatarEditorBodyBackgroundAttr) }

        View {
            attr {
                flex(1f)
            }

            // The top bar is absolutely positioned over the content, so the middle view below pads
            // its top by the status bar plus the bar's 48 height to start beneath it.
            AvatarEditorTopBar(
                statusBarHeight = pager.pageData.statusBarHeight,
                editorTitle = editorTitle(),
                onBackClick = { handleBackRequest() }
            )

            View {
                attr {
                    flex(1f)
                    padding(
                        top = pager.pageData.statusBarHeight + 48f,
                        left = 16f,
                        right = 16f,
                        bottom = AVATAR_EDITOR_ACTION_AREA_HEIGHT
                    )
                }

                // Values are passed as lambdas so they are read inside the stage's vif and attr
                // blocks, which lets the stage follow later changes to the observable fields.
                AvatarEditorPreviewStage(
                    imageSource = { imageSource },
                    imagePixelWidth = { imagePixelWidth },
                    imagePixelHeight = { imagePixelHeight },
                    cropFrame = { cropFrame() },
                    isAvatarEditorMode = { !isBackgroundEditorMode() },
                    isBackgroundEditorMode = { isBackgroundEditorMode() },
                    isLoadingImageInfo = { isLoadingImageInfo },
                    nickName = { nickName },
                    onCropStateChanged = { state -> cropState = state }
                )
            }

            // AvatarEditorActionBar takes a plain Boolean fixed at build time, so two branches are
            // kept and vif swaps between them when isSaving changes.
            vif({ isSaving }) {
                AvatarEditorActionBar(
                    isSaving = true,
                    onReplaceClick = { openReplaceActionSheet() },
                    onSaveClick = { handleSaveClick() }
                )
            }
            velse {
                AvatarEditorActionBar(
                    isSaving = false,
                    onReplaceClick = { openReplaceActionSheet() },
                    onSaveClick = { handleSaveClick() }
                )
            }

            ActionSheet {
                attr {
                    // Visibility is bound to the observable flag; the click handlers below reset
                    // the flag, so the sheet closes on any button or a mask tap.
                    showActionSheet(isReplaceActionSheetVisible)
                    actionButtons(
                        "取消",
                        "从相册选择",
                        "拍照"
                    )
                    inWindow(true)
                }
                event {
                    clickActionButton { index ->
                        handleReplaceAction(index)
                    }
                    clickBackgroundMask {
                        closeReplaceActionSheet()
                    }
                }
            }

            // Drawn last and at zIndex 40, above the bars at 10, so the overlay covers and
            // swallows taps on everything during a save.
            vif({ isSaving }) {
                AvatarEditorSavingOverlay()
            }
        }
    }
}

/**
 * Top-level mutable value set by AvatarEditorPage.created from the safe-area inset; it keeps its
 * last written value across page instances.
 */
internal var AVATAR_EDITOR_ACTION_BOTTOM_PADDING: Float = 16f

/**
 * The 60 button row plus 16 top padding (76). It is used both as the preview's bottom padding and
 * in the crop frame height, so the frame stays clear of the action bar.
 */
internal val AVATAR_EDITOR_ACTION_AREA_HEIGHT: Float = 16f + 60f

/**
 * Shows the crop view only when a source and a positive pixel size are all known; otherwise a
 * centered message explains which of those is missing.
 */
internal fun ViewContainer<*, *>.AvatarEditorPreviewStage(
    imageSource: () -> String,
    imagePixelWidth: () -> Float,
    imagePixelHeight: () -> Float,
    cropFrame: () -> AvatarEditorCropFrame,
    isAvatarEditorMode: () -> Boolean,
    isBackgroundEditorMode: () -> Boolean,
    isLoadingImageInfo: () -> Boolean,
    nickName: () -> String,
    onCropStateChanged: (AvatarCropTransformState) -> Unit,
) {
    View {
        attr {
            flex(1f)
            overflow(true)
        }
        vif({
            imageSource().isNotBlank() &&
                imagePixelWidth() > 0f &&
                imagePixelHeight() > 0f
        }) {
            // The values are read once here and copied into the crop view's attributes; a new
            // image or size changes the vif condition inputs so that this branch is re-evaluated.
            val url = imageSource()
            val imgWidth = imagePixelWidth()
            val imgHeight = imagePixelHeight()
            val frame = cropFrame()
            val circular = isAvatarEditorMode()
            AvatarCropImage {
                attr {
                    flex(1f)
                    imageUrl = url
                    imageWidth = imgWidth
                    imageHeight = imgHeight
                    cropWidth = frame.width
                    cropHeight = frame.height
                    // Zoom is limited to 1x–6x and a double tap jumps to 2.5x; the mask is
                    // circular only in avatar mode.
                    minScale = 1f
                    maxScale = 6f
                    doubleTapScale = 2.5f
                    maskOpacity = 0.5f
                    circularMask = circular
                }
                event {
                    onTransformChanged(onCropStateChanged)
                }
            }
        }
        velse {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    alignItemsCenter()
                    justifyContentCenter()
                    padding(
                        left = 24f,
                        right = 24f,
                    )
                }
                Text {
                    attr {
                        val url = imageSource()
                        val imgWidth = imagePixelWidth()
                        val imgHeight = imagePixelHeight()
                        val isLoading = isLoadingImageInfo()
                        val nickname = nickName()
                        val isBackground = isBackgroundEditorMode()
                        // Cases are checked top down: with no source, background mode wins over
                        // the nickname variant; with a source, loading shows the loading text, and
                        // anything else, such as a failed size lookup, shows the unavailable text.
                        text(
                            when {
                                url.isBlank() && isBackground -> "请选择一张背景图片"
                                url.isBlank() && nickname.isNotBlank() -> "为 $nickname 选择一张头像图片"
                                url.isBlank() -> "请选择一张头像图片"
                                isLoading -> "图片加载中..."
                                else -> "图片暂时无法加载"
                            },
                        )
                        fontSize(15f)
                        lineHeight(22f)
                        color(Color.WHITE.opacity(0.72f))
                        textAlignCenter()
                    }
                }
            }
        }
    }
}

/**
 * Fixed top bar with a centered title and a 32x32 back button hit area at the left, drawn above
 * the content at zIndex 10.
 */
internal fun ViewContainer<*, *>.AvatarEditorTopBar(
    statusBarHeight: Float,
    editorTitle: String,
    onBackClick: () -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            padding(
                top = statusBarHeight,
                left = 16f,
                right = 16f,
            )
            zIndex(10)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            Text {
                attr {
                    text(editorTitle)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color.WHITE.opacity(0.9f))
                    lines(1)
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(8f)
                    width(32f)
                    height(32f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        onBackClick()
                    }
                }
                Image {
                    attr {
                        width(24f)
                        height(24f)
                        src(ImageUri.commonAssets("asset_preview_back.png"))
                        resizeContain()
                    }
                }
            }
        }
    }
}

/**
 * Full-screen dimmed layer with a spinner and saving text, shown only while a save is running.
 */
internal fun ViewContainer<*, *>.AvatarEditorSavingOverlay() {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(40)
            backgroundColor(Color(0x111111L, 0.42f))
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                // 保存中遮罩吞掉点击，阻止操作下层视图。
            }
        }
        View {
            attr {
                width(92f)
                height(92f)
                borderRadius(16f)
                backgroundColor(Color(0xE61C1C1CL))
                alignItemsCenter()
                justifyContentCenter()
            }
            ActivityIndicator {
                attr {
                    isGrayStyle(false)
                }
            }
            Text {
                attr {
                    marginTop(12f)
                    text("保存中...")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color.WHITE.opacity(0.88f))
                    textAlignCenter()
                }
            }
        }
    }
}

/**
 * Bottom bar with replace and save buttons; both are dimmed and ignore taps while saving, and the
 * save label switches to its saving text.
 */
internal fun ViewContainer<*, *>.AvatarEditorActionBar(
    isSaving: Boolean,
    onReplaceClick: () -> Unit,
    onSaveClick: () -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(0f)
            padding(
                top = 16f,
                left = 16f,
                bottom = AVATAR_EDITOR_ACTION_BOTTOM_PADDING,
                right = 16f,
            )
            backgroundColor(Color(0x111111L, 1f))
            zIndex(10)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            AvatarEditorActionButton(
                label = "替换图片",
                background = Color.WHITE.opacity(0.12f),
                textColor = Color.WHITE.opacity(0.82f),
                enabled = !isSaving,
                trailingMargin = 16f,
                onClick = onReplaceClick,
            )
            AvatarEditorActionButton(
                label = if (isSaving) "保存中..." else "保存",
                background = Color.WHITE,
                textColor = Color(0xFF111111L),
                enabled = !isSaving,
                trailingMargin = 0f,
                onClick = onSaveClick,
            )
        }
    }
}

/**
 * Equal-width button, since each takes flex 1 in the row. When disabled it is drawn at 0.56
 * opacity and its click is swallowed, but the view stays visible.
 */
private fun ViewContainer<*, *>.AvatarEditorActionButton(
    label: String,
    background: Color,
    textColor: Color,
    enabled: Boolean,
    trailingMargin: Float,
    onClick: () -> Unit,
) {
    View {
        attr {
            flex(1f)
            height(44f)
            borderRadius(12f)
            backgroundColor(background)
            alignItemsCenter()
            justifyContentCenter()
            opacity(if (enabled) 1f else 0.56f)
            // A margin of 0 adds no right margin, so the last button sits flush with the bar
            // padding.
            if (trailingMargin > 0f) {
                marginRight(trailingMargin)
            }
        }
        event {
            click {
                if (enabled) {
                    onClick()
                }
            }
        }
        Text {
            attr {
                text(label)
                fontSize(15f)
                lineHeight(22f)
                fontWeightMedium()
                color(textColor)
                textAlignCenter()
                lines(1)
            }
        }
    }
}

/**
 * Any value other than exactly "background", including blank or differently cased text, resolves
 * to avatar mode.
 */
internal fun resolveAvatarEditorMode(mode: String): String {
    return if (mode == "background") {
        "background"
    } else {
        "avatar"
    }
}

/**
 * These three statuses end polling at once; any status not listed here and not READY is polled
 * again.
 */
internal fun isTerminalAssetFailureStatus(status: String): Boolean {
    return status == "ASSET_STATUS_REJECTED" ||
        status == "ASSET_STATUS_ADD_WATERMARK_FAILED" ||
        status == "ASSET_STATUS_ADD_COMPRESS_FAILED"
}

internal fun messageForAssetFailureStatus(
    status: String,
    reason: String,
): String {
    // A rejection shows the server's reject reason when present; other terminal statuses use fixed
    // texts, and the else branch covers statuses outside this set.
    return when (status) {
        "ASSET_STATUS_REJECTED" -> reason.ifBlank { "资产审核未通过，请重新上传" }
        "ASSET_STATUS_ADD_COMPRESS_FAILED" -> "资产压缩失败，请稍后重试"
        "ASSET_STATUS_ADD_WATERMARK_FAILED" -> "资产添加水印失败，请稍后重试"
        else -> "资产处理失败，请稍后重试"
    }
}

/**
 * Blank status and IN_REVIEW share the under-review text; any other pending status is shown raw
 * inside parentheses.
 */
internal fun messageForPendingAssetStatus(
    assetName: String,
    status: String,
): String {
    return when {
        status.isBlank() -> "${assetName}审核中，请稍后再试"
        status == "ASSET_STATUS_IN_REVIEW" -> "${assetName}审核中，请稍后再试"
        else -> "${assetName}处理中（$status），请稍后再试"
    }
}

/**
 * Used when all polling attempts ran out while the asset was still pending.
 */
internal fun messageForAssetPollingTimeout(assetName: String): String = "${assetName}上传失败，请稍后重试"

/**
 * Accepts either a JSON-like bridge reply or a bare path value; when parseBridgeJson yields
 * nothing, the value's string form is sanitized instead, and null becomes blank.
 */
fun extractImagePickerSource(value: Any?): String {
    val json = parseBridgeJson(value)
    if (json != null) {
        return extractImagePickerSourceFromJson(json)
    }
    return sanitizeImagePickerSourceCandidate(value?.toString().orEmpty())
}

/**
 * Checked in order: any cancel flag or an explicit success false gives blank. Otherwise it tries a
 * direct path under several keys, then the same search inside a nested data object, and finally
 * data read as a plain string.
 */
private fun extractImagePickerSourceFromJson(json: JSONObject): String {
    if (json.optBoolean("cancelled") || json.optBoolean("canceled") || json.optBoolean("isCancel")) {
        return ""
    }
    // has() is checked so that a reply without a success key is not treated as failed; only an
    // explicit false rejects it.
    if (json.has("success") && !json.optBoolean("success", true)) {
        return ""
    }

    val directSource = sanitizeImagePickerSourceCandidate(
        json.optStringByKeys("path", "source", "filePath"),
    )
    if (directSource.isNotBlank()) {
        return directSource
    }

    val nestedData = json.optJSONObject("data")
    if (nestedData != null) {
        val nestedSource = extractImagePickerSourceFromJson(nestedData)
        if (nestedSource.isNotBlank()) {
            return nestedSource
        }
    }

    return sanitizeImagePickerSourceCandidate(json.optString("data"))
}

/**
 * Trims whitespace and then surrounding quotes, and maps textual null markers to blank in any
 * case. Example: a value of "\"NULL\"" becomes NULL, which matches and returns blank.
 */
private fun sanitizeImagePickerSourceCandidate(candidate: String): String {
    val normalized = candidate.trim().trim('"')
    if (normalized.isBlank()) {
        return ""
    }
    if (normalized.equals("null", ignoreCase = true)) {
        return ""
    }
    if (normalized.equals("undefined", ignoreCase = true)) {
        return ""
    }
    if (normalized.equals("(null)", ignoreCase = true)) {
        return ""
    }
    if (normalized.equals("<null>", ignoreCase = true)) {
        return ""
    }
    return normalized
}

internal fun normalizeAvatarImageSource(source: String): String {
    val normalized = source.trim()
    if (normalized.isBlank()) {
        return ""
    }
    return when {
        normalized.startsWith("http://") -> normalized
        normalized.startsWith("https://") -> normalized
        normalized.startsWith("file://") -> normalized
        normalized.startsWith("/") -> "file://$normalized"
        else -> normalized
    }
}

internal fun parseAvatarImageInfoResult(value: Any?): AvatarImageInfoResult {
    val json = parseBridgeJson(value) ?: return AvatarImageInfoResult(
        success = false,
    )
    // When a data object exists, its width and height are used even if absent (defaulting to 0);
    // top-level fields are read only when there is no data object.
    val dataObject = json.optJSONObject("data")
    val width = (dataObject?.optDouble("width", 0.0) ?: json.optDouble("width", 0.0)).toFloat()
    val height = (dataObject?.optDouble("height", 0.0) ?: json.optDouble("height", 0.0)).toFloat()
    // An explicit success flag wins; without one, success means both sizes are positive. For
    // example, width 0 and height 800 gives false.
    val success = json.optBoolean("success", width > 0f && height > 0f)
    val message = json.optString("message").ifBlank {
        if (success) "图片加载成功" else "图片加载失败，请稍后再试"
    }
    return AvatarImageInfoResult(
        success = success,
        width = width,
        height = height,
        message = message,
    )
}

/**
 * The path is the first non-blank of path, source or filePath, checked in data first and then at
 * top level; ifBlank turns blanks into null so the next key is tried.
 */
internal fun parseAvatarCropExportResult(value: Any?): AvatarCropExportResult {
    val json = parseBridgeJson(value) ?: return AvatarCropExportResult(
        success = false,
    )
    val dataObject = json.optJSONObject("data")
    val path = dataObject?.optString("path")?.ifBlank { null }
        ?: dataObject?.optString("source")?.ifBlank { null }
        ?: dataObject?.optString("filePath")?.ifBlank { null }
        ?: json.optString("path")
            .ifBlank { null }
        ?: json.optString("source").ifBlank { null }
        ?: json.optString("filePath").ifBlank { null }
    val exportPath = path?.trim().orEmpty()
    // Without an explicit success flag, success means a non-blank path was found.
    val success = json.optBoolean("success", exportPath.isNotBlank())
    val message = json.optString("message").ifBlank {
        if (success) "裁切成功" else "裁切失败，请稍后再试"
    }
    return AvatarCropExportResult(
        success = success,
        path = exportPath,
        message = message,
    )
}

/**
 * A non-JSON reply fails with the generic upload message. The image URL prefers imageUrl over
 * cdnUrl, and data over the top level.
 */
internal fun parseProfileImageUploadResult(value: Any?): AvatarProfileImageUploadResult {
    val json = parseBridgeJson(value) ?: return AvatarProfileImageUploadResult(
        success = false,
        message = "上传失败，请稍后重试",
    )
    val dataObject = json.optJSONObject("data")
    val imageUrl = dataObject?.optString("imageUrl")?.ifBlank { null }
        ?: dataObject?.optString("cdnUrl")?.ifBlank { null }
        ?: json.optString("imageUrl")
            .ifBlank { null }
        ?: json.optString("cdnUrl")
            .ifBlank { null }
    val assetId = dataObject?.optString("assetId")?.ifBlank { null }
        ?: json.optString("assetId").ifBlank { null }
    // A non-blank asset id is required even when the reply says success true, so a success without
    // an id is still treated as a failure.
    val success = json.optBoolean("success", !assetId.isNullOrBlank()) && !assetId.isNullOrBlank()
    val message = json.optString("message").ifBlank {
        if (success) "上传成功" else "上传失败，请稍后重试"
    }
    return AvatarProfileImageUploadResult(
        success = success,
        imageUrl = imageUrl?.trim().orEmpty(),
        assetId = assetId?.trim().orEmpty(),
        message = message,
    )
}
