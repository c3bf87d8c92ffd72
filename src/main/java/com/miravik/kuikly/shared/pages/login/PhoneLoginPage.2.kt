package com.miravik.kuikly.shared.pages.login

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * Back bar for the login page; onBack runs on every tap of the button area.
 */
internal fun LoginTitleBar(
    container: ViewContainer<*, *>,
    onBack: () -> Unit,
) {
    container.View {
        attr {
            height(48f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(8f)
            // Offsets the bar 40 from the container top, which LoginVerifyTitleBar does not do.
            marginTop(40f)
        }
        // The 48x48 box takes the click, so the tap area is twice the 24x24 icon each way.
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
