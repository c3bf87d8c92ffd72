/*
 * Loads images for the Kuikly renderer. fetchDrawable checks the source, passes nine-grid sources
 * to KRNineGridImageHelper, and otherwise posts a Glide request to the main thread. The request
 * size comes from the requested size or the screen size, clamped by resolveTargetSize, and URLs
 * whose query carries dis_k or dis_t get a query-free cache key through StableKeyGlideUrl. Results
 * arrive in a CustomTarget that logs slow or failed loads and can wrap bitmaps in
 * KRNinePatchDrawable before invoking the callback. applicationContext must be assigned before any
 * load, since it is the only context used.
 */
package com.miravik.kuikly.adapters

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView

import com.obvodor.util.LogUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter

import org.json.JSONObject

/**
 * Kuikly 自定义图片加载适配器。
 *
 * 通过 Glide 的 into(CustomTarget) 加载图片，并用 Priority 控制加载优先级：
 * - assets 图片 → IMMEDIATE
 * - 其他图片 → NORMAL
 *
 * 解码 target size 受 [MAX_TARGET_EDGE_PX] 上限约束。
 */
object KRImageAdapter : IKRImageAdapter {
    private const val TAG = "KRImageAdapter"

    /**
     * A successful load taking this many milliseconds or more is logged as slow; failures are
     * logged whatever their duration.
     */
    private const val SLOW_LOAD_THRESHOLD_MS = 800L

    /** 解码 target 尺寸上限（px）。*/
    private const val MAX_TARGET_EDGE_PX = 2048
    /**
     * Lower bound of the clamp in resolveTargetSize, so override never receives zero or a negative
     * size.
     */
    private const val MIN_TARGET_SIZE_PX = 1
    /**
     * These caps limit the screen-derived size when no request size is given, and serve as the
     * size itself when the screen size is not positive.
     */
    private const val FALLBACK_MAX_WIDTH_PX = 1440
    private const val FALLBACK_MAX_HEIGHT_PX = 1920

    /**
     * 是否等待 viewDidLoad 后再加载图片。
     * false 表示不等待 viewDidLoad。
     */
    override val shouldWaitViewDidLoad: Boolean
        get() = false

    /**
     * Bound to the main looper so requests can be started from any thread; on the Glide path the
     * callback therefore arrives only after fetchDrawable has returned, even when called on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * While this is null, every fetchDrawable call reports null at once.
     */
    var applicationContext: Context? = null

    /**
     * Overload without imageParams, so wrapWithNinePatch never wraps the result.
     */
    fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit) {
        fetchDrawable(imageLoadOption, null, callback)
    }

    override fun fetchDrawable(imageLoadOption: HRImageLoadOption, imageParams: JSONObject?, callback: (Drawable?) -> Unit) {
        val src = imageLoadOption.src
        // Null or empty sources complete synchronously with null, before any thread hop.
        if (src.isNullOrEmpty()) {
            callback(null)
            return
        }

        val ctx = applicationContext ?: run {
            callback(null)
            return
        }

        // Sources the helper accepts are loaded entirely by it; none of the sizing, cache-key or
        // logging below applies to them.
        if (KRNineGridImageHelper.canHandle(src)) {
            KRNineGridImageHelper.loadNineGrid(ctx, imageLoadOption, imageParams, callback)
            return
        }

        val actualSrc = when {
            imageLoadOption.isAssets -> "file:///android_asset/${src.substring(9)}"
            else -> src
        }

        // Glide 请求在主线程发起
        mainHandler.post {
            try {
                val requestWidth = imageLoadOption.requestWidth
                val requestHeight = imageLoadOption.requestHeight
                val displayMetrics = ctx.resources.displayMetrics
                // Example: requestWidth 0 on a 1080-pixel-wide screen gives 1080, while
                // requestHeight 0 on a 2400-pixel-tall screen gives min(2400, 1920) = 1920.
                val targetWidth = resolveTargetSize(
                    requestSize = requestWidth,
                    containerSize = displayMetrics.widthPixels,
                    fallbackSize = FALLBACK_MAX_WIDTH_PX
                )
                val targetHeight = resolveTargetSize(
                    requestSize = requestHeight,
                    containerSize = displayMetrics.heightPixels,
                    fallbackSize = FALLBACK_MAX_HEIGHT_PX
                )

                // 磁盘稳定缓存 key：query 含 dis_k/dis_t 时，
                // 用去掉 query 的 URL 作为缓存 key。
                val stableCacheKey = resolveStableCacheKey(actualSrc)
                // Only URLs whose cache key differs are wrapped; a plain string lets Glide key on
                // the full URL.
                val glideModel: Any = if (stableCacheKey != actualSrc) {
                    StableKeyGlideUrl(actualSrc, stableCacheKey)
                } else {
                    actualSrc
                }
                // This query-free URL is used only in log lines, which keeps query values out of
                // the log.
                val loadUrlKey = actualSrc.substringBefore('?')
                // elapsedRealtime is monotonic, so wall-clock changes do not affect the measured
                // duration.
                val startedAtMs = SystemClock.elapsedRealtime()

                var request = Glide.with(ctx)
                    .load(glideModel)
                    // 磁盘只缓存原始数据
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    // Priority 控制加载顺序：assets 图片优先
                    .priority(
                        if (imageLoadOption.isAssets) Priority.IMMEDIATE
                        else Priority.NORMAL
                    )

                // CustomTarget's no-argument constructor asks for the original size, so without
                // needResize the image decodes at full size and the target sizes only appear in
                // logs.
                if (imageLoadOption.needResize) {
                    // AT_MOST downsamples until the image fits within the override box without
                    // enlarging it; scale types other than the two below get no transformation.
                    request = request
                        .override(targetWidth, targetHeight)
                        .downsample(DownsampleStrategy.AT_MOST)

                    // Override 路径按 ImageView 的 scaleType 裁切。
                    when (imageLoadOption.scaleType) {
                        ImageView.ScaleType.CENTER_CROP -> request = request.centerCrop()
                        ImageView.ScaleType.FIT_CENTER -> request = request.fitCenter()
                        else -> Unit
                    }
                }

                // CustomTarget 接收加载结果、清除与失败回调
                request.into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
                        if (elapsedMs >= SLOW_LOAD_THRESHOLD_MS) {
                            LogUtil.d(
                                TAG,
                                "imageLoadSlow elapsedMs=$elapsedMs target=${targetWidth}x${targetHeight} " +
                                    "req=${requestWidth}x${requestHeight} hasQuery=${actualSrc.contains('?')} " +
                                    "stableKeyApplied=${stableCacheKey != actualSrc} urlKey=$loadUrlKey"
                            )
                        }
                        // 按参数用 KRNinePatchDrawable 包装
                        val finalDrawable = wrapWithNinePatch(resource, imageParams)
                        callback(finalDrawable)
                    }

                    // Glide calls this when the request is cleared, so the callback can receive
                    // null after it has already received a drawable.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        // 加载被清除时回调 null
                        callback(null)
                    }

                    // This logs a warning with the same fields as the slow-load line, then reports
                    // null.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
                        LogUtil.w(
                            TAG,
                            "imageLoadFailure elapsedMs=$elapsedMs target=${targetWidth}x${targetHeight} " +
                                "req=${requestWidth}x${requestHeight} hasQuery=${actualSrc.contains('?')} " +
                                "stableKeyApplied=${stableCacheKey != actualSrc} urlKey=$loadUrlKey"
                        )
                        callback(null)
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while building or starting the request are logged and reported
                // as null, so they do not escape the posted runnable.
                LogUtil.w(TAG, "imageLoadFailure exception=${e.javaClass.simpleName} message=${e.message}", e)
                callback(null)
            }
        }
    }

    override fun getDrawableWidth(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float {
        // This scales the intrinsic pixel size by the system display density; for example, a
        // 100-pixel-wide drawable at density 3.0 reports 300.0.
        val density = Resources.getSystem().displayMetrics.density
        return drawable.intrinsicWidth * density
    }

    override fun getDrawableHeight(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float {
        val density = Resources.getSystem().displayMetrics.density
        return drawable.intrinsicHeight * density
    }

    /**
     * 若 imageParams 中 ninePatch.enabled 为 true 且图片为 BitmapDrawable，
     * 则按 JSON 中的 insets 用 KRNinePatchDrawable 包装。
     */
    internal fun wrapWithNinePatch(drawable: Drawable?, imageParams: JSONObject?): Drawable? {
        // The input comes back unchanged unless ninePatch.enabled is true, the drawable is a
        // BitmapDrawable and at least one resolved inset is nonzero; a null drawable yields null.
        if (drawable == null) return null
        if (imageParams == null) return drawable

        val ninePatchObj = imageParams.optJSONObject("ninePatch")
        if (ninePatchObj != null && ninePatchObj.optBoolean("enabled", false)) {
            val bitmapDrawable = drawable as? BitmapDrawable ?: return drawable
            val bitmap = bitmapDrawable.bitmap

            // Top and bottom resolve against the bitmap height, left and right against its width.
            val top = resolveCapDimension(ninePatchObj.optDouble("top", 0.0), bitmap.height)
            val left = resolveCapDimension(ninePatchObj.optDouble("left", 0.0), bitmap.width)
            val right = resolveCapDimension(ninePatchObj.optDouble("right", 0.0), bitmap.width)
            val bottom = resolveCapDimension(ninePatchObj.optDouble("bottom", 0.0), bitmap.height)
            if (left != 0 || top != 0 || right != 0 || bottom != 0) {
                LogUtil.d(TAG, "ninePatchWrap bitmap=${bitmap.width}x${bitmap.height} insets=$left,$top,$right,$bottom")
                return KRNinePatchDrawable(bitmap, left, top, right, bottom)
            }
        }

        // 已是 KRNinePatchDrawable 时原样返回
        if (drawable is KRNinePatchDrawable) return drawable

        return drawable
    }

    private fun resolveCapDimension(dimension: Double, bitmapSize: Int): Int {
        // Values below 1.0 are fractions of the edge, and larger ones are pixel counts truncated
        // to Int. For example, 0.25 on a 200-pixel width gives 50, 12.7 gives 12, and exactly 1.0
        // gives 1 pixel. Non-positive values or a zero-sized bitmap give 0.
        if (dimension <= 0 || bitmapSize <= 0) return 0
        return if (dimension < 1.0) (bitmapSize * dimension).toInt() else dimension.toInt()
    }

    /**
     * 将带 query 参数的 URL 映射到稳定的磁盘缓存 key。
     *
     * query 中存在 `dis_k=` 或 `dis_t=` 时去掉整个 query 串（包括 `?`），否则返回原始 URL。
     *
     * 示例：
     * - `https://cdn.example/a.webp?dis_k=xxx&v=2` → `https://cdn.example/a.webp`
     * - `https://cdn.example/a.webp?v=2`           → 返回原始 URL（不映射）
     */
    private fun resolveStableCacheKey(url: String): String {
        val queryIndex = url.indexOf('?')
        // When '?' is absent (index -1) or is the first character, the URL is returned unchanged.
        if (queryIndex <= 0) return url
        // The check below is a substring test over the whole query, so dis_k= or dis_t= anywhere
        // in it, even after other parameters, strips the entire query.
        val query = url.substring(queryIndex + 1)
        // 仅当 dis_k 或 dis_t 存在时才当做"稳定标识"处理；
        // 其他场景让 Glide 按整 URL 作为 key。
        if (!query.contains("dis_k=") && !query.contains("dis_t=")) return url
        // 剥离整个 query 串（含 '?'）
        return url.substring(0, queryIndex)
    }

    private fun resolveTargetSize(requestSize: Int, containerSize: Int, fallbackSize: Int): Int {
        // A positive request wins. Otherwise the screen edge is used, capped by the fallback, or
        // the fallback alone when the screen size is not positive. The result is then clamped to
        // 1..2048, so a request of 4000 becomes 2048.
        val rawSize = when {
            requestSize > 0 -> requestSize
            containerSize > 0 -> containerSize.coerceAtMost(fallbackSize)
            else -> fallbackSize
        }
        return rawSize.coerceIn(MIN_TARGET_SIZE_PX, MAX_TARGET_EDGE_PX)
    }

    /**
     * 自定义 GlideUrl 子类，重写 [getCacheKey] 返回稳定的固定 key。
     */
    private class StableKeyGlideUrl(
        url: String,
        private val stableKey: String
    ) : GlideUrl(url) {
        /**
         * Glide keys its memory and disk caches by getCacheKey, so URLs that differ only in their
         * query share one entry while the full URL is still the one fetched.
         */
        override fun getCacheKey(): String = stableKey
    }
}
