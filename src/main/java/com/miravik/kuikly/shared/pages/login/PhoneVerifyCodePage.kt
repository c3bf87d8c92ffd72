package com.miravik.kuikly.shared.pages.login

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * The same back bar as LoginTitleBar but with no top margin, so it sits flush with its container.
 */
internal fun LoginVerifyTitleBar(
    container: ViewContainer<*, *>,
    onBack: () -> Unit,
) {
    container.View {
        attr {
            height(48f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(8f)
        }
        // The click lands on this 48x48 box, giving the 24x24 icon a larger tap area.
        View {
            attr {
                width(48f)
                height(48f)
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
                    src(ImageUri.commonAssets("back_icon.png"))
                    resizeContain()
                }
            }
        }
    }
}
