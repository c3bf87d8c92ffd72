/*
 * Builds a centred row for a pull-to-refresh header, with a spinner or a rotating arrow followed
 * by a status label. The state, the label text and the arrow angle are taken as lambdas and read
 * inside the vif and attr blocks, so the caller supplies current values each time those blocks are
 * evaluated.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.PullRefreshHeader(
    state: () -> RefreshViewState,
    text: () -> String,
    arrowRotation: () -> Float,
    textColor: Color,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
        }

        // The spinner is shown only while the state is REFRESHING.
        vif({ state() == RefreshViewState.REFRESHING }) {
            ActivityIndicator {
                attr {
                    marginRight(8f)
                    isGrayStyle(false)
                }
            }
        }

        // In every other state the arrow is shown instead, and its angle comes from arrowRotation.
        velse {
            Text {
                attr {
                    // A fixed width keeps the label in place while the arrow rotates.
                    width(16f)
                    marginRight(8f)
                    text("↓")
                    fontSize(15f)
                    lineHeight(18f)
                    color(textColor)
                    textAlignCenter()
                    transform(Rotate(arrowRotation()))
                }
            }
        }

        Text {
            attr {
                text(text())
                fontSize(12f)
                lineHeight(18f)
                color(textColor)
                textAlignCenter()
            }
        }
    }
}
