/*
 * Shows an account sheet overlay filling the page, and closes the whole page through the bridge
 * when the overlay is dismissed.
 */
package com.miravik.kuikly.shared.pages

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.AccountSheetOverlay
import com.tencent.kuikly.core.base.ViewBuilder

class GenerationAccountSheetPage : BasePager() {

    /**
     * Read from page params on first use. It becomes "sheet" when either the key or the whole
     * params object is missing.
     */
    private val dismissMode by lazy {
        pageData.params?.optString("dismissMode", "sheet") ?: "sheet"
    }

    /**
     * Created lazily, so the overlay and the dismiss handler share one module instance.
     */
    private val bridge: BridgeModule by lazy {
        acquireModule<BridgeModule>("HRBridgeModule")
    }

    override fun body(): ViewBuilder {
        return {
            attr {
                width(pagerData.pageViewWidth)
                height(pagerData.pageViewHeight)
            }

            AccountSheetOverlay {
                attr {
                    bridgeModule = bridge
                }
                event {
                    setOnDismiss {
                        bridge.closePage()
                    }
                }
            }
        }
    }
}
