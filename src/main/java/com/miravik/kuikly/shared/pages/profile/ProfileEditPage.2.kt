package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.ProfileEditTopBar(
    title: String,
    onBack: () -> Unit,
) {
    View {
        attr {
            height(48f)
            padding(left = 16f, right = 16f)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            Text {
                attr {
                    text(title)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                }
            }
        }
        // Absolute positioning takes the back button out of the flex flow, so the title centers
        // across the whole bar rather than in the space beside the button. The top offset centers
        // the 32-point box in the 48-point bar: (48 - 32) / 2 = 8.
        View {
            attr {
                positionAbsolute()
                left(16f)
                top(8f)
                // The tappable box is 32 points square, larger than the 24-point icon inside it.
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

/**
 * Card with two 64-point tappable rows, avatar then background, separated by a divider. Each row
 * reports taps only through its own callback.
 */
internal fun ViewContainer<*, *>.ProfileEditMediaCard(
    avatarUrl: String,
    backgroundUrl: String,
    onAvatarClick: () -> Unit,
    onBackgroundClick: () -> Unit,
) {
    View {
        attr {
            borderRadius(12f)
            backgroundColor(Color(0x12FFFFFF))
            // Clips the rows and their backgrounds to the card's 12-point rounded corners.
            overflow(true)
        }
        View {
            attr {
                height(64f)
                padding(left = 16f, right = 16f)
                flexDirectionRow()
                alignItemsCenter()
            }
            event {
                click {
                    onAvatarClick()
                }
            }
            Text {
                attr {
                    text("头像")
                    fontSize(15f)
                    lineHeight(22f)
                    color(Color(0xCCFFFFFF))
                    fontWeight400()
                }
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionRow()
                    justifyContentFlexEnd()
                    alignItemsCenter()
                }
                // A 24-point radius on a 48 by 48 box makes the avatar a circle. The tinted fill
                // sits behind the image and shows in any area it leaves undrawn.
                View {
                    attr {
                        width(48f)
                        height(48f)
                        borderRadius(24f)
                        overflow(true)
                        backgroundColor(Color(0x14FFFFFF))
                    }
                    Image {
                        attr {
                            width(48f)
                            height(48f)
                            src(avatarUrl)
                            resizeCover()
                        }
                    }
                }
                ProfileEditChevron()
            }
        }
        ProfileEditDivider()
        View {
            attr {
                height(64f)
                padding(left = 16f, right = 16f)
                flexDirectionRow()
                alignItemsCenter()
            }
            event {
                click {
                    onBackgroundClick()
                }
            }
            Text {
                attr {
                    text("背景")
                    fontSize(15f)
                    lineHeight(22f)
                    color(Color(0xCCFFFFFF))
                    fontWeight400()
                }
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionRow()
                    justifyContentFlexEnd()
                    alignItemsCenter()
                }
                View {
                    attr {
                        width(64f)
                        height(48f)
                        borderRadius(4f)
                        overflow(true)
                        backgroundColor(Color(0x14FFFFFF))
                    }
                    // A blank or whitespace-only URL falls back to the bundled default background
                    // rather than drawing an empty image.
                    if (backgroundUrl.isNotBlank()) {
                        Image {
                            attr {
                                width(64f)
                                height(48f)
                                src(backgroundUrl)
                                resizeCover()
                            }
                        }
                    } else {
                        Image {
                            attr {
                                width(64f)
                                height(48f)
                                src(ImageUri.commonAssets("asset_home_background.png"))
                                resizeCover()
                            }
                        }
                    }
                }
                ProfileEditChevron()
            }
        }
    }
}

/**
 * Nickname row, divider, then bio row. Each placeholder flag only dims its value's text and does
 * not replace it.
 */
internal fun ViewContainer<*, *>.ProfileEditTextCard(
    nickname: String,
    bio: String,
    isNicknamePlaceholder: Boolean,
    isBioPlaceholder: Boolean,
    onNicknameClick: () -> Unit,
    onBioClick: () -> Unit,
) {
    View {
        attr {
            borderRadius(12f)
            backgroundColor(Color(0x12FFFFFF))
            flexDirectionColumn()
            overflow(true)
        }
        ProfileEditTextRow("昵称", nickname, isNicknamePlaceholder, onNicknameClick)
        ProfileEditDivider()
        ProfileEditTextRow("简介", bio, isBioPlaceholder, onBioClick)
    }
}

private fun ViewContainer<*, *>.ProfileEditTextRow(
    title: String,
    value: String,
    isPlaceholder: Boolean,
    onClick: () -> Unit,
) {
    View {
        attr {
            height(54f)
            padding(left = 16f, right = 16f)
            flexDirectionRow()
            alignItemsCenter()
        }
        event {
            click {
                onClick()
            }
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                lineHeight(22f)
                color(Color(0xCCFFFFFF))
                fontWeight400()
            }
        }
        View {
            attr {
                flex(1f)
                // Keeps a gap of at least 20 points between the title and its value.
                marginLeft(20f)
                flexDirectionRow()
                justifyContentFlexEnd()
                alignItemsCenter()
                overflow(true)
            }
            Text {
                attr {
                    // Flex 1 lets the value take the width left after the title. With one line and
                    // tail overflow, a long value ends in an ellipsis instead of pushing the
                    // chevron off the row.
                    flex(1f)
                    text(value)
                    fontSize(15f)
                    lineHeight(22f)
                    textOverFlowTail()
                    fontWeight400()
                    // Placeholder values are drawn dimmer than real ones
                    color(if (isPlaceholder) Color(0x4DFFFFFF) else Color(0xCCFFFFFF))
                    lines(1)
                    textAlignRight()
                }
            }
            ProfileEditChevron()
        }
    }
}

/**
 * The 16-point side insets match the rows' horizontal padding, so the line starts and ends in line
 * with the row text.
 */
private fun ViewContainer<*, *>.ProfileEditDivider() {
    View {
        attr {
            marginLeft(16f)
            marginRight(16f)
            height(0.5f)
            backgroundColor(Color(0x1AFFFFFF))
        }
    }
}

/**
 * The right margin keeps the arrow clear of the card edge beyond the row padding.
 */
private fun ViewContainer<*, *>.ProfileEditChevron() {
    Image {
        attr {
            marginLeft(14f)
            marginRight(5f)
            width(7f)
            height(12f)
            src(ImageUri.commonAssets("profile_edit_chevron.png"))
            resizeContain()
        }
    }
}
