/*
 * Draws a 48-unit-high row that holds only a back icon in a square tap area, and calls backTap
 * when that area is tapped.
 */
package com.miravik.kuikly.shared.pages.login

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.LoginTitleBar(
    backTap: () -> Unit,
) {
    View {
        attr {
            height(48f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(8f)
        }

        // The 48 by 48 square centres the 24 by 24 icon, so the tap area is larger than the icon.
        View {
            attr {
                width(48f)
                height(48f)
                alignItemsCenter()
                justifyContentCenter()
            }

            // The click handler is on the square, not on the Image, so a tap anywhere in it calls
            // backTap.
            event {
                click {
                    backTap()
                }
            }

            Image {
                attr {
                    width(24f)
                    height(24f)
                    src(ImageUri.commonAssets("back_icon.png"))
                    resizeContain()
                }
            }
        }
    }
}
