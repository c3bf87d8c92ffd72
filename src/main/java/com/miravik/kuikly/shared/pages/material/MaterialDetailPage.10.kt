package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.ZoomableVideoView
import com.miravik.kuikly.shared.components.material.MaterialResourceView
import com.miravik.kuikly.shared.featureflag.currentTimeMillis
import com.miravik.kuikly.shared.model.StatCard
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Blur
import com.tencent.kuikly.core.views.View

class MaterialDetailPage : BasePager() {

    companion object

    private val mediaViewRefs = mutableMapOf<String, ViewRef<MaterialResourceView>>()
    private val videoZoomRefs = mutableMapOf<String, ViewRef<ZoomableVideoView>>()

    private var progressPollRunning = false
    private var progressLastTickMs: Long = 0L
    private var progressLastLogSec: Int = 0

    private fun displayedVideoTime(): Float =
        if (isProgressDragging) seekVideoPosition else currentVideoTime

    private fun formatVideoTime(seconds: Float): String {
        // Negative input shows "00:00"; minutes are not capped, so 3600 s shows "60:00".
        val total = seconds.toInt().coerceAtLeast(0)
        val m = total / 60
        val s = total % 60
        return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    }

    private fun videoProgressFraction(): Float =
        if (totalVideoTime <= 0f) 0f
        else (displayedVideoTime() / totalVideoTime).coerceIn(0f, 1f)

    private fun videoProgressBarWidth(): Float =
        progressTrackWidth.coerceAtLeast(0f) * videoProgressFraction()

    private fun videoThumbLeft(thumbSize: Float): Float {
        val maxLeft = (progressTrackWidth.coerceAtLeast(0f) - thumbSize).coerceAtLeast(0f)
        // Centres the thumb on the bar end but keeps it inside the track; e.g. track 200, thumb
        // 16, full progress gives 192, clamped to 184.
        return (videoProgressBarWidth() - thumbSize / 2f).coerceIn(0f, maxLeft)
    }

    private fun onVideoPlaying() {
        val total = totalVideoTime
        val current = currentVideoTime
        // Treats playback within 1.5 s of the end, or at 95% or more, as a replay; e.g. total 20 s
        // and current 19 s gives 0.95, so progress restarts from zero.
        val reachedEnd = total > 0f && (
            current >= total ||
                current >= total - 1.5f ||
                (current / total) >= 0.95f
            )
        isVideoPaused = false
        if (reachedEnd) {
            println(
                "[MaterialDetailPage] 🔄 检测到视频重播，重置进度条 currentTime=$current totalTime=$total",
            )
            // This also restarts polling when the total is positive, so returning here does not
            // skip the poll.
            resetVideoProgress(total)
            return
        }
        if (!progressPollRunning && !isProgressDragging && total > 0f) {
            startVideoPoll()
        }
    }

    private fun videoPositionForTouchX(x: Float): Float {
        // Both floors of 1 keep the division defined before the video or track has a size; e.g. x
        // 150 on a 300 track with 60 s gives 30 s.
        val total = totalVideoTime.coerceAtLeast(1f)
        val w = progressTrackWidth.coerceAtLeast(1f)
        return (x / w).coerceIn(0f, 1f) * total
    }

    private fun videoSeekStart(x: Float) {
        wasPlayingBeforeScrub = !isVideoPaused
        isProgressDragging = true
        // Pauses during the scrub; videoSeekEnd toggles again to resume only if it was playing.
        if (wasPlayingBeforeScrub) {
            pageItems.getOrNull(currentPageIndex)?.takeIf { it.assetType == "video" }?.let {
                videoTogglePlayPause(it.rankingId)
            }
        }
        progressDragStartX = x
        val startPos = videoPositionForTouchX(x)
        progressDragStartPos = startPos
        seekVideoPosition = startPos
    }

    private fun videoSeekMove(x: Float) {
        if (!isProgressDragging) return
        val w = progressTrackWidth.coerceAtLeast(1f)
        val dx = x - progressDragStartX
        val total = totalVideoTime.coerceAtLeast(1f)
        // Relative to where the drag began, so the thumb does not jump under the finger; e.g.
        // track 300, total 60 s, dx 50 moves 10 s.
        seekVideoPosition = (progressDragStartPos + (dx / w) * total).coerceIn(0f, total)
    }

    private fun videoSeekEnd() {
        if (!isProgressDragging) return
        isProgressDragging = false
        val newTime = seekVideoPosition.coerceIn(0f, totalVideoTime.coerceAtLeast(0f))
        currentVideoTime = newTime
        // One below the new second, so the next tick always sees a changed second.
        progressLastLogSec = newTime.toInt() - 1

        pageItems.getOrNull(currentPageIndex)?.let { item ->
            if (item.assetType == "video") {
                videoSeekTo(item.rankingId, newTime)
                if (wasPlayingBeforeScrub) {
                    videoTogglePlayPause(item.rankingId)
                }
            }
        }
        // Starts elapsed-time counting from the release, not from the last tick before the drag.
        progressLastTickMs = currentTimeMillis()
    }

    private fun startVideoPoll() {
        if (progressPollRunning) return
        progressPollRunning = true
        progressLastTickMs = currentTimeMillis()
        videoSchedulePoll()
    }

    private fun stopVideoPoll() {
        progressPollRunning = false
    }

    // Advances the progress every 50 ms while the page is active and the video plays;
    // each tick counts at most one second of elapsed time.
    private fun videoSchedulePoll() {
        if (!progressPollRunning) return
        setTimeout(pagerId, 50) {
            // Stopping only clears the flag; a tick already scheduled sees it here and ends the
            // chain.
            if (!progressPollRunning) return@setTimeout
            if (isPageActive && !isProgressDragging && !isVideoPaused) {
                val now = currentTimeMillis()
                // Clamped to 0..1000 ms, so a clock step backwards adds nothing and a long stall
                // adds at most one second.
                val dtMs = (now - progressLastTickMs).coerceAtLeast(0L).coerceAtMost(1000L)
                progressLastTickMs = now
                val total = totalVideoTime.coerceAtLeast(0f)
                val newTime = (currentVideoTime + dtMs / 1000f).coerceAtMost(total)
                if (newTime != currentVideoTime) {
                    currentVideoTime = newTime
                }
                val sec = newTime.toInt()
                if (sec != progressLastLogSec) {
                    progressLastLogSec = sec
                }
            } else {
                // Moves the reference time forward while inactive, paused or dragging, so that
                // time is not added once ticking resumes.
                progressLastTickMs = currentTimeMillis()
            }
            videoSchedulePoll()
        }
    }

    private fun resetVideoProgress(total: Float) {
        stopVideoPoll()
        currentVideoTime = 0f
        totalVideoTime = total.coerceAtLeast(0f)
        seekVideoPosition = 0f
        progressLastLogSec = -1
        progressLastTickMs = 0L
        if (totalVideoTime > 0f) {
            startVideoPoll()
        }
    }

    private fun rememberMediaNativeRef(rankingId: String, nativeRef: Int) {
        // Ignores non-positive refs and unchanged values; replaces the map instead of mutating it.
        if (nativeRef > 0 && mediaNativeRefMap[rankingId] != nativeRef) {
            mediaNativeRefMap = mediaNativeRefMap + (rankingId to nativeRef)
        }
    }

    private fun videoUpdateAutoPlay(rankingId: String, autoPlay: Boolean) {
        // The zoom view wins when both refs exist for the same id.
        val zoom = videoZoomRefs[rankingId]?.view
        if (zoom != null) {
            zoom.updateVideoAutoPlay(autoPlay)
            return
        }
        mediaViewRefs[rankingId]?.view?.updateVideoAutoPlay(autoPlay)
    }

    private fun videoSeekTo(rankingId: String, seconds: Float) {
        val zoom = videoZoomRefs[rankingId]?.view
        if (zoom != null) {
            zoom.seekTo(seconds)
            return
        }
        mediaViewRefs[rankingId]?.view?.seekTo(seconds)
    }

    private fun videoTogglePlayPause(rankingId: String) {
        val zoom = videoZoomRefs[rankingId]?.view
        if (zoom != null) {
            zoom.togglePlayPause()
            return
        }
        mediaViewRefs[rankingId]?.view?.togglePlayPause()
    }

    private fun blurTargetNativeRefs(rankingId: String): List<Int> =
        listOfNotNull(mediaNativeRefMap[rankingId]?.takeIf { it > 0 })

    private fun renderCardGrid(
        rows: List<List<StatCard>>,
        data: MaterialPageItemData,
        screenWidth: Float,
        gridWidthParam: Float,
    ): ViewContainer<*, *>.() -> Unit = {
        val isVideo = data.assetType == "video"
        val firstRow = rows.first()
        val cardWidthParam = if (isVideo) (screenWidth - 32f - 34f - 24f) / 3f else gridWidthParam
        val blurTargetRefs = blurTargetNativeRefs(data.rankingId)
        val finderLayout = isFinderVideoMode(data) || data.floatingZone != null ||
            data.brandName.isNotBlank() || data.brandImgUrl.isNotBlank()
        View {
            attr {
                flexDirectionColumn()
                paddingTop(8f)
            }
            // Video mode shows only the first row, with a flexible filler after it.
            if (isVideo) {
                View {
                    attr { flexDirectionRow() }
                    firstRow.forEach { card ->
                        View {
                            attr { width(cardWidthParam) }
                            // Finder-style layouts get a plain overlay instead of a blur.
                            if (finderLayout) {
                                View {
                                    attr { absolutePositionAllZero() }
                                }
                            } else {
                                Blur {
                                    attr {
                                        absolutePositionAllZero()
                                        targetBlurViewNativeRefs(blurTargetRefs)
                                    }
                                }
                            }
                            renderCardContent(card)()
                        }
                    }
                    View {
                        attr { flex(1f) }
                        if (!finderLayout) {
                            Blur {
                                attr {
                                    absolutePositionAllZero()
                                    targetBlurViewNativeRefs(blurTargetRefs)
                                }
                            }
                        }
                    }
                }
            } else {
                rows.forEachIndexed { rowIndex, row ->
                    View {
                        attr {
                            flexDirectionRow()
                            // Spacing goes only between rows, not after the last.
                            if (rowIndex < rows.lastIndex) {
                                marginBottom(8f)
                            }
                        }
                        row.forEach { card ->
                            View {
                                attr { width(gridWidthParam) }
                                renderCardContent(card)()
                            }
                        }
                    }
                }
            }
        }
    }
}
