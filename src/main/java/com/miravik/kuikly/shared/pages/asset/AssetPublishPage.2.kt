package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun publishDebugLog(message: String) {
    println("[AssetPublishPage] $message")
}

/**
 * Euclid's algorithm, e.g. gcd(12, 8): 12 % 8 = 4, then 8 % 4 = 0, so it returns 4. If b is 0 it
 * returns a unchanged, so gcd(0, 0) is 0 and callers dividing by the result must guard it.
 */
internal fun gcd(a: Int, b: Int): Int {
    var x = a
    var y = b
    while (y != 0) {
        val temp = x % y
        x = y
        y = temp
    }
    return x
}

internal fun ViewContainer<*, *>.AssetPublishTopBar(
    title: String,
    onBack: () -> Unit
) {
    View {
        attr {
            height(48f)
            padding(left = 16f, right = 16f)
            flexDirectionRow()
            alignItemsCenter()
        }

        // The 32x32 box around the 24x24 icon makes the tap area larger than the icon itself.
        View {
            attr {
                width(32f)
                height(32f)
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click { onBack() }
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

        View {
            attr {
                // Takes all width left between the two 32-wide side slots, which keeps the title
                // centred.
                flex(1f)
                alignItemsCenter()
                justifyContentCenter()
            }
            Text {
                attr {
                    text(title)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(0xebffffffL))
                    textAlignCenter()
                }
            }
        }

        // Spacer balancing the back button so the title stays centered
        View {
            attr {
                width(32f)
                height(32f)
            }
        }
    }
}

internal fun ViewContainer<*, *>.AssetPublishLoadingOverlay() {
    // Pinned to all four edges so it covers the whole parent; zIndex 40 keeps it above siblings
    // with a lower zIndex.
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(40)
            backgroundColor(Color(0xff111111L, 0.42f))
            alignItemsCenter()
            justifyContentCenter()
        }
        // Swallow taps so the page underneath can't be touched while publishing
        event {
            click { }
        }

        View {
            attr {
                width(92f)
                height(92f)
                borderRadius(16f)
                backgroundColor(Color(0xe61c1c1cL))
                alignItemsCenter()
                justifyContentCenter()
            }

            ActivityIndicator {
                attr {
                    isGrayStyle(false)
                }
            }

            Text {
                attr {
                    marginTop(12f)
                    text("发布中...")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color.WHITE.opacity(0.88f))
                    textAlignCenter()
                }
            }
        }
    }
}
