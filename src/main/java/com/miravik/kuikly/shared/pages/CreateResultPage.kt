/*
 * Shows the result of a creation task: it decodes the page parameters into a task id, task type
 * and original generation parameters, fetches the task detail through CreateResultRepository and
 * turns it into an observable list of cards shown in a horizontally paged media area with a dot
 * indicator and an action row. While the task is not terminal it polls every three seconds. A
 * shared pollingVersion counter lets each fetch or polling loop see that a newer fetch or page
 * destruction has superseded it, and stop. The media box takes its shape from a positive target
 * size in the page parameters, else from the card size, else a 9:16 fallback, and each layout is
 * logged when its inputs differ from the previous one. Actions reopen the generation page, submit
 * a regenerate request that swaps in the returned task id, or navigate to the asset home through
 * the bridge.
 */
package com.miravik.kuikly.shared.pages

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationVideo
import com.miravik.kuikly.shared.components.inspiration.inspirationList.InspirationTabPager
import com.miravik.kuikly.shared.model.CreationResultAction
import com.miravik.kuikly.shared.model.CreationResultCardUiModel
import com.miravik.kuikly.shared.model.CreationResultPageData
import com.miravik.kuikly.shared.model.CreationResultTask
import com.miravik.kuikly.shared.model.CreationResultTaskStatus
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.model.payloadObject
import com.miravik.kuikly.shared.model.resultIntValue
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.repository.CreateResultRepository
import com.miravik.kuikly.shared.repository.GenerationRepository
import com.miravik.kuikly.shared.utils.buildCreatedAssetHomeNavigationPayload
import com.miravik.kuikly.shared.utils.normalizeCreateTaskRequest
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.PAGScaleMode
import com.tencent.kuikly.core.views.PAG
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lifecycle order: created() decodes page data and starts the first fetch, and body() builds the
 * view tree. Its vbind blocks rebuild from the observable state that fetches and polling update.
 */
class CreateResultPage : BasePager() {
    /**
     * Both modules are looked up by name on first use, and the casts assume the host registered a
     * module of that type under each name.
     */
    private val bridge by lazy { acquireModule("HRBridgeModule") as BridgeModule }
    private val router by lazy { acquireModule("KRRouterModule") as RouterModule }
    private val repository by lazy { CreateResultRepository(createApiClient()) }
    private val artworkRepository by lazy { ArtworkRepository(createApiClient()) }
    /**
     * Unlike the other two repositories, this one is built on an ApiClient that wraps the bridge
     * rather than on createApiClient().
     */
    private val generationRepository by lazy { GenerationRepository(ApiClient(bridge)) }
    /**
     * Tolerant decoder with lenient syntax that skips unknown keys. With coerceInputValues, a null
     * for a non-null property or an unknown enum value takes the property's default.
     * encodeDefaults writes every field when GenerationPageData is encoded for openPage.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Replaced once by initFromPageData and read later for the title suffix.
     */
    private var pageDataModel: CreationResultPageData = CreationResultPageData()
    /**
     * Replaced by handleRegenerate when the server returns a different task, and read again by the
     * polling loop on every round.
     */
    private var taskId: String by observable("")
    /**
     * Default used until page data or a detail with a positive type supplies one, and always
     * stored in normalized form.
     */
    private var taskType: Int by observable(48)
    private var generationParamsJson: String by observable("")
    private var assetGenerate: Boolean by observable(false)
    /**
     * Guards initFromPageData, which runs from both created() and body().
     */
    private var hasInitializedPageData: Boolean = false

    /**
     * Latest detail passed to applyTaskDetail, null included; sourceTaskForCard and openPreview
     * use it to map cards back to tasks.
     */
    private var taskDetail: CreationResultTask? = null
    internal val cards: ObservableList<CreationResultCardUiModel> by observableList()
    /**
     * May exceed the card range for a moment after the list shrinks, so every reader clamps it
     * before use.
     */
    internal var selectedCardIndex: Int by observable(0)
    /**
     * Starts true so the first frame shows the loading visual before the first fetch returns.
     */
    private var isLoading: Boolean by observable(true)
    /**
     * Shared busy flag for the action row: handlers return early while it is set, and the row is
     * dimmed.
     */
    private var isActionLoading: Boolean by observable(false)
    private var loadFailed: Boolean by observable(false)
    /**
     * Generation token. Each fetch increments it and captures the new value, and page destruction
     * increments it again, so any coroutine holding an older value stops at its next check.
     */
    private var pollingVersion: Int by observable(0)
    /**
     * Set from the PageList ref so indicator taps can scroll the pager programmatically.
     */
    private var mediaPageListRef: ViewRef<PageListView<*, *>>? = null
    /**
     * Joined inputs and outputs of the last logged media layout; an identical signature is not
     * logged again.
     */
    private var lastMediaLayoutLogSignature: String = ""
    // 首次传入的目标尺寸，优先用于计算媒体宽高比。
    private var initialTargetWidth: Int = 0
    /**
     * Zero means no size was passed in, in which case mediaSourceHeight falls through to the card
     * height.
     */
    private var initialTargetHeight: Int = 0

    /** 从 pageData.params 读取首次传入的目标尺寸；宽高需均为正，否则为 null */
    private fun initialTargetSizeFromParams(params: Any?): Pair<Int, Int>? {
        // Any other params type, null included, yields null, and the decoded model's fields are
        // used instead.
        val jsonObject = params as? com.tencent.kuikly.core.nvi.serialization.json.JSONObject ?: return null
        val w = jsonObject.optInt("initialTargetWidth", 0)
        val h = jsonObject.optInt("initialTargetHeight", 0)
        // Both sides must be positive, so 1024x0 returns null and neither value is taken from
        // here.
        if (w <= 0 || h <= 0) return null
        return w to h
    }

    override fun created() {
        super.created()
        // Page data has to be decoded first because fetchTaskDetail reads taskId.
        initFromPageData()
        fetchTaskDetail()
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        // Bumping the token makes a pending fetch discard its result and ends a running polling
        // loop after its current delay or request.
        pollingVersion += 1
    }

    /**
     * Idempotent: only the first call decodes, and later calls from body() return at once.
     */
    private fun initFromPageData() {
        if (hasInitializedPageData) {
            return
        }
        hasInitializedPageData = true
        val params = pager.pageData.params
        // The params object is turned back into a string and decoded; any exception leaves a model
        // built from its constructor defaults.
        pageDataModel = runCatching {
            json.decodeFromString(CreationResultPageData.serializer(), params.toString())
        }.getOrDefault(CreationResultPageData())
        taskId = pageDataModel.taskId
        taskType = pageDataModel.taskType.normalizedTaskType()
        generationParamsJson = pageDataModel.generationParamsJson
        assetGenerate = pageDataModel.assetGenerate
        // The flat values win only when both are positive; otherwise the decoded model's sizes are
        // used.
        val targetFromParams = initialTargetSizeFromParams(params)
        // 优先取 params 里的扁平字段，其次取反序列化结果
        initialTargetWidth = targetFromParams?.first ?: pageDataModel.initialTargetWidth
        initialTargetHeight = targetFromParams?.second ?: pageDataModel.initialTargetHeight
    }

    /**
     * Redraw mode depends only on the assetGenerate flag from page data.
     */
    private fun isRedrawResult(): Boolean = assetGenerate

    /**
     * Redraw is checked before video, so a redraw always gets the redraw title; only the plain
     * image title can take a suffix.
     */
    private fun pageTitle(): String =
        if (isRedrawResult()) {
            "图片生成 · 局部修改"
        } else if (isVideoTaskType(taskType)) {
            "视频生成"
        } else {
            val baseTitle = "图片生成"
            // 九图 / 海报场景在标题后追加 " · 九图" 或 " · 海报"，让用户快速确认是哪种经典场景。
            val suffix = pageDataModel.generationTitleSuffix.trim().normalizedGenerationTitleSuffix()
            if (suffix.isBlank()) baseTitle else "$baseTitle · $suffix"
        }

    /**
     * The number is passed as a string through TaskTypeMapping, and when the mapping returns null
     * the original number is kept.
     */
    private fun Int.normalizedTaskType(): Int =
        TaskTypeMapping.taskTypeStrToNum(toString()) ?: this

    /**
     * Compares after normalization, so any input the mapping turns into 49 counts as video.
     */
    private fun isVideoTaskType(value: Int): Boolean =
        value.normalizedTaskType() == 49

    /**
     * 仅展示 "九图" / "海报" 标签，其它任何值都视为无标签。
     *
     * @receiver 去除首尾空白后的标题后缀
     * @return 经过归一化后的标签文案
     */
    private fun String.normalizedGenerationTitleSuffix(): String =
        when (this) {
            "九图" -> "九图"
            "海报" -> "海报"
            else -> ""
        }

    /**
     * The upper bound is raised to at least 0 because coerceIn throws on an empty range; with no
     * cards the index becomes 0 and getOrNull returns null.
     */
    private fun currentCard(): CreationResultCardUiModel? =
        cards.getOrNull(selectedCardIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0)))

    /** 指示器点击：程序化滚动到目标页（不带动画） */
    private fun scrollMediaPageFromIndicator(index: Int) {
        // The tapped index is clamped the same way and written directly; the pageIndexDidChanged
        // handler skips its write when the index already matches.
        val safeIndex = index.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
        mediaPageListRef?.view?.scrollToPageIndex(safeIndex, false)
        selectedCardIndex = safeIndex
    }

    /**
     * An empty list is not a failure. Every card must have failed, so one success among failures
     * keeps the edit action.
     */
    private fun isFailureState(): Boolean = cards.isNotEmpty() && cards.all { it.status == CreationResultTaskStatus.FAILED }

    /**
     * Redraw results offer two actions, and other results offer three, the first switching between
     * regenerate and re-edit with the failure state.
     */
    private fun actionItems(): List<CreationResultActionItem> {
        if (isRedrawResult()) {
            return listOf(
                CreationResultActionItem(CreationResultAction.CREATE_NEW, "新的创作", "create_new.png"),
                CreationResultActionItem(CreationResultAction.MY_ASSETS, "我的资产", "create_folder.png"),
            )
        }
        val editAction = if (isFailureState()) CreationResultAction.REGENERATE else CreationResultAction.EDIT
        val editTitle = if (isFailureState()) "重新生成" else "重新编辑"
        return listOf(
            CreationResultActionItem(editAction, editTitle, "create_reedit.png"),
            CreationResultActionItem(CreationResultAction.CREATE_NEW, "新的创作", "create_new.png"),
            CreationResultActionItem(CreationResultAction.MY_ASSETS, "我的资产", "create_folder.png"),
        )
    }

    /**
     * Starts a fresh fetch for the current taskId and supersedes any earlier fetch or polling
     * loop.
     */
    private fun fetchTaskDetail() {
        val currentTaskId = taskId.trim()
        // A blank id goes straight to the failure state without a request.
        if (currentTaskId.isBlank()) {
            isLoading = false
            loadFailed = true
            return
        }
        // Incremented before launching, so an older polling loop sees a different value at its
        // next check and exits.
        val currentVersion = ++pollingVersion
        lifecycleScope.launch {
            // The loading visual replaces only an empty list; on a refetch after regenerate the
            // old cards stay visible until the new detail arrives.
            if (cards.isEmpty()) {
                isLoading = true
            }
            loadFailed = false
            val detail = repository.getTaskDetail(currentTaskId)
            // The request may outlast a newer fetch or page destruction, and in that case its
            // result is dropped.
            if (pollingVersion != currentVersion) {
                return@launch
            }
            applyTaskDetail(detail)
            // A null detail is shown as a failure and is not polled, while a non-terminal one
            // starts polling with the same token.
            if (detail != null && !repository.isTerminal(detail)) {
                startPolling(currentVersion)
            }
        }
    }

    /**
     * Applies a detail to the observable state; called by the first fetch and by each polling
     * round.
     */
    private fun applyTaskDetail(detail: CreationResultTask?) {
        taskDetail = detail
        // A null detail clears the cards and shows the failure placeholder.
        if (detail == null) {
            cards.clear()
            loadFailed = true
            isLoading = false
            return
        }
        val nextCards = repository.buildCards(detail)
        syncCards(nextCards)
        // The list may have shrunk: with 4 cards going to 2 and index 3 selected, the index clamps
        // to 1.
        selectedCardIndex = selectedCardIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
        // A non-positive type in the detail leaves the type from page data in place.
        if (detail.taskType > 0) {
            taskType = detail.taskType.normalizedTaskType()
        }
        // A detail that builds no cards is also treated as a load failure.
        loadFailed = cards.isEmpty()
        isLoading = false
    }

    /**
     * Maps a card back to its task in the latest detail.
     */
    private fun sourceTaskForCard(card: CreationResultCardUiModel?): CreationResultTask? {
        val detail = taskDetail ?: return null
        // A detail without sub-tasks stands for itself as the only task.
        val tasks = detail.subTasks.ifEmpty { listOf(detail) }
        if (card == null) {
            return tasks.getOrNull(selectedCardIndex)
        }
        // Matches by taskId first, then by the selected index, then the first task, so a card
        // whose id is not found still resolves while any task exists.
        return tasks.firstOrNull { it.taskId == card.taskId } ?: tasks.getOrNull(selectedCardIndex) ?: tasks.firstOrNull()
    }

    /**
     * Keeps the observable list populated between polling rounds instead of clearing and refilling
     * it each time.
     */
    private fun syncCards(nextCards: List<CreationResultCardUiModel>) {
        if (nextCards.isEmpty()) {
            cards.clear()
            return
        }
        if (cards.isEmpty()) {
            cards.addAll(nextCards)
            return
        }
        // diffUpdate is given taskId equality as the identity test, so cards for the same task are
        // matched.
        cards.diffUpdate(nextCards) { current, next -> current.taskId == next.taskId }
        // Then each position whose card is not equal to the new one is overwritten, which carries
        // status and progress changes for cards that kept their taskId.
        nextCards.forEachIndexed { index, next ->
            val current = cards.getOrNull(index)
            if (current != null && current != next) {
                cards[index] = next
            }
        }
    }

    /**
     * Polls for as long as the token matches and taskId is not blank.
     */
    private fun startPolling(version: Int) {
        lifecycleScope.launch {
            while (pollingVersion == version && taskId.isNotBlank()) {
                // The delay comes first, so the first poll follows the initial fetch by 3 seconds.
                delay(3_000)
                // The token is checked after the delay and again after the request, because either
                // wait can span a newer fetch or page destruction.
                if (pollingVersion != version) {
                    return@launch
                }
                // A null result is skipped and polling continues, rather than switching to the
                // failure state.
                val detail = repository.getTaskDetail(taskId) ?: continue
                if (pollingVersion != version) {
                    return@launch
                }
                applyTaskDetail(detail)
                // Polling ends once the repository reports the detail as terminal.
                if (repository.isTerminal(detail)) {
                    return@launch
                }
            }
        }
    }

    /**
     * Subtracts the 16-point padding on each side of the top section, with a floor of 160; a
     * 375-wide page gives 343.
     */
    internal fun mediaWidth(): Float = (pageData.pageViewWidth - 32f).coerceAtLeast(160f)

    /**
     * Prefers the preview URL, then the cover, then the media URL, skipping blank values.
     */
    private fun mediaUrlForDisplay(card: CreationResultCardUiModel): String =
        card.previewUrl.ifBlank { card.coverUrl.ifBlank { card.mediaUrl } }

    private fun commonAssetUrl(fileName: String): String = ImageUri.commonAssets(fileName).toUrl(pager.pageName)

    /**
     * Fits the media inside mediaWidth() by 282: landscape takes the full width and derives the
     * height, and portrait or square takes the full height and derives the width. Width 343 with
     * 1024x768 gives ratio 1.333 and 343x257.25; the 9:16 fallback gives 0.5625 and 158.625x282.
     */
    private fun mediaLayout(card: CreationResultCardUiModel?): ResultMediaLayout {
        val width = mediaWidth()
        val fixedHeight = 282f
        val widthInfo = mediaSourceWidth(card)
        val heightInfo = mediaSourceHeight(card)
        val ratio = if (widthInfo.value > 0 && heightInfo.value > 0) {
            widthInfo.value / heightInfo.value
        } else {
            9f / 16f
        }
        val layout = if (ratio > 1f) {
            // The derived height is capped at 282: ratio 1.1 with width 343 gives 311.8, which is
            // capped to 282.
            ResultMediaLayout(width.coerceAtLeast(1f), (width / ratio).coerceAtMost(fixedHeight).coerceAtLeast(1f))
        } else {
            // Ratio 0.75 gives a width of 211.5, capped at the container width and kept at least
            // 1.
            ResultMediaLayout((fixedHeight * ratio).coerceAtMost(width).coerceAtLeast(1f), fixedHeight.coerceAtLeast(1f))
        }
        // Runs on every layout computation, and logMediaLayout itself drops repeats.
        logMediaLayout(card, widthInfo, heightInfo, ratio, layout, width, fixedHeight)
        return layout
    }

    /**
     * Width and height are chosen independently, so a page-supplied width can pair with a card
     * height when only one initial side is positive.
     */
    private fun mediaSourceWidth(card: CreationResultCardUiModel?): ResultMediaDimension =
        when {
            // A positive size from page parameters wins over whatever the API reports.
            initialTargetWidth > 0 -> ResultMediaDimension(initialTargetWidth.toFloat(), "page.initialTargetWidth")
            // Otherwise the card's own width is used; with neither, 9 pairs with the 16 in
            // mediaSourceHeight to give 9:16.
            card != null && card.width > 0 -> ResultMediaDimension(card.width.toFloat(), apiCardWidthSource(card))
            else -> ResultMediaDimension(9f, "fallback.width")
        }

    private fun mediaSourceHeight(card: CreationResultCardUiModel?): ResultMediaDimension =
        when {
            initialTargetHeight > 0 -> ResultMediaDimension(initialTargetHeight.toFloat(), "page.initialTargetHeight")
            card != null && card.height > 0 -> ResultMediaDimension(card.height.toFloat(), apiCardHeightSource(card))
            else -> ResultMediaDimension(16f, "fallback.height")
        }

    /**
     * Produces only a log label: the first API field that holds a positive width, checked as
     * resource, then the task's own payload target_width, then the parent payload. The value used
     * stays card.width.
     */
    private fun apiCardWidthSource(card: CreationResultCardUiModel): String {
        val sourceTask = sourceTaskForCard(card)
        val detail = taskDetail
        val detailPayload = detail?.payloadObject()
        return when {
            sourceTask?.resultInfo?.resource?.width?.takeIf { it > 0 } != null -> "api.resource.width"
            sourceTask?.payloadObject()?.let { it.resultIntValue("target_width") }?.takeIf { it > 0 } != null -> "api.sourcePayload.target_width"
            detailPayload?.let { it.resultIntValue("target_width") }?.takeIf { it > 0 } != null -> "api.parentPayload.target_width"
            else -> "api.card.width"
        }
    }

    /**
     * Same order as the width label, applied to heights.
     */
    private fun apiCardHeightSource(card: CreationResultCardUiModel): String {
        val sourceTask = sourceTaskForCard(card)
        val detail = taskDetail
        val detailPayload = detail?.payloadObject()
        return when {
            sourceTask?.resultInfo?.resource?.height?.takeIf { it > 0 } != null -> "api.resource.height"
            sourceTask?.payloadObject()?.let { it.resultIntValue("target_height") }?.takeIf { it > 0 } != null -> "api.sourcePayload.target_height"
            detailPayload?.let { it.resultIntValue("target_height") }?.takeIf { it > 0 } != null -> "api.parentPayload.target_height"
            else -> "api.card.height"
        }
    }

    /**
     * Collects every API-side size for the log, with 0 wherever a source or field is absent.
     */
    private fun apiSizeSummary(card: CreationResultCardUiModel?): ResultMediaApiSizeSummary {
        val sourceTask = sourceTaskForCard(card)
        val resource = sourceTask?.resultInfo?.resource
        val sourcePayload = sourceTask?.payloadObject()
        val detail = taskDetail
        val detailPayload = detail?.payloadObject()
        return ResultMediaApiSizeSummary(
            resourceWidth = resource?.width ?: 0,
            resourceHeight = resource?.height ?: 0,
            sourcePayloadWidth = sourcePayload?.let { it.resultIntValue("target_width") } ?: 0,
            sourcePayloadHeight = sourcePayload?.let { it.resultIntValue("target_height") } ?: 0,
            parentPayloadWidth = detailPayload?.let { it.resultIntValue("target_width") } ?: 0,
            parentPayloadHeight = detailPayload?.let { it.resultIntValue("target_height") } ?: 0,
        )
    }

    /**
     * Reads the target size from the original generation parameters for the log only; blank or
     * unparsable JSON gives 0x0.
     */
    private fun generationParamsTargetSize(): ResultMediaPayloadSize {
        val params = runCatching {
            if (generationParamsJson.isBlank()) null else JSONObject(generationParamsJson)
        }.getOrNull() ?: return ResultMediaPayloadSize()
        val payloadInfo = params.optJSONObject("payload_info")
        // Top-level keys win. positiveIntByKeys returns 0 when nothing matches, and takeIf turns
        // that 0 into null so payload_info is tried; top-level width 0 with
        // payload_info.target_width 768 gives 768.
        val width = params.positiveIntByKeys("target_width", "width").takeIf { it > 0 }
            ?: payloadInfo.positiveIntByKeys("target_width", "width")
        val height = params.positiveIntByKeys("target_height", "height").takeIf { it > 0 }
            ?: payloadInfo.positiveIntByKeys("target_height", "height")
        return ResultMediaPayloadSize(width = width, height = height)
    }

    /**
     * Tries the keys in order and returns the first positive value; a null object or no positive
     * value gives 0.
     */
    private fun JSONObject?.positiveIntByKeys(vararg keys: String): Int {
        if (this == null) {
            return 0
        }
        keys.forEach { key ->
            val value = optInt(key, 0)
            if (value > 0) {
                return value
            }
        }
        return 0
    }

    /**
     * Builds a signature from every input and output of the layout and logs only when it differs
     * from the previous one, so repeated renders of the same state stay silent.
     */
    private fun logMediaLayout(
        card: CreationResultCardUiModel?,
        widthInfo: ResultMediaDimension,
        heightInfo: ResultMediaDimension,
        ratio: Float,
        layout: ResultMediaLayout,
        containerWidth: Float,
        containerHeight: Float,
    ) {
        // Parsing the generation parameters and summarizing the API sizes happen on every call,
        // before the repeat check.
        val pagePayloadSize = generationParamsTargetSize()
        val apiSizeSummary = apiSizeSummary(card)
        val signature = listOf(
            taskId,
            assetGenerate.toString(),
            taskType.toString(),
            selectedCardIndex.toString(),
            card?.taskId.orEmpty(),
            card?.status?.name.orEmpty(),
            initialTargetWidth.toString(),
            initialTargetHeight.toString(),
            pagePayloadSize.width.toString(),
            pagePayloadSize.height.toString(),
            (card?.width ?: 0).toString(),
            (card?.height ?: 0).toString(),
            apiSizeSummary.resourceWidth.toString(),
            apiSizeSummary.resourceHeight.toString(),
            apiSizeSummary.sourcePayloadWidth.toString(),
            apiSizeSummary.sourcePayloadHeight.toString(),
            apiSizeSummary.parentPayloadWidth.toString(),
            apiSizeSummary.parentPayloadHeight.toString(),
            widthInfo.source,
            heightInfo.source,
            widthInfo.value.toString(),
            heightInfo.value.toString(),
            layout.width.toString(),
            layout.height.toString(),
        ).joinToString("|")
        if (signature == lastMediaLayoutLogSignature) {
            return
        }
        lastMediaLayoutLogSignature = signature
        val message = "[CreateResultPage][mediaLayout]" +
            " taskId=$taskId" +
            " taskType=$taskType" +
            " assetGenerate=$assetGenerate" +
            " selectedIndex=$selectedCardIndex" +
            " cardTaskId=${card?.taskId.orEmpty()}" +
            " cardStatus=${card?.status?.name?.ifBlank { "NONE" } ?: "NONE"}" +
            " pageParams.initial=${initialTargetWidth}x${initialTargetHeight}" +
            " pageParams.generationPayloadTarget=${pagePayloadSize.width}x${pagePayloadSize.height}" +
            " generationParamsJsonLen=${generationParamsJson.length}" +
            " api.card=${(card?.width ?: 0)}x${(card?.height ?: 0)}" +
            " api.resource=${apiSizeSummary.resourceWidth}x${apiSizeSummary.resourceHeight}" +
            " api.sourcePayloadTarget=${apiSizeSummary.sourcePayloadWidth}x${apiSizeSummary.sourcePayloadHeight}" +
            " api.parentPayloadTarget=${apiSizeSummary.parentPayloadWidth}x${apiSizeSummary.parentPayloadHeight}" +
            " used=${widthInfo.value}x${heightInfo.value}" +
            " usedFrom=${widthInfo.source}/${heightInfo.source}" +
            " aspectRatio=$ratio" +
            " layout=${layout.width}x${layout.height}" +
            " container=${containerWidth}x${containerHeight}"
        // The same line goes to standard output and to the host log through the bridge.
        println(message)
        bridge.log(message)
    }

    /**
     * Opens the asset preview for the card at index; the task and the card are both looked up by
     * that same index.
     */
    private fun openPreview(index: Int) {
        val detail = taskDetail ?: return
        val task = detail.subTasks.ifEmpty { listOf(detail) }.getOrNull(index) ?: return
        val card = cards.getOrNull(index) ?: return
        // Only successful cards open a preview, and any other status returns without navigating.
        if (card.status != CreationResultTaskStatus.SUCCESS) {
            return
        }
        val params = JSONObject().apply {
            put("source", "creation_result")
            put("taskId", detail.taskId)
            // A blank sub-task id falls back to the parent id, as it does for a detail without
            // sub-tasks.
            put("subTaskId", task.taskId.ifBlank { detail.taskId })
            put("resourceId", task.resultInfo?.resource?.id.orEmpty())
            put("initialIndex", 0)
            put("canDelete", true)
            put("canEdit", true)
            put("canShare", true)
        }
        router.openPage("asset_preview", params)
    }

    /**
     * The handlers may suspend, so each runs in a coroutine on the page's lifecycle scope.
     */
    private fun handleAction(action: CreationResultAction) {
        lifecycleScope.launch {
            when (action) {
                CreationResultAction.EDIT -> handleEdit()
                CreationResultAction.REGENERATE -> handleRegenerate()
                CreationResultAction.CREATE_NEW -> handleCreateNew()
                CreationResultAction.MY_ASSETS -> handleMyAssets()
            }
        }
    }

    /**
     * Reopens the generation page for the selected card and carries over the original parameters.
     */
    internal suspend fun handleEdit() {
        if (isActionLoading) {
            return
        }
        val card = currentCard() ?: return
        isActionLoading = true
        // A non-positive sub-type on the card falls back to 95.
        val subTaskType = if (card.subTaskType > 0) {
            card.subTaskType
        } else {
            95
        }
        val pageData = GenerationPageData(
            creationType = "asset",
            itemId = taskId,
            payloadJson = generationParamsJson.ifBlank { "" },
            taskType = card.taskType,
            subTaskType = subTaskType,
        )
        // The model is encoded with defaults and rebuilt as a Kuikly JSONObject, the type openPage
        // takes.
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
        // The flag is cleared as soon as openPage returns.
        isActionLoading = false
    }

    internal suspend fun handleCreateNew() {
        if (isActionLoading) {
            return
        }
        isActionLoading = true
        // Starts an empty creation of the current task type, with the sub-type from the mapping or
        // 95 when the mapping returns null.
        val pageData = GenerationPageData(
            creationType = "none",
            taskType = taskType,
            subTaskType = defaultSubTaskType(taskType) ?: 95,
        )
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
        isActionLoading = false
    }

    internal suspend fun handleMyAssets() {
        // The bridge result goes to UserInfoHelper together with the text to show when navigation
        // fails.
        val result = bridge.navigateToHome(buildCreatedAssetHomeNavigationPayload())
        UserInfoHelper.handleActionFailure(bridge, result, "暂时无法打开我的资产")
    }

    /**
     * Submits a new task built from the selected card's types and the original parameters, then
     * switches the page to the returned task.
     */
    internal suspend fun handleRegenerate() {
        if (isActionLoading) {
            return
        }
        val card = currentCard() ?: return
        isActionLoading = true
        // Blank or unparsable parameters become an empty payload rather than aborting the request.
        val payload: JSONObject = try {
            if (generationParamsJson.isBlank()) JSONObject() else JSONObject(generationParamsJson)
        } catch (_: Exception) {
            JSONObject()
        }
        // The raw request passes through normalizeCreateTaskRequest before it is sent.
        val request = normalizeCreateTaskRequest(JSONObject().apply {
            put("task_type", card.taskType)
            put("task_sub_type", card.subTaskType)
            put("payload_info", payload)
        })
        val result = generationRepository.createTask(request)
        // Cleared before the result is inspected, so the buttons re-enable on both success and
        // failure.
        isActionLoading = false
        if (result.success && result.taskId.isNotBlank()) {
            // A different id restarts fetching, which bumps pollingVersion and ends the old
            // polling loop; the same id leaves the current fetch and polling running.
            if (result.taskId != taskId) {
                taskId = result.taskId
                fetchTaskDetail()
            }
        } else {
            // A blank server message is replaced by the default failure text.
            bridge.toast(result.message.ifBlank { "重新生成失败" })
        }
    }

    /**
     * Picks the sub-type name by whether the type is a video type; the mapping may return null,
     * which callers replace.
     */
    private fun defaultSubTaskType(taskType: Int): Int? =
        if (isVideoTaskType(taskType)) {
            TaskTypeMapping.taskSubTypeStrToNum("TASK_SUB_TYPE_TEXT_GEN_VIDEO")
        } else {
            TaskTypeMapping.taskSubTypeStrToNum("TASK_SUB_TYPE_TEXT_GEN_IMAGE")
        }

    /**
     * Calling initFromPageData here as well means the parameters are decoded before the builder
     * reads them; after the first call it returns at once.
     */
    override fun body(): ViewBuilder {
        return {
            initFromPageData()
            attr {
                backgroundColor(Color.BLACK)
            }
            // The result UI is passed in as the top view of the inspiration pager, with the
            // hot-assets tab hidden.
            InspirationTabPager {
                attr {
                    flex(1f)
                    contentTopPadding = 0f
                    hoverPaddingTop = pager.pageData.statusBarHeight
                    showHotAssetsTab = false
                    bridgeModule = bridge
                    inspirationTopView = {
                        renderTopSection()
                    }
                }
            }
            // 非 Android 端在状态栏区域叠加一层背景遮罩
            if (!pageData.isAndroid) {
                // Its height follows statusBarHeight, and zIndex 50 keeps it above the pager
                // content.
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        height(pageData.statusBarHeight)
                        backgroundColor(Color(0xFF111111))
                        zIndex(50)
                    }
                }
            }
        }
    }

    /**
     * Stacks the sections in a fixed order; the top padding includes the status bar height because
     * the pager's contentTopPadding is 0.
     */
    private fun ViewContainer<*, *>.renderTopSection() {
        View {
            attr {
                flexDirectionColumn()
                paddingLeft(16f)
                paddingRight(16f)
                paddingTop(pageData.statusBarHeight + 16f)
                backgroundColor(Color(0xFF111111))
            }
            renderTopBar()
            renderMediaCard()
            renderPageIndicator()
            renderActionSection()
            View {
                attr {
                    // Bottom spacer below the action row.
                    height(24f)
                }
            }
        }
    }

    /**
     * The back button is absolutely positioned, so the title stays centred across the whole bar
     * width.
     */
    private fun ViewContainer<*, *>.renderTopBar() {
        View {
            attr {
                height(44f)
                justifyContentCenter()
                alignItemsCenter()
            }
            Text {
                attr {
                    text(pageTitle())
                    fontSize(18f)
                    fontWeightSemiBold()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(6f)
                    width(32f)
                    height(32f)
                    justifyContentCenter()
                    alignItemsCenter()
                }
                event {
                    click {
                        // Closes through the bridge, not through the router module.
                        bridge.closePage()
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

    /**
     * The outer box is always mediaWidth() by 282, and the media inside is sized by mediaLayout
     * and centred.
     */
    private fun ViewContainer<*, *>.renderMediaCard() {
        View {
            attr {
                marginTop(16f)
                width(mediaWidth())
                height(282f)
                borderRadius(4f)
                overflow(true)
                backgroundColor(Color(0xFF111111))
            }
            // The key covers only loading, failure and card count, so the subtree is rebuilt only
            // when one of those changes; selection and card content reach the existing views
            // through reactive attributes and vforIndex.
            vbind({
                buildJsonObject {
                    put("isLoading", isLoading)
                    put("loadFailed", loadFailed)
                    put("cardCount", cards.size)
                }.toString()
            }) {
                // Loading comes first. Cards show only when the load did not fail and the list is
                // non-empty, and every other case shows the failure placeholder.
                if (isLoading) {
                    renderLoadingState(mediaLayout(null))
                } else if (!loadFailed && cards.isNotEmpty()) {
                    PageList {
                        ref { mediaPageListRef = it }
                        attr {
                            // Horizontal paging, with each page the full size of the box.
                            pageDirection(true)
                            pageItemWidth(mediaWidth())
                            pageItemHeight(282f)
                            width(mediaWidth())
                            height(282f)
                        }
                        event {
                            // Expects a JSONObject payload carrying an index and ignores anything
                            // else; the index is clamped and written only when it differs, which
                            // avoids a redundant reactive update.
                            pageIndexDidChanged { params ->
                                val index = (params as? JSONObject)?.optInt("index") ?: return@pageIndexDidChanged
                                val next = index.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
                                if (next != selectedCardIndex) {
                                    selectedCardIndex = next
                                }
                            }
                        }
                        // Layout is computed per card, from that card's size unless the page
                        // parameters supplied one.
                        vforIndex({ cards }) { card, index, _ ->
                            val layout = mediaLayout(card)
                            View {
                                attr {
                                    width(mediaWidth())
                                    height(282f)
                                }
                                // Each status has its own renderer, and failed cards show their
                                // title or a default text.
                                when (card.status) {
                                    CreationResultTaskStatus.SUCCESS -> renderSuccessState(card, layout, index)
                                    CreationResultTaskStatus.GENERATING -> renderGeneratingState(card, layout)
                                    CreationResultTaskStatus.FAILED -> renderFailurePlaceholder(card.title.ifBlank { "生成失败" }, layout)
                                }
                            }
                        }
                    }
                } else {
                    renderFailurePlaceholder("生成结果加载失败", mediaLayout(null))
                }
            }
        }
    }

    /**
     * Loading reuses the generating visual with no title or subtitle, so only the animation shows.
     */
    private fun ViewContainer<*, *>.renderLoadingState(layout: ResultMediaLayout) {
        renderGeneratingVisual("", "", showProgressAnimation = true, layout = layout)
    }

    /**
     * A box of the computed layout, centred in the page, that opens the preview on tap.
     */
    private fun ViewContainer<*, *>.renderSuccessState(card: CreationResultCardUiModel, layout: ResultMediaLayout, index: Int) {
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                justifyContentCenter()
                alignItemsCenter()
            }
            View {
                attr {
                    width(layout.width)
                    height(layout.height)
                    backgroundColor(Color(0xFF1D1D1D))
                    borderRadius(4f)
                    overflow(true)
                }
                event {
                    click {
                        openPreview(index)
                    }
                }
                if (isVideoTaskType(card.taskType)) {
                    // 视频：仅当前选中页自动播放并预加载
                    InspirationVideo {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            // Only the selected page autoplays and preloads, and swiping changes
                            // selectedCardIndex, which moves playback to the new page.
                            autoPlay = selectedCardIndex == index
                            preload = selectedCardIndex == index
                            loopPlayback = true
                            resizeContain = false
                            clickToToggle = false
                            coverImageUrl = card.coverUrl
                            // Uses the preview URL when the media URL is blank.
                            videoUrl = card.mediaUrl.ifBlank { card.previewUrl }
                        }
                    }
                } else {
                    // 图片：占位底图上叠加结果图
                    Image {
                        attr {
                            // The placeholder is drawn first and the result image over it, so the
                            // placeholder stays visible until the result image appears.
                            src(commonAssetUrl("generate_placeholder_bg.png"))
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            right(0f)
                            bottom(0f)
                            resizeCover()
                        }
                    }
                    Image {
                        attr {
                            src(mediaUrlForDisplay(card))
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            right(0f)
                            bottom(0f)
                            resizeCover()
                        }
                    }
                }
            }
        }
    }

    /**
     * Generating cards show a progress title and a subtitle chosen by buildGeneratingSubtitle.
     */
    private fun ViewContainer<*, *>.renderGeneratingState(card: CreationResultCardUiModel, layout: ResultMediaLayout) {
        renderGeneratingVisual(buildGeneratingTitle(card), buildGeneratingSubtitle(card), showProgressAnimation = true, layout = layout)
    }

    /**
     * Rebuilt when the card count or the clamped selection changes, and dots appear only with more
     * than one card.
     */
    private fun ViewContainer<*, *>.renderPageIndicator() {
        vbind({
            buildJsonObject {
                put("cardCount", cards.size)
                put("selectedIndex", selectedCardIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0)))
            }.toString()
        }) {
            if (cards.size > 1) {
                View {
                    attr {
                        flexDirectionRow()
                        justifyContentCenter()
                        marginTop(11f)
                    }
                    // One 5-point dot per card, 4 points apart, with the selected dot brighter.
                    cards.forEachIndexed { index, _ ->
                        val selected = selectedCardIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0)) == index
                        View {
                            attr {
                                width(5f)
                                height(5f)
                                borderRadius(2.5f)
                                backgroundColor(if (selected) Color(0xCCFFFFFF) else Color(0x4DFFFFFF))
                                if (index > 0) {
                                    marginLeft(4f)
                                }
                            }
                            event {
                                click {
                                    if (selectedCardIndex != index) {
                                        // 程序化滚动到目标页并同步选中下标
                                        scrollMediaPageFromIndicator(index)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A zero-height view stands in when there is one card or none.
                View {
                    attr {
                        height(0f)
                    }
                }
            }
        }
    }

    /**
     * The key holds everything the row depends on: dot visibility for the margin, failure state
     * and redraw flag for the action set, task type, and the busy flag for dimming and taps.
     */
    private fun ViewContainer<*, *>.renderActionSection() {
        vbind({
            buildJsonObject {
                put("showIndicator", cards.size > 1)
                put("failureState", isFailureState())
                put("actionLoading", isActionLoading)
                put("assetGenerate", assetGenerate)
                put("taskType", taskType)
            }.toString()
        }) {
            View {
                attr {
                    // A 16-point gap below the dots, or 32 when no dots are shown.
                    marginTop(if (cards.size > 1) 16f else 32f)
                    height(82f)
                    flexDirectionRow()
                    backgroundImage(commonAssetUrl("result_action_bg.png")) {
                        resizeStretch()
                    }
                }
                // Each action takes an equal share of the row through flex 1.
                actionItems().forEach { item ->
                    View {
                        attr {
                            flex(1f)
                            justifyContentCenter()
                            alignItemsCenter()
                            opacity(if (isActionLoading) 0.65f else 1f)
                        }
                        event {
                            click {
                                // Taps are ignored while an action is running, in addition to the
                                // handlers' own checks.
                                if (!isActionLoading) {
                                    handleAction(item.action)
                                }
                            }
                        }
                        Image {
                            attr {
                                width(24f)
                                height(24f)
                                src(ImageUri.commonAssets(item.iconAsset))
                                resizeContain()
                            }
                        }
                        Text {
                            attr {
                                text(item.title)
                                fontSize(13f)
                                color(Color(0xCCFFFFFF))
                                marginTop(8f)
                                lines(1)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both offsets come from the layout height. For 282 the icon spans 81 to 161 and the text
     * starts at 169; for a 100-high box the icon top clamps from -10 to 0 and the text starts at
     * 78.
     */
    private fun ViewContainer<*, *>.renderFailurePlaceholder(tipText: String, layout: ResultMediaLayout) {
        val spinnerSize = 80f
        val spinnerTop = (layout.height / 2f - 60f).coerceAtLeast(0f)
        val textTop = layout.height / 2f + 28f
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                backgroundColor(Color(0xFF111111))
                justifyContentCenter()
                alignItemsCenter()
            }
            // 媒体容器：按 layout 尺寸居中显示，内部叠加蒙层、图标与提示文案
            View {
                attr {
                    width(layout.width)
                    height(layout.height)
                    backgroundColor(Color(0xFF1D1D1D))
                    borderRadius(4f)
                    overflow(true)
                }
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        right(0f)
                        bottom(0f)
                        backgroundColor(Color(0x0DFFFFFF))
                        borderRadius(4f)
                    }
                }
                Image {
                    attr {
                        src(ImageUri.commonAssets("create_fail_sub.png"))
                        // spinner 相对媒体容器水平居中于 layout.width
                        positionAbsolute()
                        left((layout.width - spinnerSize) / 2f)
                        top(spinnerTop)
                        width(spinnerSize)
                        height(spinnerSize)
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        text(tipText)
                        // 文字相对媒体容器水平居中于 layout.width
                        positionAbsolute()
                        // Left 8 with a width of layout.width minus 16 leaves equal 8-point
                        // margins, with the width kept at least 1.
                        left(8f)
                        top(textTop)
                        width((layout.width - 16f).coerceAtLeast(1f))
                        fontSize(13f)
                        color(Color(0x99FFFFFF))
                        textAlignCenter()
                    }
                }
            }
        }
    }

    /**
     * Appends the progress unless the title already contains a percent sign: an empty title at 40
     * gives "生成中 40%", while "45% done" stays as it is.
     */
    private fun buildGeneratingTitle(card: CreationResultCardUiModel): String {
        val base = card.title.ifBlank { "生成中" }
        return if (card.progress > 0 && !base.contains('%')) "$base ${card.progress}%" else base
    }

    /**
     * With progress on a video card a fixed estimate is shown; with progress on other cards the
     * subtitle is empty and hidden; without progress the card's own subtitle is used.
     */
    private fun buildGeneratingSubtitle(card: CreationResultCardUiModel): String =
        if (card.progress > 0 && isVideoTaskType(card.taskType)) {
            "预计 3 分钟"
        } else if (card.progress > 0) {
            ""
        } else {
            card.subtitle
        }

    /**
     * Shared by the loading and generating states: a layout-sized box with a background image, a
     * 32-point PAG animation and an optional title and subtitle.
     */
    private fun ViewContainer<*, *>.renderGeneratingVisual(
        title: String,
        subtitle: String,
        showProgressAnimation: Boolean,
        layout: ResultMediaLayout,
    ) {
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                justifyContentCenter()
                alignItemsCenter()
            }
            // 媒体容器：背景图上居中显示动画与文案
            View {
                attr {
                    width(layout.width)
                    height(layout.height)
                    borderRadius(4f)
                    overflow(true)
                    backgroundColor(Color(0xFF1D1D1D))
                    backgroundImage(commonAssetUrl(if (showProgressAnimation) "generate_placeholder_bg.png" else "making_bg.png")) {
                        resizeCover()
                    }
                }
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        right(0f)
                        bottom(0f)
                        justifyContentCenter()
                        alignItemsCenter()
                    }
                    PAG {
                        attr {
                            width(32f)
                            height(32f)
                            src(ImageUri.commonAssets("staring.pag"))
                            repeatCount(0)
                            scaleMode(PAGScaleMode.LETTER_BOX)
                        }
                    }
                    // Blank text removes the view, so it leaves no empty gap with its margin.
                    vif({ title.isNotBlank() }) {
                        Text {
                            attr {
                                text(title)
                                fontSize(15f)
                                fontWeightMedium()
                                color(Color(0xCCFFFFFF))
                                marginTop(16f)
                            }
                        }
                    }
                    vif({ subtitle.isNotBlank() }) {
                        Text {
                            attr {
                                text(subtitle)
                                fontSize(12f)
                                color(Color(0x99FFFFFF))
                                marginTop(8f)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Media box size in points, inside the 282-high card area.
     */
    private data class ResultMediaLayout(
        val width: Float,
        val height: Float,
    )

    /**
     * A chosen source size plus a label naming where it came from, used only by the log.
     */
    private data class ResultMediaDimension(
        val value: Float,
        val source: String,
    )

    /**
     * Target size read from the generation parameters, where 0 means not found.
     */
    private data class ResultMediaPayloadSize(
        val width: Int = 0,
        val height: Int = 0,
    )

    /**
     * Sizes reported by the API, used for the log signature and message, where 0 means absent.
     */
    private data class ResultMediaApiSizeSummary(
        val resourceWidth: Int,
        val resourceHeight: Int,
        val sourcePayloadWidth: Int,
        val sourcePayloadHeight: Int,
        val parentPayloadWidth: Int,
        val parentPayloadHeight: Int,
    )
}
