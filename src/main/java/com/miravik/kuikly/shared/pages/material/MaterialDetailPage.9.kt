package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

class MaterialDetailPage : BasePager() {

    // The brand intro's name wins unless it is missing or blank; then the item's own brand name is shown.
    private fun renderFinderChannelIntroText(page: MaterialDetailPage, data: MaterialPageItemData, view: TextView) {
        view.attr {
            val brandIntro = page.brandIntroMap[data.rankingId]
            text(brandIntro?.brandName?.ifBlank { null } ?: data.brandName)
            fontSize(14f)
            fontWeight500()
            color(Color(0xCCFFFFFF))
            lines(1)
            textOverFlowTail()
            flex(1f)
        }
    }

    private fun renderBottomArea(
        data: MaterialPageItemData,
        pageWidth: Float,
        pageHeight: Float,
        isActive: Boolean
    ): (ViewContainer<*, *>) -> Unit {
        return { container ->
            container.View {
                attr {
                    positionAbsolute()
                    zIndex(1)
                    val hasFloatingZone = floatingZoneMap[data.rankingId] != null
                        || data.floatingZone != null
                        || data.brandName.isNotBlank()
                        || data.brandImgUrl.isNotBlank()
                    // This presence test must stay in step with the one in renderVideoProgressBar,
                    // which grows the bar's area from 122 to 171 when any floating zone source
                    // exists. Without one, video items sit at 56 and others at 42.
                    bottom(if (hasFloatingZone) 90f else if (data.assetType == "video") 56f else 42f)
                    left(0f)
                    right(0f)
                    flexDirectionColumn()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingBottom(12f)
                }

                vif({ isFinderVideoMode(data) }) {
                    renderFinderFloatingBanner(data, pageWidth).invoke(this)
                }

                // While the progress bar is being dragged, the title and card grids are hidden,
                // leaving the bar's drag overlay on its own.
                vif({ !isProgressDragging }) {
                    vif({ data.title.isNotBlank() }) {
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                paddingTop(16f)
                                paddingBottom(8f)
                            }
                            Text {
                                attr {
                                    text(data.title)
                                    fontSize(15f)
                                    color(Color.WHITE)
                                    lineHeight(24f)
                                    // Subtracts 32 for the 16 side paddings and keeps 56 free for
                                    // the "展开" button; a 375-wide page gives 287.
                                    maxWidth(pageWidth - 32f - 56f)
                                    lines(1)
                                    textOverFlowTail()
                                }
                            }
                            View {
                                attr {
                                    paddingLeft(8f)
                                    height(24f)
                                    justifyContentCenter()
                                }
                                event {
                                    click {
                                        setMorePanelVisible(true)
                                        AppEventTracker.reportMoreClick(bridge, "material", "material_detail")
                                    }
                                }
                                Text {
                                    attr {
                                        text("展开")
                                        fontSize(15f)
                                        color(Color(255, 255, 255, 0.6f))
                                        lineHeight(24f)
                                    }
                                }
                            }
                        }
                    }

                    // A cardDataMap entry, even an empty list, replaces data.cardRows. An entry
                    // that exists but is empty matches neither branch, so no grid is drawn.
                    vif({ cardDataMap[data.rankingId] == null && data.cardRows.isNotEmpty() }) {
                        renderCardGrid(data.cardRows, data, pageWidth, pageHeight).invoke(this)
                    }

                    // Runs only when cardDataMap holds a non-empty list, so the two grids never
                    // render together.
                    vif({ !cardDataMap[data.rankingId].isNullOrEmpty() }) {
                        renderCardGrid(cardDataMap[data.rankingId]!!, data, pageWidth, pageHeight).invoke(this)
                    }
                }
            }
        }
    }

    private fun renderVideoProgressBar(data: MaterialPageItemData, pageWidth: Float): (ViewContainer<*, *>) -> Unit {
        return { container ->
            val trackWidth = pageWidth - 16f - 16f
            System.out.println("[MaterialDetailPage][progress] renderVideoProgressBar: floatingZone=${floatingZoneMap[data.rankingId] != null}, rankingId=${data.rankingId}")
            container.View {
                attr {
                    positionAbsolute()
                    bottom(0f)
                    left(16f)
                    right(16f)
                    height(let {
                        // Uses the same four sources as hasFloatingZone in renderBottomArea.
                        if (floatingZoneMap[data.rankingId] == null && data.floatingZone == null && data.brandName.isBlank() && data.brandImgUrl.isBlank()) {
                            122f
                        } else {
                            171f
                        }
                    })
                }
                event {
                    layoutFrameDidChange { params ->
                        setProgressTrackWidth(params.width)
                        System.out.println("[MaterialDetailPage][progress] layoutFrame: rankingId=${data.rankingId}, height=${params.height}, width=${params.width}, floatingZone=${floatingZoneMap[data.rankingId] != null}")
                    }
                    // Seeking can't start until the video duration is known.
                    touchDown { params ->
                        if (totalVideoTime > 0f) {
                            videoSeekStart(params.x)
                        }
                    }
                    // Moves are ignored unless touchDown has started a drag.
                    touchMove { params ->
                        if (isProgressDragging) {
                            videoSeekMove(params.x)
                        }
                    }
                    // Called on every release, including ones where touchDown started no seek.
                    touchUp {
                        videoSeekEnd()
                    }
                }
                vif({ isProgressDragging }) {
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            height(24f)
                            flexDirectionRow()
                            justifyContentCenter()
                            alignItemsCenter()
                        }

                        Text {
                            attr {
                                renderVideoProgressBarTitleAttr(this@MaterialDetailPage, this)
                            }
                        }
                        Text {
                            renderVideoProgressBarLabel(this)
                        }

                        Text {
                            renderVideoProgressBarHint(this@MaterialDetailPage, this)
                        }
                    }
                }

                View {
                    renderVideoProgressBarTrack(this@MaterialDetailPage, this)
                }

                View {
                    renderVideoProgressBarFill(this@MaterialDetailPage, trackWidth, this)
                }

                // The tip shows while paused or dragging, but only once a duration exists.
                vif({ (isVideoPaused || isProgressDragging) && totalVideoTime > 0f }) {
                    renderVideoProgressBarPausedTip(this@MaterialDetailPage, 12f, this)
                }
            }
        }
    }
}
