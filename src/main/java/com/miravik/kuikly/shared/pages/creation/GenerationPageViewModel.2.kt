package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.model.GenerationResolution
import com.miravik.kuikly.shared.model.generationTaskTypeForSubTask
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList

class GenerationPageViewModel(private val pager: Pager) {
    private var entryReferenceImage: GenerationReferImage? = null
    private var entryReferenceRemoved = false
    internal var pendingVoicePermission = false
    private var textAuditVersion = 0
    internal var voiceDialogSavedCursor = 0
        private set
    var promptText by observable("")
    var imageSource by observable("照片")
    var uploadedAssetId by observable("")
    var selectedResolutionCode by observable("1024x1024")
    var textAuditStatus by observable(GenerationAuditStatus.LOADING)
    var imageAuditStatus by observable(GenerationAuditStatus.LOADING)
    var isLoading by observable(false)
    var isSubmitting by observable(false)
    var isUploadingImage by observable(false)
    var busyMessage by observable("文案生成图片中...")
    var drawerExpanded by observable(false)
    var skillPopupMode by observable(GenerationSkillPopupMode.HIDDEN)
    var showImagePickerActionSheet by observable(false)
    var aiPolishLoading by observable(false)
    var aiPolishFailed by observable(false)
    var aiPolishResultTitle by observable("")
    var aiPolishResultPrompt by observable("")
    var polishPanelRenderKey by observable(0)
    var showCreationExperienceLimitSheet by observable(false)
    var showAccountSheet by observable(false)
    var accountSheetClosePageOnBrowse by observable(false)
    var isVoiceListening by observable(false)
    var isVoiceLoading by observable(false)
    var voiceVolume by observable(0f)
    var showVoiceDialog by observable(false)
    var showVoicePermissionMask by observable(false)
    var voiceDialogText by observable("")
    var voiceRecognitionCompleted by observable(false)
    var voiceConfirmButtonsVisible by observable(false)
    var voiceAnimationTick by observable(0)
    internal var voiceDialogSavedDisplayText: String = ""
        private set
    internal var voiceLastSetText: String = ""
    internal var voicePreStartTextSnapshot: String = ""
    private var promptInputEditing by observable(false)
    var aiPolishTextRenderHeight by observable(0f)
    var keyboardHeight by observable(0f)
    var textAreaHeight by observable(0f)
    var keyboardAnimation by observable(Animation.easeOut(0.01f))
    private var promptRenderVersion by observable(0)
    private var plainPromptInputMode by observable(false)
    private var payloadNineGridType by observable("")
    private var payloadPosterPromptActive by observable(false)
    private var payloadPosterStyleTitle by observable("")
    val resolutions: ObservableList<GenerationResolution> by observableList<GenerationResolution>()
    val visibleTips: ObservableList<Map<String, String>> by observableList<Map<String, String>>()
    private var effectiveCreationType: String? = null

    fun onCreated(viewData: JSONObject) {
        // Everything below reads pageData, so parsing has to come first.
        pageData = parsePageData(viewData)
        effectiveCreationType = pageData.creationType
        entryReferenceImage = parseEntryReferenceImage(pageData.entryReferenceImageJson)
        // A fresh page starts with its entry reference image not yet removed.
        entryReferenceRemoved = false
        val payloadInfo = parsePayload(pageData.payloadJson)
        // A positive sub-task type from the payload wins over the one in the page data
        val initialSubTaskType = payloadInfo?.taskSubType?.takeIf { it > 0 }
            ?: pageData.subTaskType.takeIf { it > 0 }
        if (initialSubTaskType != null) {
            // payloadInfo may be null here when the sub-task type came from the page data.
            val normalizedSubTaskType = normalizeImageSubTaskType(initialSubTaskType, payloadInfo)
            currentTaskType = generationTaskTypeForSubTask(normalizedSubTaskType)
            currentSource = generationSourceForPayload(normalizedSubTaskType, payloadInfo)
        } else {
            // Without a positive sub-task type, the task type is 49 only when the page data asks
            // for 49; any other value falls back to 48.
            currentTaskType = if (pageData.taskType == 49) 49 else 48
            currentSource = 0
        }
        // A page-data task type of 49 overrides whatever the sub-task mapping produced.
        if (currentTaskType != 49 && pageData.taskType == 49) {
            currentTaskType = 49
        }
        textAreaHeight = minTextAreaHeight()
        // Runs after pageData is set, because both eligibility checks read it, and before data
        // loading starts.
        checkGenerationAccountSheetEligibility()
        loadData()
    }

    /** Guest users entering from Aimixer get the account sheet right away; browsing on closes the page. */
    private fun checkGenerationAccountSheetEligibility() {
        if (!isAimixerEntry() || !isGuestUser()) return
        accountSheetClosePageOnBrowse = true
        showAccountSheet = true
    }

    private fun isGuestUser(): Boolean {
        // Missing user info, data object or user_type all count as not a guest.
        val userData = bridge.getLocalUserInfoSync()?.optJSONObject("data")
        val userType = userData?.optString("user_type", "") ?: ""
        return userType == "USER_TYPE_GUEST"
    }

    private fun isAimixerEntry(): Boolean {
        // Either the numeric task type or the raw task type string mapping to 52 marks the Aimixer
        // entry.
        if (pageData.taskType == 52) {
            return true
        }
        return TaskTypeMapping.taskTypeStrToNum(pageData.rawTaskType) == 52
    }

    fun onPageWillDestroy() {
        // Clearing the pending flag stops a later disappear callback from showing the permission
        // mask.
        stopVoiceRecognition()
        showVoicePermissionMask = false
        pendingVoicePermission = false
        textAuditVersion++
    }

    fun onPageDidDisappear() {
        // The permission mask is only shown on Android, and only while a voice permission request
        // is still pending.
        if (pendingVoicePermission && pager.pageData.isAndroid) {
            showVoicePermissionMask = true
        }
    }

    // Prefers the resolution labelled "1:1", otherwise any with a square code
    private fun oneToOneResolution(): GenerationResolution? {
        // Labels are trimmed before comparing; returns null when the list is empty or nothing
        // matches.
        return resolutions.firstOrNull { it.label.trim() == "1:1" }
            ?: resolutions.firstOrNull { isSquareResolutionCode(it.code) }
    }

}
