package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.WaterfallListView

fun ViewContainer<*, *>.renderProfileSection(
    ctx: AssetHomeProfileSectionContext,
) {
    View {
        attr {
            marginTop(ctx.profileContentTopMargin())
        }
        event {
            // Reports the section's height again on every layout change, not just once.
            layoutFrameDidChange { frame ->
                ctx.updateProfileSectionHeight(frame.height)
            }
        }
        // 个人信息
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            // 头像
            View {
                attr {
                    width(80f)
                    height(80f)
                    // A radius of half the 80 size makes a circle, and overflow clips the image
                    // corners to it.
                    borderRadius(40f)
                    overflow(true)
                    backgroundColor(Color.WHITE.opacity(0.05f))
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        ctx.requestOpenAvatarPreview()
                    }
                }
                // In OTHER mode a remote avatar wins, then the default one. Otherwise a non-blank
                // profile avatar is shown. With none of these, only the faint empty circle shows.
                vif({
                    ctx.pageMode() == AssetHomeMode.OTHER && ctx.shouldShowRemoteProfileAvatar()
                }) {
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ctx.profileAvatarSource())
                            resizeCover()
                        }
                        event {
                            // Passes the failing source and error code back to the context, so it
                            // can decide which avatar branch renders next.
                            loadFailure { failure ->
                                ctx.onProfileAvatarLoadFailure(failure.src, failure.errorCode)
                            }
                        }
                    }
                }
                velseif({
                    ctx.pageMode() == AssetHomeMode.OTHER && ctx.shouldShowDefaultProfileAvatar()
                }) {
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ctx.defaultProfileAvatarSource())
                            resizeCover()
                        }
                    }
                }
                velseif({
                    ctx.profile().avatar.isNotBlank()
                }) {
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ctx.profile().avatar)
                            resizeCover()
                        }
                    }
                }
            }
            // 信息
            View {
                attr {
                    flex(1f)
                    marginLeft(16f)
                }
                Text {
                    attr {
                        text(ctx.profileName())
                        fontSize(20f)
                        lineHeight(28f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFFL))
                        // A long name is kept to one line so the row height stays fixed.
                        lines(1)
                    }
                }
                View {
                    attr {
                        marginTop(8f)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    event {
                        click {
                            // The row takes taps in every mode, but copying the user id only
                            // happens in SELF mode.
                            if (ctx.pageMode() == AssetHomeMode.SELF) {
                                ctx.requestCopyUserId()
                            }
                        }
                    }
                    Text {
                        attr {
                            renderProfileSectionSubtitleAttr(ctx, this)
                        }
                    }
                    vif({ ctx.pageMode() == AssetHomeMode.SELF }) {
                        renderProfileSectionSelfOnly(this)
                    }
                }
            }
        }
        View {
            renderProfileSectionMoreButton(ctx, this)
        }
        View {
            renderProfileSectionFooter(ctx, this)
        }
    }
}

private fun renderMediaPageWaterfall(
    state: AssetHomeTabState,
    context: AssetHomeMediaSectionContext,
    key: AssetHomeContentKey,
    it: WaterfallListView,
) {
    it.ref { ref ->
        renderMediaPageTabRef(state, ref)
    }
    it.attr {
        renderMediaPageListAttr(context, this)
    }
    it.event {
        renderMediaPageListEvent(state, context, key, this)
    }
    it.vforIndex({
        state.items
    }) { item, index, _ ->
        renderMediaPageItems(context, state, key, this, item, index)
    }
    // The loading-more footer takes priority, so the end hint never shows while loading.
    it.vif({
        state.isLoadingMore
    }) {
        renderMediaPageLoadingMore(context, this)
    }
    // 已加载完且列表非空时的底部提示
    it.velseif({
        // An empty list gets no end hint here, even when fully loaded with no next page.
        state.isLoaded && !state.hasNext && !state.items.isEmpty()
    }) {
        renderMediaPageEmptyHint(context, this)
    }
}
