/*
 * Runs a creation page where the user writes a prompt, can attach a reference image and submits an
 * image or video generation task. onCreated parses the entry data and payload into the task type
 * and source, then loadData fetches resolutions, tips and poster styles before applying either the
 * entry payload or the server's initial data. Prompt edits pass through
 * handlePromptInputStateChange into GenerationSkillViewModel's structured prompt and back into
 * promptText; notifyPromptChanged bumps promptRenderVersion so derived getters refresh, and a
 * debounced text audit follows. Reference images go through asset creation and audit polling,
 * voice events stream into the input box or a dialog, and submitGenerate checks audit state,
 * builds one of several request shapes and opens the result page. Counters such as
 * uploadSessionId, textAuditVersion and polishSessionId let delayed callbacks see that a newer
 * request replaced theirs.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.model.GenerationResolution
import com.miravik.kuikly.shared.model.GenerationTipItem
import com.miravik.kuikly.shared.model.generationDefaultSubTask
import com.miravik.kuikly.shared.model.generationRequestSubTask
import com.miravik.kuikly.shared.model.generationSourceForSubTask
import com.miravik.kuikly.shared.model.generationTaskTypeForSubTask
import com.miravik.kuikly.shared.pages.my.extractImagePickerSource
import com.miravik.kuikly.shared.repository.GenerationRepository
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.buildCreatedAssetHomeNavigationPayload
import com.miravik.kuikly.shared.utils.buildNineGridCreateTaskRequest
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.miravik.kuikly.shared.utils.stripAutoReferencePromptPrefix
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.InputSpan
import com.tencent.kuikly.core.views.InputSpans
import com.tencent.kuikly.core.views.TextInputState
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * Every coroutine launched in this class uses pager.lifecycleScope and every timer is keyed by
 * pager.pagerId, so all asynchronous work here is tied to the page that owns this view model.
 */
class GenerationPageViewModel(internal val pager: Pager) {
    /**
     * Decoder for the entry page data only; ignoreUnknownKeys lets extra fields in the entry JSON
     * pass instead of making parsePageData fall back to defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Modules are looked up lazily on first use, so building the view model does not touch the
     * pager's module registry; the bridge instance is shared with the repository below.
     */
    internal val bridge by lazy { pager.acquireModule("HRBridgeModule") as BridgeModule }
    private val router by lazy { pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule }
    private val notify by lazy { pager.acquireModule(NotifyModule.MODULE_NAME) as NotifyModule }
    /**
     * The repository receives the same bridge twice, once wrapped in ApiClient for requests and
     * once directly.
     */
    internal val repository by lazy { GenerationRepository(ApiClient(bridge), bridge) }

    /** Skill 输入区子 ViewModel */
    val skillViewModel = GenerationSkillViewModel()

    /**
     * Replaced in onCreated and later copied with a cleared prompt or templateId; a non-blank
     * templateId makes applyTaskTagIfNeeded add a task_tag to every request.
     */
    var pageData by observable(GenerationPageData())

    /**
     * Most assignments coerce this to 48 or 49; 49 picks the video title, placeholder, model,
     * generate count and layout height, and any other value is handled as an image task.
     */
    var currentTaskType by observable(48)
    /**
     * 0 means text-only input and 1 means a reference image is required; POSTER_SOURCE_TEXT and
     * POSTER_SOURCE_IMAGE hold the same two values, and many checks compare with 1 directly.
     */
    var currentSource by observable(0)
    /**
     * Raw prompt that is audited and sent in requests; in structured mode it is the skill prompt's
     * rawPrompt, truncated by limitPromptText, rather than the display text shown in the input.
     */
    var promptText by observable("")
        private set
    /**
     * Displayed reference image url or picked source; with source 1, generation normally also
     * needs uploadedAssetId, except for the user's own asset where this alone is enough.
     */
    var imageSource by observable("")
    var uploadedAssetId by observable("")
    /**
     * Code in 'WIDTHxHEIGHT' form; selectedResolution falls back to the default or first option
     * when this code is not in the loaded list, and nine-grid mode ignores it for the square
     * option.
     */
    var selectedResolutionCode by observable("")
        private set
    /**
     * Both audits start as LOADING and move through AUDITING to SUCCESS or FAIL; canGenerate and
     * submitGenerate require SUCCESS for the text audit only when the prompt has text.
     */
    var textAuditStatus by observable(GenerationAuditStatus.LOADING)
    var imageAuditStatus by observable(GenerationAuditStatus.LOADING)
    /**
     * isLoading covers loadData, isSubmitting covers task creation, isUploadingImage covers a
     * picked-image upload; any one of them blocks submitGenerate and disables canGenerate.
     */
    var isLoading by observable(false)
        private set
    var isSubmitting by observable(false)
        private set
    var isUploadingImage by observable(false)
    /**
     * Text for the busy overlay; set to an empty string when loading, submission, image audit
     * timeout or upload cancel ends.
     */
    var busyMessage by observable("文案生成图片中...")
    var drawerExpanded by observable(false)
    /**
     * Mirror of skillViewModel.popupMode, copied back after each call that can change the popup so
     * observers of this class re-render.
     */
    var skillPopupMode by observable(GenerationSkillPopupMode.NONE)
        private set
    var showImagePickerActionSheet by observable(false)
    var aiPolishLoading by observable(false)
    var aiPolishFailed by observable(false)
    var aiPolishResultTitle by observable("")
    var aiPolishResultPrompt by observable("")
    /**
     * Reset to 0 whenever a new polish request or retry starts.
     */
    var polishPanelRenderKey by observable(0)
    var showCreationExperienceLimitSheet by observable(false)
    /** 账号中心浮层 */
    var showAccountSheet by observable(false)
    /** 关闭账号浮层时是否顺带关闭页面 */
    var accountSheetClosePageOnBrowse by observable(false)
    /**
     * True from a start request until a finish, error, cancel or credential failure; calling
     * startVoiceRecognition while true only asks the bridge to stop.
     */
    var isVoiceListening by observable(false)
        private set
    var isVoiceLoading by observable(false)
        private set
    /** 录音音量 */
    var voiceVolume by observable(0f)
        private set
    /** 语音录音弹窗是否显示 */
    var showVoiceDialog by observable(false)
    /** 语音权限引导浮层 */
    var showVoicePermissionMask by observable(false)
    /** 语音弹窗中间展示/可编辑的文案 */
    var voiceDialogText by observable("")
    /** 当轮识别是否已完成 */
    var voiceRecognitionCompleted by observable(false)
        private set
    /** 录音结束是否处于"生成/取消"确认态 */
    var voiceConfirmButtonsVisible by observable(false)
        private set
    /** 语音弹窗动画时钟 */
    var voiceAnimationTick by observable(0)
        private set
    /** 语音输入起点文本（= 录音开始前输入框文本） */
    private var voiceBaseText = ""
    /** 语音弹窗展示区持有的原文 */
    internal var voiceDialogSavedDisplayText: String = ""
        private set
    /** 识别中综合文案 = voiceOriginalPrefix + 识别结果 + voiceOriginalSuffix */
    private var voiceOriginalPrefix = ""
    /**
     * Prefix and suffix are the body text split at the cursor when recording starts; recognized
     * text is always inserted between them, with voiceBaseText collecting final segments.
     */
    private var voiceOriginalSuffix = ""
    /** 上次填入 prompt 输入框的文案 */
    internal var voiceLastSetText: String = ""
    /**
     * Nine-grid type and poster style captured at recording start;
     * restoreStructuredPromptAfterVoice rebuilds the matching structured prompt from the final
     * text using them.
     */
    private var voiceSavedNineGridId = ""
    private var voiceSavedPosterStyleTitle = ""
    /** 语音开始前输入框的完整原文 */
    internal var voicePreStartTextSnapshot: String = ""
    /** 语音输入起点对应的短展示 prompt 前缀 */
    private var voiceSavedDisplayPrefix = ""

    /**
     * Toggled by beginPromptInputEditing and endPromptInputEditing;
     * shouldSyncPromptInputStateToNative returns this value.
     */
    var promptInputEditing by observable(false)
        private set
    /** AI润色中间文本区实测渲染高度；0 表示仍未测量 */
    var aiPolishTextRenderHeight by observable(0f)
    /**
     * Any positive value means the keyboard is open, which swaps the bottom offset in
     * maxTextAreaHeight from the bottom bar to the keyboard and shrinks the top gap from 40 to 20.
     */
    var keyboardHeight by observable(0f)
        private set
    /**
     * Initial 164 equals the minimum for source 0; onCreated resets it to minTextAreaHeight once
     * the source is known.
     */
    var textAreaHeight by observable(164f)
        private set
    var keyboardAnimation by observable(Animation.easeInOut(0.25f))
        private set
    /**
     * Bumped by notifyPromptChanged; getters below read it so that reactive callers re-evaluate
     * them whenever the prompt changes.
     */
    var promptRenderVersion by observable(0)
        private set
    /** 纯文本输入模式，默认 false */
    var plainPromptInputMode by observable(false)
        private set
    /** payload 中的展示字段 */
    var payloadNineGridType by observable("")
        private set
    var payloadPosterPromptActive by observable(false)
        private set
    var payloadPosterStyleTitle by observable("")
        private set
    /**
     * Display text of the last applied structured prompt; applyStructuredPrompt queues it as a
     * possible native echo before applying the next prompt.
     */
    private var lastStructuredPromptDisplayText = ""
    /**
     * Texts the native input may still report after this class changed the prompt; matches are
     * consumed once and the list keeps at most MAX_PENDING_PROMPT_INPUT_ECHO_TEXTS entries.
     */
    private val pendingPromptInputEchoTexts: MutableList<String> = ArrayList()
    val resolutions: ObservableList<GenerationResolution> by observableList<GenerationResolution>()
    val visibleTips: ObservableList<GenerationTipItem> by observableList<GenerationTipItem>()

    /**
     * Full tip list from the repository; visibleTips receives at most two of these, filtered by
     * the current sub task.
     */
    private var allTips: List<GenerationTipItem> = emptyList()

    private var effectiveCreationType = "none"
    /**
     * Payload applied by applyPayload; its target size, duration, aspect ratio and reference
     * images take precedence over UI selections in the request builders, and changeTaskType clears
     * it.
     */
    private var lastPayload: GenerationPayloadInfo? = null
    /**
     * Incremented for each picked upload and each cancel, so an upload started earlier carries an
     * older session id than the current one.
     */
    internal var uploadSessionId = 0
    /**
     * Incremented on each scheduled audit and on page destroy; a debounced audit whose captured
     * version no longer matches returns without auditing.
     */
    internal var textAuditVersion = 0
    /**
     * Seed for the deterministic tip shuffle; only refreshTips with reshuffle true advances it.
     */
    private var tipsSeed = 0
    /**
     * Set while a length toast is showing and released by a 2000 ms timer, so repeated overflows
     * show one toast.
     */
    private var promptLengthToastLocked = false
    /**
     * Prompt of the last polish request; the same prompt while loading or with a result reopens
     * the popup instead of requesting again.
     */
    private var lastPolishPrompt = ""
    /**
     * Incremented by each polish and retry; polling compares its captured id with this value and
     * stops once a newer session exists.
     */
    internal var polishSessionId = 0
    /** 是否有待处理的语音权限请求 */
    internal var pendingVoicePermission = false
    /**
     * While true, handlePromptInputStateChange ignores every input change; it covers the 200 ms
     * after a structured voice finish.
     */
    private var suppressStructuredPromptRecovery = false
    /** 入口传入的原始参考图 */
    private var entryReferenceImage: GenerationReferImage? = null
    /** 用户是否主动取消了入口参考图 */
    private var entryReferenceRemoved = false

    /**
     * Set by onVoiceDialogCancel and reset at each start; segment, slice and finish events
     * arriving afterwards are ignored, apart from finish still clearing the listening flags.
     */
    private var voiceCancelled = false
    internal var voiceDialogSavedCursor = 0
        private set
    private var voiceInsertPosition: Int? = null
    /**
     * Once true, later starts skip the credential fetch and pass null credentials to the bridge;
     * retryVoiceFromDialog resets it and always fetches again.
     */
    private var voiceSDKInitialized = false
    private var voiceSavedPrefixVisible = false
    /**
     * Chooses where recognized text goes: true writes voiceDialogText only, false writes the
     * prompt input through setTextInputState.
     */
    private var voiceTargetIsDialog = false
    /**
     * Captured at recording start and read by extractVoiceBodyAndCursor, the display builders and
     * the finish handler to choose the structured restore path.
     */
    private var voiceWasStructuredMode = false


    /**
     * Must run first: it sets pageData, the entry reference image, task type and source, then
     * loadData. Example: payload task_sub_type DEFAULT_IMAGE_SUB_TYPE with refer_images becomes
     * TEXT_IMAGE_SUB_TYPE and source 1.
     */
    fun onCreated(viewData: JSONObject) {
        pageData = parsePageData(viewData)
        effectiveCreationType = pageData.creationType
        entryReferenceImage = parseEntryReferenceImage(pageData.entryReferenceImageJson)
        entryReferenceRemoved = false
        val payloadInfo = parsePayload(pageData.payloadJson)
        // A positive sub-task type from the payload wins over the one in the page data
        val initialSubTaskType = payloadInfo?.taskSubType?.takeIf { it > 0 }
            ?: pageData.subTaskType.takeIf { it > 0 }
        if (initialSubTaskType != null) {
            val normalizedSubTaskType = normalizeImageSubTaskType(initialSubTaskType, payloadInfo)
            currentTaskType = generationTaskTypeForSubTask(normalizedSubTaskType)
            currentSource = generationSourceForPayload(normalizedSubTaskType, payloadInfo)
        } else {
            // Without a positive sub task, an entry task type of 49 keeps video and anything else
            // becomes 48, always with text source.
            currentTaskType = if (pageData.taskType == 49) 49 else 48
            currentSource = 0
        }
        // An entry task type of 49 wins even when the sub task mapped to another task type.
        if (currentTaskType != 49 && pageData.taskType == 49) {
            currentTaskType = 49
        }
        // Computed after the source is set, because the minimum drops by 92 when source 1 shows
        // the reference image.
        textAreaHeight = minTextAreaHeight()
        checkGenerationAccountSheetEligibility()
        loadData()
    }

    /** Guest users entering from Aimixer get the account sheet right away; browsing on closes the page. */
    private fun checkGenerationAccountSheetEligibility() {
        // Both checks must pass; a non-guest user or any other entry leaves the account sheet
        // closed.
        if (!isAimixerEntry() || !isGuestUser()) return
        accountSheetClosePageOnBrowse = true
        showAccountSheet = true
    }

    private fun isGuestUser(): Boolean {
        // Reads the local user info synchronously; missing data yields an empty type, which counts
        // as not a guest.
        val userData = bridge.getLocalUserInfoSync()?.optJSONObject("data")
        val userType = userData?.optString("user_type", "") ?: ""
        return userType == "USER_TYPE_GUEST"
    }

    private fun isAimixerEntry(): Boolean {
        // The numeric entry task type is checked first, then the raw string mapped through
        // TaskTypeMapping, so 52 in either form counts.
        if (pageData.taskType == 52) {
            return true
        }
        return TaskTypeMapping.taskTypeStrToNum(pageData.rawTaskType) == 52
    }

    /**
     * Bumping textAuditVersion makes any pending debounced audit timer return when it fires.
     */
    fun onPageWillDestroy() {
        stopVoiceRecognition()
        showVoicePermissionMask = false
        pendingVoicePermission = false
        textAuditVersion++
    }

    fun onPageDidDisappear() {
        // On Android a permission request still pending when the page hides shows the guidance
        // mask; onPageDidAppear hides it when the page returns.
        if (pendingVoicePermission && pager.pageData.isAndroid) {
            showVoicePermissionMask = true
        }
    }

    // Prefers the resolution labelled "1:1", otherwise any with a square code
    private fun oneToOneResolution(): GenerationResolution? {
        // Labels are trimmed before comparing; null when no square option exists, and callers then
        // leave the selection unchanged.
        return resolutions.firstOrNull { it.label.trim() == "1:1" }
            ?: resolutions.firstOrNull { isSquareResolutionCode(it.code) }
    }

    /**
     * Collects fields across all candidate objects, taking the first non-blank or positive value
     * in candidate order; returns null for blank text or text parseBridgeJson cannot parse.
     */
    private fun parsePayload(payloadValue: String): GenerationPayloadInfo? {
        if (payloadValue.isBlank()) return null
        val payloadObject = parseBridgeJson(payloadValue) ?: return null
        val candidates = payloadCandidates(payloadObject)
        // Only the first non-empty source_image_urls array among candidates is read; blank entries
        // and duplicates are dropped while keeping array order.
        val sourceImageUrls = buildList {
            val sourceImageUrlsArray = firstPayloadArray(candidates, "source_image_urls") ?: JSONArray()
            for (index in 0 until sourceImageUrlsArray.length()) {
                val item = sourceImageUrlsArray.optString(index, "")
                if (!item.isNullOrBlank() && item !in this) {
                    add(item)
                }
            }
        }
        println("[devuser] payloadCandidates:$candidates")
        // Each object in the first non-empty refer_images array becomes a reference with id and
        // url from the first non-blank alias key; non-object entries are skipped and the raw
        // resource_type is kept for requests.
        val referImages = mutableListOf<GenerationReferImage>().apply {
            val referImagesArray = firstPayloadArray(candidates, "refer_images") ?: JSONArray()
            for (index in 0 until referImagesArray.length()) {
                referImagesArray.optJSONObject(index)?.let { item ->
                    val resourceTypeRaw = item.opt("resource_type")
                    add(
                        GenerationReferImage(
                            resourceId = item.optStringByKeys("resource_id", "asset_id", "id"),
                            resourceType = resourceTypeRaw?.toString().orEmpty(),
                            rawResourceType = resourceTypeRaw,
                            url = item.optStringByKeys(
                                "url",
                                "cdn_url",
                                "cdnUrl",
                                "image_url",
                                "imageUrl",
                                "resource_url",
                                "resourceUrl",
                            )
                        )
                    )
                }
            }
        }
        // The first candidate carrying a single resource id also supplies its type and url.
        val singleResourceObject = candidates.firstOrNull { item ->
            payloadStringByKeys(item, "resource_id", "asset_id").isNotBlank()
        }
        val singleResourceId = singleResourceObject?.let { payloadStringByKeys(it, "resource_id", "asset_id") } ?: ""
        // The single resource id is added only when refer_images does not already hold that id, so
        // the same asset never appears twice.
        if (singleResourceId.isNotBlank() && referImages.none { it.resourceId == singleResourceId }) {
            val singleResourceTypeRaw = singleResourceObject?.opt("resource_type")
            referImages += GenerationReferImage(
                resourceId = singleResourceId,
                resourceType = singleResourceTypeRaw?.toString().orEmpty(),
                rawResourceType = singleResourceTypeRaw,
                url = singleResourceObject?.let { payloadStringByKeys(
                    it,
                    "url",
                    "cdn_url",
                    "cdnUrl",
                    "image_url",
                    "imageUrl",
                    "resource_url",
                    "resourceUrl",
                ) }.orEmpty()
            )
        }

        // Raw task values are kept beside the resolved integers so request builders can send back
        // the original form.
        val payloadTaskTypeRaw = payloadAnyByKey(candidates, "task_type")
        val payloadSubTaskTypeRaw = payloadAnyByKey(candidates, "task_sub_type")
        // The prompt has the auto reference prefix stripped; integer fields stay null unless some
        // candidate holds a positive value for one of their keys.
        return GenerationPayloadInfo(
            prompt = stripAutoReferencePromptPrefix(payloadStringByKeys(candidates, "prompt")),
            generateNum = payloadIntByKeys(candidates, "generate_num"),
            model = payloadStringByKeys(candidates, "model"),
            targetHeight = payloadIntByKeys(candidates, "target_height", "height"),
            targetWidth = payloadIntByKeys(candidates, "target_width", "width"),
            referImages = referImages.toList(),
            resourceUrl = payloadStringByKeys(
                candidates,
                "url",
                "cdn_url",
                "cdnUrl",
                "image_url",
                "imageUrl",
                "resource_url",
                "resourceUrl",
            ),
            sourceImageUrls = sourceImageUrls,
            taskType = resolvePayloadTaskType(payloadTaskTypeRaw),
            taskSubType = resolvePayloadSubTaskType(payloadSubTaskTypeRaw),
            rawTaskType = payloadRawValue(payloadTaskTypeRaw),
            rawTaskSubType = payloadRawValue(payloadSubTaskTypeRaw),
            duration = payloadIntByKeys(candidates, "duration"),
            aspectRatio = payloadIntByKeys(candidates, "aspect_ratio"),
            rawAspectRatio = payloadAnyByKey(candidates, "aspect_ratio"),
            variableImages = parseVariableImages(candidates),
            nineGridType = payloadStringByKeys(candidates, "nine_grid_type").trim(),
            posterStyle = payloadStringByKeys(candidates, "user_style")
        )
    }

    /**
     * Chooses the image to preview and bind: for nine-grid the first non-blank source url, then
     * the first variable image, the first refer image, then resourceUrl, else null.
     */
    private fun payloadPreviewReferImage(info: GenerationPayloadInfo): GenerationReferImage? {
        if (isNineGridPayload(info)) {
            val sourceUrl = info.sourceImageUrls.firstOrNull { it.isNotBlank() }
            if (!sourceUrl.isNullOrBlank()) {
                return GenerationReferImage(
                    url = sourceUrl,
                )
            }
        }
        info.variableImages.firstOrNull()?.let { return it }
        info.referImages.firstOrNull()?.let { return it }
        if (info.resourceUrl.isNotBlank()) {
            return GenerationReferImage(url = info.resourceUrl)
        }
        return null
    }

    /**
     * Prefers the option flagged default, otherwise the first; an empty list stores an empty code.
     */
    private fun selectDefaultResolution() {
        val target = resolutions.firstOrNull { it.isDefault } ?: resolutions.firstOrNull()
        selectedResolutionCode = target?.code.orEmpty()
    }

    /**
     * Nine-grid reports the square option whenever one exists, whatever code is stored.
     */
    private fun selectedResolution(): GenerationResolution? {
        if (isNineGridGenerationActive()) {
            oneToOneResolution()?.let { return it }
        }
        return resolutions.firstOrNull { it.code == selectedResolutionCode }
            ?: resolutions.firstOrNull { it.isDefault }
            ?: resolutions.firstOrNull()
    }

    /**
     * Plain mode has no inline tags, and an unknown tag id also yields NONE.
     */
    fun handlePromptTagClick(tagId: String): GenerationPromptInlineTagAction {
        if (plainPromptInputMode) return GenerationPromptInlineTagAction.NONE
        return skillViewModel.structuredPrompt
            .inlineTags()
            .firstOrNull { it.id == tagId }
            ?.action
            ?: GenerationPromptInlineTagAction.NONE
    }

    fun onPageDidAppear() {
        if (showVoicePermissionMask) showVoicePermissionMask = false
    }

    /**
     * Status bar height, or 44 when the page reports none, plus a fixed 48; e.g. 47 gives 95.
     */
    fun topInset(): Float = (pager.pageData.statusBarHeight.takeIf { it > 0f } ?: 44f) + 48f

    /**
     * Safe-area bottom inset plus 76; e.g. an inset of 34 gives 110.
     */
    fun bottomBarHeight(): Float = pager.pageData.safeAreaInsets.bottom + 76f

    /**
     * 164 for text source; 164 − 92 = 72 for source 1, where the reference image shares the text
     * area.
     */
    fun minTextAreaHeight(): Float = 164f - referenceImageHeightInTextArea()

    fun referenceImageHeightInTextArea(): Float {
        return if (currentSource == 1) 92f else 0f
    }

    /**
     * With no measured width, the width is estimated from the measurement text at font size 15;
     * both paths add the inline-tag reserve before counting lines.
     */
    fun estimatedTextAreaHeight(measuredInputWidth: Float? = null): Float {
        val contentWidth = pager.pageData.pageViewWidth - 32f - 32f
        val estimatedContentWidth = if (measuredInputWidth != null) {
            measuredInputWidth + promptInlineTagsReservedWidth()
        } else {
            val measurementText = promptInputBodyMeasurementText()
            // Empty text returns the minimum directly, so an empty prompt never counts as one
            // line.
            if (measurementText.isEmpty()) {
                return minTextAreaHeight()
            }
            generationEstimatedTextWidth(
                measurementText,
                fontSize = 15f,
            ) + promptInlineTagsReservedWidth()
        }
        // Content width is the page width minus 64. Example: page 375 gives 311; an estimated
        // width of 540 gives ceil(540 / 311) = 2 lines and height 2 × line height + 16, clamped to
        // min and max.
        val lineCount = ceil(estimatedContentWidth / contentWidth).coerceAtLeast(1f)
        return (lineCount * generationPromptInputLineHeight() + 16f).coerceIn(minTextAreaHeight(), maxTextAreaHeight())
    }

    /**
     * Reaching the maximum snaps to it; below that, changes of 2 or less are ignored so the box
     * does not jitter.
     */
    fun setTextAreaHeightToEstimatedContent(measuredInputWidth: Float?) {
        val estimatedHeight = estimatedTextAreaHeight(measuredInputWidth)
        if (estimatedHeight >= maxTextAreaHeight()) {
            textAreaHeight = maxTextAreaHeight()
        } else {
            // 重置为内容自适应高度，避免文本被删后高度无法收缩。
            if (abs(estimatedHeight - textAreaHeight) > 2f) {
                textAreaHeight = estimatedHeight
            }
        }
    }

    /**
     * Subtracts fixed chrome from the page height and never returns less than the minimum.
     * Example: height 812, bottom bar 110, top inset 92, image task, source 0, keyboard closed:
     * 812 − 110 − 92 − 93 − 64 − 62 − 40 = 351.
     */
    fun maxTextAreaHeight(): Float {
        val keyboardOpen = keyboardHeight > 0f
        val bottomOffset = if (keyboardOpen) keyboardHeight else bottomBarHeight()
        return max(
            pager.pageData.pageViewHeight -
                bottomOffset -
                topInset() -
                (16f + 77f) -
                64f -
                (if (currentTaskType == 49) 0f else 62f) -
                (if (keyboardOpen) 20f else 40f) -
                referenceImageHeightInTextArea(),
            minTextAreaHeight()
        )
    }

    /**
     * When the keyboard opens, the current height is capped to the new, smaller maximum; closing
     * it leaves the height as it was.
     */
    fun handleKeyboardHeightChange(params: KeyboardHeightParams) {
        keyboardAnimation = createKeyboardAnimation(params)
        keyboardHeight = params.height
        if (params.height > 0f) {
            textAreaHeight = min(textAreaHeight, maxTextAreaHeight())
        }
    }

    /**
     * Durations below 0.25 are raised to 0.25; the native keyboard curve is used only on iOS when
     * the event carried a positive duration, otherwise ease-in-out.
     */
    private fun createKeyboardAnimation(params: KeyboardHeightParams): Animation {
        val duration = params.duration.coerceAtLeast(0.25f)
        return if (pager.pageData.isIOS && params.duration > 0f) {
            Animation.keyboard(duration, params.curve)
        } else {
            Animation.easeInOut(duration)
        }
    }

    /**
     * 用量到的内容高度加上 16 的内边距直接驱动输入框高度，
     * 同时支持放大和缩小（删除文本后高度回收），不依赖字符数/行数的近似。
     */
    fun expandTextAreaToContentHeight(measuredHeight: Float) {
        // Non-positive measurements reset to the minimum. Example: measured 200, min 164, max 351
        // gives 216, applied only if it differs from the current height by more than 2.
        val minH = minTextAreaHeight()
        val maxH = maxTextAreaHeight()
        if (measuredHeight <= 0f) {
            println("[GenerationHeight][VM] expandTextAreaToContentHeight: measured<=0 → minH=$minH")
            textAreaHeight = minH
            return
        }
        val desiredH = measuredHeight + 16f
        val clampedH = desiredH.coerceIn(minH, maxH)
        println("[GenerationHeight][VM] expandTextAreaToContentHeight: measured=$measuredHeight desiredH=$desiredH min=$minH max=$maxH → clamped=$clampedH")
        // Reaching the maximum always applies, even within the 2-point tolerance, so the box pins
        // to the limit.
        if (clampedH >= maxH) {
            textAreaHeight = maxH
        } else if (abs(clampedH - textAreaHeight) > 2f) {
            textAreaHeight = clampedH
        }
    }

    fun taskTitle(): String = when (currentTaskType) {
        49 -> "视频生成"
        else -> "图片生成"
    }

    fun promptPlaceholder(): String = if (currentTaskType == 49) {
        "描述镜头、动作和氛围。例如：金色阳光下，镜头推近展示咖啡杯表面的细腻拉花"
    } else {
        "描述内容、画风、元素等图片诉求。例如：生成营销感海报，主标题是\"劲爆折扣，狂欢开启\""
    }

    /**
     * Type 1 is the image source; combined with task 49 it yields the video wording, otherwise the
     * image wording.
     */
    fun sourceTitle(type: Int): String {
        return if (type == 1) {
            when (currentTaskType) {
                49 -> "图生视频"
                else -> "图生图"
            }
        } else {
            when (currentTaskType) {
                49 -> "文生视频"
                else -> "文生图"
            }
        }
    }

    /**
     * Null means no limit for make-same entries; with a selected skill, the 500-character raw
     * limit is passed to the structured prompt, which returns the limit for its display text.
     */
    fun promptInputMaxTextLength(): Int? {
        promptRenderVersion
        val promptLimit = promptLengthLimit() ?: return null
        if (!plainPromptInputMode) {
            val structuredPrompt = skillViewModel.structuredPrompt
            if (structuredPrompt.selectedSkillId != null) {
                return structuredPrompt.displayLengthLimitForPromptLength(promptLimit)
            }
        }
        return promptLimit
    }

    /**
     * Make-same entries have no limit; every other entry allows 500 characters, the number the
     * length toast shows.
     */
    private fun promptLengthLimit(): Int? = when {
        isInspirationMakeSameEntry() -> null
        else -> 500
    }

    private fun isInspirationMakeSameEntry(): Boolean =
        isArtworkVideoDetailMakeSameEntry() || isInspirationImageMakeSameEntry()

    /**
     * True only for the listed entry sources when the raw entry task is TASK_TYPE_IMG2VIDEO or
     * '12'.
     */
    private fun isArtworkVideoDetailMakeSameEntry(): Boolean =
        (
            pageData.entrySource == "artwork_video_detail_make_same" ||
                pageData.entrySource == "inspiration_list_make_same" ||
                isAssetArtworkDetailMakeSameEntry()
                ||
                isAssetPreviewImg2VideoMakeSameEntry()
            ) &&
            isImg2VideoMakeSameTask()

    /**
     * The inspiration list entry splits by raw task: image-to-video goes to the video make-same
     * path, anything else to the image make-same path.
     */
    private fun isInspirationImageMakeSameEntry(): Boolean =
        pageData.entrySource == "inspiration_list_make_same" &&
            !isImg2VideoMakeSameTask()

    private fun isImg2VideoMakeSameTask(): Boolean {
        val taskTypeRaw = pageData.rawTaskType.trim()
        return taskTypeRaw == "TASK_TYPE_IMG2VIDEO" || taskTypeRaw == "12"
    }

    private fun isAssetArtworkDetailMakeSameEntry(): Boolean =
        pageData.entrySource == "asset_artwork_detail_make_same"

    private fun isAssetPreviewImg2VideoMakeSameEntry(): Boolean =
        pageData.entrySource == "asset_preview_img2video_make_same"

    /**
     * A blank creator id never counts as own; when it matches the local user id, bindReferImage
     * skips asset creation and audit.
     */
    private fun isOwnAsset(): Boolean {
        val creatorId = pageData.creatorId
        return creatorId.isNotBlank() &&
            creatorId == UserInfoHelper.getLocalUserId(bridge)
    }

    private fun usesDirectMakeSameReference(): Boolean = isOwnAsset()

    /**
     * Example: 620 characters with the 500 limit returns the first 500 and true; without a limit
     * the input returns unchanged with false.
     */
    private fun limitPromptText(value: String): Pair<String, Boolean> {
        val limit = promptLengthLimit() ?: return value to false
        if (value.length <= limit) return value to false
        return value.take(limit) to true
    }

    /**
     * Same gates as submitGenerate: nothing busy, a prompt or prompt-optional nine-grid, a passed
     * text audit when there is text, and for source 1 an asset id (or an image source for the
     * user's own asset) with a passed image audit.
     */
    fun canGenerate(): Boolean = !isLoading &&
        !isSubmitting &&
        !isUploadingImage &&
        isPromptReadyForGeneration() &&
        (!shouldAuditPromptForGeneration() || textAuditStatus == GenerationAuditStatus.SUCCESS) &&
        (
            currentSource != 1 ||
                (
                    if (usesDirectMakeSameReference()) {
                        uploadedAssetId.isNotBlank() || imageSource.isNotBlank()
                    } else {
                        uploadedAssetId.isNotBlank()
                    }
                    )
                && imageAuditStatus == GenerationAuditStatus.SUCCESS
            )

    fun onBackClick() {
        bridge.closePage()
    }

    fun toggleDrawer() {
        drawerExpanded = !drawerExpanded
    }

    fun currentModeLabel(): String = taskTitle()

    /**
     * Choosing the current type only closes the drawer; a real change resets source, payload skill
     * state, prompt, skill state and both audits, and clears the image unless an entry reference
     * image remains.
     */
    fun changeTaskType(taskType: Int) {
        if (taskType == currentTaskType) {
            drawerExpanded = false
            return
        }
        println("[PromptChange] changeTaskType: $currentTaskType -> $taskType, clearing prompt")
        currentTaskType = if (taskType == 49) 49 else 48
        currentSource = 0
        effectiveCreationType = "none"
        lastPayload = null
        clearPayloadSkillState()
        pageData = pageData.copy(prompt = "")
        promptText = ""
        if (!hasEntryReferenceImage()) {
            clearReferImageState()
        }
        skillViewModel.clear(currentSource)
        skillPopupMode = skillViewModel.popupMode
        notifyPromptChanged()
        // Audits are set to FAIL without scheduling, since the prompt has just been emptied.
        textAuditStatus = GenerationAuditStatus.FAIL
        imageAuditStatus = GenerationAuditStatus.FAIL
        pickDefaultResolution()
        refreshTips(reshuffle = false)
        drawerExpanded = false
    }

    /**
     * syncPrompt false lets selectNineGridSkill switch source without rebuilding the prompt,
     * because it applies its own prompt right after.
     */
    fun changeSource(source: Int, syncPrompt: Boolean = true) {
        if (source == currentSource) {
            drawerExpanded = false
            return
        }
        // Nine-grid state is captured before the switch so the resolution can fall back to default
        // if nine-grid ends.
        val isNineGrid = isNineGridGenerationActive()
        currentSource = if (source == 1) 1 else 0
        clearPayloadSkillState()
        // An entry reference image is rebound for source 1; video make-same entries keep their
        // image; otherwise the image state is cleared.
        if (hasEntryReferenceImage()) {
            restoreEntryReferenceImageIfNeeded()
        } else if (!shouldKeepArtworkVideoDetailMakeSameImageState()) {
            clearReferImageState()
        }
        val structuredPrompt = if (syncPrompt) skillViewModel.syncSource(currentSource) else null
        if (structuredPrompt != null) {
            applyStructuredPrompt(structuredPrompt, isNineGrid)
        }
        refreshTips(reshuffle = false)
        // When syncSource returns no prompt, resolution and audit are refreshed here; when it
        // returns one, applyStructuredPrompt already handles both.
        if (syncPrompt && structuredPrompt == null) {
            syncResolutionForNineGridMode(isNineGrid)
            scheduleTextAudit()
        }
        // Recomputed because the minimum height depends on the source just changed.
        textAreaHeight = estimatedTextAreaHeight()
        drawerExpanded = false
    }
    fun openNineGridSkillPicker() {
        skillViewModel.openNineGridSkillPicker()
        skillPopupMode = skillViewModel.popupMode
    }
    fun openAiPolishPopup() {
        skillViewModel.openAiPolishPopup()
        skillPopupMode = skillViewModel.popupMode
    }
    /**
     * Splits the current body at the cursor, fetches credentials on first use and starts the
     * bridge recognizer. Segment appends final text, slice shows a partial piece after it, finish
     * commits, volume drives the meter and error resets state and alerts.
     */
    fun startVoiceRecognition(state: TextInputState, voiceTargetIsDialog: Boolean) {
        this.voiceTargetIsDialog = voiceTargetIsDialog
        voiceCancelled = false
        // A tap while listening only asks the bridge to stop; the finish event that follows
        // commits the session.
        if (isVoiceListening) {
            // 再次点击 → 停止识别
            bridge.stopVoiceRecognition()
            return
        }

        suppressStructuredPromptRecovery = false
        voiceSavedNineGridId = ""
        voiceSavedPosterStyleTitle = ""
        // Structured state is captured before extracting the body, because
        // extractVoiceBodyAndCursor branches on voiceWasStructuredMode.
        voiceWasStructuredMode = hasStructuredPromptActive()
        if (voiceWasStructuredMode) {
            if (isNineGridGenerationActive()) {
                voiceSavedNineGridId = payloadNineGridType.ifBlank { skillViewModel.selectedNineGridType() }
            }
            if (isPosterGenerationActive()) {
                voiceSavedPosterStyleTitle = payloadPosterStyleTitle.ifBlank { skillViewModel.selectedPosterStyleTitle() }
            }
            val sp = skillViewModel.structuredPrompt
            voiceSavedPrefixVisible = sp.promptPrefixVisible
            voiceSavedDisplayPrefix = if (sp.promptPrefixVisible) sp.displayPromptPrefix else ""
            println("[voice] structured mode detected, nineGrid='$voiceSavedNineGridId' poster='$voiceSavedPosterStyleTitle' prefixVisible=$voiceSavedPrefixVisible")
        } else {
            voiceSavedPrefixVisible = false
            voiceSavedDisplayPrefix = ""
        }
        // ── 从 TextInputState 提取正文 + cursor ──
        val (text, cursor) = extractVoiceBodyAndCursor(state)
        // Example: body 'abcdef' with cursor 3 gives prefix 'abc' and suffix 'def'; recognized
        // 'XY' later displays 'abcXYdef' with the cursor at 5.
        voiceOriginalPrefix = text.substring(0, cursor)
        voiceOriginalSuffix = text.substring(cursor)
        voiceBaseText = ""
        voiceInsertPosition = cursor

        // 弹窗场景：保存光标状态
        if (voiceTargetIsDialog) {
            voiceDialogSavedCursor = state.selectionStart
            voiceDialogSavedDisplayText = state.text
        }

        voiceVolume = 0f
        // 记录开启语音前的完整文本快照
        voicePreStartTextSnapshot = state.text
        isVoiceListening = true
        // The loading state shows only when credentials still have to be fetched.
        isVoiceLoading = !voiceSDKInitialized
        voiceRecognitionCompleted = false
        // 弹窗场景：清空并显示语音弹窗
        if (this.voiceTargetIsDialog) {
            voiceDialogText = ""
            showVoiceDialog = true
        }
        syncVoiceConfirmButtonsVisible()
        println("[voice] start: body='$text' cursor=$cursor prefix='$voiceOriginalPrefix' suffix='$voiceOriginalSuffix' structured=$voiceWasStructuredMode dialog=${this.voiceTargetIsDialog}")

        pager.lifecycleScope.launch {
            var sdkCredentials: JSONObject? = null
            // With an initialized recognizer, sdkCredentials stays null and the bridge is started
            // without credentials.
            if (voiceSDKInitialized) {
                println("[voice] SDK already initialized, reusing cached recognizer")
            } else {
                // 首次语音输入才请求临时凭证
                val credentials = repository.fetchASRTempCredentials()
                // A missing app id or token aborts before marking the SDK initialized, so the next
                // start fetches credentials again.
                if (credentials == null || credentials.appId.isBlank() || credentials.token.isBlank()) {
                    println("[voice] ASR temp credentials unavailable, abort")
                    isVoiceListening = false
                    isVoiceLoading = false
                    bridge.toast("语音服务暂不可用，请稍后重试")
                    return@launch
                }
                sdkCredentials = JSONObject().apply {
                    put("appId", credentials.appId)
                    put("secretId", credentials.secretId)
                    put("secretKey", credentials.secretKey)
                    put("token", credentials.token)
                }
                println("[voice] ASR temp credentials fetched, appId=${credentials.appId} fromCache=${credentials.fromCache}")
                // 标记 SDK 已初始化，后续语音输入复用
                voiceSDKInitialized = true
            }
            // A cancel or stop during the credential fetch ends here without starting the bridge.
            if (voiceCancelled || !isVoiceListening) {
                println("[voice] start skipped, session ended while loading")
                isVoiceLoading = false
                return@launch
            }

            // ── 调用 Bridge 语音识别 ──
            isVoiceLoading = false
            bridge.startVoiceRecognition(sdkCredentials) { result ->
                val r = parseBridgeJson(result)
                val event = r?.optString("event", "") ?: ""
                val base = r?.optString("text", "") ?: ""

                when (event) {
                    "segment" -> {
                        // Segment text is final and accumulates in voiceBaseText; slice text is
                        // shown after it but never stored, so the next slice or segment replaces
                        // it.
                        if (voiceCancelled) {
                            println("[voice] segment ignored (cancelled)")
                        } else {
                            // 追加 base 到语音起始基准文本
                            voiceBaseText += base
                            if (voiceTargetIsDialog) {
                                // 弹窗内语音：只更新 voiceDialogText，不入侵输入框 promptText
                                voiceDialogText = voiceBaseText
                                println("[voice] segment (dialog) text='$base' base='$voiceBaseText'")
                            } else {
                                // 拼接：prefix + voiceBase + suffix
                                val setTextValue = buildVoiceDisplayText()
                                val setTextCursor = voiceCursorEnd()
                                println("[voice] segment text='$base' base='$voiceBaseText' display='$setTextValue' cursor=$setTextCursor structured=$voiceWasStructuredMode")
                                println("[PromptChange] voice segment → setTextInputState: text='$setTextValue' cursor=$setTextCursor")
                                voiceLastSetText = setTextValue
                                (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                    TextInputState(
                                        text = setTextValue,
                                        selectionStart = setTextCursor,
                                        selectionEnd = setTextCursor
                                    )
                                )
                            }
                        }
                    }
                    "finish" -> {
                        if (voiceCancelled) {
                            println("[voice] finish ignored (cancelled)")
                            isVoiceListening = false
                            isVoiceLoading = false
                            voiceVolume = 0f
                            return@startVoiceRecognition
                        }
                        isVoiceListening = false
                        isVoiceLoading = false
                        voiceVolume = 0f
                        voiceRecognitionCompleted = true

                        // 防御：若 segment 未累积到文本，用 bridge 返回的 text
                        if (voiceBaseText.isEmpty() && base.isNotBlank()) {
                            // Used only when no segment arrived, so the finish text is not
                            // appended twice.
                            voiceBaseText = base
                        }

                        // 弹窗内语音：最终文本直接写入 voiceDialogText，展示在弹窗内
                        if (voiceTargetIsDialog) {
                            // Dialog sessions end here; the text waits in voiceDialogText until
                            // insertVoiceDialogTextAtCursor runs on confirm.
                            voiceDialogText = voiceBaseText
                            this@GenerationPageViewModel.voiceTargetIsDialog = false
                            println("[voice] finish (dialog) base='$voiceBaseText' → dialog text='$voiceDialogText'")
                            syncVoiceConfirmButtonsVisible()
                            return@startVoiceRecognition
                        }

                        // textValue is the plain combined body used for restore; finalText may
                        // carry the display prefix added back by buildVoiceDisplayText.
                        val textValue = voiceOriginalPrefix + voiceBaseText + voiceOriginalSuffix
                        val finalText = buildVoiceDisplayText()
                        val place = voiceCursorEnd()
                        voiceLastSetText = finalText
                        println("[voice] finish base='$voiceBaseText' finalText='$textValue' display='$finalText' cursor=$place structured=$voiceWasStructuredMode")

                        // The prefix counts as split when the cursor sat inside it: with prefix
                        // 'P:' and cursor 1, inserting 'X' gives 'PX:…', so the prefix is not
                        // shown again; in plain mode promptText takes the combined text directly.
                        if (voiceWasStructuredMode) {
                            // 结构化模式：检测 prefix 是否被 ASR 拆开
                            val prefixWasSplit = voiceSavedDisplayPrefix.isNotEmpty() && voiceOriginalPrefix.isNotEmpty() &&
                                    !textValue.startsWith(voiceSavedDisplayPrefix)
                            // prefix 被拆开时不恢复前缀显示
                            val effectivePrefixVisible = if (prefixWasSplit) false else voiceSavedPrefixVisible
                            println("[voice] finish structured → finalText='$textValue' prefixWasSplit=$prefixWasSplit effectivePrefixVisible=$effectivePrefixVisible")
                            // 恢复期间暂停结构化状态自动恢复
                            suppressStructuredPromptRecovery = true
                            // Recovery is suppressed first so native echoes of the rebuilt text
                            // cannot overwrite it before the timer below runs.
                            restoreStructuredPromptAfterVoice(textValue, effectivePrefixVisible)
                            // After 200 ms the cursor moves to the end of the structured text and
                            // input handling resumes.
                            setTimeout(pager.pagerId, 200) {
                                val sp = skillViewModel.structuredPrompt
                                val atEndCursor = sp.textInputState.selectionEnd
                                println("[PromptChange] voice finish structured → cursor to end: endPos=$atEndCursor, skillId=${sp.selectedSkillId}")
                                (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                    TextInputState(
                                        text = sp.textInputState.text,
                                        selectionStart = atEndCursor,
                                        selectionEnd = atEndCursor
                                    )
                                )
                                // 恢复完成，重新允许结构化状态恢复
                                suppressStructuredPromptRecovery = false
                            }
                        } else {
                            // 普通模式：直接设置输入框文本和光标
                            promptText = textValue
                            println("[PromptChange] voice finish → setTextInputState: text='$textValue' cursor=$place")
                            (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                TextInputState(text = textValue, selectionStart = place, selectionEnd = place)
                            )
                        }

                        // Insertion state is cleared after commit; voiceBaseText and
                        // voiceDialogText are reset by the next start.
                        voiceInsertPosition = null
                        voiceOriginalPrefix = ""
                        voiceOriginalSuffix = ""
                        voiceLastSetText = ""
                        voicePreStartTextSnapshot = ""
                        voiceWasStructuredMode = false
                    }
                    "slice" -> {
                        if (voiceCancelled) {
                            println("[voice] slice ignored (cancelled)")
                        } else {
                            // 弹窗内语音：显示当前片段
                            if (voiceTargetIsDialog) {
                                voiceDialogText = voiceBaseText + base
                                println("[voice] slice (dialog) text='$base' dialog='$voiceDialogText'")
                            } else {
                                // 显示当前片段
                                val setTextValue = buildVoiceDisplayText(base)
                                val setTextCursor = voiceCursorEnd(base.length)
                                println("[voice] slice text='$base' display='$setTextValue' cursor=$setTextCursor structured=$voiceWasStructuredMode")
                                println("[PromptChange] voice slice → setTextInputState: text='$setTextValue' cursor=$setTextCursor")
                                voiceLastSetText = setTextValue
                                (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                    TextInputState(
                                        text = setTextValue,
                                        selectionStart = setTextCursor,
                                        selectionEnd = setTextCursor
                                    )
                                )
                            }
                        }
                    }
                    "volume" -> {
                        voiceVolume = r?.optDouble("volume", 0.0)?.toFloat() ?: 0f
                    }
                    "error" -> {
                        // Errors clear the listening and insertion state; a dialog session also
                        // closes the dialog and drops its text before the alert shows.
                        isVoiceListening = false
                        isVoiceLoading = false
                        voiceVolume = 0f
                        // 清空语音插入状态
                        voiceInsertPosition = null
                        voiceOriginalPrefix = ""
                        voiceOriginalSuffix = ""
                        voiceLastSetText = ""
                        voicePreStartTextSnapshot = ""
                        voiceWasStructuredMode = false
                        // 弹窗语音出错：关闭弹窗并清空已录制内容
                        if (voiceTargetIsDialog) {
                            this@GenerationPageViewModel.voiceTargetIsDialog = false
                            showVoiceDialog = false
                            voiceDialogText = ""
                        }
                        syncVoiceConfirmButtonsVisible()
                        val message = r?.optString("message", "") ?: "语音识别失败"
                        // An index of 1 in the alert result opens the app settings; any other
                        // choice just closes the alert.
                        bridge.showAlert(
                            title = "麦克风权限未开启",
                            message = message,
                            confirm = "取消",
                            cancel = "去设置"
                        ) { dialogResult ->
                            val dr = parseBridgeJson(dialogResult)
                            val index = dr?.optInt("index", -1) ?: -1
                            if (index == 1) {
                                bridge.openAppSettings()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 刷新 visibleTips：按当前 taskSubType 过滤模板，超过 2 条时用 tipsSeed 洗牌后取 2 条，保证可复现。
     */
    fun refreshTips(reshuffle: Boolean) {
        // Example: five matching tips with seed 3 are shuffled by Random(3), so the same two show
        // on every call until a reshuffle moves the seed to 4; two or fewer show unshuffled.
        val subType = currentSubTaskType()
        val filtered = allTips.filter { it.taskSubType == subType }
        val picked: List<GenerationTipItem> = if (filtered.size <= 2) filtered else {
            if (reshuffle) tipsSeed++
            filtered.shuffled(Random(tipsSeed)).take(2)
        }
        visibleTips.clear()
        visibleTips.addAll(picked)
    }

    /**
     * Extract the body text to edit by voice.
     *
     * - TextInput mode (`voiceWasStructuredMode == false`): remove the prompt tags,
     *   return the display text as-is; cursor is a plain index;
     * - Structured-prompt mode (`voiceWasStructuredMode == true`): use `skillViewModel.currentUserBody()`
     *   to get the user body; cursor maps back to `editableBodyRange` via
     *   `rawCursor - editableBodyRange.first + bodyPrefixLength`.
     */
    private fun extractVoiceBodyAndCursor(state: com.tencent.kuikly.core.views.TextInputState): Pair<String, Int> {
        // Plain mode removes the prompt tags and clamps the cursor into the cleaned text.
        if (!voiceWasStructuredMode) {
            val clean = sanitizePromptInputStateByRemovingPromptTags(state, "")
            val cursor = clean.selectionStart.coerceIn(0, clean.text.length)
            return clean.text to cursor
        }
        val structured = skillViewModel.structuredPrompt
        var bodyText = skillViewModel.currentUserBody()
        // A blank user body falls back to the editable range of the display text, treating a
        // visible body hint as empty.
        if (bodyText.isBlank()) {
            // User body is blank; read editableBodyRange directly from display text and ignore the visible body hint.
            val range = structured.editableBodyRange
            // The range is inclusive; an empty or out-of-bounds range gives an empty body.
            bodyText = if (range.first <= range.last && range.last < state.text.length) {
                state.text.substring(range.first, range.last + 1)
            } else ""
            if (structured.bodyHintVisible && structured.bodyHint.isNotBlank() && bodyText == structured.bodyHint) {
                bodyText = ""
            }
        }
        // An empty body puts the cursor at 0, so all recognized text becomes the new body.
        if (bodyText.isBlank()) {
            println("[voice] extractBody structured: body empty, cursor=0")
            return "" to 0
        }
        val bodyPrefix = if (structured.promptPrefixVisible) structured.displayPromptPrefix else ""
        val baseText = bodyPrefix + bodyText
        // Example: editable range starts at 6, prefix length 3, raw cursor 8, so the split cursor
        // is 8 − 6 + 3 = 5 in prefix plus body, clamped to that text's length.
        val rawCursor = state.selectionStart.coerceIn(0, state.text.length)
        // Body text cursor inside display text = rawCursor - editableBodyRange.first,
        // shifted by the prefix length to index into bodyPrefix + bodyText.
        val splitableCursor = (rawCursor - structured.editableBodyRange.first + bodyPrefix.length)
            .coerceIn(0, baseText.length)
        println(
            "[voice] extractBody structured: body='$bodyText' displayLen=${state.text.length} " +
                "rawCursor=$rawCursor splitableCursor=$splitableCursor prefixLen=${bodyPrefix.length}"
        )
        return baseText to splitableCursor
    }

    fun stopVoiceRecognition() {
        if (isVoiceListening) {
            // isVoiceListening is left unchanged here, and the position fields are kept, because the
            // SDK can still deliver callbacks after the stop call.
            println("[voice] stopVoiceRecognition called — keep position state for delayed SDK callbacks")
            bridge.stopVoiceRecognition()
            voiceVolume = 0f
        }
    }

    /**
     * Buttons show only after a completed recognition with non-empty dialog text; the tick mirrors
     * visibility as 1 or 0 for the animation.
     */
    private fun syncVoiceConfirmButtonsVisible() {
        voiceConfirmButtonsVisible = voiceRecognitionCompleted && voiceDialogText.isNotEmpty()
        voiceAnimationTick = if (voiceConfirmButtonsVisible) 1 else 0
        println("[voiceBtn] syncVoiceConfirmButtonsVisible: visible=$voiceConfirmButtonsVisible  tick=$voiceAnimationTick  completed=$voiceRecognitionCompleted  text='$voiceDialogText'")
    }

    fun onVoiceDialogCancel() {
        println("[voice] dialog cancel — stop voice and dismiss dialog")
        voiceCancelled = true
        voiceTargetIsDialog = false
        showVoiceDialog = false
        // Stop before clearing isVoiceListening, since stopVoiceRecognition only calls the bridge
        // while isVoiceListening is true. voiceCancelled is already set, so late finish, slice and
        // segment callbacks are ignored.
        stopVoiceRecognition()
        isVoiceListening = false
        isVoiceLoading = false
        voiceVolume = 0f
        voiceInsertPosition = null
        voiceDialogSavedCursor = 0
        voiceDialogSavedDisplayText = ""
        voiceOriginalPrefix = ""
        voiceOriginalSuffix = ""
        voiceLastSetText = ""
        voicePreStartTextSnapshot = ""
        voiceWasStructuredMode = false
        // Dialog text and completion are cleared last so the sync below hides the confirm buttons.
        voiceDialogText = ""
        voiceRecognitionCompleted = false
        syncVoiceConfirmButtonsVisible()
    }

    /**
     * Restarts recognition into the dialog with fresh credentials; it only rewrites voiceBaseText
     * and the dialog text, keeping the prompt input's split state as it was.
     */
    fun retryVoiceFromDialog() {
        println("[voice] retry from dialog")
        // Clear completion first so the sync below hides the confirm buttons. Then stop any
        // previous session while isVoiceListening may still be true.
        voiceRecognitionCompleted = false
        stopVoiceRecognition()

        // Switch to dialog mode — write to dialog text, not the input box
        voiceTargetIsDialog = true
        isVoiceListening = true
        isVoiceLoading = true
        voiceVolume = 0f
        voiceBaseText = ""
        voiceDialogText = ""
        syncVoiceConfirmButtonsVisible()

        // Cleared so a failed fetch leaves the next start fetching again; set true only once
        // usable credentials arrive.
        voiceSDKInitialized = false
        pager.lifecycleScope.launch {
            // Fetch temporary ASR credentials before starting recognition; abort if they are unusable.
            repository.fetchASRTempCredentials()?.takeIf { it.appId.isNotBlank() && it.token.isNotBlank() }
                ?.let { temp ->
                    val params = JSONObject().apply {
                        put("appId", temp.appId)
                        put("secretId", temp.secretId)
                        put("secretKey", temp.secretKey)
                        put("token", temp.token)
                    }
                    voiceSDKInitialized = true
                    if (voiceCancelled || !isVoiceListening) {
                        println("[voice] retry start skipped, session ended while loading")
                        isVoiceLoading = false
                        return@launch
                    }
                    isVoiceLoading = false
                    println("[voice] retry credentials ready, appId=${temp.appId} fromCache=${temp.fromCache}")

                    bridge.startVoiceRecognition(params) { result ->
                        val data = parseBridgeJson(result)
                        val event = data?.optString("event", "").orEmpty()
                        val text = data?.optString("text", "").orEmpty()
                        when (event) {
                            "finish" -> {
                                if (voiceCancelled) {
                                    println("[voice] retry finish ignored (cancelled)")
                                    isVoiceListening = false
                                    isVoiceLoading = false
                                    voiceVolume = 0f
                                } else {
                                    isVoiceListening = false
                                    isVoiceLoading = false
                                    voiceVolume = 0f
                                    voiceRecognitionCompleted = true
                                    if (voiceBaseText.isEmpty() && text.isNotBlank()) voiceBaseText = text
                                    voiceTargetIsDialog = false
                                    voiceDialogText = voiceBaseText
                                    syncVoiceConfirmButtonsVisible()
                                    println("[voice] retry finish (dialog) base='$voiceBaseText' → dialog text='$voiceDialogText'")
                                }
                            }
                            "volume" -> voiceVolume = data?.optDouble("volume", 0.0)?.toFloat() ?: 0f
                            "error" -> {
                                isVoiceListening = false
                                isVoiceLoading = false
                                voiceVolume = 0f
                                // Errors count as completed, so the confirm buttons return if the
                                // dialog text already holds earlier results.
                                voiceRecognitionCompleted = true
                                voiceTargetIsDialog = false
                                syncVoiceConfirmButtonsVisible()
                                val errMsg = data?.optString("message", "") ?: "语音识别失败"
                                bridge.showAlert(
                                    "麦克风权限未开启",
                                    errMsg,
                                    "取消",
                                    "去设置",
                                    { result ->
                                        val resultJson = parseBridgeJson(result)
                                        val index = resultJson?.optInt("index", -1) ?: -1
                                        if (index == 1) bridge.openAppSettings()
                                    }
                                )
                            }
                            "slice" -> {
                                if (voiceCancelled) {
                                    println("[voice] retry slice ignored (cancelled)")
                                } else {
                                    voiceDialogText = voiceBaseText + text
                                    println("[voice] retry slice (dialog) text='$text' dialog='$voiceDialogText'")
                                }
                            }
                            "segment" -> {
                                if (voiceCancelled) {
                                    println("[voice] retry segment ignored (cancelled)")
                                } else {
                                    voiceBaseText += text
                                    voiceDialogText = voiceBaseText
                                    println("[voice] retry segment (dialog) text='$text' base='$voiceBaseText'")
                                }
                            }
                        }
                    }
                    // Returning here skips the failure branch below, which runs only when
                    // credentials were missing or lacked an app id or token.
                    return@launch
                }

            println("[voice] retry ASR temp credentials unavailable, abort")
            isVoiceListening = false
            isVoiceLoading = false
            voiceRecognitionCompleted = true
            bridge.toast("语音服务暂不可用，请稍后重试")
        }
    }

    // Inserts the dialog text between the two cursor halves and writes the result to the prompt text area.
    fun insertVoiceDialogTextAtCursor(textBeforeCursor: String, textAfterCursor: String, targetCursor: Int) {
        // Empty dialog text just closes the dialog. Example: before 'ab', after 'cd', dialog 'XY'
        // gives 'abXYcd' with the cursor at the caller's targetCursor.
        if (voiceDialogText.isEmpty()) {
            showVoiceDialog = false
            voiceDialogText = ""
            return
        }

        val voiceText = voiceDialogText
        val newText = textBeforeCursor + voiceText + textAfterCursor
        val newCursor = targetCursor
        println("[voice] dialog confirm: insert '$voiceText' at cursor → newText='$newText' newCursor=$newCursor")

        val newState = com.tencent.kuikly.core.views.TextInputState(
            text = newText,
            selectionStart = newCursor,
            selectionEnd = newCursor
        )

        // The composed state runs through the normal input path so structured prompts and the
        // length limit apply; a null result means the composed state is pushed unchanged.
        val sanitized = handlePromptInputStateChange(newState)
            ?: newState

        (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(sanitized)

        showVoiceDialog = false
        voiceDialogText = ""
        voiceInsertPosition = null
        voiceDialogSavedCursor = 0
        voiceDialogSavedDisplayText = ""
        voiceOriginalPrefix = ""
        voiceOriginalSuffix = ""
        voiceLastSetText = ""
        voicePreStartTextSnapshot = ""
        voiceWasStructuredMode = false
    }

    /**
     * Nine-grid wins over poster and may switch to the source that option needs; with neither
     * saved the text becomes a plain prompt with a new audit.
     */
    private fun restoreStructuredPromptAfterVoice(value: String, prefixVisibleBeforeVoice: Boolean) {
        println("[PromptChange] restoreStructuredPromptAfterVoice: nineGrid='$voiceSavedNineGridId' poster='$voiceSavedPosterStyleTitle' text='$value' prefixVisible=$prefixVisibleBeforeVoice")
        if (voiceSavedNineGridId.isNotEmpty()) {
            val targetSource = skillViewModel.targetSourceForNineGridOption(voiceSavedNineGridId, currentSource)
            if (targetSource != currentSource) currentSource = targetSource
            applyStructuredPrompt(skillViewModel.applyNineGridPayload(voiceSavedNineGridId, targetSource, value, prefixVisibleBeforeVoice))
        } else if (voiceSavedPosterStyleTitle.isNotEmpty()) {
            applyStructuredPrompt(skillViewModel.applyPosterPayload(voiceSavedPosterStyleTitle, currentSource, value, prefixVisibleBeforeVoice))
        } else {
            promptText = value
            notifyPromptChanged()
            scheduleTextAudit()
        }
    }

    /**
     * Example: saved prefix 'P:' and original text 'P:abc' already start with it, so the display
     * stays; original 'abc' gets 'P:' put back in front.
     */
    private fun buildVoiceDisplayText(body: String = ""): String {
        val display = voiceOriginalPrefix + voiceBaseText + body + voiceOriginalSuffix
        return if (voiceWasStructuredMode && voiceSavedDisplayPrefix.isNotEmpty()) {
            // 原文不以 prefix 开头时补回，避免丢 prompt
            val originalBeforeBody = voiceOriginalPrefix + voiceOriginalSuffix
            if (originalBeforeBody.startsWith(voiceSavedDisplayPrefix)) display
            else voiceSavedDisplayPrefix + display
        } else display
    }

    /**
     * Shifts the cursor only when buildVoiceDisplayText added the prefix. Example: prefix 'P:'
     * added back, original prefix length 3 and recognized length 2 gives 3 + 2 + 2 = 7.
     */
    private fun voiceCursorEnd(extraOffset: Int = 0): Int {
        val base = voiceOriginalPrefix.length + voiceBaseText.length + extraOffset
        return if (voiceWasStructuredMode && voiceSavedDisplayPrefix.isNotEmpty()) {
            // buildVoiceDisplayText 只在 prefix 缺失时补回，光标补偿也需对齐
            val originalBeforeBody = voiceOriginalPrefix + voiceOriginalSuffix
            val adjustedBase = if (originalBeforeBody.startsWith(voiceSavedDisplayPrefix)) base
            else base + voiceSavedDisplayPrefix.length
            adjustedBase
        } else base
    }

    /**
     * A blank prompt only toasts; otherwise each new request starts a session and clears the
     * previous result before the request runs.
     */
    fun onAiPolishClick() {
        if (promptText.trim().isBlank()) {
            bridge.toast("请输入文案内容")
            return
        }
        // Same prompt as the last request: reopen the popup instead of polishing again
        if (promptText == lastPolishPrompt && aiPolishLoading) {
            openAiPolishPopup()
            return
        }
        if (promptText == lastPolishPrompt && aiPolishResultPrompt.isNotBlank()) {
            openAiPolishPopup()
            return
        }
        // runAiPolishClick and its polling receive this id and stop updating once a newer session
        // starts.
        val sessionId = ++polishSessionId
        lastPolishPrompt = promptText
        aiPolishLoading = true
        aiPolishFailed = false
        aiPolishResultTitle = ""
        aiPolishResultPrompt = ""
        aiPolishTextRenderHeight = 0f
        polishPanelRenderKey = 0
        // A zero-delay timer lets the state resets above take effect before the request coroutine
        // starts.
        setTimeout(pager.pagerId, 0) {
            pager.lifecycleScope.launch { runAiPolishClick(sessionId) }
        }
    }

    /**
     * Each poll waits 3000 ms and quits without action if a newer polish session began in the
     * meantime.
     */
    internal fun startPolishPoll(sessionId: Int, workflowId: String, runId: String, attempt: Int = 0) {
        setTimeout(pager.pagerId, 3000) {
            if (sessionId != polishSessionId) return@setTimeout
            pager.lifecycleScope.launch {
                runStartPolishPoll(sessionId, workflowId, runId, attempt)
            }
        }
    }

    /**
     * Ignored while a request is in flight; otherwise starts a new session, resets the result and
     * animates the panel height before requesting.
     */
    fun retryAiPolish() {
        if (aiPolishLoading) return
        polishSessionId++
        aiPolishLoading = true
        aiPolishFailed = false
        aiPolishResultTitle = ""
        aiPolishResultPrompt = ""
        aiPolishTextRenderHeight = 0f
        polishPanelRenderKey = 0
        (pager as? GenerationPage)?.animatePolishPanelHeight()
        val sessionId = polishSessionId
        setTimeout(pager.pagerId, 0) {
            pager.lifecycleScope.launch { runRetryAiPolish(sessionId) }
        }
    }

    fun applyAiPolishPrompt() {
        if (aiPolishResultPrompt.isNullOrBlank()) return
        println("[PromptChange] applyAiPolishPrompt: polished='$aiPolishResultPrompt'")
        // Clearing lastPolishPrompt makes the next click request a new polish even for the same
        // text.
        lastPolishPrompt = ""

        val polished = aiPolishResultPrompt.orEmpty()
        aiPolishResultTitle = ""
        aiPolishResultPrompt = ""
        aiPolishTextRenderHeight = 0f
        // With a skill selected the polished text becomes the body with the cursor at its end;
        // without one it enters through the normal input path, and the popup closes on the next
        // timer tick.
        if (skillViewModel.structuredPrompt.selectedSkillId != null) {
            applyStructuredPrompt(
                skillViewModel.updateUserBody(
                    polished,
                    polished.length,
                    polished.length,
                    promptLengthLimit()
                )
            )
            if (skillViewModel.consumePromptTextTruncated()) showPromptLengthExceededToast()
        } else {
            handlePromptInputStateChange(
                TextInputState(
                    polished,
                    polished.length,
                    polished.length
                )
            )
        }
        setTimeout(pager.pagerId, 0) { dismissSkillPopup() }
    }

    fun dismissSkillPopup() {
        skillViewModel.dismissPopup()
        skillPopupMode = skillViewModel.popupMode
    }

    /**
     * Nine-grid state before the change lets the resolution return to default; templateId is
     * cleared so the request carries no task_tag.
     */
    fun applyDefaultPosterSkill() {
        val previousResolutionLocked = isNineGridGenerationActive()
        clearPayloadSkillState()
        pageData = pageData.copy(templateId = "")
        applyStructuredPrompt(skillViewModel.applyDefaultPosterTemplate(currentSource), previousResolutionLocked)
    }

    /**
     * Source is switched without syncing the prompt, then the nine-grid prompt built for the
     * target source is applied.
     */
    fun selectNineGridSkill(id: String) {
        val previousResolutionLocked = isNineGridGenerationActive()
        clearPayloadSkillState()
        pageData = pageData.copy(templateId = "")
        val targetSource = skillViewModel.targetSourceForNineGridOption(id, currentSource)
        val prompt = skillViewModel.applyNineGridOption(
            id = id,
            targetSourceMode = targetSource,
        )
        if (targetSource != currentSource) {
            changeSource(targetSource, syncPrompt = false)
        }
        applyStructuredPrompt(prompt, previousResolutionLocked)
    }

    fun openPosterStylePickerFromToken() {
        skillViewModel.openPosterStylePickerFromToken()
        skillPopupMode = skillViewModel.popupMode
    }

    fun selectPosterStyle(id: String) {
        val previousResolutionLocked = isNineGridGenerationActive()
        clearPayloadSkillState()
        pageData = pageData.copy(templateId = "")
        applyStructuredPrompt(skillViewModel.selectPosterStyle(id), previousResolutionLocked)
    }

    /**
     * Entry point for every input change. Returns a state to push back to the native input, or
     * null when the native text is already right; plain mode truncates and audits, structured mode
     * filters echoes and rebuilds through the skill view model.
     */
    fun handlePromptInputStateChange(state: TextInputState): TextInputState? {
        println(
            "[PromptChange] handlePromptInputStateChange: text='${state.text}' sel=(${state.selectionStart},${state.selectionEnd}) isVoiceListening=$isVoiceListening voiceLastSet='$voiceLastSetText' plain=$plainPromptInputMode structured=${skillViewModel.structuredPrompt.selectedSkillId}"
        )
        if (suppressStructuredPromptRecovery) {
            println("[PromptChange] handlePromptInputStateChange: SKIP (suppressStructuredPromptRecovery)")
            return null
        }
        val previousResolutionLocked = isNineGridGenerationActive()
        val sanitizedState = skillViewModel.sanitizePromptInputState(state)
        if (plainPromptInputMode) {
            val (text, truncated) = limitPromptText(sanitizedState.text)
            if (truncated) showPromptLengthExceededToast()
            val changed = text != promptText
            promptText = text
            notifyPromptChanged()
            syncResolutionForNineGridMode(previousResolutionLocked)
            if (changed) scheduleTextAudit()
            // Example: pasting 520 characters keeps 500 and returns a state with the cursor at
            // 500; text within the limit returns null.
            return TextInputState(text, text.length, text.length).takeIf { text != state.text }
        }
        val structuredPrompt = skillViewModel.structuredPrompt
        // Echoes of text this class pushed are accepted without rebuilding, which stops native
        // input and structured state from feeding each other.
        if (structuredPrompt.selectedSkillId != null && isPromptInputNativeEcho(sanitizedState, structuredPrompt)) {
            return sanitizedState.takeIf { it != state }
        }
        val promptState = if (structuredPrompt.selectedSkillId != null) {
            skillViewModel.clampPromptSelection(sanitizedState)
        } else {
            sanitizedState
        }
        // With a selected skill the change goes through deleteAtomicPrefixIfNeeded against the
        // previous prompt; without one it goes through updateUserBody; both get the same length
        // limit.
        val updatedPrompt = if (structuredPrompt.selectedSkillId != null) {
            skillViewModel.deleteAtomicPrefixIfNeeded(
                previousState = structuredPrompt,
                nextDisplayText = promptState.text,
                cursorStart = promptState.selectionStart,
                cursorEnd = promptState.selectionEnd,
                maxPromptLength = promptLengthLimit(),
            )
        } else {
            skillViewModel.updateUserBody(
                displayText = promptState.text,
                cursorStart = promptState.selectionStart,
                cursorEnd = promptState.selectionEnd,
                maxPromptLength = promptLengthLimit(),
            )
        }
        // The truncation flag is consumed before applying, and the toast shows after the new
        // prompt is in place.
        val truncated = skillViewModel.consumePromptTextTruncated()
        applyStructuredPrompt(updatedPrompt, previousResolutionLocked)
        if (truncated) showPromptLengthExceededToast()
        return correctedPromptInputState(state, updatedPrompt.textInputState, updatedPrompt.promptLength())
    }

    fun onPromptLengthBeyondLimit() {
        showPromptLengthExceededToast()
    }

    /**
     * No toast for unlimited entries, and at most one within each 2000 ms window.
     */
    private fun showPromptLengthExceededToast() {
        if (promptLengthLimit() == null) return
        if (promptLengthToastLocked) return
        promptLengthToastLocked = true
        bridge.toast("最多可以输入500字")
        setTimeout(pager.pagerId, 2000) {
            promptLengthToastLocked = false
        }
    }

    /**
     * Null when the native state matches, or when the text length matches and the prompt is still
     * under the limit; otherwise the logical state replaces it. Example: native 505 characters
     * against logical 500 returns the logical state.
     */
    private fun correctedPromptInputState(
        current: TextInputState,
        logical: TextInputState,
        logicalLength: Int,
    ): TextInputState? {
        if (
            current.text == logical.text &&
            current.selectionStart == logical.selectionStart &&
            current.selectionEnd == logical.selectionEnd
        ) return null
        val limit = promptLengthLimit()
        if (
            current.text.length == logical.text.length &&
            (limit == null || logicalLength < limit)
        ) return null
        return logical
    }

    /**
     * Checks run in order: a queued echo is consumed, then a body hint echo, then an exact match
     * with the structured state, then text equal to the raw prompt but not the display text.
     */
    private fun isPromptInputNativeEcho(current: TextInputState, prompt: GenerationStructuredPrompt): Boolean {
        if (consumePendingPromptInputEchoText(current.text)) return true
        if (prompt.isBodyHintNativeEcho(current.text)) return true
        if (
            current.text == prompt.textInputState.text &&
            current.selectionStart == prompt.textInputState.selectionStart &&
            current.selectionEnd == prompt.textInputState.selectionEnd
        ) {
            return true
        }
        return current.text == promptText && current.text != prompt.displayText
    }

    /**
     * Plain mode, and a structured state with blank text, both show promptText with the cursor at
     * the end.
     */
    fun promptInputState(): TextInputState {
        promptRenderVersion
        if (plainPromptInputMode) {
            val text = promptText ?: ""
            return TextInputState(
                text = text,
                selectionStart = text.length,
                selectionEnd = text.length,
            )
        }
        val skillState = skillViewModel.promptInputState()
        if (skillState.text.isNullOrBlank() && !promptText.isNullOrBlank()) {
            val text = promptText ?: ""
            return TextInputState(
                text = text,
                selectionStart = text.length,
                selectionEnd = text.length,
            )
        }
        return skillState
    }

    /**
     * Falls back to promptText when the structured display is blank, matching promptInputState, so
     * the height estimate measures what is shown.
     */
    fun promptInputBodyMeasurementText(): String {
        promptRenderVersion
        if (plainPromptInputMode) return promptText ?: ""
        val structuredPrompt = skillViewModel.structuredPrompt
        if (structuredPrompt.displayText.isNullOrBlank() && !promptText.isNullOrBlank()) {
            return promptText ?: ""
        }
        return skillViewModel.promptInputBodyMeasurementText()
    }

    /**
     * Reads the render counter so width estimates refresh after each prompt change.
     */
    fun promptInlineTagsReservedWidth(): Float {
        promptRenderVersion
        return skillViewModel.promptInlineTagsReservedWidth()
    }

    /**
     * 仅在 [beginPromptInputEditing] 之后允许把状态回写给原生 InputView。
     */
    fun shouldSyncPromptInputStateToNative(): Boolean {
        return promptInputEditing
    }

    fun beginPromptInputEditing() {
        promptInputEditing = true
    }

    /**
     * Leaving the input stops recognition; the finish event still commits what was recognized.
     */
    fun endPromptInputEditing() {
        promptInputEditing = false
        // 文本框结束编辑 → 停止语音识别。
        if (isVoiceListening) {
            println("[voice] input editing ended → stopVoiceRecognition")
            stopVoiceRecognition()
        }
    }

    /**
     * Uses a single plain span whenever promptInputState shows promptText, so text and spans
     * always describe the same string.
     */
    fun promptInputSpans(): InputSpans {
        promptRenderVersion
        if (plainPromptInputMode) return plainPromptInputSpans()
        if (skillViewModel.structuredPrompt.displayText.isBlank() && !promptText.isNullOrBlank()) {
            return plainPromptInputSpans()
        }
        return skillViewModel.promptInputSpans()
    }

    private fun plainPromptInputSpans(): InputSpans {
        return InputSpans().addSpan(
            InputSpan().apply {
                text(promptText ?: "")
                fontSize(15f)
                lineHeight(generationPromptInputLineHeight())
                color(Color(0xEBFFFFFFL))
                fontWeightNormal()
            }
        )
    }

    /**
     * The first reference merges the explicit image with the payload's first one. Example: asset
     * 'a1', image 'u' and payload images v1, v2 give {a1, v1 type, u} then v2, de-duplicated by id
     * or url.
     */
    private fun artworkVideoDetailMakeSameReferences(): List<GenerationReferImage> {
        if (currentSource != 1) return emptyList()
        val hasExplicitSingleImage = uploadedAssetId.isNotBlank() || imageSource.isNotBlank()
        if (!hasExplicitSingleImage) return emptyList()
        val sourceRefs = lastPayload?.variableImages
            ?.takeIf { it.isNotEmpty() }
            ?: lastPayload?.referImages?.takeIf { it.isNotEmpty() }
            ?: lastPayload?.resourceUrl?.takeIf { it.isNotBlank() }
                ?.let { listOf(GenerationReferImage(url = it)) }
            ?: emptyList()
        val first = sourceRefs.firstOrNull()
        val result = mutableListOf<GenerationReferImage>()
        result.add(
            GenerationReferImage(
                resourceId = uploadedAssetId.ifBlank { first?.resourceId.orEmpty() },
                resourceType = first?.resourceType?.ifBlank { "RESOURCE_TYPE_ASSET" } ?: "RESOURCE_TYPE_ASSET",
                rawResourceType = first?.rawResourceType ?: first?.resourceType?.ifBlank { "RESOURCE_TYPE_ASSET" } ?: "RESOURCE_TYPE_ASSET",
                url = imageSource.ifBlank { first?.url.orEmpty() },
            )
        )
        sourceRefs.drop(1).forEach { ref ->
            if (ref.resourceId.isNotBlank() || ref.url.isNotBlank()) result.add(ref)
        }
        return result
            .distinctBy { it.resourceId.ifBlank { it.url } }
    }

    /**
     * Reads the render counter so button state follows prompt changes; plain mode never counts as
     * structured.
     */
    fun hasStructuredPromptActive(): Boolean {
        promptRenderVersion
        if (plainPromptInputMode) return false
        return skillViewModel.structuredPrompt.selectedSkillId != null
    }

    /**
     * Structured prompts ask the skill view model whether anything clearable remains; otherwise
     * any non-blank prompt shows the button.
     */
    fun shouldShowPromptClearButton(): Boolean {
        promptRenderVersion
        if (plainPromptInputMode) return !promptText.orEmpty().trim().isBlank()
        return if (skillViewModel.structuredPrompt.selectedSkillId != null) {
            skillViewModel.hasClearableText()
        } else {
            !promptText.orEmpty().trim().isBlank()
        }
    }

    /**
     * Structured prompts keep their tags and lose only user text; otherwise the skill state resets
     * and promptText empties, scheduling an audit (which sets FAIL) only if there was text.
     */
    fun clearPromptText(): TextInputState {
        if (!plainPromptInputMode && skillViewModel.structuredPrompt.selectedSkillId != null) {
            val prompt = skillViewModel.clearTextKeepingTags()
            applyStructuredPrompt(prompt)
            return prompt.textInputState
        }
        skillViewModel.clear(currentSource)
        skillPopupMode = skillViewModel.popupMode
        lastStructuredPromptDisplayText = ""
        if ((promptText?.length ?: 0) > 0) {
            promptText = ""
            notifyPromptChanged()
            scheduleTextAudit()
        }
        return TextInputState("")
    }

    /**
     * Nine-grid ignores the requested code and keeps the square option.
     */
    fun selectResolution(code: String) {
        if (isNineGridGenerationActive()) {
            selectOneToOneResolution()
            return
        }
        selectedResolutionCode = code
    }

    fun selectedResolutionCodeForDisplay(): String {
        promptRenderVersion
        return selectedResolution()?.code.orEmpty()
    }

    /**
     * In nine-grid mode only square codes stay selectable.
     */
    fun isResolutionOptionLocked(code: String): Boolean {
        promptRenderVersion
        return isNineGridGenerationActive() && !isOneToOneResolutionCode(code)
    }

    fun removeReferImage() {
        clearEntryReferenceImage()
        clearReferImageState()
    }

    /**
     * Bumping the session marks any upload still in flight as outdated before the image state is
     * cleared.
     */
    fun cancelImageUpload() {
        uploadSessionId += 1
        isUploadingImage = false
        clearReferImageState()
        busyMessage = ""
    }

    /**
     * Counts as a reference when any image source in the payload is present, including a non-blank
     * source image url.
     */
    private fun GenerationPayloadInfo.hasReferenceAsset(): Boolean {
        println("[morgan]GenerationPayloadInfo.hasReferenceAsset():$variableImages,${referImages},$resourceUrl,$sourceImageUrls")
        return variableImages.isNotEmpty() ||
                referImages.isNotEmpty() ||
                resourceUrl.isNotBlank() ||
                sourceImageUrls?.any { it.isNotBlank() } == true
    }

    /**
     * Keeps a valid existing choice and replaces it only when empty or missing from the loaded
     * list.
     */
    private fun pickDefaultResolution() {
        if (isNineGridGenerationActive()) {
            selectOneToOneResolution()
            return
        }
        // Nine-grid was handled above, so this check never keeps a non-square code in nine-grid
        // mode.
        if (selectedResolutionCode.isNotBlank() && resolutions.any { it.code == selectedResolutionCode }) {
            return
        }
        selectDefaultResolution()
    }

    /**
     * Width and height select 'WxH' only if that code is loaded, e.g. 1024 and 768 select
     * '1024x768'; otherwise the earlier choice stays.
     */
    private fun syncResolutionWithPayload(payloadInfo: GenerationPayloadInfo) {
        if (isNineGridPayload(payloadInfo) || isNineGridGenerationActive()) {
            selectOneToOneResolution()
            return
        }
        val width = payloadInfo.targetWidth
        val height = payloadInfo.targetHeight
        if (width == null || height == null) return
        val resolutionCode = "${width}x${height}"
        if (resolutions.any { it.code == resolutionCode }) {
            selectedResolutionCode = resolutionCode
        }
    }

    /**
     * FAIL rather than LOADING, so canGenerate stays false for source 1 until a new image passes
     * its audit.
     */
    private fun clearReferImageState() {
        imageSource = ""
        uploadedAssetId = ""
        imageAuditStatus = GenerationAuditStatus.FAIL
    }

    /**
     * Counts only while not removed and with an id or url present.
     */
    private fun hasEntryReferenceImage(): Boolean {
        val referenceImage = entryReferenceImage ?: return false
        return !entryReferenceRemoved &&
            (referenceImage.resourceId.isNotBlank() ||
            referenceImage.url.isNotBlank())
    }

    private fun clearEntryReferenceImage() {
        entryReferenceRemoved = true
        entryReferenceImage = null
    }

    private fun shouldKeepArtworkVideoDetailMakeSameImageState(): Boolean {
        return isInspirationMakeSameEntry() && currentTaskType == 49
    }

    /**
     * Skips when an asset already passed, or the same url is already auditing, so repeated calls
     * do not start duplicate bindings.
     */
    private fun restoreEntryReferenceImageIfNeeded() {
        // Source 1 is the creation mode that needs a reference image
        if (currentSource != 1) return
        if (!hasEntryReferenceImage()) return
        if (uploadedAssetId.isNotBlank() &&
            imageAuditStatus == GenerationAuditStatus.SUCCESS
        ) {
            return
        }
        val refer = entryReferenceImage ?: return
        if (imageAuditStatus == GenerationAuditStatus.AUDITING &&
            (refer.url.isBlank() || imageSource == refer.url)
        ) {
            return
        }
        imageSource = refer.url
        imageAuditStatus = GenerationAuditStatus.AUDITING
        pager.lifecycleScope.launch {
            bindReferImage(refer)
        }
    }

    /**
     * Blank picker results are ignored; otherwise the picked source goes through
     * uploadPickedImage.
     */
    fun pickFromAlbum() {
        bridge.imagePicker(1) { response ->
            val source = extractImagePickerSource(response)
            if (source.isBlank()) return@imagePicker
            uploadPickedImage(source)
        }
    }

    fun pickFromCamera() {
        bridge.imagePicker(2) { response ->
            val source = extractImagePickerSource(response)
            if (source.isBlank()) return@imagePicker
            uploadPickedImage(source)
        }
    }

    /**
     * Re-checks busy state, applies the latest native input, validates prompt and audits, then
     * creates the task in a coroutine and opens the result page on success.
     */
    fun submitGenerate(promptInputState: TextInputState? = null) {
        if (isLoading || isSubmitting || isUploadingImage) {
            return
        }
        val previousPrompt = promptText
        promptInputState?.let { handlePromptInputStateChange(it) }
        // A prompt changed by this call skips the stale audit checks below and is audited inline
        // before the task is created.
        val promptChanged = promptInputState != null && promptText != previousPrompt
        val auditPrompt = shouldAuditPromptForGeneration()
        if (!isPromptReadyForGeneration()) {
            bridge.toast("请输入内容")
            return
        }
        // By operator precedence this blocks when the image audit is pending, or when an unchanged
        // prompt with text is still being audited.
        if (!promptChanged && auditPrompt && textAuditStatus == GenerationAuditStatus.AUDITING ||
            imageAuditStatus == GenerationAuditStatus.AUDITING
        ) {
            bridge.toast("内容审核中，请稍后再试")
            return
        }
        if (!promptChanged && auditPrompt && textAuditStatus != GenerationAuditStatus.SUCCESS) {
            bridge.toast("文本内容未通过审核")
            return
        }
        // Source 1 needs an asset id, or an image source for the user's own asset, plus a passed
        // image audit.
        if (currentSource == 1 &&
            ((uploadedAssetId.isBlank() && !(usesDirectMakeSameReference() && imageSource.isNotBlank())) ||
                imageAuditStatus != GenerationAuditStatus.SUCCESS)
        ) {
            bridge.toast("请先选择参考图片")
            return
        }
        pager.lifecycleScope.launch {
            isSubmitting = true
            busyMessage = if (currentTaskType == 49) "视频生成中" else "图片生成中"
            // The inline audit result also updates textAuditStatus, so a failure here leaves the
            // button disabled afterwards.
            if (promptChanged && auditPrompt) {
                val audit = repository.startTextAudit(promptText, currentTaskType)
                textAuditStatus = audit.status
                if (audit.status != GenerationAuditStatus.SUCCESS) {
                    isSubmitting = false
                    busyMessage = ""
                    bridge.toast(audit.message.ifBlank { "文本内容未通过审核" })
                    return@launch
                }
            }
            // The result page's task type is read back from the built request, which make-same
            // builders may fill with a raw or string value.
            val request = buildGenerationRequest()
            val result = repository.createTask(request)
            val taskTypeForResult = requestTaskTypeForResult(request)
            isSubmitting = false
            busyMessage = ""
            if (result.success && result.taskId.isNotBlank()) {
                notify.postNotify(
                    "miravik_asset_home_navigate",
                    buildCreatedAssetHomeNavigationPayload(),
                )
                router.openPage(
                    "creation_result_page",
                    JSONObject().apply {
                        put("taskId", result.taskId)
                        put("taskType", taskTypeForResult)
                        put("generationParamsJson", request.optJSONObject("payload_info")?.toString().orEmpty())
                        resultTitleSuffix()?.let { put("generationTitleSuffix", it) }
                        selectedTargetSize()?.let { (width, height) ->
                            put("initialTargetWidth", width)
                            put("initialTargetHeight", height)
                        }
                    },
                )
            } else if (result.errorCode == 1000463) {
                // This error code switches from the account sheet to the creation limit sheet
                // instead of showing a toast.
                showAccountSheet = false
                showCreationExperienceLimitSheet = true
            } else {
                bridge.toast(result.message.ifBlank { "生成失败，请稍后重试" })
            }
        }
    }

    /**
     * Empty arrays are skipped so a later candidate can supply the values.
     */
    private fun firstPayloadArray(items: List<JSONObject>, key: String): JSONArray? =
        items.asSequence()
            .mapNotNull { obj -> obj.optJSONArray(key)?.takeIf { it.length() > 0 } }
            .firstOrNull()

    /**
     * Uses the first candidate whose 'variable' object yields at least one image.
     */
    private fun parseVariableImages(items: List<JSONObject>): List<GenerationReferImage> =
        items.firstNotNullOfOrNull { item ->
            item.optJSONObject("variable")?.let { parseVariableImages(it) }?.takeIf { it.isNotEmpty() }
        }.orEmpty()

    /**
     * Example: root task_type '' and payload_info task_type 49 returns 49; values that print as
     * blank are skipped.
     */
    private fun payloadAnyByKey(items: List<JSONObject>, key: String): Any? {
        for (item in items) {
            val value = item.opt(key)
            if (value != null && value.toString().isNotBlank()) {
                return value
            }
        }
        return null
    }

    /**
     * Candidates form the outer loop, so the first object with any positive key wins. Example:
     * root height 512 with payload_info target_height 1024 returns 512.
     */
    private fun payloadIntByKeys(items: List<JSONObject>, vararg keys: String): Int? {
        for (item in items) {
            for (key in keys) {
                val value = item.optInt(key, 0)
                if (value > 0) {
                    return value
                }
            }
        }
        return null
    }

    /**
     * Returns the first non-blank value, trying all keys in each candidate before moving on.
     */
    private fun payloadStringByKeys(items: List<JSONObject>, vararg keys: String): String {
        for (item in items) {
            val value = payloadStringByKeys(item, *keys)
            if (value.isNotBlank()) {
                return value
            }
        }
        return ""
    }

    /**
     * Keys run custom_image_1, custom_image_2 and on, matching the tokens
     * artworkVideoDetailMakeSamePrompt writes; blank url or id fields are left out.
     */
    private fun artworkVideoDetailMakeSameVariables(images: List<GenerationReferImage>): JSONObject = JSONObject().apply {
        images.forEachIndexed { index, image ->
            put(
                "custom_image_${index + 1}",
                JSONObject().apply {
                    image.url.takeIf { it.isNotBlank() }?.let { put("url", it) }
                    put("attribute", 3)
                    image.resourceId.takeIf { it.isNotBlank() }?.let { put("resource_id", it) }
                    put("resource_type", rawResourceTypeForRequest(image))
                },
            )
        }
    }

    /**
     * Loads configuration in sequence, then applies the entry payload or, without one, the
     * server's initial data; the entry image and the nine-grid square size are applied last
     * because payload handling can change source and mode.
     */
    private fun loadData() {
        isLoading = true
        busyMessage = "加载创作配置中"
        pager.lifecycleScope.launch {
            val resolutions = repository.loadResolutions()
            allTips = repository.loadTips()
            skillViewModel.updatePosterStyles(repository.loadPosterStyles())
            this@GenerationPageViewModel.resolutions.clear()
            this@GenerationPageViewModel.resolutions.addAll(resolutions)
            pickDefaultResolution()
            refreshTips(false)
            // 解析payload提取任务类型和子类型
            val payload = parsePayload(pageData.payloadJson)
            // An entry payload skips the initial-data request; its task values win over the page
            // data's.
            if (payload != null) {
                val effectiveTaskType = payload.taskType ?: pageData.taskType
                val effectiveSubType = payload.taskSubType ?: pageData.subTaskType
                applyInitialData(payload, effectiveTaskType, effectiveSubType)
            } else {
                val data = repository.loadInitialData(pageData.creationType, pageData.itemId)
                applyInitialData(data?.payload, data?.taskType ?: pageData.taskType, data?.taskSubType ?: pageData.subTaskType)
            }
            restoreEntryReferenceImageIfNeeded()
            enforceOneToOneResolutionForNineGrid()
            isLoading = false
            busyMessage = ""
        }
    }

    /**
     * Sub task constants used by normalizeImageSubTaskType and the payload checks; the
     * POSTER_SOURCE values double as the general text and image source values.
     */
    companion object {
        private const val POSTER_SOURCE_TEXT = 0
        private const val POSTER_SOURCE_IMAGE = 1
        private const val DEFAULT_IMAGE_SUB_TYPE = 95
        private const val TEXT_IMAGE_SUB_TYPE = 96
        private const val IMAGE_TO_TEXT_SUB_TYPE = 97
        private const val VIDEO_TO_TEXT_SUB_TYPE = 98
        private const val ORIGINAL_REFERENCE_IMAGE_SUB_TYPE = 100
        private const val GENERATE_NINE_GRID_SUB_TYPE = 119
        private const val GENERATE_POSTER_SUB_TYPE_TEXT = 120
        private const val GENERATE_POSTER_SUB_TYPE_IMAGE = 121
        /**
         * startAssetReadyPoll fails at retry 10 or above, and each attempt after the first waits
         * 3000 ms.
         */
        private const val AUDIT_RETRY_LIMIT = 10
        private const val AUDIT_RETRY_DELAY = 3_000
        private const val MAX_PENDING_PROMPT_INPUT_ECHO_TEXTS = 8
    }

    /**
     * Without a payload, sub tasks 119, 120 and 121 apply the default nine-grid or poster skill
     * for the matching source; any other value only refreshes tips and audits.
     */
    private fun applyInitialData(payload: GenerationPayloadInfo?, taskType: Int, lastAction: Int) {
        if (taskType == 49) {
            currentTaskType = 49
        } else {
            currentTaskType = 48
        }
        currentSource = generationSourceForSubTask(lastAction)
        if (payload != null) {
            applyPayload(payload)
            return
        }
        when (lastAction) {
            119 -> applyDefaultNineGridSkill()
            120 -> applyDefaultPosterSkillForSource(POSTER_SOURCE_TEXT)
            121 -> applyDefaultPosterSkillForSource(POSTER_SOURCE_IMAGE)
            else -> {
                refreshTips(false)
                scheduleTextAudit()
            }
        }
    }

    /**
     * Uses the first nine-grid option; with none loaded it acts like a plain start.
     */
    private fun applyDefaultNineGridSkill() {
        val firstGroupId = skillViewModel.nineGridOptions.firstOrNull()?.id
        if (firstGroupId == null) {
            refreshTips(false)
            scheduleTextAudit()
            return
        }
        selectNineGridSkill(firstGroupId)
    }

    /**
     * Sets the source before applying the poster template, because applyDefaultPosterTemplate
     * builds for the current source.
     */
    private fun applyDefaultPosterSkillForSource(source: Int) {
        currentSource = if (source == POSTER_SOURCE_IMAGE) POSTER_SOURCE_IMAGE else POSTER_SOURCE_TEXT
        refreshTips(false)
        applyDefaultPosterSkill()
    }

    /**
     * Task state is set first because the skill prompt, resolution, tips and image binding all
     * depend on task type and source.
     */
    private fun applyPayload(payload: GenerationPayloadInfo) {
        lastPayload = payload
        syncTaskStateWithPayload(payload)
        applySkillPromptFromPayload(payload)
        syncResolutionWithPayload(payload)
        enforceOneToOneResolutionForNineGrid()
        refreshTips(false)
        val referImage = payloadPreviewReferImage(payload)
        if (referImage != null) {
            imageSource = referImage.url
            imageAuditStatus = GenerationAuditStatus.AUDITING
            pager.lifecycleScope.launch {
                bindReferImage(referImage)
            }
        } else if (hasEntryReferenceImage()) {
            restoreEntryReferenceImageIfNeeded()
        } else {
            clearReferImageState()
        }
        scheduleTextAudit()
    }

    private fun applySkillPromptFromPayload(payload: GenerationPayloadInfo) {
        val isNineGridPayload = isNineGridPayload(payload)
        val isPosterPayload = isPosterPayload(payload)
        when {
            isNineGridPayload -> {
                // Defaults to 'shop-nine-grid' when the payload marked nine-grid only through its
                // sub task.
                payloadNineGridType = payload.nineGridType.ifBlank { "shop-nine-grid" }
                payloadPosterPromptActive = false
                payloadPosterStyleTitle = ""
                plainPromptInputMode = false
                applyStructuredPrompt(
                    skillViewModel.applyNineGridPayload(
                        payloadNineGridType,
                        currentSource,
                        payload.prompt
                    )
                )
                selectOneToOneResolution()
            }

            isPosterPayload -> {
                payloadNineGridType = ""
                payloadPosterPromptActive = true
                payloadPosterStyleTitle = payload.posterStyle
                plainPromptInputMode = false
                applyStructuredPrompt(
                    skillViewModel.applyPosterPayload(
                        payloadPosterStyleTitle,
                        currentSource,
                        payload.prompt
                    )
                )
            }

            else -> {
                clearPayloadSkillState()
                skillViewModel.clear(currentSource)
                skillPopupMode = skillViewModel.popupMode
                // A blank payload prompt leaves promptText as it was.
                if (payload.prompt.isNotBlank()) {
                    val promptResult = limitPromptText(payload.prompt)
                    promptText = promptResult.first
                    println("[PromptChange] applyPayload: plainPrompt text='$promptText'")
                }
                notifyPromptChanged()
            }
        }
    }

    private fun clearPayloadSkillState() {
        plainPromptInputMode = false
        payloadNineGridType = ""
        payloadPosterPromptActive = false
        payloadPosterStyleTitle = ""
    }

    /**
     * Either payload state or the skill view model can turn nine-grid on.
     */
    private fun isNineGridGenerationActive(): Boolean =
        payloadNineGridType.isNotBlank() || skillViewModel.isNineGridPromptActive()

    private fun isPosterGenerationActive(): Boolean =
        payloadPosterPromptActive || skillViewModel.isPosterPromptActive()

    private fun selectedNineGridTypeForRequest(): String =
        payloadNineGridType.ifBlank { skillViewModel.selectedNineGridType() }

    /**
     * Prompt-optional nine-grid types can generate with an empty prompt;
     * isPromptReadyForGeneration relies on this.
     */
    private fun isPromptOptionalNineGridGenerationActive(): Boolean =
        isNineGridGenerationActive() && skillViewModel.isPromptOptionalNineGridType(selectedNineGridTypeForRequest())

    private fun shouldAuditPromptForGeneration(): Boolean =
        promptText.trim().isNotBlank()

    private fun isPromptReadyForGeneration(): Boolean =
        shouldAuditPromptForGeneration() || isPromptOptionalNineGridGenerationActive()

    private fun selectedPosterStyleTitleForRequest(): String =
        payloadPosterStyleTitle.ifBlank { skillViewModel.selectedPosterStyleTitle() }

    /**
     * Queues the current prompt and last display text as possible native echoes before replacing
     * them, stores the truncated raw prompt, and audits only when it changed.
     */
    private fun applyStructuredPrompt(
        structuredPrompt: GenerationStructuredPrompt,
        isNineGrid: Boolean = isNineGridGenerationActive()
    ) {
        println(
            "[PromptChange] applyStructuredPrompt: displayText='${structuredPrompt.displayText}' rawPrompt='${structuredPrompt.rawPrompt}' textInputState='${structuredPrompt.textInputState.text}' nineGrid=$isNineGrid skillId=${structuredPrompt.selectedSkillId}"
        )
        enqueuePendingPromptInputEchoText(promptText)
        enqueuePendingPromptInputEchoText(lastStructuredPromptDisplayText)
        val promptResult = limitPromptText(structuredPrompt.rawPrompt)
        val isSamePrompt = promptResult.first == promptText
        promptText = promptResult.first
        skillPopupMode = skillViewModel.popupMode
        notifyPromptChanged()
        syncResolutionForNineGridMode(isNineGrid)
        if (!isSamePrompt) {
            scheduleTextAudit()
        }
        lastStructuredPromptDisplayText = structuredPrompt.displayText
    }

    /**
     * Every prompt change goes through here so reactive getters reading promptRenderVersion
     * refresh.
     */
    internal fun notifyPromptChanged() {
        promptRenderVersion += 1
    }

    // Keeps the most recent prompt texts, dropping the oldest beyond the limit.
    private fun enqueuePendingPromptInputEchoText(text: String) {
        if (text.isBlank()) {
            return
        }
        // Example: re-adding 'a' moves it to the end; a ninth distinct text drops the oldest.
        pendingPromptInputEchoTexts.remove(text)
        pendingPromptInputEchoTexts.add(text)
        while (pendingPromptInputEchoTexts.size > MAX_PENDING_PROMPT_INPUT_ECHO_TEXTS) {
            pendingPromptInputEchoTexts.removeAt(0)
        }
    }

    /**
     * Each queued text matches once and is removed; blank text never matches.
     */
    private fun consumePendingPromptInputEchoText(text: String): Boolean {
        if (text.isBlank()) {
            return false
        }
        val index = pendingPromptInputEchoTexts.indexOf(text)
        if (index < 0) {
            return false
        }
        pendingPromptInputEchoTexts.removeAt(index)
        return true
    }

    // Maps a sub task to its variant with or without a reference asset.
    private fun normalizeImageSubTaskType(subTaskType: Int, payload: GenerationPayloadInfo?): Int {
        val hasReference = payload != null && payload.hasReferenceAsset()
        // Example: DEFAULT_IMAGE_SUB_TYPE with a reference becomes TEXT_IMAGE_SUB_TYPE;
        // ORIGINAL_REFERENCE_IMAGE_SUB_TYPE without one becomes DEFAULT_IMAGE_SUB_TYPE; unknown
        // values become DEFAULT_IMAGE_SUB_TYPE.
        return when (subTaskType) {
            DEFAULT_IMAGE_SUB_TYPE -> if (hasReference) TEXT_IMAGE_SUB_TYPE else DEFAULT_IMAGE_SUB_TYPE
            TEXT_IMAGE_SUB_TYPE -> TEXT_IMAGE_SUB_TYPE
            IMAGE_TO_TEXT_SUB_TYPE,
            VIDEO_TO_TEXT_SUB_TYPE -> if (hasReference) VIDEO_TO_TEXT_SUB_TYPE else IMAGE_TO_TEXT_SUB_TYPE
            ORIGINAL_REFERENCE_IMAGE_SUB_TYPE -> if (hasReference) TEXT_IMAGE_SUB_TYPE else DEFAULT_IMAGE_SUB_TYPE
            GENERATE_NINE_GRID_SUB_TYPE,
            GENERATE_POSTER_SUB_TYPE_IMAGE -> subTaskType

            GENERATE_POSTER_SUB_TYPE_TEXT -> if (hasReference) GENERATE_POSTER_SUB_TYPE_IMAGE else GENERATE_POSTER_SUB_TYPE_TEXT
            else -> DEFAULT_IMAGE_SUB_TYPE
        }
    }

    /**
     * Nine-grid and poster checks run first; otherwise the payload sub task is normalized, or a
     * default is chosen from the task type and whether a reference exists.
     */
    private fun syncTaskStateWithPayload(payload: GenerationPayloadInfo) {
        val subTaskType = when {
            isNineGridPayload(payload) -> GENERATE_NINE_GRID_SUB_TYPE
            isPosterPayload(payload) -> posterPayloadSubTaskType(payload)
            payload.taskSubType != null -> normalizeImageSubTaskType(payload.taskSubType, payload)
            else -> generationDefaultSubTask(currentTaskType, if (payload.hasReferenceAsset()) POSTER_SOURCE_IMAGE else POSTER_SOURCE_TEXT)
        }

        val payloadTaskType = generationTaskTypeForSubTask(subTaskType)
        // An explicit 48 or 49 in the payload wins; otherwise an existing video stays video, and
        // only then does the derived task type decide.
        currentTaskType = when {
            payload.taskType == 49 -> 49
            payload.taskType == 48 -> 48
            currentTaskType == 49 -> 49
            payloadTaskType == 49 -> 49
            else -> 48
        }
        currentSource = generationSourceForPayload(subTaskType, payload)
    }

    /**
     * The result depends only on whether the payload has a reference asset.
     */
    private fun generationSourceForPayload(subTaskType: Int, payload: GenerationPayloadInfo?): Int =
        when {
            payload != null && payload.hasReferenceAsset() -> POSTER_SOURCE_IMAGE
            else -> POSTER_SOURCE_TEXT
        }

    /**
     * Either a nine_grid_type string or the nine-grid sub task marks the payload.
     */
    private fun isNineGridPayload(payload: GenerationPayloadInfo): Boolean =
        payload.nineGridType.isNotBlank() || payload.taskSubType == GENERATE_NINE_GRID_SUB_TYPE

    private fun isPosterPayload(payload: GenerationPayloadInfo): Boolean =
        payload.posterStyle.isNotBlank() ||
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_TEXT ||
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_IMAGE

    /**
     * Explicit poster sub tasks are normalized; otherwise a reference asset selects the image
     * poster variant.
     */
    private fun posterPayloadSubTaskType(payload: GenerationPayloadInfo): Int =
        when {
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_TEXT -> normalizeImageSubTaskType(GENERATE_POSTER_SUB_TYPE_TEXT, payload)
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_IMAGE -> normalizeImageSubTaskType(GENERATE_POSTER_SUB_TYPE_IMAGE, payload)
            payload.hasReferenceAsset() -> GENERATE_POSTER_SUB_TYPE_IMAGE
            else -> GENERATE_POSTER_SUB_TYPE_TEXT
        }

    /**
     * Own assets pass immediately with the given id and url; otherwise an asset id is obtained and
     * audited by polling.
     */
    private suspend fun bindReferImage(referImage: GenerationReferImage) {
        if (isOwnAsset()) {
            imageSource = referImage.url
            uploadedAssetId = referImage.resourceId
            imageAuditStatus = GenerationAuditStatus.SUCCESS
            return
        }
        // A url becomes a new asset; with no url the existing resource id is used as the asset,
        // and a blank result marks the audit failed.
        val assetId = if (referImage.url.isNotBlank()) {
            repository.createAsset(referImage.url, currentTaskType)
        } else {
            referImage.resourceId.ifBlank { "" }
        }
        if (assetId.isBlank()) {
            imageAuditStatus = GenerationAuditStatus.FAIL
            return
        }
        uploadedAssetId = assetId
        startAssetReadyPoll(assetId, 0)
    }

    /**
     * The entry image is dropped because the user chose another; the UI switches to auditing on
     * the next timer tick before the upload runs.
     */
    private fun uploadPickedImage(source: String) {
        clearEntryReferenceImage()
        val sessionId = ++uploadSessionId
        setTimeout(pager.pagerId, 0) {
            imageSource = source
            uploadedAssetId = ""
            imageAuditStatus = GenerationAuditStatus.AUDITING
            isUploadingImage = true
            pager.lifecycleScope.launch {
                runUploadPickedImage(source, sessionId)
            }
        }
    }

    internal fun startAssetReadyPoll(assetId: String, retry: Int) {
        if (retry >= AUDIT_RETRY_LIMIT) {
            imageAuditStatus = GenerationAuditStatus.FAIL
            busyMessage = ""
            bridge.toast("图片审核超时，请稍后重试")
            return
        }
        if (retry == 0) {
            busyMessage = "参考图审核中"
        }
        // The first attempt runs at once, later ones after 3000 ms; 'reference image auditing'
        // shows only on attempt 0.
        val delayMs = if (retry == 0) 0 else AUDIT_RETRY_DELAY
        setTimeout(pager.pagerId, delayMs) {
            pager.lifecycleScope.launch {
                runStartAssetReadyPoll(assetId, retry)
            }
        }
    }

    /**
     * Example: two edits 300 ms apart bump the version to 1 and 2; the first timer sees 1 ≠ 2 and
     * returns, so only one audit runs, 700 ms after the last edit.
     */
    private fun scheduleTextAudit() {
        val version = ++textAuditVersion
        if (promptText.trim().isBlank()) {
            textAuditStatus = GenerationAuditStatus.FAIL
            return
        }
        textAuditStatus = GenerationAuditStatus.AUDITING
        setTimeout(pager.pagerId, 700) {
            if (version != textAuditVersion) {
                return@setTimeout
            }
            pager.lifecycleScope.launch {
                runScheduleTextAudit(version)
            }
        }
    }

    /**
     * Checked in order: nine-grid, poster with text, video make-same, image make-same, then the
     * default request.
     */
    private fun buildGenerationRequest(): JSONObject =
        when {
            (isNineGridGenerationActive() && isPromptReadyForGeneration()) -> buildNineGridGenerationRequest().applyTaskTagIfNeeded()
            (isPosterGenerationActive() && promptText.trim().isNotBlank()) -> buildPosterGenerationRequest().applyTaskTagIfNeeded()
            shouldUseArtworkVideoDetailMakeSameRequest() -> buildArtworkVideoDetailMakeSameRequest().applyTaskTagIfNeeded()
            shouldUseInspirationImageMakeSameRequest() -> buildInspirationImageMakeSameRequest().applyTaskTagIfNeeded()
            else -> {
                val target = selectedTargetSize()
                val payload = JSONObject()
                payload.put("prompt", promptText)
                // Video asks for 1 result and image for 4.
                payload.put("generate_num", if (currentTaskType == 49) 1 else 4)
                // The payload size wins over the selected resolution; 0 is sent when neither is
                // known.
                payload.put("target_height", lastPayload?.targetHeight ?: target?.second ?: 0)
                payload.put("target_width", lastPayload?.targetWidth ?: target?.first ?: 0)
                payload.put("model", currentModel())
                if (currentSource == 1 && uploadedAssetId.isNotBlank()) {
                    payload.put("refer_images", JSONArray().apply {
                        put(JSONObject().apply {
                            put("resource_id", uploadedAssetId)
                            put("resource_type", "RESOURCE_TYPE_ASSET")
                        })
                    })
                }
                JSONObject().apply {
                    put("task_type", currentTaskType)
                    put("task_sub_type", currentRequestSubTaskValue())
                    put("payload_info", payload)
                }.applyTaskTagIfNeeded()
            }
        }

    /**
     * Mutates and returns the same object so it can be chained after each builder.
     */
    private fun JSONObject.applyTaskTagIfNeeded(): JSONObject {
        if (pageData.templateId.isNotBlank()) {
            put("task_tag", JSONObject().apply {
                put("template_id", pageData.templateId)
            })
        }
        return this
    }

    /**
     * Resolves a raw or string task type, falling back to the current type when it cannot be
     * mapped.
     */
    private fun requestTaskTypeForResult(obj: JSONObject): Int {
        return resolvePayloadTaskType(obj.opt("task_type")) ?: currentTaskType
    }

    private fun shouldUseArtworkVideoDetailMakeSameRequest(): Boolean {
        return isArtworkVideoDetailMakeSameEntry()
    }

    private fun shouldUseInspirationImageMakeSameRequest(): Boolean {
        return isInspirationImageMakeSameEntry()
    }

    /**
     * task_type echoes the raw entry value, as an int when numeric and otherwise as the trimmed
     * string; no sub type is sent.
     */
    private fun buildInspirationImageMakeSameRequest(): JSONObject {
        val payloadInfo = JSONObject()
        val payloadType = extractPayloadType(pageData.payloadJson)
        if (payloadType.isNotBlank()) {
            payloadInfo.put("type", payloadType)
        }
        payloadInfo.put("prompt", promptText.trim())
        val targetSize = selectedTargetSize()
        payloadInfo.put("target_height", lastPayload?.targetHeight ?: targetSize?.second ?: 0)
        payloadInfo.put("target_width", lastPayload?.targetWidth ?: targetSize?.first ?: 0)
        if (currentSource == 1 && uploadedAssetId.isNotBlank()) {
            payloadInfo.put("refer_images", JSONArray().apply {
                put(JSONObject().apply {
                    put("resource_id", uploadedAssetId)
                    put("resource_type", "RESOURCE_TYPE_ASSET")
                })
            })
        }
        return JSONObject().apply {
            put("task_type", pageData.rawTaskType.trim().toIntOrNull() ?: pageData.rawTaskType.trim().ifBlank { "" })
            put("payload_info", payloadInfo)
        }
    }

    /**
     * Reads 'type' only from the top level of the raw payload; invalid JSON gives an empty string.
     */
    private fun extractPayloadType(payloadJson: String): String {
        return if (payloadJson.isBlank()) {
            ""
        } else {
            runCatching { JSONObject(payloadJson).optString("type", "") }.getOrDefault("")
        }
    }

    /**
     * Built from the merged references, payload duration and aspect ratio, with task values taken
     * from the raw entry values.
     */
    private fun buildArtworkVideoDetailMakeSameRequest(): JSONObject {
        val references = artworkVideoDetailMakeSameReferences()
        val payloadInfo = JSONObject().apply {
            artworkVideoDetailMakeSamePrompt(promptText.trim(), references.size).takeIf { it.isNotBlank() }?.let { prompt ->
                put("prompt", prompt)
            }
            lastPayload?.duration?.takeIf { it > 0 }?.let { duration ->
                put("duration", duration.toInt())
            }
            if (references.isNotEmpty()) {
                put("variable", artworkVideoDetailMakeSameVariables(references))
            }
            // The raw aspect ratio is preferred so non-numeric values pass through; a positive
            // integer is the fallback.
            lastPayload?.rawAspectRatio.takeIf { !payloadRawValue(it).isBlank() }?.let { rawAspectRatio ->
                put("aspect_ratio", rawAspectRatio)
            } ?: lastPayload?.aspectRatio?.takeIf { it > 0 }?.let { aspectRatio ->
                put("aspect_ratio", aspectRatio.toInt())
            }
        }
        return JSONObject().apply {
            put("task_type", artworkVideoDetailMakeSameTaskTypeForRequest())
            put("task_sub_type", artworkVideoDetailMakeSameSubTaskTypeForRequest())
            put("payload_info", payloadInfo)
        }
    }

    /**
     * Example: prompt '参考图：{{custom_image_1}}。走路' with two references strips to '走路' and becomes
     * '参考图：{{custom_image_1}} {{custom_image_2}}。走路'.
     */
    private fun artworkVideoDetailMakeSamePrompt(promptText: String, referenceCount: Int): String {
        val basePrompt = stripArtworkVideoDetailReferencePromptPrefix(promptText)
        if (referenceCount <= 0) return basePrompt
        val referenceTokens = (1..referenceCount).joinToString(" ") { "{{custom_image_$it}}" }
        val prefix = "参考图：$referenceTokens"
        return if (basePrompt.isBlank()) prefix else "$prefix。$basePrompt"
    }

    /**
     * Removes a leading '参考图' plus colon, one or more '这张图' or {{…}} tokens separated by
     * whitespace, and trailing punctuation or spaces.
     */
    private fun stripArtworkVideoDetailReferencePromptPrefix(promptText: String): String {
        val imageReference = "(?:这张图|\\{\\{[^}]+\\}\\})"
        val referenceCluster = Regex(
            "^\\s*参考图[:：]\\s*" +
                "$imageReference(?:\\s+$imageReference)*" +
                "[。.,，、\\s]*"
        )
        return referenceCluster.replaceFirst(promptText, "").trim()
    }

    /**
     * The raw value from the payload wins so numbers or strings are sent back as received.
     */
    private fun rawResourceTypeForRequest(image: GenerationReferImage): Any {
        return image.rawResourceType ?: image.resourceType.ifBlank { "RESOURCE_TYPE_ASSET" }
    }

    private fun artworkVideoDetailMakeSameTaskTypeForRequest(): Any {
        return rawTaskValueForRequest(
            rawValue = pageData.rawTaskType,
            fallback = "TASK_TYPE_IMG2VIDEO"
        )
    }

    private fun artworkVideoDetailMakeSameSubTaskTypeForRequest(): Any? {
        return rawTaskValueForRequest(
            rawValue = pageData.rawSubTaskType,
            fallback = "TASK_SUB_TYPE_I2V_DEFAULT"
        )
    }

    /**
     * Example: ' 12 ' gives the integer 12, 'TASK_TYPE_IMG2VIDEO' stays a string, and blank gives
     * the fallback.
     */
    private fun rawTaskValueForRequest(rawValue: String, fallback: String): Any {
        val trimmed = rawValue.trim()
        return trimmed.toIntOrNull() ?: trimmed.ifBlank { fallback }
    }

    /**
     * Poster requests always use task type 48; the reference is attached only for source 1 with an
     * asset id.
     */
    private fun buildPosterGenerationRequest(): JSONObject {
        val targetSize = selectedTargetSize()
        val payloadInfo = JSONObject().apply {
            put("user_style", selectedPosterStyleTitleForRequest())
            if (currentSource == 1 && uploadedAssetId.isNotBlank()) {
                put("refer_images", JSONArray().apply {
                    put(JSONObject().apply {
                        put("resource_id", uploadedAssetId)
                        put("resource_type", "RESOURCE_TYPE_ASSET")
                    })
                })
            }
            put("prompt", promptText.trim())
            put("target_width", lastPayload?.targetWidth ?: targetSize?.first ?: 0)
            put("target_height", lastPayload?.targetHeight ?: targetSize?.second ?: 0)
        }
        return JSONObject().apply {
            put("task_type", 48)
            put("task_sub_type", currentRequestSubTaskValue())
            put("payload_info", payloadInfo)
        }
    }

    /**
     * The resource id is sent only for source 1; the shared builder assembles the rest.
     */
    private fun buildNineGridGenerationRequest(): JSONObject {
        return buildNineGridCreateTaskRequest(
            nineGridType = selectedNineGridTypeForRequest(),
            prompt = promptText.trim(),
            resourceId = if (currentSource == 1) uploadedAssetId else "",
            resourceType = "RESOURCE_TYPE_ASSET"
        )
    }

    /**
     * Default sub task for the current task type and source; tips filter by it and non-poster
     * requests send it.
     */
    private fun currentSubTaskType(): Int {
        return generationDefaultSubTask(currentTaskType, currentSource)
    }

    /**
     * A suffix only when a request would actually use nine-grid or poster.
     */
    private fun resultTitleSuffix(): String? {
        if (!isPromptReadyForGeneration()) return null
        return when {
            isNineGridGenerationActive() -> "九图"
            isPosterGenerationActive() -> "海报"
            else -> null
        }
    }

    /**
     * Poster with text returns 121 for source 1 and 120 otherwise; currentRequestSubTaskValue
     * turns these into string names.
     */
    private fun currentRequestSubTaskType(): Int {
        if (isPosterGenerationActive() && promptText.trim().isNotBlank()) {
            return if (currentSource == 1) {
                121
            } else {
                120
            }
        }
        return currentSubTaskType()
    }

    private fun currentRequestSubTaskValue(): Any {
        return when (val subTaskType = currentRequestSubTaskType()) {
            120 -> "TASK_SUB_TYPE_TEXT_GEN_POSTER"
            121 -> "TASK_SUB_TYPE_IMAGE_GEN_POSTER"
            else -> generationRequestSubTask(subTaskType)
        }
    }

    /**
     * Video with image source, video with text source and every image task each get their own
     * model id.
     */
    private fun currentModel(): String {
        return if (currentTaskType == 49 && currentSource == 1) {
            "hunyuan-video-1.5-i2v-720p-tob-v1.0.1"
        } else if (currentTaskType == 49) {
            "hunyuan-video-1.5-t2v-720p-tob-v1.0.0"
        } else {
            "HY-Image-v3.0-I2I-ToB-v1.0.0"
        }
    }

    /**
     * Example: '1024x768' gives (1024, 768); empty, malformed or non-numeric codes give null.
     */
    private fun selectedTargetSize(): Pair<Int, Int>? {
        val parts = selectedResolution()?.code.orEmpty().split("x")
        if (parts.size != 2) return null
        val width = parts[0].toIntOrNull() ?: return null
        val height = parts[1].toIntOrNull() ?: return null
        return width to height
    }

    private fun selectOneToOneResolution() {
        oneToOneResolution()?.let { selectedResolution ->
            selectedResolutionCode = selectedResolution.code
        }
    }

    private fun enforceOneToOneResolutionForNineGrid() {
        if (isNineGridGenerationActive()) selectOneToOneResolution()
    }

    /**
     * Leaving nine-grid falls back to the default resolution, since the square lock no longer
     * applies.
     */
    private fun syncResolutionForNineGridMode(previousNineGridActive: Boolean) {
        if (isNineGridGenerationActive()) {
            selectOneToOneResolution()
        } else if (previousNineGridActive) {
            selectDefaultResolution()
        }
    }

    private fun isOneToOneResolutionCode(code: String): Boolean {
        return oneToOneResolution()?.code == code || isSquareResolutionCode(code)
    }

    /**
     * Example: ' 1024X1024 ' counts as square after trim and lowercase; '0x0' and '1024x768' do
     * not.
     */
    private fun isSquareResolutionCode(code: String): Boolean {
        val parts = code.trim().lowercase().split("x")
        if (parts.size != 2) return false
        val width = parts[0].toIntOrNull() ?: return false
        val height = parts[1].toIntOrNull() ?: return false
        return width > 0 && width == height
    }

    /**
     * Null or undecodable entry data yields default page data instead of failing.
     */
    private fun parsePageData(entryData: JSONObject?): GenerationPageData {
        return if (entryData == null) {
            GenerationPageData()
        } else {
            runCatching {
                json.decodeFromString<GenerationPageData>(entryData.toString())
            }.getOrElse {
                GenerationPageData()
            }
        }
    }

    /**
     * The resource type defaults to RESOURCE_TYPE_ASSET; images with neither id nor url are
     * discarded.
     */
    private fun parseEntryReferenceImage(rawJson: String): GenerationReferImage? {
        if (rawJson.isBlank()) return null
        val data = parseBridgeJson(rawJson) ?: return null
        val rawResourceType = data.opt("resource_type")
        val image = GenerationReferImage(
            resourceId = data.optStringByKeys("resource_id", "asset_id", "id"),
            resourceType = rawResourceType?.toString().orEmpty().ifBlank { "RESOURCE_TYPE_ASSET" },
            rawResourceType = rawResourceType,
            url = data.optStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl"),
        )
        return image.takeIf { it.resourceId.isNotBlank() || it.url.isNotBlank() }
    }

    /**
     * Order: root, root.payload_info, its payload, root.payload, its payload_info; every lookup
     * takes the first match in this order.
     */
    private fun payloadCandidates(payloadManager: JSONObject): List<JSONObject> {
        val candidates = mutableListOf<JSONObject>()
        // Adds each distinct object instance only once.
        fun addCandidate(obj: JSONObject?) {
            if (obj != null && candidates.none { it === obj }) candidates.add(obj)
        }

        addCandidate(payloadManager)
        payloadManager.optJSONObject("payload_info")?.let { part ->
            addCandidate(part)
            addCandidate(part.optJSONObject("payload"))
        }
        payloadManager.optJSONObject("payload")?.let { payload ->
            addCandidate(payload)
            addCandidate(payload.optJSONObject("payload_info"))
        }
        return candidates
    }

    /**
     * A literal 'null' string counts as missing.
     */
    private fun payloadStringByKeys(payload: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = payload.optString(key, "")
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Only entries whose resource_type is I2V_VARIABLE_TYPE_IMAGE are kept; non-object values are
     * skipped.
     */
    private fun parseVariableImages(payload: JSONObject): List<GenerationReferImage> {
        val images = mutableListOf<GenerationReferImage>()
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = payload.optJSONObject(key) ?: continue
            val rawResourceType = value.opt("resource_type")
            val image = GenerationReferImage(
                resourceId = value.optStringByKeys("resource_id", "asset_id", "id"),
                resourceType = rawResourceType?.toString().orEmpty(),
                rawResourceType = rawResourceType,
                url = value.optStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl"),
            )
            if (isImageVariableResourceType(rawResourceType)) {
                images.add(image)
            }
        }
        return images
    }

    private fun isImageVariableResourceType(rawResourceType: Any?): Boolean {
        return rawResourceType?.toString().orEmpty() == "I2V_VARIABLE_TYPE_IMAGE"
    }

    /**
     * Null and a literal 'null' both become empty.
     */
    private fun payloadRawValue(value: Any?): String {
        val text = value?.toString().orEmpty()
        return if (text == "null") "" else text
    }

    /**
     * Numbers go through the string mapping first, then fall back to their value if positive;
     * strings must map.
     */
    private fun resolvePayloadTaskType(rawValue: Any?): Int? {
        return when (rawValue) {
            null -> null
            is Number -> {
                // Try the string mapping first, then fall back to the positive integer value.
                val fromString = TaskTypeMapping.taskTypeStrToNum(rawValue.toString())
                if (fromString != null) fromString else rawValue.toInt().takeIf { it > 0 }
            }
            is String -> TaskTypeMapping.taskTypeStrToNum(rawValue)
            else -> TaskTypeMapping.taskTypeStrToNum(rawValue.toString())
        }
    }

    /**
     * Numbers are used directly when positive; strings go through the sub type mapping.
     */
    private fun resolvePayloadSubTaskType(rawValue: Any?): Int? {
        return when (rawValue) {
            null -> null
            is Number -> rawValue.toInt().takeIf { it > 0 }
            is String -> TaskTypeMapping.taskSubTypeStrToNum(rawValue)
            else -> TaskTypeMapping.taskSubTypeStrToNum(rawValue.toString())
        }
    }

    /**
     * Success requires both a true success flag and a data object; otherwise only the message is
     * kept.
     */
    internal fun parseUploadResult(body: JSONObject?): GenerationUploadResult {
        val data = body?.optJSONObject("data")
        return if (body?.optBoolean("success", false) == true && data != null) {
            GenerationUploadResult(
                success = true,
                assetId = data.optStringByKeys("assetId", "asset_id", "id"),
                imageUrl = data.optStringByKeys("imageUrl", "cdnUrl", "cdn_url"),
                message = body.optString("message")
            )
        } else {
            GenerationUploadResult(success = false, message = body?.optString("message").orEmpty())
        }
    }
}
