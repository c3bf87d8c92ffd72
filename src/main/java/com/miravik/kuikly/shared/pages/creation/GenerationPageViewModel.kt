package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.repository.GenerationRepository
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import kotlinx.serialization.json.Json

/**
 * Observable properties drive the page's reactive bindings. The plain private vars below do not,
 * so changing only those does not re-render anything.
 */
class GenerationPageViewModel(private val pager: Pager) {
    /**
     * Unknown keys in decoded JSON are ignored, so extra server fields do not make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Acquired on first use, not at construction. The cast throws ClassCastException if the module
     * registered under this name is not a BridgeModule.
     */
    internal val bridge by lazy { pager.acquireModule("HRBridgeModule") as BridgeModule }
    private val router by lazy { pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule }
    private val notify by lazy { pager.acquireModule(NotifyModule.MODULE_NAME) as NotifyModule }
    /**
     * The ApiClient and the repository share the same bridge instance. Touching the repository is
     * enough to acquire the bridge.
     */
    private val repository by lazy { GenerationRepository(ApiClient(bridge), bridge) }

    /** Skill 输入区子 ViewModel */
    val skillViewModel = GenerationSkillViewModel()

    /**
     * The page, the task type, the source and the drawer state are writable from outside. Every
     * other observable can be written only inside this class.
     */
    var pageData by observable(GenerationPageData())

    var currentTaskType by observable(48)
    var currentSource by observable(0)
    var promptText by observable("")
        private set
    var imageSource by observable("")
        private set
    var uploadedAssetId by observable("")
        private set
    var selectedResolutionCode by observable("")
        private set
    /**
     * Both audit statuses start at FAIL, so neither the text nor the image counts as passed before
     * an audit result sets it.
     */
    var textAuditStatus by observable(GenerationAuditStatus.FAIL)
        private set
    var imageAuditStatus by observable(GenerationAuditStatus.FAIL)
        private set
    var isLoading by observable(false)
        private set
    var isSubmitting by observable(false)
        private set
    var isUploadingImage by observable(false)
        private set
    var busyMessage by observable("")
        private set
    var drawerExpanded by observable(false)
    var skillPopupMode by observable(GenerationSkillPopupMode.NONE)
        private set
    var showImagePickerActionSheet by observable(false)
        private set
    var aiPolishLoading by observable(false)
        private set
    var aiPolishFailed by observable(false)
        private set
    var aiPolishResultTitle by observable("")
        private set
    var aiPolishResultPrompt by observable("")
        private set
    var polishPanelRenderKey by observable(0)
        private set
    var showCreationExperienceLimitSheet by observable(false)
        private set
    /** 账号中心浮层 */
    var showAccountSheet by observable(false)
        private set
    /** 关闭账号浮层时是否顺带关闭页面 */
    var accountSheetClosePageOnBrowse by observable(false)
        private set
    var isVoiceListening by observable(false)
        private set
    var isVoiceLoading by observable(false)
        private set
    /** 录音音量 */
    var voiceVolume by observable(0f)
        private set
    /** 语音录音弹窗是否显示 */
    var showVoiceDialog by observable(false)
        private set
    /** 语音权限引导浮层 */
    var showVoicePermissionMask by observable(false)
        private set
    /** 语音弹窗中间展示/可编辑的文案 */
    var voiceDialogText by observable("")
        private set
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
    private var voiceDialogSavedDisplayText = ""
    /** 识别中综合文案 = voiceOriginalPrefix + 识别结果 + voiceOriginalSuffix */
    private var voiceOriginalPrefix = ""
    private var voiceOriginalSuffix = ""
    /** 上次填入 prompt 输入框的文案 */
    private var voiceLastSetText = ""
    private var voiceSavedNineGridId = ""
    private var voiceSavedPosterStyleTitle = ""
    /** 语音开始前输入框的完整原文 */
    private var voicePreStartTextSnapshot = ""
    /** 语音输入起点对应的短展示 prompt 前缀 */
    private var voiceSavedDisplayPrefix = ""

    var promptInputEditing by observable(false)
        private set
    /** AI润色中间文本区实测渲染高度；0 表示仍未测量 */
    var aiPolishTextRenderHeight by observable(0f)
        private set
    var keyboardHeight by observable(0f)
        private set
    /**
     * The text area starts 164 units tall.
     */
    var textAreaHeight by observable(164f)
        private set
    /**
     * Keyboard moves use a 0.25 ease-in-out animation until this is replaced.
     */
    var keyboardAnimation by observable(Animation.easeInOut(0.25f))
        private set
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
    private var lastStructuredPromptDisplayText = ""
    /**
     * This is a plain mutable list, not an observable one. Adding or removing echo texts does not
     * re-render anything.
     */
    private val pendingPromptInputEchoTexts: MutableList<String> = ArrayList()
    var resolutions by observableList<String>()
        private set
    var visibleTips by observableList<String>()
        private set

    /**
     * The full tip list is kept here, and only the entries in visibleTips are shown.
     */
    private var allTips = emptyList<String>()

    private var effectiveCreationType = "none"
    private var lastPayload: GenerationPayloadInfo? = null
    private var uploadSessionId = 0
    private var textAuditVersion = 0
    private var tipsSeed = 0
    private var promptLengthToastLocked = false
    private var lastPolishPrompt = ""
    private var polishSessionId = 0
    /** 是否有待处理的语音权限请求 */
    private var pendingVoicePermission = false
    private var suppressStructuredPromptRecovery = false
    /** 入口传入的原始参考图 */
    private var entryReferenceImage: GenerationReferImage? = null
    /** 用户是否主动取消了入口参考图 */
    private var entryReferenceRemoved = false

    private var voiceCancelled = false
    private var voiceDialogSavedCursor = 0
    /**
     * Null means no insert position has been recorded.
     */
    private var voiceInsertPosition: Int? = null
    private var voiceSDKInitialized = false
    private var voiceSavedPrefixVisible = false
    private var voiceTargetIsDialog = false
    private var voiceWasStructuredMode = false
}
