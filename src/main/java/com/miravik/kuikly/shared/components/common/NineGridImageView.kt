/*
 * Draws the grid as a single Image stretched over a background View, with the source string and
 * JSON params built from NineGridImageAttr. The load start time is reset whenever an attr setter
 * reports a change, or whenever the built src differs from the last one. When enableLoadEvents is
 * true, the Image's load callbacks are re-emitted as grid events. Success and failure events carry
 * the time elapsed since that last reset. The request is built inside the Image attr block, so the
 * comparison and the reset happen each time that block is evaluated.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View
import kotlin.time.TimeMark
import kotlin.time.TimeSource

class NineGridImageView : ComposeView<NineGridImageAttr, NineGridImageEvent>() {
    override fun createAttr(): NineGridImageAttr = NineGridImageAttr(this)

    override fun createEvent(): NineGridImageEvent = NineGridImageEvent()

    /**
     * Stays null until the first change or request, and elapsedMs returns 0 while it is null.
     */
    private var imageLoadStartedAt: TimeMark? = null
    /**
     * Starts empty, and every built src begins with a fixed non-empty prefix, so the first
     * buildRequestData always counts as a change.
     */
    private var currentRequestSrc: String = ""

    /**
     * Overwrites the mark each time it is called, so elapsed time is measured from the most recent
     * change, not the first.
     */
    internal fun onRequestAttrsChanged() {
        imageLoadStartedAt = TimeSource.Monotonic.markNow()
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    overflow(true)
                    // Fills the whole parent with the attr color behind the image.
                    backgroundColor(Color(ctx.attr.backgroundColor))
                }

                Image {
                    attr {
                        // Reads the current attrs, and as a side effect may restart the load
                        // timer.
                        val request = ctx.buildRequestData()
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        src(request.src, request.imageParams)
                        resizeCover()
                    }

                    // The flag is read when this builder runs; if it is false, no load callbacks
                    // are registered on the Image.
                    if (ctx.attr.enableLoadEvents) {
                        event {
                            loadResolution {
                                ctx.emit(
                                    "nineGridImageLoadResolution",
                                    NineGridImageLoadResolution(
                                        it.width,
                                        it.height,
                                    )
                                )
                            }
                            loadSuccess {
                                // The elapsed time runs from the last attr change or src change up
                                // to this callback.
                                ctx.emit(
                                    "nineGridImageLoadSuccess",
                                    NineGridImageLoadSuccess(
                                        src = it.src,
                                        elapsedMs = ctx.elapsedMs(),
                                    )
                                )
                            }
                            loadFailure {
                                ctx.emit(
                                    "nineGridImageLoadFailure",
                                    NineGridImageLoadFailure(
                                        src = it.src,
                                        elapsedMs = ctx.elapsedMs(),
                                        errorCode = it.errorCode,
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun elapsedMs(): Long {
        // Without a mark, the result is 0 rather than a time measured from some other point.
        val startedAt = imageLoadStartedAt ?: return 0L
        return startedAt.elapsedNow().inWholeMilliseconds
    }

    /**
     * Builds src and params from the same filtered URL list and attr values, so the two always
     * describe the same grid.
     */
    private fun buildRequestData(): NineGridRequestData {
        val urls = attr.effectiveImageUrls()
        val src = buildNineGridSrc(
            urls = urls,
            cellGap = attr.cellGap,
            cornerRadius = attr.cornerRadius,
            targetEdge = attr.targetEdge,
            backgroundColor = attr.backgroundColor,
        )
        // The timer resets only when the signature actually differs; building an identical src
        // twice keeps the first mark.
        if (currentRequestSrc != src) {
            currentRequestSrc = src
            onRequestAttrsChanged()
        }
        // The params object is rebuilt on every call, even when src is unchanged.
        return NineGridRequestData(
            src = src,
            imageParams = buildNineGridImageParams(
                urls = urls,
                cellGap = attr.cellGap,
                cornerRadius = attr.cornerRadius,
                targetEdge = attr.targetEdge,
                backgroundColor = attr.backgroundColor,
            ),
        )
    }
}
