/*
 * Wraps an ExoPlayer in a FrameLayout so the Kuikly renderer can drive video playback through the
 * IKRVideoView calls and hear back through IKRVideoViewListener. At construction the source URL is
 * classified as HLS or not, a media source factory is layered over a cached upstream data source,
 * and the player is prepared at once. A single player listener does three jobs: it turns ExoPlayer
 * state changes into Kuikly play states, retries once as HLS when the container format is not
 * recognized, and sends the first-frame callback only after both a rendered frame and a positive
 * video size have been seen. The player lives until the view is detached from its window, where it
 * is released.
 */
package com.miravik.kuikly.adapters

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.miravik.R
import com.miravik.kuikly.media.KuiklyMediaCacheManager
import com.miravik.kuikly.media.KuiklyMediaUpstreamDataSource
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.adapter.IKRVideoView
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewListener
import com.tencent.kuikly.core.render.android.expand.component.KRVideoPlayState
import com.tencent.kuikly.core.render.android.expand.component.KRVideoViewContentMode

class MiravikKuiklyVideoView(
    context: Context,
    private val src: String,
    private val listener: IKRVideoViewListener
) : FrameLayout(context), IKRVideoView {

    companion object {
        private const val TAG = "KuiklyVideo"

        /**
         * Shortens URLs for log lines: after trimming, anything longer than 160 characters is cut
         * to 157 characters plus three dots, so the result never exceeds 160 characters.
         */
        private fun debugUrl(url: String): String {
            val trimmed = url.trim()
            return if (trimmed.length <= 160) trimmed else trimmed.take(157) + "..."
        }

        /**
         * Classifies a URL as HLS by case-insensitive substring checks on the whole string, host
         * and query included, so a match anywhere counts; a blank URL is never HLS, and the
         * query-flag check runs last.
         */
        private fun looksLikeHls(url: String): Boolean {
            if (url.isBlank()) return false
            val lower = url.lowercase()
            if (lower.contains(".m3u8") || lower.contains("hls/m3u8") || lower.contains("mpegurl")) {
                return true
            }
            // 来自 svp.tencent-cloud.com 的 encfile 地址按 HLS 处理
            if (lower.contains("encfile") && lower.contains("svp.tencent-cloud.com")) return true
            return hasHlsFlag(url)
        }

        /**
         * 检测 querystring 是否带 `x-object-process=video/hls/m3u8` 等 HLS 标志。
         */
        private fun hasHlsFlag(url: String): Boolean {
            // getQueryParameter throws for opaque URIs such as a mailto: string, so runCatching
            // maps that case to null, which means no flag.
            val param = runCatching { Uri.parse(url).getQueryParameter("x-object-process") }
                .getOrNull()
            // Example: a query of x-object-process=video/HLS/m3u8 matches because case is ignored;
            // a missing parameter gives null and therefore false.
            return param?.contains("hls/m3u8", ignoreCase = true) == true
        }

        /**
         * The cache factory wraps the upstream factory built for this URI, so every source that
         * the default factory creates reads through the cache.
         */
        private fun buildMediaSourceFactory(context: Context, uri: Uri): DefaultMediaSourceFactory {
            val dataSourceFactory = KuiklyMediaUpstreamDataSource.build(context, uri)
            val cacheFactory = KuiklyMediaCacheManager.buildCacheDataSourceFactory(context, dataSourceFactory)
            return DefaultMediaSourceFactory(cacheFactory)
        }

        /**
         * Setting the M3U8 MIME type makes the default factory take its HLS path even when the URL
         * has no .m3u8 extension; without it the content type is inferred from the URI.
         */
        private fun buildMediaItem(uri: Uri, isHls: Boolean): MediaItem {
            return MediaItem.Builder()
                .setUri(uri)
                .apply {
                    if (isHls) {
                        setMimeType(MimeTypes.APPLICATION_M3U8)
                    }
                }
                .build()
        }

        /**
         * Turns ExoPlayer state constants into readable names for logs, falling back to the raw
         * number for any other value.
         */
        private fun playbackStateName(state: Int): String {
            return when (state) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> state.toString()
            }
        }
    }

    private val appContext = context.applicationContext
    private val parsedSrc = Uri.parse(src)
    /**
     * Decided once at construction; it picks the MIME type of the first media item and also blocks
     * the HLS fallback, because a source already played as HLS is not retried.
     */
    private val treatAsHls = looksLikeHls(src) || hasHlsFlag(src)
    /**
     * 是否已尝试过以 HLS 重新加载，只允许一次。
     */
    private var hlsFallbackAttempted = false
    /**
     * Built before the player because the builder takes it; the HLS fallback builds its own HLS
     * source and does not use this factory.
     */
    private val mediaSourceFactory = buildMediaSourceFactory(appContext, parsedSrc)
    /**
     * Inflated with attachToRoot false so layout params can be set before the explicit addView in
     * init.
     */
    private val playerView = LayoutInflater.from(context)
        .inflate(R.layout.view_kuikly_player, this, false) as PlayerView
    private val exoPlayer = ExoPlayer.Builder(appContext)
        .setMediaSourceFactory(mediaSourceFactory)
        .build()
    /**
     * First-frame gating: pendingFirstFrameCallback is set once a frame has rendered, hasVideoSize
     * reflects whether the latest size gives a positive aspect ratio, and
     * dispatchedFirstFrameCallback keeps the listener from being told more than once per view.
     */
    private var pendingFirstFrameCallback = false
    private var hasVideoSize = false
    private var dispatchedFirstFrameCallback = false
    private var lastErrorCode: String? = null

    init {
        playerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        playerView.player = exoPlayer
        // A transparent shutter shows no opaque block before the first frame, and with the
        // controller and artwork turned off only the raw video is drawn.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.useController = false
        playerView.setUseArtwork(false)
        playerView.setDefaultArtwork(null)
        // The touch listener returns false, so the player view does not consume touches and they
        // pass on to other handlers.
        playerView.setOnTouchListener { _, _ -> false }
        addView(playerView)
        LogUtil.d(
            TAG,
            "init src=${debugUrl(src)} scheme=${parsedSrc.scheme.orEmpty()} host=${parsedSrc.host.orEmpty()} path=${parsedSrc.lastPathSegment.orEmpty()} looksLikeHls=${looksLikeHls(src)} hasHlsFlag=${hasHlsFlag(src)} treatAsHls=$treatAsHls"
        )
        // Preparation starts here, so buffering begins before play is called; playback itself
        // waits until playWhenReady is set by play.
        exoPlayer.setMediaItem(buildMediaItem(parsedSrc, treatAsHls))
        exoPlayer.prepare()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                LogUtil.d(
                    TAG,
                    "onPlaybackStateChanged state=${playbackStateName(playbackState)} playWhenReady=${exoPlayer.playWhenReady} currentPosition=${exoPlayer.currentPosition} duration=${exoPlayer.duration} src=${debugUrl(src)}"
                )
                when (playbackState) {
                    // IDLE has no branch, so stop or an error produces no state here; failure is
                    // reported from onPlayerError instead.
                    Player.STATE_BUFFERING -> listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStateCaching, emptyMap())
                    // ExoPlayer stays in READY while paused, so READY is reported as playing or
                    // paused depending on playWhenReady.
                    Player.STATE_READY -> listener.videoPlayStateDidChangedWithState(
                        if (exoPlayer.playWhenReady) KRVideoPlayState.KRVideoPlayStatePlaying else KRVideoPlayState.KRVideoPlayStatePaused,
                        emptyMap()
                    )
                    Player.STATE_ENDED -> listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStatePlayEnd, emptyMap())
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Pausing and resuming do not change the playback state, so this handler reports
                // them, but only while READY; during buffering the later READY transition reports
                // the right state.
                if (exoPlayer.playbackState == Player.STATE_READY) {
                    listener.videoPlayStateDidChangedWithState(
                        if (playWhenReady) KRVideoPlayState.KRVideoPlayStatePlaying else KRVideoPlayState.KRVideoPlayStatePaused,
                        emptyMap()
                    )
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                lastErrorCode = error.errorCodeName
                LogUtil.e(
                    TAG,
                    "onPlayerError src=${debugUrl(src)} looksLikeHls=${looksLikeHls(src)} hasHlsFlag=${hasHlsFlag(src)} treatAsHls=$treatAsHls hlsFallbackAttempted=$hlsFallbackAttempted errorCode=${error.errorCodeName} message=${error.message}",
                    error
                )
                // When the fallback has started a new HLS load, this failure is not reported; if
                // that retry also fails, this handler runs again and, with the flag already set,
                // reports the failed state.
                if (tryHlsFallback(error)) {
                    LogUtil.i(TAG, "HLS fallback triggered for src=${debugUrl(src)}")
                    return
                }
                listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStateFaild, emptyMap())
            }

            override fun onRenderedFirstFrame() {
                LogUtil.d(TAG, "onRenderedFirstFrame src=${debugUrl(src)}")
                pendingFirstFrameCallback = true
                dispatchFirstFrameCallbackIfReady("renderedFirstFrame")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Non-square pixels are accounted for: 1440x1080 with a pixel ratio of 4/3 gives
                // 1440 * 1.333 / 1080, about 1.78. A zero width or height yields 0, which leaves
                // hasVideoSize false.
                val aspectRatio = if (videoSize.width > 0 && videoSize.height > 0) {
                    videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height.toFloat()
                } else {
                    0f
                }
                LogUtil.d(
                    TAG,
                    "onVideoSizeChanged width=${videoSize.width} height=${videoSize.height} pixelRatio=${videoSize.pixelWidthHeightRatio} aspectRatio=$aspectRatio src=${debugUrl(src)}"
                )
                // The rendered frame and the size may arrive in either order, so both paths call
                // the dispatcher, which fires only once both flags are set.
                hasVideoSize = aspectRatio > 0f
                dispatchFirstFrameCallbackIfReady("videoSizeChanged")
            }
        })
    }

    override fun preplay() {
        LogUtil.d(TAG, "preplay src=${debugUrl(src)}")
        // Preparation already happened in init, so preplay only makes sure playback does not start
        // by itself when the player reaches READY.
        exoPlayer.playWhenReady = false
    }

    override fun play() {
        // From ENDED, seeking to 0 lets play restart from the beginning; without the seek, play
        // would stay at the end.
        if (exoPlayer.playbackState == Player.STATE_ENDED) {
            LogUtil.d(TAG, "play restartingFromEnd src=${debugUrl(src)}")
            exoPlayer.seekTo(0L)
        }
        LogUtil.d(TAG, "play src=${debugUrl(src)}")
        // After stop the player is IDLE and must be prepared again before play can load media;
        // stop keeps the current media, so prepare reloads the same source.
        if (exoPlayer.playbackState == Player.STATE_IDLE) {
            exoPlayer.prepare()
        }
        exoPlayer.play()
    }

    override fun pause() {
        LogUtil.d(TAG, "pause src=${debugUrl(src)}")
        exoPlayer.pause()
    }

    override fun stop() {
        LogUtil.d(TAG, "stop src=${debugUrl(src)}")
        exoPlayer.stop()
    }

    /**
     * No custom method names are handled; every call is ignored.
     */
    override fun call(method: String, arg: String?) = Unit

    override fun setVideoContentMode(videoViewContentMode: KRVideoViewContentMode) {
        LogUtil.d(TAG, "setVideoContentMode mode=$videoViewContentMode src=${debugUrl(src)}")
        // FIT letterboxes, ZOOM crops to fill while keeping the aspect ratio, and FILL stretches;
        // requestLayout applies the new mode at once.
        playerView.resizeMode = when (videoViewContentMode) {
            KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFit -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFill -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            KRVideoViewContentMode.KRVideoViewContentModeScaleToFill -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        playerView.requestLayout()
    }

    override fun setMuted(muted: Boolean) {
        LogUtil.d(TAG, "setMuted muted=$muted src=${debugUrl(src)}")
        // Muting works through player volume, so unmuting sets the volume to 1 rather than back to
        // an earlier mediaVolume value.
        exoPlayer.volume = if (muted) 0f else 1f
    }

    override fun setRate(rate: Float) {
        LogUtil.d(TAG, "setRate rate=$rate src=${debugUrl(src)}")
        exoPlayer.setPlaybackSpeed(rate)
    }

    fun seekToTime(seekToTimeMs: Long) {
        LogUtil.d(TAG, "seekToTime seekToTimeMs=$seekToTimeMs src=${debugUrl(src)}")
        exoPlayer.seekTo(seekToTimeMs)
    }

    /**
     * 业务扩展 setProp。
     * - seekToTime(Number): 跳转
     * - mediaVolume(Number): 设置音量，限制在 0~1，非数字时为 1
     */
    override fun setProp(propKey: String, propValue: Any): Boolean {
        // The key counts as handled even when the value is not a Number; in that case the seek is
        // skipped without any report.
        if (propKey == "seekToTime") {
            (propValue as? Number)?.toLong()?.let { seekToTime(it) }
            return true
        }
        if (propKey == "mediaVolume") {
            // Example: 1.5 becomes 1.0, -0.2 becomes 0.0, and a string gives 1.0.
            val volume = (propValue as? Number)?.toFloat()?.coerceIn(0f, 1f) ?: 1f
            exoPlayer.volume = volume
            LogUtil.d(TAG, "setProp mediaVolume=$volume src=${debugUrl(src)}")
            return true
        }
        return false
    }

    /**
     * The render view removes a video view from its container when the page removes it or is
     * destroyed, so the player is released then.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Release runs after the superclass has handled the detach; a released ExoPlayer cannot be
        // prepared again.
        exoPlayer.release()
    }

    private fun dispatchFirstFrameCallbackIfReady(trigger: String) {
        // Fires only when a frame has rendered, a positive size is known, and nothing has been
        // dispatched yet.
        if (!pendingFirstFrameCallback || dispatchedFirstFrameCallback || !hasVideoSize) {
            return
        }
        // The flag is set before posting, so a second trigger that arrives before the posts run
        // cannot queue another callback.
        dispatchedFirstFrameCallback = true
        LogUtil.d(TAG, "dispatchFirstFrameCallback reason=$trigger src=${debugUrl(src)}")
        // The first post asks for layout on a later main-thread turn, and the nested post queues
        // the listener behind it, so the notification comes after the relayout has been requested
        // at the new size.
        playerView.post {
            playerView.requestLayout()
            playerView.post {
                listener.videoFirstFrameDidDisplay()
            }
        }
    }

    /**
     * 当出现"不支持的内容类型"错误时，
     * 以 HLS(MimeTypes.APPLICATION_M3U8)重试一次。
     *
     * @return true 表示已触发重试，false 表示无需/无法重试
     */
    private fun tryHlsFallback(error: PlaybackException): Boolean {
        // 只重试一次，避免循环
        if (hlsFallbackAttempted) {
            LogUtil.d(TAG, "tryHlsFallback: already attempted, skip. src=${debugUrl(src)}")
            return false
        }
        // 已按 HLS 播放则不重试
        if (treatAsHls) {
            LogUtil.d(TAG, "tryHlsFallback: already treatAsHls, skip. src=${debugUrl(src)}")
            return false
        }
        // 只处理"不支持的内容类型"错误 (UnrecognizedInputFormatException)
        val isContentTypeError = error.cause is UnrecognizedInputFormatException
            || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        if (!isContentTypeError) {
            LogUtil.d(TAG, "tryHlsFallback: not a format error (code=${error.errorCodeName}), skip. src=${debugUrl(src)}")
            return false
        }

        // The flag is set before the attempt, so even if building the source throws, no second
        // attempt happens.
        hlsFallbackAttempted = true
        LogUtil.i(TAG, "tryHlsFallback: switching to HLS. errorCode=${error.errorCodeName} src=${debugUrl(src)}")

        return try {
            // Stop moves the player to IDLE before its source is replaced and prepared again.
            exoPlayer.stop()
            val hlsMediaItem = MediaItem.Builder()
                .setUri(parsedSrc)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
            // The HLS source is built directly rather than through the default factory, so the
            // source type no longer depends on what the factory infers.
            val hlsMediaSource = buildHlsMediaSource(appContext, hlsMediaItem)
            exoPlayer.setMediaSource(hlsMediaSource)
            exoPlayer.prepare()
            LogUtil.i(TAG, "tryHlsFallback: HLS media source prepared. src=${debugUrl(src)}")
            true
        } catch (e: Exception) {
            LogUtil.e(TAG, "tryHlsFallback: failed to build HLS source. src=${debugUrl(src)}", e)
            false
        }
    }

    /**
     * Reads parsedSrc rather than the media item's URI; the two match here because the fallback
     * item is built from parsedSrc.
     */
    private fun buildHlsMediaSource(context: Context, mediaItem: MediaItem): HlsMediaSource {
        val uri = parsedSrc
        val dataSourceFactory = KuiklyMediaUpstreamDataSource.build(context, uri)
        val cacheFactory = KuiklyMediaCacheManager.buildCacheDataSourceFactory(context, dataSourceFactory)
        return HlsMediaSource.Factory(cacheFactory).createMediaSource(mediaItem)
    }
}
