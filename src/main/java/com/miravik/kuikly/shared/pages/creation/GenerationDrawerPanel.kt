/*
 * Builds a drop-down drawer for the generation page: a dimming overlay and a panel that slides in
 * from the top. Both bind their attributes to the view model's drawerExpanded flag and animate on
 * it, so one toggleDrawer call animates them together. The overlay starts hidden, is made visible
 * when expanded, and is hidden again only after its opacity fade-out completes; tapping it
 * collapses the drawer. The panel holds two task-type buttons that set currentTaskType to 48 or
 * 49.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderDrawerOverlay(ctx: GenerationPage) {
    View {
        ref {
            ctx.overlayRef = it
            // A zero-length animation hides the overlay as soon as it is created, so it cannot
            // catch taps before the drawer first opens.
            it.view?.animateToAttr(Animation.linear(0f)) {
                visibility(false)
            }
        }
        attr {
            // This only turns visibility on; turning it off is left to the animationCompletion
            // handler so the fade-out can still be seen.
            if (ctx.vm.drawerExpanded) {
                visibility(true)
            }
            positionAbsolute()
            left(0f)
            top(ctx.vm.topInset())
            right(0f)
            bottom(0f)
            backgroundColor(Color.BLACK.opacity(0.5f))
            opacity(if (ctx.vm.drawerExpanded) 1f else 0f)
            animate(Animation.easeInOut(0.25f), ctx.vm.drawerExpanded)
        }
        event {
            animationCompletion {
                // Hide the overlay once its fade-out has finished
                if (!ctx.vm.drawerExpanded && it.attr == "opacity") {
                    ctx.overlayRef?.view?.animateToAttr(Animation.linear(0f)) {
                        visibility(false)
                    }
                }
            }
            click {
                // The guard means a tap while the drawer is collapsing does not open it again.
                if (ctx.vm.drawerExpanded) {
                    ctx.vm.toggleDrawer()
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderDrawerPanel(ctx: GenerationPage) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(ctx.vm.topInset())
            backgroundColor(Color(0xFF111111))
            borderRadius(0f, 0f, 8f, 8f)
            padding(16f, 16f, 16f, 16f)
            flexDirectionColumn()
            // Collapsed gives a y translation of -1 and expanded gives 0; the animate call on the
            // next line animates this change whenever drawerExpanded flips.
            transform(Translate(0f, if (ctx.vm.drawerExpanded) 0f else -1f))
            animate(Animation.easeInOut(0.28f), ctx.vm.drawerExpanded)
        }

        View {
            attr {
                flexDirectionRow()
            }

            // Each button's width is the page width minus the 16f side padding on both sides (32f)
            // and the 12f gap, halved; for example, a 375f-wide page gives (375 - 44) / 2 =
            // 165.5f.
            GenerationTaskTypeButton(
                text = "图片生成",
                iconAsset = "mode_image.png",
                active = { ctx.vm.currentTaskType == 48 },
                width = (ctx.pager.pageData.pageViewWidth - 32f - 12f) / 2f,
                marginRight = 12f,
            ) {
                ctx.vm.changeTaskType(48)
            }
            GenerationTaskTypeButton(
                text = "视频生成",
                iconAsset = "mode_video.png",
                active = { ctx.vm.currentTaskType == 49 },
                width = (ctx.pager.pageData.pageViewWidth - 32f - 12f) / 2f,
            ) {
                ctx.vm.changeTaskType(49)
            }
        }
    }
}

/**
 * active is a lambda that the attr blocks and vif read, so the background, icon tint and text
 * style change when the value it reads changes.
 */
fun ViewContainer<*, *>.GenerationTaskTypeButton(
    text: String,
    iconAsset: String,
    active: () -> Boolean,
    width: Float,
    marginRight: Float = 0f,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(width)
            height(56f)
            // A margin is set only when it is positive, so the last button in the row gets no
            // trailing gap.
            if (marginRight > 0f) {
                marginRight(marginRight)
            }
            borderRadius(8f)
            overflow(true)
            backgroundColor(if (active()) Color.TRANSPARENT else Color(0xFF252525))
            alignItemsCenter()
            justifyContentCenter()
            flexDirectionRow()
        }
        event {
            click {
                onClick()
            }
        }
        // The highlight image is added only while active() is true. It is declared before the icon
        // and text, and its absolute position makes it fill the whole button behind them.
        vif(active) {
            Image {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    right(0f)
                    bottom(0f)
                    src(generationAsset("task_type_active_bg.png"))
                    resizeStretch()
                }
            }
        }

        Image {
            attr {
                width(20f)
                height(20f)
                marginRight(10f)
                src(generationAsset(iconAsset))
                resizeContain()
                if (active()) {
                    tintColor(Color.WHITE)
                } else {
                    tintColor(Color(0xFF666666))
                }
            }
        }

        Text {
            attr {
                text(text)
                fontSize(15f)
                color(if (active()) Color.WHITE else Color(0x4DFFFFFF))
                if (active()) {
                    fontWeightMedium()
                }
            }
        }
    }
}
