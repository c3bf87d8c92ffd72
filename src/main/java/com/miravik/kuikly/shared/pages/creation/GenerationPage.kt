/*
 * Renders a Kuikly generation screen whose state lives in a lazily created view model; the page
 * forwards its lifecycle callbacks to that view model and reads its flags to show or hide each
 * layer. It holds view refs to the prompt text area and the polish panel so it can focus, blur,
 * measure and read cursor state, then hands the results to the view model. Toolbar actions usually
 * blur the input and defer the view model call by 120 ms through setTimeout on this pager. Focus
 * and text area height recalculation are deferred with zero delay.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.AccountSheetOverlay
import com.miravik.kuikly.shared.components.common.CreationExperienceLimitSheetOverlay
import com.miravik.kuikly.shared.components.loading.LoadingOverlay
import com.miravik.kuikly.shared.components.permission.VoicePermissionMask
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

@Page("creation_generation_page")
internal class GenerationPage : BasePager() {

    /**
     * Built on first access with this page; created() touches it first through onCreated.
     */
    internal val vm by lazy { GenerationPageViewModel(this) }

    internal var overlayRef: ViewRef<DivView>? = null
    internal var promptTextAreaRef: ViewRef<GenerationAutoHeightTextAreaView>? = null
    private var aiPolishPanelRef: ViewRef<DivView>? = null

    internal fun setAiPolishPanelRef(ref: ViewRef<DivView>?) {
        aiPolishPanelRef = ref
    }

    override fun created() {
        super.created()
        vm.onCreated(pageData.params)
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        vm.onPageWillDestroy()
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        vm.onPageDidDisappear()
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        vm.onPageDidAppear()
        // Zero delay runs the recalculation after pageDidAppear returns rather than inside it.
        setTimeout(pagerId, 0) {
            recalcTextAreaHeightFromCurrent()
        }
    }

    /**
     * Picks one of three sizing paths: empty measurement text sets height 0, a structured prompt
     * measures unwrapped width and lets the view model estimate height, and plain text measures
     * height wrapped at promptTextAreaWidth. It does nothing if the ref or its view is not
     * attached.
     */
    private fun recalcTextAreaHeightFromCurrent() {
        val ref = promptTextAreaRef ?: return
        val ta = ref.view ?: return
        val measureText = vm.promptInputBodyMeasurementText()
        if (measureText.isEmpty()) {
            vm.expandTextAreaToContentHeight(0f)
            return
        }
        if (vm.hasStructuredPromptActive()) {
            val w = ta.measureTextWidth(measureText)
            vm.setTextAreaHeightToEstimatedContent(w)
            return
        }
        val textWidth = promptTextAreaWidth(this)
        val h = ta.measureTextHeight(measureText, textWidth)
        vm.expandTextAreaToContentHeight(h)
    }

    internal fun focusPromptInput() {
        vm.beginPromptInputEditing()
        setTimeout(pagerId, 0) {
            promptTextAreaRef?.let { ref ->
                ref.view?.focus()
            }
        }
    }

    /**
     * Example on iOS with a bottom safe area of 20 and page height 800: bottomInset 34,
     * navTopInset 0, baseHeight 322. With no polish result, contentHeight is 62+8+44+8+34 = 156,
     * so minHeight is 322. maxHeight is max(400, 322) = 400, so the target is 322. With a rendered
     * text height of 200, contentHeight is 216+156 = 372, and the target is 372.
     */
    internal fun animatePolishPanelHeight() {
        val pageH = pageData.pageViewHeight
        // On Android the floor of 48 makes navTopInset at least 14, which raises baseHeight to
        // 336.
        val navBarH = if (pageData.isAndroid) 48f else 34f
        val bottomInset = maxOf(pageData.safeAreaInsets.bottom, navBarH)
        val navTopInset = (bottomInset - 34f).coerceAtLeast(0f)
        val baseHeight = 322f + navTopInset
        val renderedTextH = if (vm.aiPolishResultPrompt.isNotBlank() && vm.aiPolishTextRenderHeight > 0f) {
            vm.aiPolishTextRenderHeight + 16f
        } else {
            0f
        }
        val contentHeight = renderedTextH + 62f + 8f + 44f + 8f + bottomInset
        val minHeight = maxOf(220f + navTopInset, maxOf(baseHeight, contentHeight))
        // Cap at half the page (at least the base height), but never above page height minus a margin
        val maxHeight = maxOf(pageH / 2f, baseHeight).coerceAtMost((pageH - 24f).coerceAtLeast(baseHeight))
        val targetInnerH = minHeight.coerceAtMost(maxHeight)
        aiPolishPanelRef?.let { polishRef ->
            polishRef.view?.animateToAttr(Animation.linear(0f)) {
                height(targetInnerH)
            }
        }
    }

    internal fun openNineGridSkillPickerFromToolbar() {
        blurPromptInput()
        // Blur is issued first, and the picker opens only after a 120 ms pause.
        setTimeout(pagerId, 120) {
            vm.openNineGridSkillPicker()
        }
    }

    internal fun applyDefaultPosterSkillFromToolbar() {
        // No blur here, because the input is focused again right after the skill is applied.
        setTimeout(pagerId, 120) {
            vm.applyDefaultPosterSkill()
            focusPromptInput()
        }
    }

    internal fun openPromptInlineTagAction(action: GenerationPromptInlineTagAction) {
        // NONE returns before blurring, so the input's editing state is left untouched.
        if (action == GenerationPromptInlineTagAction.NONE) return
        blurPromptInput()
        setTimeout(pagerId, 120) {
            when (action) {
                GenerationPromptInlineTagAction.OPEN_NINE_GRID_PICKER -> vm.openNineGridSkillPicker()
                GenerationPromptInlineTagAction.OPEN_POSTER_STYLE_PICKER -> vm.openPosterStylePickerFromToken()
                GenerationPromptInlineTagAction.NONE -> Unit
            }
        }
    }

    internal fun onAiPolishClickFromToolbar() {
        blurPromptInput()
        setTimeout(pagerId, 120) {
            vm.onAiPolishClick()
        }
    }

    internal fun onVoiceMicClick() {
        // While listening, a click only stops recognition. Otherwise the input is blurred and its
        // cursor state is read asynchronously before the permission request starts. If the text
        // area view is not attached, nothing starts.
        if (vm.isVoiceListening) {
            println("[voice] mic click: stop")
            vm.stopVoiceRecognition()
        } else {
            println("[voice] mic click: blur and get cursor")
            promptTextAreaRef?.view?.blur()
            promptTextAreaRef?.view?.getTextInputState { state ->
                println("[voice] mic click: cursor=${state.selectionStart} textLen=${state.text.length}")
                vm.requestVoicePermissionAndStart(state, true)
            }
        }
    }

    /**
     * Splices the recognised text into the prompt at the cursor saved when the dialog opened. An
     * empty result just closes the dialog.
     */
    internal fun onVoiceDialogConfirm() {
        val voiceResult = vm.voiceDialogText
        if (voiceResult.isEmpty()) {
            vm.showVoiceDialog = false
            vm.voiceDialogText = ""
            return
        }
        if (vm.hasStructuredPromptActive()) {
            val displayText = vm.voiceDialogSavedDisplayText
            // Example: display text "abcdef" with saved cursor 10 clamps to 6, so before is
            // "abcdef" and after is "". Inserting "hi" gives newCursor 8.
            val cursor = vm.voiceDialogSavedCursor.coerceIn(0, displayText.length)
            val before = displayText.substring(0, cursor)
            val after = displayText.substring(cursor)
            val newCursor = before.length + voiceResult.length
            println("[voice] dialog confirm (structured): cursor=$cursor displayLen=${displayText.length} insert='$voiceResult'")
            vm.insertVoiceDialogTextAtCursor(before, after, newCursor)
            return
        }

        // Plain mode clamps against promptText instead of the saved display text.
        val savedCursor = vm.voiceDialogSavedCursor
        val cursor = savedCursor.coerceIn(0, vm.promptText.length)
        val before = vm.promptText.substring(0, cursor)
        val after = vm.promptText.substring(cursor)
        val newCursor = before.length + voiceResult.length
        println("[voice] dialog confirm (plain): savedCursor=$savedCursor rawCursor=$cursor promptLen=${vm.promptText.length} insert='$voiceResult'")
        vm.insertVoiceDialogTextAtCursor(before, after, newCursor)
    }

    internal fun blurPromptInput() {
        // The view model leaves editing even when the view is detached.
        vm.endPromptInputEditing()
        promptTextAreaRef?.let { ref ->
            ref.view?.blur()
        }
    }

    internal fun submitGenerateWithCurrentInput() {
        // When the view is attached, the live input state, including text and cursor, is read
        // asynchronously and submitted. Otherwise the view model submits from its own state.
        val ta = promptTextAreaRef?.view
        if (ta != null) {
            ta.getTextInputState { state ->
                vm.submitGenerate(state)
            }
        } else {
            vm.submitGenerate()
        }
    }

    override fun body(): ViewBuilder {
        // Captured so the render helpers get the page itself rather than the builder's receiver.
        val pager = this
        return {
            attr { backgroundColor(Color(0xFF111111)) }
            View {
                attr {
                    positionAbsolute()
                    left(0f); top(0f); right(0f); bottom(0f)
                    backgroundColor(Color(0xFF111111))
                }

                // Later children are drawn above earlier ones, so the top bar sits over the drawer
                // and the overlays below cover everything.
                renderContent(pager)
                renderBottomBar(pager)
                renderGenerationSkillPopups(pager)
                renderDrawerOverlay(pager)
                renderDrawerPanel(pager)
                renderTopBar(pager)

                // Stays visible while either loading or submitting is set.
                LoadingOverlay(
                    isVisible = { vm.isLoading || vm.isSubmitting },
                    message = vm.busyMessage
                )
                vif({ vm.showCreationExperienceLimitSheet }) {
                    CreationExperienceLimitSheetOverlay {
                        event {
                            onDismiss = { vm.showCreationExperienceLimitSheet = false }
                            // Swaps the limit sheet for the account sheet, with closePageOnBrowse
                            // cleared so browsing keeps this page open.
                            onGuide = {
                                vm.showCreationExperienceLimitSheet = false
                                vm.accountSheetClosePageOnBrowse = false
                                vm.showAccountSheet = true
                            }
                        }
                    }
                }
                vif({ vm.showAccountSheet }) {
                    AccountSheetOverlay {
                        attr {
                            bridgeModule = vm.bridge
                            closePageOnBrowse = vm.accountSheetClosePageOnBrowse
                        }
                        event {
                            onDismiss = { vm.showAccountSheet = false }
                        }
                    }
                }
            }

            // Placed outside the full-screen container and driven entirely by view model getters.
            // Confirm goes through the page's onVoiceDialogConfirm, which does the cursor splice.
            VoiceInputDialog(
                visible = { vm.showVoiceDialog },
                voiceText = { vm.voiceDialogText },
                isListening = { vm.isVoiceListening },
                isLoading = { vm.isVoiceLoading },
                isFinished = { vm.voiceRecognitionCompleted },
                isConfirmReady = { vm.voiceConfirmButtonsVisible },
                animationTick = { vm.voiceAnimationTick },
                voiceVolume = { vm.voiceVolume },
                onCancel = { vm.onVoiceDialogCancel() },
                onConfirm = { onVoiceDialogConfirm() },
                onRetry = { vm.retryVoiceFromDialog() }
            )
            // The permission mask is shown only on Android.
            vif({ this@GenerationPage.pager.pageData.isAndroid && vm.showVoicePermissionMask }) {
                VoicePermissionMask()
            }
        }
    }
}
