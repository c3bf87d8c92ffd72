/*
 * Draws a translucent header over the status bar with a back arrow. The outer box's height is the
 * status bar height plus a 48-unit row. Inside it, an empty spacer as tall as the status bar
 * pushes the row down below that inset. Tapping the arrow calls the registered back handler.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class InspirationTopBarView : ComposeView<InspirationTopBarViewAttr, InspirationTopBarViewEvent>() {
    
    override fun createEvent(): InspirationTopBarViewEvent {
        return InspirationTopBarViewEvent()
    }
    
    override fun createAttr(): InspirationTopBarViewAttr {
        return InspirationTopBarViewAttr()
    }
    
    override fun body(): ViewContainer<*, *>.() -> Unit {
        // Inside the nested DSL lambdas, `this` is each child view, so the top bar is captured
        // here to reach its attr and event.
        val view = this
        
        return {
            View {
                attr {
                    // For example, a status bar height of 24 gives a total height of 24 + 48 = 72.
                    height(view.attr.statusBarHeight + 48f)
                    // The dark tint fades from 40% opacity at the top to fully transparent at the
                    // bottom.
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(Color(17, 17, 17, 0.4f), 0.0f),
                        ColorStop(Color(17, 17, 17, 0.0f), 1.0f)
                    )
                }
                
                View {
                    attr {
                        height(view.attr.statusBarHeight)
                    }
                }

                View {
                    attr {
                        height(48f)
                        paddingLeft(16f)
                        paddingRight(16f)
                        alignItemsCenter()
                        flexDirectionRow()
                    }

                    Text {
                        attr {
                            text("‹") // 返回箭头
                            fontSize(24f)
                            color(Color.WHITE)
                        }
                        event {
                            click {
                                // If no back handler is registered, the safe call does nothing.
                                view.event.onBackClick?.invoke()
                            }
                        }
                    }
                }
            }
        }
    }
}
