/*
 * Backs a page where the user places up to three text markers on a source image and submits a
 * redraw task built from them. Page parameters are read once into pageData on creation, and the
 * observable fields then drive the UI while the edit, drag and layout methods update them. An edit
 * passes a text audit request before it is written into its marker. A drag keeps a preview ratio
 * apart from the stored marker until endDrag commits or deletes it. A picked image is read,
 * uploaded and polled until ready, then replaces pageData and clears all markers; generation
 * builds a nine-grid or local-edit task body and opens a result page on success.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.base.isAndroidPlatform
import com.miravik.kuikly.shared.pages.my.extractImagePickerSource
import com.miravik.kuikly.shared.repository.GenerationRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.tencent.kuikly.core.coroutines.CoroutineScope
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.coroutines.suspendCancellableCoroutine
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * host receives the edit overlay's side effects: focusing and blurring the input and the
 * back-press interceptor, which beginEditOverlay registers and finishEdit and onPageWillDestroy
 * unregister.
 */
internal class RedrawPageViewModel(
    private val pager: Pager,
    private val host: RedrawPageHost,
) {
    /**
     * Modules are acquired lazily on first use; the cast throws a ClassCastException if the module
     * registered under that name has another type.
     */
    internal val bridge: BridgeModule by lazy { pager.acquireModule("HRBridgeModule") as BridgeModule }
    private val router: RouterModule by lazy { pager.acquireModule("KRRouterModule") as RouterModule }
    /**
     * One ApiClient serves the audit request and task creation, and it also serves asset readiness
     * polling through generationRepository.
     */
    private val apiClient: ApiClient by lazy { ApiClient(bridge) }
    private val generationRepository: GenerationRepository by lazy { GenerationRepository(apiClient = apiClient) }

    /**
     * Always replaced as a whole, never mutated, so observers see each change: readPageData fills
     * it on creation and applyUploadedRedrawImage replaces it after an upload.
     */
    var pageData by observable(RedrawPageData())
    /**
     * addMarker keeps this list at three entries or fewer. Ids come from nextMarkerId and stay
     * unique until applyUploadedRedrawImage clears the list and resets the counter.
     */
    val markers by observableList<RedrawMarker>()
    /**
     * Non-null while the edit overlay is open; draftText holds the typed text, and only finishEdit
     * copies it into the marker.
     */
    var editingMarkerId by observable<Int?>(null)
    var draftText by observable("")
    /**
     * The drag fields are set together in beginDrag and cleared together in endDrag; while
     * draggingMarkerId matches a marker, markerXRatio and markerYRatio return the preview ratios
     * instead of the stored ones.
     */
    var draggingMarkerId by observable<Int?>(null)
    /**
     * Besides driving the UI, this flag narrows the delete hit area in isInDeleteTarget from 176
     * to 160 wide.
     */
    var dragHoverDeleteTarget by observable(false)
    var dragPreviewXRatio by observable<Float?>(null)
    var dragPreviewYRatio by observable<Float?>(null)
    /**
     * Placeholder frame with the same left and top as updateImageFrame's default area; it is
     * replaced once page metrics arrive.
     */
    var imageFrame by observable(
        RedrawImageFrame(
            left = 22f,
            top = 126f,
            width = 346f,
            height = 615f,
        ),
    )
    /**
     * Read by canGenerate, so a submission in progress blocks another one.
     */
    var isSubmitting by observable(false)
    /**
     * While true, closeEditOverlay returns at once, so a second close cannot start a parallel
     * audit.
     */
    var isEditAuditLoading by observable(false)
    /**
     * Set inside the picker callback and cleared only in the finally of uploadPickedRedrawImage,
     * so picker requests are ignored for the whole read, upload and poll sequence.
     */
    var isUploadingRedrawImage by observable(false)
    var showImagePickerActionSheet by observable(false)
    var showCreationExperienceLimitSheet by observable(false)
    var showAccountSheet by observable(false)
    /**
     * Defaults hold until updatePageMetrics runs; isInDeleteTarget and containedImageFrame read
     * these values.
     */
    var pageWidth by observable(390f)
    var pageHeight by observable(844f)
    var bottomSafeArea by observable(34f)
    /**
     * Observable counter that hasCompletedMarkerTexts reads. Every add, remove, replace or clear
     * of markers bumps it, so reactive readers of canGenerate re-run even when a marker is
     * replaced in place by index.
     */
    private var markerContentVersion by observable(0)

    /**
     * Not observable; only updateImageFrame uses it, to reserve space below the image.
     */
    private var bottomBarHeight = 68f
    private var nextMarkerId = 1
    /**
     * Becomes true only after a positive keyboard height is reported; until then, a blur or a zero
     * height leaves the overlay open.
     */
    private var editKeyboardShown = false
    /**
     * Snapshot taken at drag start. moveDrag computes the preview as the start ratio plus the
     * page-space finger delta divided by the frame size.
     */
    private var dragStartMarker: RedrawMarker? = null
    private var dragStartPageX = 0f
    private var dragStartPageY = 0f

    /**
     * Reads the page parameters once; later size or asset changes come only from
     * applyUploadedRedrawImage.
     */
    fun onCreated() {
        init(pager.pageData.params)
    }

    private fun init(params: JSONObject?) {
        pageData = readPageData(params)
    }

    /**
     * Removes the back-press interceptor even if the page is destroyed while the edit overlay is
     * still open.
     */
    fun onPageWillDestroy() {
        host.unregisterEditBackPressInterceptor()
    }

    /**
     * Feeds the pager's current metrics into updatePageMetrics, which also recomputes imageFrame.
     */
    fun updatePageMetricsFromPager() {
        updatePageMetrics(
            pageWidth = pager.pageData.pageViewWidth,
            pageHeight = pager.pageData.pageViewHeight,
            bottomSafeArea = pager.pageData.safeAreaInsets.bottom,
            bottomBarHeight = bottomBarHeight(),
        )
    }

    fun pageViewWidth(): Float {
        return pager.pageData.pageViewWidth
    }

    fun statusBarHeight(): Float {
        return pager.pageData.statusBarHeight
    }

    /**
     * Falls back to 44 when the status bar height is not positive; e.g. a height of 47 gives 95
     * and a height of 0 gives 92.
     */
    fun topHeight(): Float {
        val statusHeight = statusBarHeight()
        return (if (statusHeight > 0f) statusHeight else 44f) + 48f
    }

    fun imageTop(): Float {
        return topHeight() + 16f
    }

    /**
     * Android keeps at least 16 of padding, while other platforms add 8 to the inset; e.g. an
     * inset of 0 gives 16 on Android and 8 elsewhere, and an inset of 34 gives 34 on Android and
     * 42 elsewhere.
     */
    fun bottomBarBottomPadding(): Float {
        return if (isAndroidPlatform()) {
            max(pager.pageData.safeAreaInsets.bottom, 16f)
        } else {
            pager.pageData.safeAreaInsets.bottom + 8f
        }
    }

    /**
     * E.g. an iOS inset of 34 gives 42 + 60 = 102.
     */
    fun bottomBarHeight(): Float {
        return bottomBarBottomPadding() + 60f
    }

    /**
     * Without a source image the request is ignored silently; at three markers it only shows a
     * toast. addMarker repeats both checks.
     */
    fun requestAddMarker() {
        if (!hasSourceImage()) {
            return
        }

        if (markers.size >= 3) {
            bridge.toast("仅支持添加3个标记")
            return
        }

        addMarker()
    }

    /**
     * An open edit overlay is closed first, which may wait for an audit, instead of leaving the
     * page.
     */
    fun handleCloseClick() {
        if (editingMarkerId != null) {
            closeEditOverlay()
            return
        }
        router.closePage()
    }

    /**
     * beginEdit does nothing for an unknown id, so the check below keeps the interceptor and focus
     * from being set up for a marker that does not exist.
     */
    fun beginEditOverlay(markerId: Int) {
        beginEdit(markerId)
        if (editingMarkerId != markerId) {
            return
        }
        // Reset so that blur or zero-height events that arrive before the keyboard appears do not
        // close the new overlay.
        editKeyboardShown = false
        host.registerEditBackPressInterceptor()
        // Places the cursor at the end of the draft.
        host.focusEditInput(draftText.length)
    }

    fun closeEditOverlay(blurInput: Boolean = true, afterClosed: (() -> Unit)? = null) {
        // With no edit open, only afterClosed runs, so callers such as handleGenerateClick still
        // continue.
        val markerId = editingMarkerId ?: run {
            afterClosed?.invoke()
            return
        }
        // While an audit is pending this returns without calling afterClosed, so a generate
        // request made during that time is dropped.
        if (isEditAuditLoading) return

        // Both sides are normalised, so placeholder text counts as empty; e.g. a marker holding
        // the placeholder and an empty draft compare equal, and no audit is sent.
        val originalText = editableMarkerText(markerById(markerId)?.text.orEmpty())
        val nextText = editableMarkerText(draftText)
        // Unchanged or blank text is committed without an audit; blank text leaves
        // hasCompletedMarkerTexts false.
        if (nextText != originalText && nextText.isNotBlank()) {
            pager.lifecycleScope.launch {
                isEditAuditLoading = true
                // Exceptions become a Failure. The finally clears the loading flag before the
                // result is handled, so the overlay can be closed again after a rejection.
                val result = try {
                    auditEditText(nextText)
                } catch (exception: Exception) {
                    RedrawTextAuditResult.Failure(exception.message ?: "文本内容未通过审核")
                } finally {
                    isEditAuditLoading = false
                }

                // A result that arrives after the overlay has moved to another marker, or has been
                // closed, is dropped.
                if (editingMarkerId != markerId) {
                    return@launch
                }

                when (result) {
                    RedrawTextAuditResult.Success -> {
                        finishEdit(markerId, nextText, blurInput, afterClosed)
                    }

                    is RedrawTextAuditResult.Failure -> {
                        // On rejection the draft reverts to the marker's original text and focus
                        // returns to the still-open overlay; afterClosed is not called.
                        draftText = originalText
                        bridge.toast(result.message)
                        host.focusEditInput(originalText.length)
                    }
                }
            }
        } else {
            finishEdit(markerId, nextText, blurInput, afterClosed)
        }
    }

    /**
     * Only a blur after the keyboard has been shown closes the overlay, and without blurring the
     * input again.
     */
    fun handleEditInputBlur() {
        if (editKeyboardShown) {
            closeEditOverlay(blurInput = false)
        }
    }

    /**
     * Linear search by id; null when no marker has that id.
     */
    fun markerById(markerId: Int): RedrawMarker? {
        return markers.firstOrNull { marker ->
            marker.id == markerId
        }
    }

    /**
     * A positive height marks the keyboard as shown; a later zero or negative height then closes
     * the overlay as if the keyboard had been dismissed.
     */
    fun handleEditKeyboardHeight(keyboardHeight: Float) {
        if (keyboardHeight > 0f) {
            editKeyboardShown = true
        } else if (editKeyboardShown) {
            closeEditOverlay(blurInput = false)
        }
    }

    /**
     * canGenerate is checked against the markers as they are now. If an edit is open, the draft is
     * committed first, possibly after an audit, and submitRedrawTask checks again against the
     * committed text.
     */
    fun handleGenerateClick() {
        if (!canGenerate()) {
            return
        }

        if (editingMarkerId != null) {
            closeEditOverlay {
                pager.lifecycleScope.launch {
                    submitRedrawTask()
                }
            }
            return
        }

        pager.lifecycleScope.launch {
            submitRedrawTask()
        }
    }

    /**
     * Stores the new metrics and refits imageFrame to the default area they define.
     */
    fun updatePageMetrics(
        pageWidth: Float,
        pageHeight: Float,
        bottomSafeArea: Float,
        bottomBarHeight: Float,
    ) {
        this.pageWidth = pageWidth
        this.pageHeight = pageHeight
        this.bottomSafeArea = bottomSafeArea
        this.bottomBarHeight = bottomBarHeight
        updateImageFrame()
    }

    /**
     * Fits the image into a caller-given area instead of the default one.
     */
    fun updateImageFrame(left: Float, top: Float, width: Float, height: Float) {
        imageFrame = containedImageFrame(
            RedrawImageFrame(
                left = left,
                top = top,
                width = width,
                height = height,
            ),
        )
    }

    /**
     * Default area sits 22 in from each side and runs from 126 down to the bottom bar. E.g. a
     * 390x844 page with a 102 bar gives an area 346 wide and 616 tall; each side is clamped to at
     * least 1 before containment.
     */
    private fun updateImageFrame() {
        val actualBottomBarHeight = bottomBarHeight
        val width = (pageWidth - 44f).coerceAtLeast(1f)
        val height = (pageHeight - 126f - actualBottomBarHeight).coerceAtLeast(1f)
        imageFrame = containedImageFrame(
            RedrawImageFrame(
                left = 22f,
                top = 126f,
                width = width,
                height = height,
            ),
        )
    }

    fun imageSource(): String {
        return pageData.resourceUrl
    }

    fun hasSourceImage(): Boolean {
        return pageData.resourceUrl.isNotBlank()
    }

    /**
     * True only when the marker list is non-empty, every marker has real text, the source size is
     * positive and no submission is running.
     */
    fun canGenerate(): Boolean {
        return hasCompletedMarkerTexts() && hasValidSourceImageSize() && !isSubmitting
    }

    /**
     * Unlike canAddMarker it ignores the marker count; requestAddMarker handles the three-marker
     * limit with a toast.
     */
    fun canRequestAddMarker(): Boolean {
        return hasSourceImage()
    }

    fun canAddMarker(): Boolean {
        return hasSourceImage() && markers.size < 3
    }

    /**
     * A new marker starts at the image centre (0.5, 0.5) with empty text; returns false without a
     * source image or when three markers already exist.
     */
    fun addMarker(): Boolean {
        if (!canAddMarker()) {
            return false
        }

        markers.add(RedrawMarker(nextMarkerId++, 0.5f, 0.5f, ""))
        bumpMarkerContentVersion()
        return true
    }

    /**
     * Does nothing for an unknown id.
     */
    private fun removeMarker(markerId: Int) {
        val index = markers.indexOfFirst { marker ->
            marker.id == markerId
        }

        if (index >= 0) {
            markers.removeAt(index)
            bumpMarkerContentVersion()
        }
    }

    /**
     * The marker is replaced with transform's result at the same index rather than mutated in
     * place. This assignment and the version bump are what notify observers; an unknown id changes
     * nothing.
     */
    private fun updateMarker(markerId: Int, transform: (RedrawMarker) -> RedrawMarker) {
        val index = markers.indexOfFirst { marker ->
            marker.id == markerId
        }

        if (index >= 0) {
            markers[index] = transform(markers[index])
            bumpMarkerContentVersion()
        }
    }

    /**
     * Ignored while an upload runs, so a second image cannot be picked meanwhile.
     */
    fun openImagePickerActionSheet() {
        if (isUploadingRedrawImage) return
        showImagePickerActionSheet = true
    }

    fun dismissImagePickerActionSheet() {
        showImagePickerActionSheet = false
    }

    /**
     * Passes sourceType 1 with its own failure toast; pickSourceImageFromCamera passes 2.
     */
    fun pickSourceImageFromAlbum() {
        pickSourceImage(
            sourceType = 1,
            failureMessage = "打开相册失败，请稍后再试",
        )
    }

    fun pickSourceImageFromCamera() {
        pickSourceImage(
            sourceType = 2,
            failureMessage = "打开相机失败，请稍后再试",
        )
    }

    /**
     * Blank picker results, and results that arrive while an upload is running, are ignored. The
     * catch covers only exceptions thrown synchronously by the imagePicker call, not work inside
     * the callback.
     */
    private fun pickSourceImage(
        sourceType: Int,
        failureMessage: String,
    ) {
        if (isUploadingRedrawImage) return

        try {
            bridge.imagePicker(sourceType) { result ->
                val pickedUrl = extractImagePickerSource(result)
                if (pickedUrl.isBlank() || isUploadingRedrawImage) {
                    return@imagePicker
                }
                // Set before launching, so a second callback that arrives before the coroutine
                // starts fails the check above.
                isUploadingRedrawImage = true
                pager.lifecycleScope.launch {
                    uploadPickedRedrawImage(pickedUrl)
                }
            }
        } catch (throwable: Throwable) {
            bridge.toast(throwable.message ?: failureMessage)
        }
    }

    /**
     * Shows the placeholder for blank text and cuts the result to 10 characters; e.g. a
     * 14-character text shows its first 10.
     */
    fun markerDisplayText(marker: RedrawMarker): String {
        return marker.text.ifBlank {
            "点击此处描述如何修改"
        }.take(10)
    }

    /**
     * Ignores unknown ids; placeholder text becomes an empty draft.
     */
    fun beginEdit(markerId: Int) {
        val marker = markerById(markerId) ?: return
        editingMarkerId = markerId
        draftText = editableMarkerText(marker.text)
    }

    fun updateDraftText(text: String) {
        draftText = text
    }

    /**
     * The marker text, overlay state and interceptor are all settled before afterClosed runs, so a
     * generate callback sees the committed marker.
     */
    private fun finishEdit(
        markerId: Int,
        nextText: String,
        blurInput: Boolean,
        afterClosed: (() -> Unit)?,
    ) {
        updateMarker(markerId) { marker ->
            marker.copy(text = nextText)
        }
        editingMarkerId = null
        draftText = ""
        editKeyboardShown = false
        host.unregisterEditBackPressInterceptor()
        if (blurInput) {
            host.blurEditInput()
        }
        afterClosed?.invoke()
    }

    /**
     * Maps blank text and both placeholder strings to empty, so none of them counts as a completed
     * marker; any other text passes through untrimmed.
     */
    private fun editableMarkerText(text: String): String {
        if (text.isBlank()) {
            return ""
        }

        if (
            text == "点击此处描述如何修改" ||
            text == "描述如何修改标记点"
        ) {
            return ""
        }

        return text
    }

    /**
     * Posts the text to the audit endpoint. A transport failure, a non-object body, the 221010
     * code or any audit code other than 100 gives a Failure. Its message comes from the audit
     * message keys, then the top-level message, then a fixed fallback.
     */
    private suspend fun auditEditText(text: String): RedrawTextAuditResult {
        val response = apiClient.postAsync(
            path = "/api/v1/muse/audit/create",
            body = JSONObject().apply {
                put("source", JSONArray().apply { put(2) })
                put("type", 1)
                put("task_type", 48)
                put("content", text)
            },
        )

        val responseJson = response.body as? JSONObject
        if (!response.success || responseJson == null) {
            return RedrawTextAuditResult.Failure(
                message = response.error?.message ?: "文本内容未通过审核",
            )
        }

        // Checked before data is read, so this code's message, or the fixed text, takes precedence
        // over any audit fields.
        if (responseJson.optString("code") == "221010") {
            return RedrawTextAuditResult.Failure(
                message = responseJson.optString("message").ifBlank {
                    "csrf check invalid"
                },
            )
        }

        val data = responseJson.optJSONObject("data")
        // auditCode is read first and a zero falls through to audit_code; e.g. {auditCode:0,
        // audit_code:100} counts as success. With no data object the code becomes 0, which is a
        // failure.
        val auditCode = data
            ?.optInt("auditCode")
            ?.takeIf { value -> value != 0 }
            ?: data?.optInt("audit_code")
            ?: 0

        if (auditCode == 100) {
            return RedrawTextAuditResult.Success
        }

        val auditMessage = data
            ?.optStringByKeys("auditMsg", "audit_msg")
            .orEmpty()
            .ifBlank {
                responseJson.optString("message")
            }

        return RedrawTextAuditResult.Failure(
            message = auditMessage.ifBlank {
                "文本内容未通过审核"
            },
        )
    }

    /**
     * A repeated start for the marker already being dragged is ignored, so the start point is not
     * reset mid-drag.
     */
    fun beginDrag(markerId: Int, pageX: Float, pageY: Float) {
        if (draggingMarkerId == markerId) {
            return
        }

        val marker = markerById(markerId) ?: return
        draggingMarkerId = markerId
        dragStartPageX = pageX
        dragStartPageY = pageY
        dragStartMarker = marker
        dragPreviewXRatio = marker.xRatio
        dragPreviewYRatio = marker.yRatio
        dragHoverDeleteTarget = isInDeleteTarget(pageX, pageY)
    }

    /**
     * A move for a marker other than the current drag first starts a drag from that point, so a
     * lost start event still works. An end or cancel for another marker is ignored, and cancel
     * commits exactly like end, including deletion.
     */
    fun handleDrag(markerId: Int, state: String, pageX: Float, pageY: Float) {
        when (state) {
            "start" -> beginDrag(markerId, pageX, pageY)
            "move" -> {
                if (draggingMarkerId != markerId) {
                    beginDrag(markerId, pageX, pageY)
                }
                moveDrag(pageX, pageY)
            }
            "end", "cancel" -> if (draggingMarkerId == markerId) endDrag(pageX, pageY)
        }
    }

    /**
     * E.g. frame width 346, start xRatio 0.5 and a finger move of +34.6 give a preview of 0.6. X
     * keeps a 16-pixel inset from both edges, with the inset capped at 0.5.
     */
    fun moveDrag(pageX: Float, pageY: Float) {
        val startMarker = dragStartMarker ?: return
        val frame = imageFrame
        val nextXRatio = startMarker.xRatio + (pageX - dragStartPageX) / frame.width
        val nextYRatio = startMarker.yRatio + (pageY - dragStartPageY) / frame.height
        val nextXInset = markerEdgeInsetRatio(frame.width, 0.5f)

        dragPreviewXRatio = nextXRatio.coerceIn(nextXInset, 1f - nextXInset)
        // Only a lower bound is applied to Y, so the preview may run below the image towards the
        // delete target.
        dragPreviewYRatio = nextYRatio.coerceAtLeast(markerEdgeInsetRatio(frame.height, 1f))
        dragHoverDeleteTarget = isInDeleteTarget(pageX, pageY)
    }

    /**
     * Deletes the marker when it is released over the delete target. Otherwise the preview is
     * committed with tighter bounds than moveDrag uses: X between max(16-pixel inset, 0.02) and
     * its mirror, Y between max(16-pixel inset, 0.02) and 0.98. All drag state is cleared even
     * when no drag was active.
     */
    fun endDrag(pageX: Float, pageY: Float) {
        val markerId = draggingMarkerId
        // isInDeleteTarget still sees the last hover flag here, so the narrower hovered width
        // decides whether the marker is deleted.
        val shouldDelete = markerId != null && isInDeleteTarget(pageX, pageY)

        if (markerId != null && shouldDelete) {
            removeMarker(markerId)
        } else if (markerId != null) {
            val nextXRatio = dragPreviewXRatio
            val nextYRatio = dragPreviewYRatio
            if (nextXRatio != null && nextYRatio != null) {
                val minXRatio = max(markerEdgeInsetRatio(imageFrame.width, 0.5f), 0.02f)
                val maxXRatio = 1f - minXRatio
                val maxYRatio = 0.98f
                // E.g. a frame height of 615 gives an inset of 16 / 615 ≈ 0.026, which beats 0.02,
                // so Y is committed between 0.026 and 0.98.
                val minYRatio = max(markerEdgeInsetRatio(imageFrame.height, 0.98f), 0.02f)
                updateMarker(markerId) { marker ->
                    marker.copy(
                        xRatio = nextXRatio.coerceIn(minXRatio, maxXRatio),
                        yRatio = nextYRatio.coerceIn(minYRatio, maxYRatio),
                    )
                }
            }
        }

        draggingMarkerId = null
        dragStartMarker = null
        dragPreviewXRatio = null
        dragPreviewYRatio = null
        dragHoverDeleteTarget = false
    }

    /**
     * The target is a band centred horizontally, 176 wide or 160 while hovered, starting 60 above
     * the bottom safe-area line and 56 tall, with its bottom capped at page height. E.g. page
     * 390x844 with inset 34 gives x 107..283 (115..275 when hovered) and y 750..806.
     */
    private fun isInDeleteTarget(pageX: Float, pageY: Float): Boolean {
        val targetWidth = if (dragHoverDeleteTarget) 160f else 176f
        val targetLeft = (pageWidth - targetWidth) / 2f
        val targetTop = pageHeight - bottomSafeArea - 44f - 16f
        return pageX in targetLeft..(targetLeft + targetWidth) &&
            pageY in targetTop..(targetTop + 44f + 12f).coerceAtMost(pageHeight)
    }

    /**
     * The dragged marker uses its preview ratio so it follows the finger; e.g. frame left 22,
     * width 346, ratio 0.5 and size 24 give 22 + 173 - 12 = 183.
     */
    fun markerLeft(marker: RedrawMarker, size: Float): Float {
        return imageFrame.left + imageFrame.width * markerXRatio(marker) - size / 2f
    }

    fun markerTop(marker: RedrawMarker, size: Float): Float {
        return imageFrame.top + imageFrame.height * markerYRatio(marker) - size / 2f
    }

    /**
     * Centres the bubble on the marker but keeps it inside the frame horizontally; e.g. frame
     * 22..368, bubble 120 and marker centre 40 give a centre clamped to 82 and a left of 22.
     */
    fun bubbleLeft(marker: RedrawMarker, bubbleWidth: Float): Float {
        val markerCenterX = imageFrame.left + imageFrame.width * markerXRatio(marker)
        val minCenterX = imageFrame.left + bubbleWidth / 2f
        val maxCenterX = imageFrame.left + imageFrame.width - bubbleWidth / 2f
        return markerCenterX.coerceIn(minCenterX, maxCenterX) - bubbleWidth / 2f
    }

    /**
     * Tail offset within the bubble, aimed at the marker centre but kept at least 12 from both
     * bubble edges, or half the spare width if that is smaller. Continuing the example with tail
     * 12: desired 40 - 22 - 6 = 12, bounds 12..96, result 12.
     */
    fun bubbleTailLeft(marker: RedrawMarker, bubbleWidth: Float, tailWidth: Float): Float {
        val markerCenterX = imageFrame.left + imageFrame.width * markerXRatio(marker)
        val bubbleCenterLeft = bubbleLeft(marker, bubbleWidth)
        val desiredLeft = markerCenterX - bubbleCenterLeft - tailWidth / 2f
        val minLeft = min(12f, (bubbleWidth - tailWidth) / 2f)
        val maxLeft = bubbleWidth - tailWidth - minLeft
        return desiredLeft.coerceIn(minLeft, maxLeft)
    }

    /**
     * Keeps a gap of 6 between the marker and the bubble on either side.
     */
    fun bubbleTop(
        marker: RedrawMarker,
        markerSize: Float,
        aboveHeight: Float,
        belowHeight: Float,
    ): Float {
        return if (isBubbleBelowMarker(marker, markerSize, aboveHeight, belowHeight)) {
            markerTop(marker, markerSize) + markerSize + 6f
        } else {
            markerTop(marker, markerSize) - 6f - aboveHeight
        }
    }

    /**
     * Below is chosen only when the bubble does not fit above inside the frame but does fit below;
     * when neither fits, it stays above.
     */
    fun isBubbleBelowMarker(
        marker: RedrawMarker,
        markerSize: Float,
        aboveHeight: Float,
        belowHeight: Float,
    ): Boolean {
        val markerTopValue = markerTop(marker, markerSize)
        val markerBottomValue = markerTopValue + markerSize
        val fitsAbove = markerTopValue - 6f - aboveHeight >= imageFrame.top
        val fitsBelow = markerBottomValue + 6f + belowHeight <= imageFrame.top + imageFrame.height
        return !fitsAbove && fitsBelow
    }

    /**
     * Positive width and height come from the page parameters or from the uploaded image's info.
     */
    fun hasValidSourceImageSize(): Boolean {
        return pageData.width > 0 && pageData.height > 0
    }

    /**
     * Converts ratios to source pixels with rounding and clamping; e.g. 0.5 on a 1080-wide image
     * gives 540, and 1.0 gives 1080. Action is the trimmed text, and the list is empty when the
     * size is unknown.
     */
    fun markerPixelPoints(): List<RedrawMarkerPixelPoint> {
        val sourceWidth = pageData.width
        val sourceHeight = pageData.height
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return emptyList()
        }

        return markers.map { marker ->
            RedrawMarkerPixelPoint(
                id = marker.id,
                x = (marker.xRatio.coerceIn(0f, 1f) * sourceWidth)
                    .roundToInt()
                    .coerceIn(0, sourceWidth),
                y = (marker.yRatio.coerceIn(0f, 1f) * sourceHeight)
                    .roundToInt()
                    .coerceIn(0, sourceHeight),
                action = marker.text.trim(),
            )
        }
    }

    /**
     * Ignores the preview for every marker other than the one being dragged.
     */
    private fun markerXRatio(marker: RedrawMarker): Float {
        return if (draggingMarkerId == marker.id) {
            dragPreviewXRatio ?: marker.xRatio
        } else {
            marker.xRatio
        }
    }

    private fun markerYRatio(marker: RedrawMarker): Float {
        return if (draggingMarkerId == marker.id) {
            dragPreviewYRatio ?: marker.yRatio
        } else {
            marker.yRatio
        }
    }

    /**
     * Expresses 16 pixels as a fraction of length, with length floored at 1 and the result capped
     * at maximum; e.g. 346 gives about 0.046, and 10 gives 1.6, capped to 0.5.
     */
    private fun markerEdgeInsetRatio(length: Float, maximum: Float): Float {
        val insetPx = 16f
        return (insetPx / length.coerceAtLeast(1f)).coerceIn(0f, maximum)
    }

    /**
     * isSubmitting is set before the login check so repeated taps fail canGenerate; the finally
     * clears it on every path, including the early return when login is not ensured.
     */
    internal suspend fun submitRedrawTask() {
        if (!canGenerate()) {
            return
        }

        isSubmitting = true
        try {
            if (!UserInfoHelper.ensureLoggedIn(bridge, "生成失败")) {
                return
            }

            // On success the result page receives the task id, type and generation params; the
            // initial target size is added only when both dimensions are positive.
            when (val result = createRedrawTask()) {
                is RedrawCreateTaskResult.Success -> {
                    router.openPage("creation_result_page", JSONObject().apply {
                        put("taskId", result.taskId)
                        put("taskType", result.taskType)
                        put("generationParamsJson", result.generationParamsJson)
                        put("assetGenerate", true)
                        if (result.targetWidth > 0 && result.targetHeight > 0) {
                            put("initialTargetWidth", result.targetWidth)
                            put("initialTargetHeight", result.targetHeight)
                        }
                    })
                }

                is RedrawCreateTaskResult.Failure -> {
                    // This error code hides the account sheet and shows the experience-limit
                    // sheet. Other failures toast only a non-blank message, so the empty Failure
                    // from createRedrawTask stays silent.
                    if (result.errorCode == 1000463) {
                        showAccountSheet = false
                        showCreationExperienceLimitSheet = true
                    } else if (result.message.isNotBlank()) {
                        bridge.toast(result.message)
                    }
                }
            }
        } catch (exception: Exception) {
            bridge.toast(exception.message ?: "生成失败，请稍后再试")
        } finally {
            isSubmitting = false
        }
    }

    /**
     * Returns an empty-message Failure when marker texts are incomplete. A null body yields a
     * message naming the missing input, and request exceptions become Failures instead of
     * propagating.
     */
    private suspend fun createRedrawTask(): RedrawCreateTaskResult {
        if (!hasCompletedMarkerTexts()) {
            return RedrawCreateTaskResult.Failure("")
        }

        val body = buildCreateTaskBody()
            ?: return RedrawCreateTaskResult.Failure(buildCreateTaskValidationMessage())

        return try {
            val response = apiClient.postAsync(
                path = "/api/v1/tasks/create",
                body = body,
            )

            val responseBody = response.body as? JSONObject
            if (!response.success || responseBody == null) {
                return RedrawCreateTaskResult.Failure(
                    message = response.error?.message ?: "生成失败，请稍后再试",
                )
            }

            // The request body is passed along so the result page can receive its payload as
            // generation params.
            parseCreateTaskResponse(
                json = responseBody,
                payload = body,
            )
        } catch (exception: Exception) {
            RedrawCreateTaskResult.Failure(
                message = exception.message ?: "生成失败，请稍后再试",
            )
        }
    }

    /**
     * Reads the image size, uploads, polls readiness, then applies the result. Each failed step
     * toasts and returns, a cancellation is not toasted, and the finally clears
     * isUploadingRedrawImage on every path.
     */
    internal suspend fun CoroutineScope.uploadPickedRedrawImage(pickedUrl: String) {
        try {
            val imageInfo = readRedrawImageInfo(pickedUrl)
            if (!imageInfo.success || imageInfo.width <= 0 || imageInfo.height <= 0) {
                bridge.toast(imageInfo.message.ifBlank {
                    "读取图片失败，请重新选择"
                })
                return
            }

            val uploadResult = uploadRedrawImage(pickedUrl)
            if (!uploadResult.success || uploadResult.assetId.isBlank()) {
                bridge.toast(uploadResult.message.ifBlank {
                    "图片上传失败，请稍后再试"
                })
                return
            }

            // An empty id means the poll has already shown a timeout or rejection toast.
            val readyAssetId = waitRedrawAssetReady(uploadResult.assetId)
            if (readyAssetId.isBlank()) {
                return
            }

            applyUploadedRedrawImage(
                pickedUrl = pickedUrl,
                imageInfo = imageInfo,
                uploadResult = uploadResult,
                assetId = readyAssetId,
            )
        } catch (throwable: Throwable) {
            if (throwable !is CancellationException) {
                bridge.toast(throwable.message ?: "图片上传失败，请稍后再试")
            }
        } finally {
            isUploadingRedrawImage = false
        }
    }

    /**
     * Turns the bridge callback into a suspension that resumes once with the parsed size info.
     */
    private suspend fun CoroutineScope.readRedrawImageInfo(pickedUrl: String): RedrawImageInfoResult {
        return suspendCancellableCoroutine { continuation, _ ->
            bridge.getImageInfo(pickedUrl) { data ->
                continuation.resume(RedrawPageViewModelKt.parseRedrawImageInfoResult(data))
            }
        }
    }

    private suspend fun CoroutineScope.uploadRedrawImage(pickedUrl: String): RedrawUploadImageResult {
        return suspendCancellableCoroutine { continuation, _ ->
            bridge.uploadGenerationImage(pickedUrl) { data ->
                continuation.resume(RedrawPageViewModelKt.parseRedrawUploadImageResult(data))
            }
        }
    }

    /**
     * Polls up to 10 times with 3 s between attempts and no wait after the last one. Returns the
     * ready id (or the input when the response has none), or an empty string after a toast. E.g.
     * nine retryable failures then success returns after about 27 s.
     */
    private suspend fun CoroutineScope.waitRedrawAssetReady(assetUrl: String): String {
        var retryCount = 0
        while (true) {
            if (retryCount >= 10) {
                bridge.toast("图片审核超时，请稍后重试")
                return ""
            }

            val result = generationRepository.queryAssetReady(assetUrl)
            if (result.success) {
                return result.assetId.ifBlank { assetUrl }
            }

            if (!result.shouldRetry) {
                bridge.toast(result.message.ifBlank {
                    "图片审核失败，请重新选择"
                })
                return ""
            }

            retryCount++
            if (retryCount < 10) {
                delay(3000)
            }
        }
    }

    /**
     * Replaces the image and resets everything tied to the old one. The task id and nine-grid
     * context are cleared, so the next task is a local edit. Markers and edit and drag state are
     * dropped, ids restart at 1, and the frame is refitted to the new aspect ratio.
     */
    private fun applyUploadedRedrawImage(
        pickedUrl: String,
        imageInfo: RedrawImageInfoResult,
        uploadResult: RedrawUploadImageResult,
        assetId: String,
    ) {
        pageData = pageData.copy(
            source = pageData.source.ifBlank { "home" },
            resourceUrl = uploadResult.imageUrl.ifBlank { pickedUrl },
            width = imageInfo.width,
            height = imageInfo.height,
            assetId = assetId,
            taskId = "",
            nineGridType = "",
            nineGridSelectedIndex = -1,
            nineGridEditImagesJson = "",
            nineGridReferImagesJson = "",
        )
        markers.clear()
        bumpMarkerContentVersion()
        editingMarkerId = null
        draftText = ""
        draggingMarkerId = null
        dragHoverDeleteTarget = false
        dragPreviewXRatio = null
        dragPreviewYRatio = null
        nextMarkerId = 1
        updateImageFrame()
    }

    /**
     * Returns null unless the size, asset id and at least one completed marker exist. With usable
     * nine-grid data the marker array goes into the selected edit image; otherwise a local-edit
     * body references the asset.
     */
    private fun buildCreateTaskBody(): JSONObject? {
        val sourceWidth = pageData.width
        val sourceHeight = pageData.height
        val resourceId = pageData.assetId?.trim().orEmpty()
        val markerPoints = markerPixelPoints()
        if (sourceWidth <= 0 || sourceHeight <= 0 || resourceId.isBlank() || markerPoints.isEmpty() || !hasCompletedMarkerTexts()) {
            return null
        }

        val markers = buildMarkerArray(markerPoints)
        val nineGridEditImages = buildNineGridEditImages(markers)
        if (nineGridEditImages != null) {
            return JSONObject().apply {
                put("task_type", 48)
                put("task_sub_type", "TASK_SUB_TYPE_NINE_GRID_IMAGE")
                put(
                    "payload_info",
                    JSONObject().apply {
                        put("nine_grid_type", pageData.nineGridType.ifBlank { "shop-nine-grid" })
                        // Joins all marker actions by newline, e.g. actions "a" and "b" give
                        // "a\nb".
                        put("prompt", markerPoints.joinToString("\n") { point -> point.action }.trim())
                        buildNineGridReferImages()?.let { referImages ->
                            put("refer_images", referImages)
                        }
                        put("edit_images", nineGridEditImages)
                    },
                )
            }
        }

        return JSONObject().apply {
            put("task_type", 48)
            put("task_sub_type", "TASK_SUB_TYPE_MUSE_APP_IMAGE_LOCAL_EDIT")
            put("payload_info", JSONObject().apply {
                put("generate_num", 1)
                put("resource_id", resourceId)
                put("resource_type", "RESOURCE_TYPE_ASSET")
                put("markers", markers)
            })
        }
    }

    /**
     * Returns the first matching reason in the order size, asset, nine-grid data, markers;
     * otherwise a generic message.
     */
    private fun buildCreateTaskValidationMessage(): String {
        return when {
            pageData.width <= 0 || pageData.height <= 0 -> "缺少原图尺寸，无法生成"
            pageData.assetId?.trim().orEmpty().isBlank() -> "缺少原图资源，无法生成"
            hasNineGridEditContext() && buildNineGridEditImages(buildMarkerArray(markerPixelPoints())) == null ->
                "缺少九图原图信息，无法生成"
            markerPixelPoints().isEmpty() -> "请先添加标记点"
            else -> "生成失败，请稍后再试"
        }
    }

    private fun buildMarkerArray(markerPoints: List<RedrawMarkerPixelPoint>): JSONArray {
        return JSONArray().apply {
            markerPoints.forEach { point ->
                put(
                    JSONObject().apply {
                        put("x", point.x)
                        put("y", point.y)
                        put("action", point.action)
                    },
                )
            }
        }
    }

    /**
     * Returns null, which sends buildCreateTaskBody to the local-edit body, unless the context
     * exists, the JSON parses to exactly 9 entries and the selected index holds an object. The
     * markers are written into that freshly parsed copy, so the stored JSON string stays
     * unchanged.
     */
    private fun buildNineGridEditImages(markers: JSONArray): JSONArray? {
        if (!hasNineGridEditContext()) {
            return null
        }

        val editImages = try {
            JSONArray(pageData.nineGridEditImagesJson.trim())
        } catch (exception: Exception) {
            return null
        }

        if (editImages.length() != 9) {
            return null
        }

        val selectedIndex = pageData.nineGridSelectedIndex
        if (selectedIndex < 0 || selectedIndex >= editImages.length()) {
            return null
        }

        val selectedImage = editImages.optJSONObject(selectedIndex) ?: return null
        selectedImage.put("markers", markers)
        return editImages
    }

    /**
     * Blank, unparsable or empty input gives null, and the caller then leaves refer_images out.
     */
    private fun buildNineGridReferImages(): JSONArray? {
        val rawReferImages = pageData.nineGridReferImagesJson.trim()
        if (rawReferImages.isBlank()) {
            return null
        }
        return try {
            JSONArray(rawReferImages).takeIf { referImages -> referImages.length() > 0 }
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Requires edit-image JSON and a non-negative index; readPageData defaults the index to -1.
     */
    private fun hasNineGridEditContext(): Boolean {
        return pageData.nineGridEditImagesJson.isNotBlank() && pageData.nineGridSelectedIndex >= 0
    }

    private fun hasCompletedMarkerTexts(): Boolean {
        // Read so that callers are re-evaluated whenever marker contents change.
        markerContentVersion
        // An empty list counts as incomplete, as does any marker whose text is blank or a
        // placeholder.
        return markers.isNotEmpty() && markers.all { marker ->
            editableMarkerText(marker.text).isNotBlank()
        }
    }

    private fun bumpMarkerContentVersion() {
        markerContentVersion++
    }

    /**
     * Null params give empty strings and an index of -1. Width and height are looked up under
     * several alternative keys, and a blank assetId becomes null.
     */
    private fun readPageData(params: JSONObject?): RedrawPageData {
        return RedrawPageData(
            source = params?.optStringByKeys("source").orEmpty(),
            resourceUrl = params?.optString("resource_url") ?: "",
            width = RedrawPageViewModelKt.redrawOptPositiveIntByKeys(
                params,
                "width",
                "imageWidth",
                "image_width",
                "mediaWidth",
                "media_width",
                "sourceImageWidth",
                "source_image_width",
                "targetWidth",
                "target_width",
            ),
            height = RedrawPageViewModelKt.redrawOptPositiveIntByKeys(
                params,
                "height",
                "imageHeight",
                "image_height",
                "mediaHeight",
                "media_height",
                "sourceImageHeight",
                "source_image_height",
                "targetHeight",
                "target_height",
            ),
            assetId = params?.optStringByKeys("assetId")?.ifBlank { null },
            taskId = params?.optStringByKeys("taskId").orEmpty(),
            nineGridType = params?.optStringByKeys("nineGridType", "nine_grid_type").orEmpty(),
            nineGridSelectedIndex = RedrawPageViewModelKt.redrawOptIntByKeys(
                params,
                -1,
                "nineGridSelectedIndex",
                "nine_grid_selected_index",
            ),
            nineGridEditImagesJson = params?.optStringByKeys(
                "nineGridEditImagesJson",
                "nine_grid_edit_images_json",
            ).orEmpty(),
            nineGridReferImagesJson = params?.optStringByKeys(
                "nineGridReferImagesJson",
                "nine_grid_refer_images_json",
            ).orEmpty(),
        )
    }

    /**
     * code may be a number or a numeric string. A missing or unparsable code, 0 and 200 all pass;
     * e.g. "500" fails with errorCode 500. A passing response still needs a task id under task_id
     * or taskId.
     */
    private fun parseCreateTaskResponse(
        json: JSONObject,
        payload: JSONObject,
    ): RedrawCreateTaskResult {
        val code = when (val codeValue = json.opt("code")) {
            is Number -> codeValue.toInt()
            null -> null
            else -> codeValue.toString().toIntOrNull()
        }
        if (code != null && code != 0 && code != 200) {
            return RedrawCreateTaskResult.Failure(
                message = json.optString("message").ifBlank {
                    "生成失败，请稍后再试"
                },
                errorCode = code,
            )
        }

        val data = json.optJSONObject("data")
        val taskId = data?.optStringByKeys("task_id", "taskId").orEmpty()
        if (taskId.isBlank()) {
            return RedrawCreateTaskResult.Failure("生成失败，请稍后再试")
        }

        return RedrawCreateTaskResult.Success(
            taskId = taskId,
            taskType = 48,
            generationParamsJson = generationParamsJsonForResultPage(payload),
            targetWidth = pageData.width,
            targetHeight = pageData.height,
        )
    }

    /**
     * Copies payload_info by reparsing its string, so adding sizes does not touch the request
     * body. target_width and target_height are added only when absent or not positive.
     */
    private fun generationParamsJsonForResultPage(payload: JSONObject): String {
        val payloadInfo = payload.optJSONObject("payload_info")
        val generationParams = payloadInfo
            ?.let { info ->
                try {
                    JSONObject(info.toString())
                } catch (exception: Exception) {
                    JSONObject()
                }
            }
            ?: JSONObject()
        val sourceWidth = pageData.width
        val sourceHeight = pageData.height
        if (sourceWidth > 0 && generationParams.optInt("target_width", 0) <= 0) {
            generationParams.put("target_width", sourceWidth)
        }
        if (sourceHeight > 0 && generationParams.optInt("target_height", 0) <= 0) {
            generationParams.put("target_height", sourceHeight)
        }
        return generationParams.toString()
    }

    /**
     * Fits the source aspect ratio into the area and centres it. Landscape fits the width, then
     * the height if the image would be too tall. Portrait fills the height and shrinks only when
     * wider than the larger of pageWidth and the area width. E.g. area 346x616 with 1080x1920
     * gives 346.5x616, offset -0.25 from the left.
     */
    private fun containedImageFrame(frame: RedrawImageFrame): RedrawImageFrame {
        val sourceWidth = pageData.width.toFloat()
        val sourceHeight = pageData.height.toFloat()
        val areaWidth = frame.width.coerceAtLeast(1f)
        val areaHeight = frame.height.coerceAtLeast(1f)
        val aspectRatio = if (sourceWidth > 0f && sourceHeight > 0f) {
            sourceWidth / sourceHeight
        } else {
            // Fallback ratio used while the source size is unknown; the 0.01 floor keeps the later
            // division by the ratio finite.
            0.5626016f
        }.coerceAtLeast(0.01f)

        val size = if (aspectRatio >= 1f) {
            val width = areaWidth
            val height = width / aspectRatio
            if (height > areaHeight) {
                Pair(areaHeight * aspectRatio, areaHeight)
            } else {
                Pair(width, height)
            }
        } else {
            val height = areaHeight
            val width = height * aspectRatio
            // Because the limit is at least pageWidth, a portrait image may be slightly wider than
            // the area and overhang it on both sides.
            if (width > pageWidth.coerceAtLeast(areaWidth).coerceAtLeast(1f)) {
                val maxWidth = pageWidth.coerceAtLeast(areaWidth).coerceAtLeast(1f)
                val adjustedHeight = maxWidth / aspectRatio
                Pair(maxWidth, adjustedHeight)
            } else {
                Pair(width, height)
            }
        }

        val width = size.first
        val height = size.second
        return RedrawImageFrame(
            left = frame.left + (areaWidth - width) / 2f,
            top = frame.top + (areaHeight - height) / 2f,
            width = width.coerceAtLeast(1f),
            height = height.coerceAtLeast(1f),
        )
    }

}
