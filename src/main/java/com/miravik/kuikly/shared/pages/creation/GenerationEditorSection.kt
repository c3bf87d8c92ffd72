/*
 * Builds the prompt editor card of the generation page as a Kuikly view tree: a tab strip with two
 * source buttons, a body whose Scroller holds an optional reference-image block above an
 * auto-height text area, and a toolbar with AI polish, clear and voice buttons. Every visual
 * choice reads from ctx.vm inside attr or vif lambdas, and user actions go back through vm
 * methods. Text edits pass voice-echo guards, then vm correction, then a height re-measurement
 * that keyboard hiding repeats. Native text changes go through ctx.promptTextAreaRef, so the text
 * area's ref block must have run first.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.LengthLimitType
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Wraps the four insets in a nested object, {"ninePatch": {enabled, top, left, right, bottom}},
 * passed as the second src argument on Android; the Android callers pass values below 1 here,
 * while the other branch uses capInsets with values from 2f to 30f.
 */
private fun ninePatchParams(
    top: Float,
    left: Float,
    right: Float,
    bottom: Float
): JSONObject = JSONObject().apply {
    // "enabled" is always true, so each call turns nine-patch stretching on.
    put("ninePatch", JSONObject().apply {
        put("enabled", true)
        put("top", top)
        put("left", left)
        put("right", right)
        put("bottom", bottom)
    })
}

/**
 * Draws the whole editor card; ctx supplies both the pager data (width, platform, page name) and
 * the vm that holds all editor state.
 */
internal fun ViewContainer<*, *>.renderEditorSection(ctx: GenerationPage) {
    View {
        attr {
            marginTop(12f)
            // Clips the absolutely positioned background images to the card.
            overflow(true)
        }

        // Absolutely positioned and 73f high, so the button row below, also 73f, lays out over
        // this image instead of under it.
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                height(73f)
                resizeStretch()
                // Android loads the "_a" asset as a URL built from the page name plus nine-patch
                // JSON; other platforms pass the asset directly with capInsets; currentSource 0
                // picks the text variant and any other value the image variant.
                if (ctx.getPager().pageData.isAndroid) {
                    src(
                        generationAsset(
                            if (ctx.vm.currentSource == 0) "prompt_tab_text_a.png" else "prompt_tab_image_a.png"
                        ).toUrl(ctx.getPager().pageName),
                        ninePatchParams(0.137f, 0.056f, 0.056f, 0.41f)
                    )
                } else {
                    src(
                        generationAsset(
                            if (ctx.vm.currentSource == 0) "prompt_tab_text.png" else "prompt_tab_image.png"
                        )
                    )
                    capInsets(10f, 20f, 30f, 20f)
                }
            }
        }

        View {
            attr {
                height(73f)
                flexDirectionRow()
                // With 4f top and 23f bottom padding, the 73f row leaves 73 - 4 - 23 = 46f of
                // content height, matching the 46f height of each source button.
                padding(top = 4f, right = 4f, bottom = 23f, left = 4f)
            }

            // Both buttons get (pageViewWidth - 32 - 8) / 2; for a 375f page that is 335 / 2 =
            // 167.5f each, and the 8f equals this row's 4f left plus 4f right padding.
            GenerationSourceButton(
                text = { ctx.vm.sourceTitle(0) },
                iconAsset = { sourceIconAsset(ctx.vm.currentTaskType, 0) },
                active = { ctx.vm.currentSource == 0 },
                buttonWidth = (ctx.getPager().pageData.pageViewWidth - 32f - 8f) / 2f,
                onClick = { ctx.vm.changeSource(0) }
            )

            // Same width formula as the first button, so together they fill the row; only the
            // source index 1 differs.
            GenerationSourceButton(
                text = { ctx.vm.sourceTitle(1) },
                iconAsset = { sourceIconAsset(ctx.vm.currentTaskType, 1) },
                active = { ctx.vm.currentSource == 1 },
                buttonWidth = (ctx.getPager().pageData.pageViewWidth - 32f - 8f) / 2f,
                onClick = { ctx.vm.changeSource(1) }
            )
        }

        // Editor body; its minHeight from promptEditorBodyMinHeight keeps room for the reference
        // block, the minimal text area and the toolbar even before the text area grows.
        View {
            attr {
                marginTop(0f)
                minHeight(promptEditorBodyMinHeight(ctx))
                // Top padding is 0 so the body joins directly under the tab strip background.
                padding(top = 0f, right = 16f, bottom = 16f, left = 16f)
            }

            // Fills the whole body on all four edges; same platform split as the tab strip, using
            // the "_bga" assets on Android and "_bg" elsewhere.
            Image {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    right(0f)
                    bottom(0f)
                    resizeStretch()
                    if (ctx.getPager().pageData.isAndroid) {
                        src(
                            generationAsset(
                                if (ctx.vm.currentSource == 0) "prompt_tab_text_bga.png" else "prompt_tab_image_bga.png"
                            ).toUrl(ctx.getPager().pageName),
                            ninePatchParams(0.02f, 0.14f, 0.15f, 0.05f)
                        )
                    } else {
                        src(
                            generationAsset(
                                if (ctx.vm.currentSource == 0) "prompt_tab_text_bg.png" else "prompt_tab_image_bg.png"
                            )
                        )
                        capInsets(2f, 20f, 20f, 20f)
                    }
                }
            }

            // Only this Scroller's height changes with content, so the card grows or shrinks
            // through textAreaHeight and the reference block height held in the vm.
            Scroller {
                attr {
                    // ===== 输入区滚动容器 =====
                    marginTop(0f)
                    // promptTextAreaWidth is pageViewWidth - 64, e.g. 311f on a 375f page.
                    width(promptTextAreaWidth(ctx))
                    // 高度 = 参考图区块高度 + 文本输入框高度。
                    height(ctx.vm.referenceImageHeightInTextArea() + ctx.vm.textAreaHeight)
                    // The animation is keyed on the same sum as the height, so each change of that
                    // sum animates with vm.keyboardAnimation.
                    animate(ctx.vm.keyboardAnimation, ctx.vm.referenceImageHeightInTextArea() + ctx.vm.textAreaHeight)
                    showScrollerIndicator(false)
                    // SELF_FIRST in both directions lets this Scroller consume nested scroll
                    // gestures before its parent does.
                    nestedScroll(KRNestedScrollMode.SELF_FIRST, KRNestedScrollMode.SELF_FIRST)
                }

                // 内容容器承载「参考图 + 文本框」。
                View {
                    attr {
                        width(promptTextAreaWidth(ctx))
                        // Same minimum as the text area itself, so the content view is never
                        // shorter than an empty text area.
                        minHeight(ctx.vm.minTextAreaHeight())
                    }

                    // ===== 参考图片区块 =====
                    // 仅在 currentSource == 1 时显示。
                    vif({ ctx.vm.currentSource == 1 }) {
                        // Drawn only for source 1; the Scroller height adds
                        // vm.referenceImageHeightInTextArea() for it, while the block itself lays
                        // out as 80f plus a 12f bottom margin.
                        renderReferenceImageBlock(ctx)
                    }

                    // The ref stores the created view in ctx.promptTextAreaRef; the input handler,
                    // the keyboard handler and the clear button all reach the native field only
                    // through it.
                    AutoHeightTextArea {
                        ref {
                            ctx.promptTextAreaRef = it
                        }
                        attr {
                            width(promptTextAreaWidth(ctx))
                            minHeight(ctx.vm.minTextAreaHeight())
                            color(promptTextAreaBaseColor(ctx))
                            // 仅在 vm 要求时才把输入状态下发到原生输入框。
                            if (ctx.vm.shouldSyncPromptInputStateToNative()) {
                                textInputState(ctx.vm.promptInputState())
                            }
                            // Spans are recomputed from the vm on each attr pass and sent with the
                            // text.
                            inputSpans(ctx.vm.promptInputSpans())
                            textPostProcessor("input")
                            returnKeyTypeDone()
                            // A length cap is applied only when the vm returns a non-null limit;
                            // it is converted with toInt() and counted by character.
                            ctx.vm.promptInputMaxTextLength()?.let { maxTextLength(it.toInt(), LengthLimitType.CHARACTER) }
                            placeholder(ctx.vm.promptPlaceholder())
                            // Placeholder text is white with alpha 0x66.
                            placeholderColor(Color(0x66FFFFFFL))
                            fontSize(15f)
                            lineHeight(generationPromptInputLineHeight())
                            // 透明背景，露出下方的背景图。
                            backgroundColor(Color(0, 0, 0, 0f))
                            // Input is locked while a submission is in progress.
                            editable(!ctx.vm.isSubmitting)
                            // Sends a custom property to the native view, 1 on Android and 0
                            // elsewhere.
                            setProp(
                                "promptOuterScrollOwner",
                                if (ctx.getPager().pageData.isAndroid) 1 else 0
                            )
                        }
                        event {
                            textInputStateChange(true) {
                                // Steps run in order: two voice-echo guards that return early,
                                // stopping voice on real typing, vm correction, then height
                                // re-measurement; the guards come first so text written by voice
                                // is not treated as a user edit.
                                println(
                                    "[PromptChange][EditorSection] textInputStateChange: text='${it.text}' sel=(${it.selectionStart},${it.selectionEnd}) voiceListening=${ctx.vm.isVoiceListening} voiceLastSet='${ctx.vm.voiceLastSetText}'"
                                )
                                // 守门 1：语音下发过文字，且与其最近一次下发的文字相同 → 视为语音 echo，跳过
                                if (ctx.vm.voiceLastSetText.isNotEmpty() && it.text == ctx.vm.voiceLastSetText) {
                                    println("[PromptChange][EditorSection] textInputStateChange: SKIP (voice echo matched voiceLastSet='${ctx.vm.voiceLastSetText}')")
                                    // Returning here also skips the height re-measurement for this
                                    // event.
                                    return@textInputStateChange
                                }
                                // 守门 2：语音启动时系统重渲染回调跳过（voiceLastSetText 尚未被覆盖时）
                                if (ctx.vm.isVoiceListening && ctx.vm.voiceLastSetText.isEmpty() && it.text == ctx.vm.voicePreStartTextSnapshot) {
                                    println("[PromptChange][EditorSection] textInputStateChange: SKIP (voice startup re-render echo, snapshot='${ctx.vm.voicePreStartTextSnapshot.take(20)}...')")
                                    return@textInputStateChange
                                }
                                // 守门 3：语音识别进行中时，用户键盘输入检测到 → 立即停止语音
                                if (ctx.vm.isVoiceListening) {
                                    println("[PromptChange][EditorSection] textInputStateChange: user keyboard input detected while voice listening → stopVoiceRecognition")
                                    // Voice is stopped before the vm handles the change, so the
                                    // user's typed text is what gets processed next.
                                    ctx.vm.stopVoiceRecognition()
                                }
                                // A non-null result is written back to the native field through
                                // the stored ref; a null result leaves the native text as typed.
                                val correctedState = ctx.vm.handlePromptInputStateChange(it)
                                if (correctedState != null) {
                                    println("[PromptChange][EditorSection] textInputStateChange: CORRECTED → setTextInputState: text='${correctedState.text}' sel=(${correctedState.selectionStart},${correctedState.selectionEnd})")
                                    ctx.promptTextAreaRef?.view?.setTextInputState(correctedState)
                                }
                                // Kept only to log the before and after heights.
                                val beforeTextAreaHeight = ctx.vm.textAreaHeight
                                val textAreaView = ctx.promptTextAreaRef?.view
                                // Structured prompts measure the single-line width of the
                                // measurement text and let the vm estimate the height; plain
                                // prompts measure height at the text area width, using 0f if the
                                // ref is not set yet.
                                if (ctx.vm.hasStructuredPromptActive()) {
                                    val contentWidth = textAreaView?.measureTextWidth(ctx.vm.promptInputBodyMeasurementText())
                                    ctx.vm.setTextAreaHeightToEstimatedContent(contentWidth)
                                } else {
                                    val contentHeight = textAreaView?.measureTextHeight(
                                        ctx.vm.promptInputBodyMeasurementText(),
                                        promptTextAreaWidth(ctx)
                                    ) ?: 0f
                                    ctx.vm.expandTextAreaToContentHeight(contentHeight)
                                }
                                println(
                                    "[GenerationHeight] textInputStateChange: " +
                                        "structured=${ctx.vm.hasStructuredPromptActive()} " +
                                        "width=${promptTextAreaWidth(ctx)} " +
                                        "beforeTextAreaHeight=$beforeTextAreaHeight " +
                                        "afterTextAreaHeight=${ctx.vm.textAreaHeight} " +
                                        "min=${ctx.vm.minTextAreaHeight()} " +
                                        "max=${ctx.vm.maxTextAreaHeight()}"
                                )
                            }
                            // Focus and blur bracket an editing session in the vm through
                            // beginPromptInputEditing and endPromptInputEditing.
                            inputFocus {
                                ctx.vm.beginPromptInputEditing()
                            }
                            promptTagClick {
                                // The vm turns the clicked tag into an action, and the page opens
                                // it.
                                ctx.openPromptInlineTagAction(ctx.vm.handlePromptTagClick(it))
                            }
                            // 字数超出上限时交给 vm 处理提示
                            textLengthBeyondLimit {
                                // Only notifies the vm; the length cap itself comes from
                                // maxTextLength above.
                                ctx.vm.onPromptLengthBeyondLimit()
                            }
                            inputBlur {
                                ctx.vm.endPromptInputEditing()
                            }
                            keyboardHeightChange {
                                // Read before handleKeyboardHeightChange updates the vm, so this
                                // holds the previous state; e.g. previous 300f and new 0f
                                // re-measures, while previous 0f and new 0f does not.
                                val openedKeyboard = ctx.vm.keyboardHeight > 0f
                                ctx.vm.handleKeyboardHeightChange(it)
                                if (openedKeyboard && it.height <= 0f) {
                                    // The same measurement as after a text change, run only when
                                    // the keyboard goes from open to closed.
                                    val beforeTextAreaHeight = ctx.vm.textAreaHeight
                                    val textAreaView = ctx.promptTextAreaRef?.view
                                    if (ctx.vm.hasStructuredPromptActive()) {
                                        val contentWidth = textAreaView?.measureTextWidth(ctx.vm.promptInputBodyMeasurementText())
                                        ctx.vm.setTextAreaHeightToEstimatedContent(contentWidth)
                                    } else {
                                        val contentHeight = textAreaView?.measureTextHeight(
                                            ctx.vm.promptInputBodyMeasurementText(),
                                            promptTextAreaWidth(ctx)
                                        ) ?: 0f
                                        ctx.vm.expandTextAreaToContentHeight(contentHeight)
                                    }
                                    println(
                                        "[GenerationHeight] keyboardHide: " +
                                            "structured=${ctx.vm.hasStructuredPromptActive()} " +
                                            "width=${promptTextAreaWidth(ctx)} " +
                                            "beforeTextAreaHeight=$beforeTextAreaHeight " +
                                            "afterTextAreaHeight=${ctx.vm.textAreaHeight} " +
                                            "min=${ctx.vm.minTextAreaHeight()} " +
                                            "max=${ctx.vm.maxTextAreaHeight()}"
                                    )
                                }
                            }
                        }
                    }
                }

            }

            // Toolbar row: its 16f top margin and 32f height are the same figures added in
            // promptEditorBodyMinHeight.
            View {
                attr {
                    marginTop(16f)
                    height(32f)
                    flexDirectionRow()
                    alignItemsCenter()
                }

                // Fixed 82×32 button; a click goes to the page's AI polish handler.
                View {
                    attr {
                        width(82f)
                        height(32f)
                        borderRadius(6f)
                        flexDirectionRow()
                        alignItemsCenter()
                        justifyContentCenter()
                        backgroundColor(Color(0x12FFFFFFL))
                    }
                    event {
                        click {
                            ctx.onAiPolishClickFromToolbar()
                        }
                    }
                    Image {
                        attr {
                            width(14f)
                            height(14f)
                            src(generationAsset("runse.png"))
                            marginRight(4f)
                        }
                    }
                    Text {
                        attr {
                            text("AI 润色")
                            fontSize(13f)
                            color(Color(0x99FFFFFFL))
                        }
                    }
                }

                // Flexible spacer that pushes the clear and mic controls to the right edge.
                View {
                    attr {
                        flex(1f)
                    }
                }

                // Clear button and divider appear only when the vm allows it and voice is neither
                // loading nor listening.
                vif({ ctx.vm.shouldShowPromptClearButton() && !ctx.vm.isVoiceLoading && !ctx.vm.isVoiceListening }) {
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        View {
                            attr {
                                marginRight(4f)
                                width(32f)
                                height(32f)
                                borderRadius(6f)
                                alignItemsCenter()
                                justifyContentCenter()
                            }
                            event {
                                click {
                                    // The vm clears its own state and returns the new input state,
                                    // which is then written to the native field; a null ref skips
                                    // only the native write.
                                    val correctedState = ctx.vm.clearPromptText()
                                    ctx.promptTextAreaRef?.view?.setTextInputState(correctedState)
                                }
                            }
                            Image {
                                attr {
                                    width(16f)
                                    height(16f)
                                    src(generationAsset("prompt_clear.png"))
                                    resizeContain()
                                }
                            }
                        }

                        // 1×12 divider between the clear button and the mic button.
                        View {
                            attr {
                                marginRight(4f)
                                width(1f)
                                height(12f)
                                backgroundColor(Color(0x1AFFFFFF))
                            }
                        }
                    }
                }

                // The mic box is always 32×32 so the icon keeps its place; only its background
                // changes.
                View {
                    attr {
                        val isListening = ctx.vm.isVoiceListening
                        // 始终占位，麦克风图标固定在 32x32 位置不跳动。
                        // 空闲：透明背景；录音中：深灰色圆角方块，背景切换由 animate 过渡。
                        width(32f)
                        height(32f)
                        borderRadius(6f)
                        flexDirectionRow()
                        alignItemsCenter()
                        justifyContentCenter()
                        // Dark gray while listening, fully transparent otherwise.
                        backgroundColor(if (isListening) Color(0xFF2F2F2FL) else Color(0x00000000))
                        // Keyed on isVoiceListening, so the background change animates over 0.25s
                        // with ease-in-out.
                        animate(Animation.easeInOut(0.25f), ctx.vm.isVoiceListening)
                    }
                    event {
                        click {
                            // Clicks are ignored while voice is loading.
                            if (!ctx.vm.isVoiceLoading) {
                                ctx.onVoiceMicClick()
                            }
                        }
                    }
                    Image {
                        attr {
                            width(16f)
                            height(16f)
                            src(generationAsset("prompt_voice.png"))
                            resizeContain()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sum of the reference height, the minimum text height and 16f + 32f + 16f; e.g. with a reference
 * height of 0f and a minimum of 100f it gives 164f; the body has no top padding, so nothing is
 * added for it.
 */
private fun promptEditorBodyMinHeight(page: GenerationPage): Float {
    // 参考图高度 + 输入框最小高度 + 工具栏上边距 + 工具栏高度 + 底部 padding。
    return page.vm.referenceImageHeightInTextArea() +
        page.vm.minTextAreaHeight() +
        16f +
        32f +
        16f
}

/**
 * 参考图片区块，仅在 currentSource == 1 时显示。
 *
 * 结构（按 vm.isUploadingImage / vm.imageSource 切换）：
 *   - 上传中：图片 + 中央 ActivityIndicator + 右上角删除叉（delete.png，取消上传）
 *   - 无参考图：80×80 占位方块 + add_picture.png + "参考图" 文字（white 60% 透明度）；点击弹出选图面板
 *   - 已有参考图：80×80 图片 + 右上角删除叉（delete.png）；点击叉号清空
 */
private fun ViewContainer<*, *>.renderReferenceImageBlock(
    page: GenerationPage
) {
    // Fixed 80×80 box with a 12f bottom gap above the text area; each state view below is
    // absolutely positioned at its top-left.
    View {
        attr {
            width(80f)
            height(80f)
            marginBottom(12f)
        }

        // ===== 状态 1：上传中 =====
        vif({ page.vm.isUploadingImage }) {
            // Uploading takes priority: this state shows whatever imageSource holds, and the other
            // two conditions both require that no upload is running.
            renderReferenceImageUploading(page)
        }

        // ===== 状态 2：空状态（无参考图、未上传） =====
        vif({ !page.vm.isUploadingImage && page.vm.imageSource.isBlank() }) {
            // A blank imageSource, including whitespace only, counts as no reference image.
            renderReferenceImageEmpty(page)
        }

        // ===== 状态 3：已有参考图 =====
        vif({ !page.vm.isUploadingImage && page.vm.imageSource.isNotBlank() }) {
            // Exactly one of the three vif branches matches for any combination of
            // isUploadingImage and imageSource.
            renderReferenceImageLoaded(page)
        }
    }
}

/**
 * 上传中状态：80×80 图片 + 中央 ActivityIndicator + 右上角删除叉（delete.png），点击叉号取消上传。
 */
private fun ViewContainer<*, *>.renderReferenceImageUploading(
    page: GenerationPage
) {
    // The image layer, the translucent overlay with a spinner and the cancel cross stack in that
    // order, so the cross is drawn on top.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(80f)
            height(80f)
            borderRadius(8f)
            overflow(true)
            backgroundColor(Color(0x12FFFFFF))
        }
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                src(page.vm.imageSource)
                resizeCover()
            }
        }
        // 上传中的加载指示
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                borderRadius(8f)
                backgroundColor(Color(0x12FFFFFF))  // 上传中叠加层（白 7% 透明度）
                alignItemsCenter()
                justifyContentCenter()
            }
            ActivityIndicator {
                attr { isGrayStyle(false) }
            }
        }
        // 右上角删除叉（delete.png，取消上传）
        View {
            attr {
                positionAbsolute()
                right(5f)
                top(5f)
                width(16f)
                height(16f)
                borderRadius(8f)
                backgroundColor(Color(0x991E1E1EL))
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click {
                    // Cancelling goes only through the vm; the block switches state once
                    // isUploadingImage changes.
                    page.vm.cancelImageUpload()
                }
            }
            Image {
                attr {
                    width(10f)
                    height(10f)
                    src(generationAsset("delete.png"))
                    resizeContain()
                }
            }
        }
    }
}

/**
 * 空状态：80×80 占位 + add_picture.png + "参考图" 文字（white 60%）。
 * 点击 → 收起输入框并弹出选图面板
 */
private fun ViewContainer<*, *>.renderReferenceImageEmpty(
    page: GenerationPage
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(80f)
            height(80f)
            borderRadius(8f)
            backgroundColor(Color(0x12FFFFFF))
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                // The prompt is blurred first, then the picker sheet flag is set.
                page.blurPromptInput()
                page.vm.showImagePickerActionSheet = true
            }
        }
        Image {
            attr {
                width(18f)
                height(18f)
                src(generationAsset("add_picture.png"))
                resizeContain()
            }
        }
        Text {
            attr {
                marginTop(8f)
                text("参考图")
                fontSize(13f)
                color(Color.WHITE.opacity(0.6f))
            }
        }
    }
}

/**
 * 已有参考图状态：80×80 图片 + 右上角删除叉（delete.png）。
 */
private fun ViewContainer<*, *>.renderReferenceImageLoaded(
    page: GenerationPage
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(80f)
            height(80f)
            borderRadius(8f)
            overflow(true)
            backgroundColor(Color(0x12FFFFFF))
        }
        // 使用 ReferencePreviewImage 组件展示参考图
        ReferencePreviewImage {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                src(page.vm.imageSource)
            }
        }
        // 右上角删除叉（delete.png，清空参考图）
        View {
            attr {
                positionAbsolute()
                right(5f)
                top(5f)
                width(16f)
                height(16f)
                borderRadius(8f)
                backgroundColor(Color(0x991E1E1EL))
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click {
                    // Clearing goes through the vm; the block falls back to the empty state once
                    // imageSource is blank.
                    page.vm.removeReferImage()
                }
            }
            Image {
                attr {
                    width(10f)
                    height(10f)
                    src(generationAsset("delete.png"))
                    resizeContain()
                }
            }
        }
    }
}

/**
 * Returns the same color for any page; the parameter is not read.
 */
private fun promptTextAreaBaseColor(page: GenerationPage): Color =
    Color(0xEBFFFFFFL)

/**
 * E.g. a 375f page gives 375 - 64 = 311f; this single value sizes the Scroller, its content, the
 * text area and the height measurement, so they stay equal.
 */
internal fun promptTextAreaWidth(
    ctx: GenerationPage
): Float {
    // 整屏宽度扣除外层左右边距与输入区左右内边距。
    return ctx.getPager().pageData.pageViewWidth - 32f - 32f
}

/**
 * Creates a new GenerationAutoHeightTextAreaView and applies the caller's attr, ref and event
 * block to it.
 */
private fun ViewContainer<*, *>.AutoHeightTextArea(
    block: GenerationAutoHeightTextAreaView.() -> Unit
) {
    addChild(GenerationAutoHeightTextAreaView(), block)
}

/**
 * 生成来源切换按钮
 * - 未选中态：46px 高文字按钮（无 icon），颜色白色 30% 透明度
 * - 选中态：icon 图片（80×14，resizeContain）
 */
fun ViewContainer<*, *>.GenerationSourceButton(
    text: () -> String,
    iconAsset: () -> String,
    active: () -> Boolean,
    buttonWidth: Float,
    onClick: () -> Unit,
) {
    // Content is passed as lambdas, so the vif conditions and the text are read again from the
    // current state instead of being fixed at build time.
    View {
        attr {
            width(buttonWidth)
            height(46f)
            borderRadius(12f)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                onClick()
            }
        }
        // Active state shows only the 80×14 icon named by iconAsset.
        vif(active) {
            Image {
                attr {
                    width(80f)
                    height(14f)
                    src(generationAsset(iconAsset()))
                    resizeContain()
                }
            }
        }
        // The inactive condition is the negation of the active one, so exactly one of the two
        // children is shown.
        vif({ !active() }) {
            Text {
                attr {
                    this.text(text())
                    fontSize(15f)
                    fontWeight400()
                    lineHeight(21.75f)     // 1.45 × 15px
                    color(Color.WHITE.opacity(0.3f))
                }
            }
        }
    }
}
