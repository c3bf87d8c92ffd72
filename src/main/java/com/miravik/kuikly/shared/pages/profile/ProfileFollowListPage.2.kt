package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.model.ProfileFollowUserUiModel
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Labels, selected tab and indicator key are passed as lambdas and read inside the attr blocks
 * rather than as fixed values.
 */
internal fun ViewContainer<*, *>.ProfileFollowListTopBar(
    statusBarHeight: Float,
    selectedTab: () -> FollowListTab,
    followingLabel: () -> String,
    fansLabel: () -> String,
    indicatorKey: () -> Any,
    onBack: () -> Unit,
    onTabSelected: (FollowListTab) -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            padding(statusBarHeight, 16f, 0f, 16f)
            // Drawn above sibling content; the top padding pushes the 48-high bar below the status
            // bar.
            zIndex(10)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            View {
                attr {
                    positionRelative()
                    flexDirectionRow()
                    alignItemsCenter()
                    // The row is only as wide as the two estimated label widths plus the 32 gap,
                    // so the centred row and the indicator offsets come from the same estimate.
                    width(topBarTabsRowWidth(followingLabel(), fansLabel()))
                }
                View {
                    attr {
                        positionAbsolute()
                        bottom(0f)
                        // Starts 10 to the left of the first label and runs 12 wider than the
                        // estimated label text.
                        left(-10f)
                        width(topBarIndicatorWidth(selectedTab(), followingLabel(), fansLabel()))
                        height(2f)
                        backgroundColor(Color(0xCCFFFFFFL))
                        borderRadius(1f)
                        // Slides between tabs by X offset only; the width changes in the same attr
                        // block.
                        transform(Translate(0f, 0f, topBarIndicatorTranslateX(selectedTab(), followingLabel()), 0f))
                        // The animation is tied to indicatorKey, so the key should change whenever
                        // the selected tab does.
                        animate(Animation.easeInOut(0.22f), indicatorKey())
                    }
                }
                listOf(FollowListTab.FOLLOWING, FollowListTab.FANS).forEachIndexed { index, tab ->
                    View {
                        attr {
                            positionRelative()
                            height(48f)
                            alignItemsCenter()
                            justifyContentCenter()
                            if (index > 0) {
                                // This 32 gap must match the 32 added in topBarTabsRowWidth and
                                // topBarIndicatorTranslateX, or the indicator drifts off the FANS
                                // label.
                                marginLeft(32f)
                            }
                        }
                        event {
                            click {
                                onTabSelected(tab)
                            }
                        }
                        Text {
                            attr {
                                text(
                                    when (tab) {
                                        FollowListTab.FOLLOWING -> followingLabel()
                                        FollowListTab.FANS -> fansLabel()
                                    }
                                )
                                fontSize(17f)
                                lineHeight(23.8f)
                                if (selectedTab() == tab) {
                                    fontWeightMedium()
                                }
                                color(Color((if (selectedTab() == tab) 0xCCFFFFFF else 0x99FFFFFF).toLong()))
                            }
                        }
                    }
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    // 8 + 32 + 8 = 48, so the back button is vertically centred in the 48-high
                    // bar.
                    top(8f)
                    width(32f)
                    height(32f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        onBack()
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

internal fun ViewContainer<*, *>.ProfileFollowListStatus(
    message: String,
    textColor: Long,
    availableHeight: Float,
) {
    View {
        attr {
            // Takes availableHeight less 32 above and 32 below; below 64 the height goes negative.
            height(availableHeight - 32f - 32f)
            alignItemsCenter()
            justifyContentCenter()
            paddingBottom(48f)
        }
        Image {
            attr {
                width(80f)
                height(80f)
                src(ImageUri.commonAssets("asset_home_empty.png"))
            }
        }
        Text {
            attr {
                marginTop(12f)
                text(message)
                fontSize(14f)
                lineHeight(20f)
                color(Color(textColor))
                textAlignCenter()
            }
        }
    }
}

internal fun ViewContainer<*, *>.ProfileFollowListError(
    message: String,
    onRetry: () -> Unit,
) {
    View {
        attr {
            padding(top = 84f, bottom = 32f)
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                // A blank or whitespace-only message falls back to the generic failure text.
                text(message.ifBlank { "加载失败，请稍后重试" })
                fontSize(14f)
                lineHeight(20f)
                color(Color(0x73FFFFFFL))
                textAlignCenter()
            }
        }
        View {
            attr {
                marginTop(16f)
                width(88f)
                height(32f)
                borderRadius(6f)
                backgroundColor(Color(0x12FFFFFFL))
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click {
                    onRetry()
                }
            }
            Text {
                attr {
                    text("重试")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color(0xCCFFFFFFL))
                }
            }
        }
    }
}

private fun topBarTabsRowWidth(followingText: String, fansText: String): Float {
    // FOLLOWING width, then the 32 tab gap, then FANS width.
    return estimatedTabTextWidth(followingText) + 32f + estimatedTabTextWidth(fansText)
}

private fun topBarIndicatorTranslateX(tab: FollowListTab, followingText: String): Float {
    return when (tab) {
        FollowListTab.FOLLOWING -> 0f
        // The FANS tab begins after the whole FOLLOWING label and the 32 gap.
        FollowListTab.FANS -> estimatedTabTextWidth(followingText) + 32f
    }
}

private fun topBarIndicatorWidth(tab: FollowListTab, followingText: String, fansText: String): Float {
    val textWidth = when (tab) {
        FollowListTab.FOLLOWING -> estimatedTabTextWidth(followingText)
        FollowListTab.FANS -> estimatedTabTextWidth(fansText)
    }
    return textWidth + 12f
}

// Rough text width: CJK glyphs count wider than digits, spaces and other characters.
private fun estimatedTabTextWidth(raw: String): Float {
    var width = 0.0
    raw.forEach { char ->
        width += when {
            char == ' ' -> 5.5
            char.isDigit() -> 9.5
            char.code in 0x4E00..0x9FFF -> 17.0
            else -> 8.5
        }
    }
    // For example "关注 12" gives 2×17 + 5.5 + 2×9.5 = 58.5. Empty or very short labels are raised
    // to 34 so the indicator never collapses.
    return width.toFloat().coerceAtLeast(34f)
}

internal fun ViewContainer<*, *>.ProfileFollowListRow(
    model: ProfileFollowUserUiModel,
    tab: FollowListTab,
    onRowClick: () -> Unit,
    onButtonClick: () -> Unit,
) {
    val buttonState = buttonState(model, tab)
    View {
        attr {
            minHeight(48f)
            flexDirectionRow()
            alignItemsCenter()
            marginBottom(32f)
        }
        View {
            attr {
                flex(1f)
                flexDirectionRow()
                alignItemsCenter()
                marginRight(16f)
            }
            event {
                click {
                    onRowClick()
                }
            }
            View {
                attr {
                    width(48f)
                    height(48f)
                    // A radius of 40 exceeds half the 48 side, so with overflow clipping the
                    // avatar is a circle.
                    borderRadius(40f)
                    overflow(true)
                    backgroundColor(Color(0xFF313131L))
                    alignItemsCenter()
                    justifyContentCenter()
                }
                if (model.avatar.isNotBlank()) {
                    Image {
                        attr {
                            width(48f)
                            height(48f)
                            src(model.avatar)
                            resizeCover()
                        }
                    }
                } else {
                    Text {
                        attr {
                            // With no avatar, shows the first character of the resolved display
                            // name, including the fallback names.
                            text(displayName(model).take(1))
                            fontSize(18f)
                            lineHeight(22f)
                            fontWeightMedium()
                            color(Color(0xE6FFFFFFL))
                        }
                    }
                }
            }
            View {
                attr {
                    flex(1f)
                    marginLeft(16f)
                    overflow(true)
                }
                Text {
                    attr {
                        text(displayName(model))
                        fontSize(15f)
                        lineHeight(21.75f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFFL))
                        lines(1)
                    }
                }
                Text {
                    attr {
                        marginTop(4f)
                        text(subtitle(model, tab))
                        fontSize(13f)
                        lineHeight(18.2f)
                        color(Color(0x80FFFFFFL))
                        lines(1)
                    }
                }
            }
        }
        View {
            attr {
                minWidth(52f)
                borderRadius(6f)
                // Active states (回关, 关注) get a solid white button; passive ones get the faint
                // translucent fill.
                backgroundColor(Color(if (buttonState.active) 0xFFFFFFFFL else 0x12FFFFFFL))
                alignItemsCenter()
                justifyContentCenter()
                padding(5f, 8f, 5f, 8f)
            }
            event {
                click {
                    onButtonClick()
                }
            }
            Text {
                attr {
                    text(buttonState.text)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(if (buttonState.active) 0xFF111111L else 0x99FFFFFFL))
                    lines(1)
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.ProfileFollowListLoadMore(
    loading: Boolean,
) {
    View {
        attr {
            marginTop(20f)
            marginBottom(24f)
            alignItemsCenter()
            justifyContentCenter()
        }
        View {
            attr {
                width(112f)
                height(34f)
                borderRadius(17f)
                backgroundColor(Color(0x12FFFFFFL))
                alignItemsCenter()
                justifyContentCenter()
                opacity(0.7f)
            }
            Text {
                attr {
                    // While not loading, the pill stays in place with empty text, so the footer
                    // keeps its height.
                    text(if (loading) "加载中..." else "")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color(0xCCFFFFFFL))
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.ProfileFollowListLoadMoreEnd() {
    View {
        attr {
            marginTop(20f)
            marginBottom(24f)
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("暂时没有更多了")
                fontSize(12f)
                lineHeight(17f)
                color(Color(0x80FFFFFFL))
            }
        }
    }
}

private fun displayName(model: ProfileFollowUserUiModel): String {
    return model.nickName.ifBlank {
        // Uses the last 8 characters of accountId, or the whole id if it is shorter. An empty or
        // blank id gives "未知用户".
        val suffix = model.accountId.takeLast(8).takeIf { it.isNotBlank() }
        if (suffix != null) "用户_$suffix" else "未知用户"
    }
}

private fun subtitle(model: ProfileFollowUserUiModel, tab: FollowListTab): String {
    // A non-blank description always wins. Otherwise the follow relation decides, and tab matters
    // only when followType matches none of the known codes.
    return model.description.ifBlank {
        when {
            isMutualFollow(model) -> "互相关注"
            isFollowedByOther(model) -> "关注了你"
            isFollowingOnly(model) -> "已关注"
            tab == FollowListTab.FOLLOWING -> "未关注"
            else -> "粉丝"
        }
    }
}

private fun buttonState(
    model: ProfileFollowUserUiModel,
    tab: FollowListTab,
): FollowRowButtonState {
    // Mutual is checked before followed-by-other. The tab argument does not affect the button.
    if (isMutualFollow(model)) {
        return FollowRowButtonState("互相关注", false)
    }
    if (isFollowedByOther(model)) {
        return FollowRowButtonState("回关", true)
    }
    if (isFollowingOnly(model)) {
        return FollowRowButtonState("已关注", false)
    }
    return FollowRowButtonState("关注", true)
}

private fun isMutualFollow(model: ProfileFollowUserUiModel): Boolean {
    // followType may be a numeric code or an enum-style name. "3" and FOLLOW_TYPE_MUTUAL mean
    // mutual; the name is matched case-insensitively.
    return model.followType == "3" || model.followType.equals("FOLLOW_TYPE_MUTUAL", ignoreCase = true)
}

private fun isFollowedByOther(model: ProfileFollowUserUiModel): Boolean {
    // "2" or FOLLOW_TYPE_FOLLOWED means the other user follows this account but not the reverse.
    return model.followType == "2" || model.followType.equals("FOLLOW_TYPE_FOLLOWED", ignoreCase = true)
}

private fun isFollowingOnly(model: ProfileFollowUserUiModel): Boolean {
    // "1" or FOLLOW_TYPE_FOLLOWING means this account follows the other one-way. Any other value,
    // such as "0", matches none of the three checks.
    return model.followType == "1" || model.followType == "FOLLOW_TYPE_FOLLOWING" ||
        model.followType.equals("FOLLOW_TYPE_FOLLOWING", ignoreCase = true)
}

internal fun shouldShowUnfollowSheet(model: ProfileFollowUserUiModel): Boolean {
    // True whenever this account currently follows the other user, whether one-way or mutual.
    return isFollowingOnly(model) || isMutualFollow(model)
}

internal fun nextFollowTypeAfterFollow(model: ProfileFollowUserUiModel): String {
    // Following someone who already follows back gives "3" (mutual); otherwise "1". The result is
    // always a numeric code, even if the input used a name.
    return if (isFollowedByOther(model)) "3" else "1"
}

internal fun nextFollowTypeAfterUnfollow(model: ProfileFollowUserUiModel): String {
    // Unfollowing a mutual gives "2", since they still follow this account. Otherwise "0", which
    // matches no relation, so the row falls back to "关注".
    return if (isMutualFollow(model)) "2" else "0"
}
