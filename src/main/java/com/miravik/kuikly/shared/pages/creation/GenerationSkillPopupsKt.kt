/*
 * Builds the generation page's bottom-sheet popups: three skill sheets (a nine-grid skill list, a
 * poster style grid and the AI polish result) and an image-source action sheet. Each sheet is an
 * ActionSheet whose visibility comes from ctx.vm. The skill sheets compare skillPopupMode against
 * three different constants, so at most one of them is visible at a time, while the picker follows
 * showImagePickerActionSheet. Taps on masks, options and buttons call back into the view model.
 * The polish panel's height is derived from the loading state and the measured height of the
 * result text, and a layout listener writes that height back to the view model so the page can
 * animate the panel to its new size.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PAG
import com.tencent.kuikly.core.views.PAGScaleMode
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * All four sheets are declared on every render. Whether each one shows is decided by its own
 * showActionSheet binding, not by branching here.
 */
internal fun ViewContainer<*, *>.renderGenerationSkillPopups(ctx: GenerationPage) {
    renderNineGridSkillPopup(ctx)
    renderPosterStylePopup(ctx)
    renderAiPolishPopup(ctx)
    renderImagePickerActionSheet(ctx)
}

private fun ViewContainer<*, *>.renderImagePickerActionSheet(ctx: GenerationPage) {
    ActionSheet {
        attr {
            showActionSheet(ctx.vm.showImagePickerActionSheet)
            // Button indices follow this order: 0 is cancel, 1 is album and 2 is camera, which is
            // what the when block below relies on.
            actionButtons("取消", "从相册选择", "拍照")
            inWindow(true)
        }
        event {
            clickActionButton { index: Int ->
                ctx.vm.showImagePickerActionSheet = false
                when (index) {
                    1 -> ctx.vm.pickFromAlbum()
                    2 -> ctx.vm.pickFromCamera()
                }
            }
            // Tapping the mask closes the sheet without starting a pick.
            clickBackgroundMask {
                ctx.vm.showImagePickerActionSheet = false
            }
        }
    }
}

/**
 * Visible only while skillPopupMode is NINE_GRID. The custom background and content views replace
 * the sheet's default mask and body.
 */
private fun ViewContainer<*, *>.renderNineGridSkillPopup(ctx: GenerationPage) {
    ActionSheet {
        attr {
            showActionSheet(ctx.vm.skillPopupMode == GenerationSkillPopupMode.NINE_GRID)
            inWindow(true)
            customBackgroundView {
                SkillPopupMask()
            }
            customContentView {
                NineGridSkillPanel(ctx)
            }
        }
        event {
            // Dismissal goes through the view model rather than setting a flag here, so clearing
            // skillPopupMode hides this sheet.
            clickBackgroundMask {
                ctx.vm.dismissSkillPopup()
            }
        }
    }
}

/**
 * Same structure as the nine-grid sheet, but tied to POSTER_STYLE and showing the poster style
 * grid.
 */
private fun ViewContainer<*, *>.renderPosterStylePopup(ctx: GenerationPage) {
    ActionSheet {
        attr {
            showActionSheet(ctx.vm.skillPopupMode == GenerationSkillPopupMode.POSTER_STYLE)
            inWindow(true)
            customBackgroundView {
                SkillPopupMask()
            }
            customContentView {
                PosterStylePanel(ctx)
            }
        }
        event {
            clickBackgroundMask {
                ctx.vm.dismissSkillPopup()
            }
        }
    }
}

/**
 * Same structure again, tied to AI_POLISH and showing the polish result panel.
 */
private fun ViewContainer<*, *>.renderAiPolishPopup(ctx: GenerationPage) {
    ActionSheet {
        attr {
            showActionSheet(ctx.vm.skillPopupMode == GenerationSkillPopupMode.AI_POLISH)
            inWindow(true)
            customBackgroundView {
                SkillPopupMask()
            }
            customContentView {
                AiPolishPanel(ctx)
            }
        }
        event {
            clickBackgroundMask {
                ctx.vm.dismissSkillPopup()
            }
        }
    }
}

/**
 * Polish result panel with three conditional blocks: loading, failed (only while not loading) and
 * result (only while not loading and the prompt is non-blank). The blocks share a content top of
 * 62, just below the handle and title.
 */
private fun ViewContainer<*, *>.AiPolishPanel(ctx: GenerationPage) {
    val pageW = ctx.pager.pageData.pageViewWidth
    val pageH = ctx.pager.pageData.pageViewHeight
    val safeBottom = skillPopupSafeBottom(ctx)
    View {
        ref { ctx.setAiPolishPanelRef(it) }
        attr {
            width(pageW)
            // The height is taken from the current view model state at render time. Later growth
            // is driven by animatePolishPanelHeight from the text layout listener below.
            height(polishPanelHeight(ctx, pageH, safeBottom))
            backgroundColor(Color(0xFF1E1E1E))
            borderRadius(12f, 12f, 0f, 0f)
            overflow(true)
        }
        SkillPopupHandle(pageW)
        SkillPopupTitle(pageW, "AI 润色结果")

        // vif re-evaluates when aiPolishLoading changes, so this block is removed as soon as
        // loading ends.
        vif({ ctx.vm.aiPolishLoading }) {
            View {
                attr {
                    positionAbsolute()
                    left(16f)
                    right(16f)
                    top(62f)
                    alignItemsCenter()
                }
                // A 238x238 clipped stack: a background animation, a small centred animation, an
                // overlay image and a caption. Children declared later are layered over earlier
                // ones.
                View {
                    attr {
                        width(238f)
                        height(238f)
                        overflow(true)
                    }
                    PAG {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            width(238f)
                            height(238f)
                            src(ImageUri.commonAssets("generation/generate-ani-bg.pag"))
                            repeatCount(0)
                            scaleMode(PAGScaleMode.LETTER_BOX)
                        }
                    }
                    PAG {
                        attr {
                            positionAbsolute()
                            // 103 = (238 - 32) / 2, which centres the 32-wide animation
                            // horizontally in the 238-wide box.
                            left(103f)
                            top(86f)
                            width(32f)
                            height(32f)
                            src(ImageUri.commonAssets("staring.pag"))
                            repeatCount(0)
                            scaleMode(PAGScaleMode.LETTER_BOX)
                        }
                    }
                    Image {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            width(238f)
                            height(238f)
                            src(generationAsset("zhezhao.png"))
                            resizeContain()
                        }
                    }
                    Text {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(134f)
                            width(238f)
                            height(18f)
                            text("智能润色中")
                            fontSize(13f)
                            fontWeight500()
                            textAlignCenter()
                            color(Color(0xCCFFFFFF))
                        }
                    }
                }
            }
        }

        // Failure UI shows only after loading has finished, so a failed flag left over from an
        // earlier attempt is hidden during a retry.
        vif({ !ctx.vm.aiPolishLoading && ctx.vm.aiPolishFailed }) {
            View {
                attr {
                    positionAbsolute()
                    left(16f)
                    right(16f)
                    top(62f)
                    alignItemsCenter()
                }
                Image {
                    attr {
                        width(80f)
                        height(80f)
                        src(generationAsset("runsefail.png"))
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        marginTop(8f)
                        text("润色失败")
                        fontSize(13f)
                        fontWeight400()
                        color(Color(0x99FFFFFF))
                    }
                }
            }
            View {
                attr {
                    positionAbsolute()
                    // Centres the 108-wide button. For example, pageW 375 gives a left of (375 -
                    // 108) / 2 = 133.5.
                    left((pageW - 108f) / 2f)
                    // Offsetting by safeBottom + 8 keeps the button above the bottom inset. The
                    // result buttons below use the same offset.
                    bottom(safeBottom + 8f)
                    width(108f)
                    height(44f)
                    borderRadius(12f)
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentCenter()
                    overflow(true)
                }
                event { click { ctx.vm.retryAiPolish() } }
                // The background image stretches over the whole button. The row-laid icon and
                // label sit on top of it.
                Image {
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        right(0f)
                        bottom(0f)
                        src(generationAsset("switch-button-bg.png"))
                        resizeStretch()
                    }
                }
                Image {
                    attr {
                        width(18f)
                        height(18f)
                        src(generationAsset("re_runse.png"))
                        marginRight(4f)
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        text("重新润色")
                        fontSize(15f)
                        fontWeight400()
                        color(Color(0xCCFFFFFF))
                    }
                }
            }
        }

        // The result view needs a non-blank prompt, so an empty result shows neither this block
        // nor, unless aiPolishFailed is set, the failure block.
        vif({ !ctx.vm.aiPolishLoading && ctx.vm.aiPolishResultPrompt.isNotBlank() }) {
            Scroller {
                attr {
                    positionAbsolute()
                    left(16f)
                    right(16f)
                    top(62f)
                    // The scroll height is the panel height minus the header, the button row and
                    // the insets, so long text scrolls inside a capped panel instead of pushing
                    // the buttons off-screen.
                    height(polishScrollHeight(ctx, pageH, safeBottom))
                    setContentInset(0f, 0f, 16f, 0f)
                    bouncesEnable(true)
                }
                Text {
                    attr {
                        text(ctx.vm.aiPolishResultPrompt)
                        fontSize(15f)
                        fontWeight400()
                        color(Color(0xCCFFFFFF))
                        lineHeight(22f)
                    }
                    event {
                        // Feeds the measured text height back into layout. Zero-height frames are
                        // ignored, and a height equal to the stored one is skipped, so repeated
                        // layout passes do not re-trigger the animation in a loop.
                        layoutFrameDidChange { frame ->
                            if (frame.height > 0f && ctx.vm.aiPolishTextRenderHeight != frame.height) {
                                ctx.vm.aiPolishTextRenderHeight = frame.height
                                ctx.animatePolishPanelHeight()
                            }
                        }
                    }
                }
            }
            // Left-aligned retry action. It calls the same retryAiPolish as the failure state's
            // centred button.
            View {
                attr {
                    positionAbsolute()
                    left(16f)
                    bottom(safeBottom + 8f)
                    height(44f)
                    flexDirectionRow()
                    alignItemsCenter()
                }
                event { click { ctx.vm.retryAiPolish() } }
                Image {
                    attr {
                        width(18f)
                        height(18f)
                        src(generationAsset("re_runse.png"))
                        marginRight(4f)
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        text("重新润色")
                        fontSize(15f)
                        fontWeight400()
                        color(Color(0xCCFFFFFF))
                    }
                }
            }
            // Right-aligned button that hands the polished prompt to the view model via
            // applyAiPolishPrompt.
            View {
                attr {
                    positionAbsolute()
                    right(16f)
                    bottom(safeBottom + 8f)
                    width(108f)
                    height(44f)
                    borderRadius(12f)
                    backgroundColor(Color.WHITE)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event { click { ctx.vm.applyAiPolishPrompt() } }
                Text {
                    attr {
                        text("使用")
                        fontSize(15f)
                        fontWeightMedium()
                        color(Color(0xFF111111))
                    }
                }
            }
        }
    }
}

// Panel height follows the rendered result text and the loading state, capped by the page height.
private fun polishPanelHeight(ctx: GenerationPage, pageH: Float, safeBottom: Float): Float {
    // This is the inset beyond the 34 baseline. For example, the Android fallback of 48 gives 14,
    // and an inset of 34 or less gives 0.
    val actionArea = (safeBottom - 34f).coerceAtLeast(0f)
    val baseHeight = 310f + 12f + actionArea
    // Reserves the 62 header plus room for the loading block while loading. Otherwise it
    // contributes nothing.
    val loadingHeight = if (ctx.vm.aiPolishLoading) 62f + 254f else 0f
    // The text counts only once it has been measured. Before the first layoutFrameDidChange the
    // height is 0, so the panel starts at the base size and grows afterwards.
    val textHeight = if (ctx.vm.aiPolishResultPrompt.isNotBlank() && ctx.vm.aiPolishTextRenderHeight > 0f) {
        ctx.vm.aiPolishTextRenderHeight + 8f + 8f
    } else {
        0f
    }
    // Mirrors the result layout: 62 content top, 8 gap, 44 button row, 8 gap, then safeBottom. For
    // example, with safeBottom 34 and no text this is 156.
    val resultHeight = textHeight + 62f + 8f + 44f + 8f + safeBottom
    // Example with safeBottom 34 while loading with no text: max(220, 322, 156, 316) = 322.
    val target = maxOf(actionArea + 220f, baseHeight, resultHeight, loadingHeight)
    // The cap is half the page but never below baseHeight, then at most pageH - 24 unless that is
    // smaller than baseHeight. For example, pageH 812 gives min(max(406, 322), 788) = 406, so
    // measured text of 300 (target 472) is capped to 406. Since both target and cap are at least
    // baseHeight, the result never falls below baseHeight.
    val maxHeight = maxOf(pageH / 2f, baseHeight)
        .coerceAtMost((pageH - 24f).coerceAtLeast(baseHeight))
    return target.coerceAtMost(maxHeight)
}

/**
 * Subtracts the same fixed terms that resultHeight adds. Example: panel 406 with safeBottom 34
 * leaves 406 - 156 = 250 for the text. Uncapped, it leaves the text height plus the 16 that was
 * added as two 8 gaps.
 */
internal fun polishScrollHeight(ctx: GenerationPage, pageH: Float, safeBottom: Float): Float {
    val panelHeight = polishPanelHeight(ctx, pageH, safeBottom)
    return (panelHeight - 62f - 8f - 44f - 8f - safeBottom).coerceAtLeast(0f)
}

/**
 * The real bottom inset is used when it is larger than the fallback (48 on Android, 34 otherwise).
 * Only the polish panel uses this, because the nine-grid panel applies its own floor of 34 and the
 * poster panel uses the raw inset.
 */
private fun skillPopupSafeBottom(ctx: GenerationPage): Float {
    val pageData = ctx.pager.pageData
    val fallback = if (pageData.isAndroid) 48f else 34f
    return maxOf(pageData.safeAreaInsets.bottom, fallback)
}

/**
 * A full-bleed, semi-transparent black layer that the skill sheets use as their tappable
 * background.
 */
private fun ViewContainer<*, *>.SkillPopupMask() {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            backgroundColor(Color(0x80000000))
        }
    }
}

/**
 * Rows are absolutely positioned at 62 + 100 * index with height 88, leaving 12 between rows. For
 * example, index 2 spans 262 to 350. The panel height does not depend on how many options exist,
 * and overflow clips anything past its bottom.
 */
private fun ViewContainer<*, *>.NineGridSkillPanel(ctx: GenerationPage) {
    val pageW = ctx.pager.pageData.pageViewWidth
    val safeBottom = maxOf(ctx.pager.pageData.safeAreaInsets.bottom, 34f)
    // 392 is the base height, extended by any inset above 34. For example, an inset of 48 gives
    // 406.
    val panelHeight = safeBottom - 34f + 392f
    val contentWidth = pageW - 32f
    View {
        attr {
            width(pageW)
            height(panelHeight)
            backgroundColor(Color(0xFF1E1E1E))
            borderRadius(12f, 12f, 0f, 0f)
            overflow(true)
        }
        SkillPopupHandle(pageW)
        SkillPopupTitle(pageW, "选择技能类型")
        ctx.vm.skillViewModel.nineGridOptions.forEachIndexed { index, option ->
            View {
                attr {
                    positionAbsolute()
                    left(16f)
                    top(62f + 100f * index)
                    width(contentWidth)
                    height(88f)
                    padding(12f, 12f, 12f, 12f)
                    borderRadius(12f)
                    backgroundColor(Color(0x12FFFFFF))
                    flexDirectionRow()
                    alignItemsCenter()
                }
                event {
                    click {
                        // The selection is recorded first, then focus moves to the prompt input.
                        ctx.vm.selectNineGridSkill(option.id)
                        ctx.focusPromptInput()
                    }
                }
                Image {
                    attr {
                        width(64f)
                        height(64f)
                        borderRadius(4f)
                        // Nine-grid thumbnails resolve through generationAsset, while poster
                        // thumbnails below use thumbnailUrl directly.
                        src(generationAsset(option.thumbnailAsset))
                        resizeCover()
                    }
                }
                View {
                    attr {
                        flex(1f)
                        height(44f)
                        marginLeft(12f)
                        justifyContentCenter()
                    }
                    Text {
                        attr {
                            text(option.title)
                            fontSize(15f)
                            fontWeightMedium()
                            color(Color(0xEBFFFFFF))
                            lines(1)
                        }
                    }
                    Text {
                        attr {
                            marginTop(4f)
                            text(option.description)
                            fontSize(13f)
                            fontWeight400()
                            color(Color(0x99FFFFFF))
                            lines(1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out poster styles in rows of four square thumbnails and sizes the panel to fit the rows
 * exactly.
 */
private fun ViewContainer<*, *>.PosterStylePanel(ctx: GenerationPage) {
    val pageW = ctx.pager.pageData.pageViewWidth
    // The raw inset is used here with no fallback, unlike the other two panels, so an inset of 0
    // adds no bottom space.
    val safeBottom = ctx.pager.pageData.safeAreaInsets.bottom
    val contentWidth = pageW - 32f
    // Three 8-point gaps separate four thumbnails. For example, pageW 375 gives contentWidth 343
    // and a thumbnail size of (343 - 24) / 4 = 79.75.
    val thumbSize = (contentWidth - 24f) / 4f
    val selectedId = ctx.vm.skillViewModel.structuredPrompt.selectedPosterStyleId
    val rows = ctx.vm.skillViewModel.posterStyles.chunked(4)
    val rowCount = rows.size
    // Continuing the example, five styles make 2 rows: 79.75 * 2 + 8 = 167.5. With no styles the
    // grid height is 0, and the panel is 70 plus the inset.
    val gridHeight = if (rowCount > 0) thumbSize * rowCount + (rowCount - 1) * 8f else 0f
    val panelHeight = 62f + gridHeight + 8f + safeBottom
    View {
        attr {
            width(pageW)
            height(panelHeight)
            backgroundColor(Color(0xFF1E1E1E))
            borderRadius(12f, 12f, 0f, 0f)
            overflow(true)
        }
        SkillPopupHandle(pageW)
        SkillPopupTitle(pageW, "选择风格类型")
        View {
            attr {
                positionAbsolute()
                left(16f)
                top(62f)
                width(contentWidth)
                flexDirectionColumn()
            }
            rows.forEachIndexed { rowIndex, row ->
                View {
                    attr {
                        width(contentWidth)
                        height(thumbSize)
                        flexDirectionRow()
                        // The top margin goes only between rows, matching the (rowCount - 1) * 8
                        // term in gridHeight.
                        if (rowIndex > 0) marginTop(8f)
                    }
                    row.forEachIndexed { index, option ->
                        val selected = option.id == selectedId
                        View {
                            attr {
                                width(thumbSize)
                                height(thumbSize)
                                // The fourth cell gets no right margin, so four thumbnails plus
                                // three gaps fill contentWidth exactly.
                                if (index < 3) marginRight(8f)
                                borderRadius(8f)
                                overflow(true)
                                backgroundColor(Color(0x12FFFFFF))
                            }
                            event {
                                click {
                                    ctx.vm.selectPosterStyle(option.id)
                                    ctx.focusPromptInput()
                                }
                            }
                            Image {
                                attr {
                                    positionAbsolute()
                                    left(0f)
                                    top(0f)
                                    right(0f)
                                    bottom(0f)
                                    borderRadius(8f)
                                    src(option.thumbnailUrl)
                                    resizeCover()
                                }
                            }
                            // A dark 28-tall band across the bottom of the thumbnail. The title is
                            // pushed to its bottom edge by justifyContentFlexEnd and the 6-point
                            // bottom padding.
                            View {
                                attr {
                                    positionAbsolute()
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    height(28f)
                                    padding(left = 8f, bottom = 6f, right = 8f)
                                    backgroundColor(Color(0x66111111))
                                    alignItemsCenter()
                                    justifyContentFlexEnd()
                                }
                                Text {
                                    attr {
                                        text(option.title)
                                        fontSize(13f)
                                        fontWeightMedium()
                                        color(Color.WHITE)
                                        textAlignCenter()
                                        lines(1)
                                    }
                                }
                            }
                            // The check badge is added only to the selected cell and sits in its
                            // top-right corner.
                            if (selected) {
                                Image {
                                    attr {
                                        positionAbsolute()
                                        top(4f)
                                        right(4f)
                                        width(18f)
                                        height(18f)
                                        src(generationAsset("skill_selected_check.png"))
                                        resizeContain()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.SkillPopupHandle(width: Float) {
    View {
        attr {
            positionAbsolute()
            // Centres the 40-wide handle. For example, a width of 375 gives a left of 167.5.
            left((width - 40f) / 2f)
            top(12f)
            width(40f)
            height(4f)
            borderRadius(2f)
            backgroundColor(Color(0x1AFFFFFF))
        }
    }
}

private fun ViewContainer<*, *>.SkillPopupTitle(width: Float, title: String) {
    Text {
        attr {
            positionAbsolute()
            left(0f)
            // The title spans 28 to 50, which leaves a 12-point gap before the panels' shared
            // content top of 62.
            top(28f)
            width(width)
            height(22f)
            text(title)
            fontSize(15f)
            fontWeightMedium()
            color(Color(0xEBFFFFFF))
            textAlignCenter()
            lines(1)
        }
    }
}
