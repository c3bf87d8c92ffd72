/*
 * Turns a list of image URLs into one square grid image, delivered to a callback as a drawable or
 * null. loadNineGrid moves the work onto the main thread. There the JSON options are read into a
 * URL list, grid size, gap, corner radius and background colour, and a square cell size is worked
 * out from the requested or screen-based output edge. Every URL after the first is loaded through
 * Glide as a cell-sized bitmap. Once all of them have settled, the first URL is loaded with a
 * KRNineGridTransformation that is given those bitmaps and the layout values. The child targets
 * are held until the compose request reports back, then cleared on the main thread.
 */
package com.miravik.kuikly.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.obvodor.util.LogUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import org.json.JSONObject
import kotlin.math.roundToInt

object KRNineGridImageHelper {
    private const val TAG = "KRNineGridImageHelper"
    private const val NINE_GRID_SCHEME = "miravik-nine-grid://compose"
    private const val HTTP_SCHEME = "http://"
    private const val HTTPS_SCHEME = "https://"

    private const val NINE_GRID_SIZE = 3
    private const val DEFAULT_NINE_GRID_GAP = 2f
    private const val DEFAULT_NINE_GRID_CORNER_RADIUS = 8f
    private const val DEFAULT_NINE_GRID_BACKGROUND_COLOR = 0xFFF5F5F5.toInt()
    private const val MAX_TARGET_EDGE_PX = 2048
    private const val MIN_TARGET_SIZE_PX = 1
    private const val FALLBACK_MAX_WIDTH_PX = 1440
    private const val FALLBACK_MAX_HEIGHT_PX = 1920
    private const val SLOW_LOAD_THRESHOLD_MS = 800L

    /**
     * Runs requests and target clearing on the main looper, because Glide's into() must be called
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This is a prefix match, so anything after the scheme, such as a query, is accepted.
     */
    fun canHandle(src: String): Boolean = src.startsWith(NINE_GRID_SCHEME)

    fun loadNineGrid(
        context: Context,
        imageLoadOption: HRImageLoadOption,
        options: JSONObject?,
        callback: (Drawable?) -> Unit,
    ) {
        // Posting means the callback never runs synchronously inside loadNineGrid, not even for
        // empty input. The catch only covers exceptions thrown while requests are being set up;
        // failures that happen later reach the callback through the Glide targets.
        mainHandler.post {
            try {
                runNineGridRequest(context, imageLoadOption, options, callback)
            } catch (exception: Exception) {
                LogUtil.w(
                    TAG,
                    "nineGridLoadFailure exception=${exception.javaClass.simpleName} message=${exception.message}",
                    exception,
                )
                callback(null)
            }
        }
    }

    private fun runNineGridRequest(
        context: Context,
        imageLoadOption: HRImageLoadOption,
        options: JSONObject?,
        callback: (Drawable?) -> Unit,
    ) {
        // A missing or non-numeric value gives 3; any other value is clamped to 1..3, so 5 becomes
        // 3 and 0 becomes 1.
        val gridSize = options?.optInt("gridSize", NINE_GRID_SIZE)?.coerceIn(1, NINE_GRID_SIZE) ?: NINE_GRID_SIZE
        val imageCapacity = gridSize * gridSize
        // URLs are trimmed and normalized, and blank ones are skipped. Capacity is checked after
        // each entry, so with gridSize 2 the loop stops at the fourth non-empty URL and later
        // entries are ignored.
        val urls = buildList {
            val urlsArray = options?.optJSONArray("urls")
            if (urlsArray != null) {
                for (index in 0 until urlsArray.length()) {
                    val url = urlsArray.optString(index).trim()
                    val normalizedUrl = normalizeImageLoadSrc(url)
                    if (normalizedUrl.isNotEmpty()) {
                        add(normalizedUrl)
                    }
                    if (size >= imageCapacity) {
                        break
                    }
                }
            }
        }
        if (urls.isEmpty()) {
            LogUtil.w(TAG, "nineGridRequestEmpty")
            callback(null)
            return
        }

        val metrics = context.resources.displayMetrics
        // Example with no requested size on a 1080x2400 screen: width is min(1080, 1440) = 1080,
        // height is min(2400, 1920) = 1920, and the output edge below is 1080.
        val targetWidth = resolveTargetSize(
            requested = imageLoadOption.requestWidth,
            screenPx = metrics.widthPixels,
            fallbackPx = FALLBACK_MAX_WIDTH_PX,
        )
        val targetHeight = resolveTargetSize(
            requested = imageLoadOption.requestHeight,
            screenPx = metrics.heightPixels,
            fallbackPx = FALLBACK_MAX_HEIGHT_PX,
        )
        // The output is always square and uses the smaller edge.
        val outputEdge = minOf(targetWidth, targetHeight)
        // The gap is given in dp and clamped to 0 or more, then converted to px by display
        // density, as the corner radius is below.
        val gapDp = options?.optDouble("gap", DEFAULT_NINE_GRID_GAP.toDouble())
            ?.toFloat()
            ?.coerceAtLeast(0f)
            ?: DEFAULT_NINE_GRID_GAP
        val gapPx = gapDp * metrics.density
        val cornerRadiusDp = options?.optDouble(
            "cornerRadius",
            DEFAULT_NINE_GRID_CORNER_RADIUS.toDouble(),
        )?.toFloat()?.coerceAtLeast(0f) ?: DEFAULT_NINE_GRID_CORNER_RADIUS
        val cornerRadiusPx = cornerRadiusDp * metrics.density
        // The colour is read as a long so that a JSON number such as 4294967295 (0xFFFFFFFF)
        // parses; toInt keeps the low 32 bits, giving ARGB -1.
        val backgroundColor = options?.optLong("backgroundColor", DEFAULT_NINE_GRID_BACKGROUND_COLOR.toLong())?.toInt()
            ?: DEFAULT_NINE_GRID_BACKGROUND_COLOR
        // Example: edge 1080, density 3, gap 2dp = 6px, grid 3 gives (1080 - 2*6) / 3 = 356px. A
        // large gap or a tiny edge can drive this to 0 or below, which the next check rejects.
        val cellSizePx = (outputEdge - gapPx * (gridSize - 1)) / gridSize
        if (cellSizePx <= 0f) {
            LogUtil.w(
                TAG,
                "nineGridRequestInvalidCell count=${urls.size} target=${targetWidth}x$targetHeight edge=$outputEdge grid=$gridSize gapPx=$gapPx cell=$cellSizePx firstUrl=${urls.firstOrNull()?.urlLogKey()}",
            )
            callback(null)
            return
        }

        // The cell size is rounded and kept at least 1; the height reuses the width because cells
        // are square.
        val cellWidthPx = cellSizePx.roundToInt().coerceAtLeast(1)
        val cellHeightPx = cellWidthPx
        LogUtil.d(
            TAG,
            "nineGridRequestParsed count=${urls.size} target=${targetWidth}x$targetHeight edge=$outputEdge grid=$gridSize gapPx=$gapPx radiusPx=$cornerRadiusPx cell=$cellWidthPx firstUrl=${urls.firstOrNull()?.urlLogKey()}",
        )
        // The first url is loaded by the compose request itself; only the remaining ones are preloaded here.
        loadNineGridChildBitmaps(
            context = context,
            urls = urls.drop(1),
            targetWidth = cellWidthPx,
            targetHeight = cellHeightPx,
        ) { gridChildren ->
            if (gridChildren == null) {
                callback(null)
                return@loadNineGridChildBitmaps
            }
            // The full URL list, including the first URL, is passed on so that every image
            // contributes to the transformation's cache keys.
            startNineGridComposeRequest(
                context = context,
                urls = urls,
                gridChildren = gridChildren,
                gridSize = gridSize,
                gapPx = gapPx,
                outputWidth = outputEdge,
                outputHeight = outputEdge,
                cornerRadiusPx = cornerRadiusPx,
                cellWidthPx = cellWidthPx,
                cellHeightPx = cellHeightPx,
                backgroundColor = backgroundColor,
                callback = callback,
            )
        }
    }

    /**
     * bitmaps follows the order of urls.drop(1) and holds null for children that failed. targets
     * keeps the Glide targets alive so they can be cleared once the compose request ends; clearing
     * them earlier would let Glide reuse bitmaps that still need to be drawn.
     */
    private data class NineGridLoadedChildren(
        val bitmaps: List<Bitmap?>,
        val targets: List<CustomTarget<Bitmap>>,
    ) {
        /**
         * In the shown code this is used only for logging.
         */
        val loadedBitmapCount: Int
            get() = bitmaps.count { it != null }
    }

    private fun loadNineGridChildBitmaps(
        context: Context,
        urls: List<String>,
        targetWidth: Int,
        targetHeight: Int,
        callback: (NineGridLoadedChildren?) -> Unit,
    ) {
        // With a single URL there are no children, so the callback gets empty lists straight away.
        if (urls.isEmpty()) {
            callback(NineGridLoadedChildren(emptyList(), emptyList()))
            return
        }

        // These locals are shared by the closures below. Glide delivers target callbacks on the
        // main thread, so they are not updated concurrently.
        val bitmaps = arrayOfNulls<Bitmap?>(urls.size)
        val targets = mutableListOf<CustomTarget<Bitmap>>()
        var completed = 0
        var finished = false
        // Runs the callback at most once. Targets are cleared only on a null result; on success,
        // ownership passes to the caller through the targets list.
        fun finish(children: NineGridLoadedChildren?) {
            if (finished) {
                return
            }
            finished = true
            if (children == null) {
                clearGlideTargets(context, targets)
            }
            callback(children)
        }

        // Failed children still count as completed; their slot stays null.
        fun completeOne() {
            if (finished) {
                return
            }
            completed += 1
            // Completion is counted, not success. For example, with 8 children of which 3 fail,
            // the callback gets 8 slots with 3 nulls after the eighth result.
            if (completed == urls.size) {
                // toList copies the array and the target list, so the delivered lists are not
                // affected by later writes.
                finish(NineGridLoadedChildren(bitmaps.toList(), targets.toList()))
            }
        }

        urls.forEachIndexed { index, url ->
            if (finished) {
                // forEachIndexed is inline, so this return leaves loadNineGridChildBitmaps and
                // starts no more loads.
                return
            }
            val target = object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (finished) {
                        return
                    }
                    LogUtil.d(
                        TAG,
                        "nineGridChildLoaded index=$index bitmap=${resource.width}x${resource.height} urlKey=${url.urlLogKey()}",
                    )
                    // The bitmap is stored by index, so slot order matches URL order whatever
                    // order the results arrive in.
                    bitmaps[index] = resource
                    completeOne()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (finished) {
                        return
                    }
                    LogUtil.w(TAG, "nineGridChildLoadFailure index=$index urlKey=${url.urlLogKey()}")
                    completeOne()
                }

                // A cleared child only logs; its slot and the completion count stay as they are.
                override fun onLoadCleared(placeholder: Drawable?) {
                    LogUtil.d(TAG, "nineGridChildLoadCleared index=$index urlKey=${url.urlLogKey()}")
                }
            }
            targets += target
            // centerCrop fills the square cell. RGB_565 halves memory per pixel, and with hardware
            // bitmaps disallowed the result can be drawn onto a software canvas. DATA caches only
            // the source bytes, since this cell-sized result is not reused on its own.
            Glide.with(context)
                .asBitmap()
                .load(buildStableGlideModel(url))
                .override(targetWidth, targetHeight)
                .downsample(DownsampleStrategy.AT_MOST)
                .centerCrop()
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(target)
        }
    }

    private fun startNineGridComposeRequest(
        context: Context,
        urls: List<String>,
        gridChildren: NineGridLoadedChildren,
        gridSize: Int,
        gapPx: Float,
        outputWidth: Int,
        outputHeight: Int,
        cornerRadiusPx: Float,
        cellWidthPx: Int,
        cellHeightPx: Int,
        backgroundColor: Int,
        callback: (Drawable?) -> Unit,
    ) {
        val requestStartMs = SystemClock.elapsedRealtime()
        // Stable keys are used here so that changing dis_k/dis_t tokens in the query do not change
        // the transformation's cache key.
        val urlKeys = urls.map { url -> resolveStableCacheKey(url) }
        val bitmaps = gridChildren.bitmaps
        val transformation = KRNineGridTransformation(
            cacheKeyUrls = urlKeys,
            additionalBitmaps = bitmaps,
            gridSize = gridSize,
            cellGapPx = gapPx,
            targetWidthPx = outputWidth,
            targetHeightPx = outputHeight,
            cornerRadiusPx = cornerRadiusPx,
            backgroundColor = backgroundColor,
        )
        LogUtil.d(
            TAG,
            "nineGridComposeStart count=${urls.size} children=${gridChildren.loadedBitmapCount} target=${outputWidth}x$outputHeight radiusPx=$cornerRadiusPx cell=${cellWidthPx}x$cellHeightPx firstUrl=${urls.firstOrNull()?.urlLogKey()}",
        )
        // The first URL is the base resource, loaded at cell size before the transformation runs.
        // ALL caches both the source and the transformed grid, so a repeat request with the same
        // keys can skip the children's work.
        Glide.with(context)
            .asBitmap()
            .load(buildStableGlideModel(urls.first()))
            .override(cellWidthPx, cellHeightPx)
            .downsample(DownsampleStrategy.AT_MOST)
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig()
            .transform(transformation)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Child targets are released only once the composed bitmap exists, because the
                    // transformation needed their bitmaps until then.
                    clearGlideTargets(context, gridChildren.targets)
                    val elapsedMs = SystemClock.elapsedRealtime() - requestStartMs
                    LogUtil.d(
                        TAG,
                        "nineGridComposeReady elapsedMs=$elapsedMs result=${resource.width}x${resource.height} count=${urls.size}",
                    )
                    if (elapsedMs >= SLOW_LOAD_THRESHOLD_MS) {
                        LogUtil.d(
                            TAG,
                            "nineGridLoadSlow elapsedMs=$elapsedMs target=${outputWidth}x$outputHeight count=${urls.size}",
                        )
                    }
                    callback(BitmapDrawable(context.resources, resource))
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    clearGlideTargets(context, gridChildren.targets)
                    val elapsedMs = SystemClock.elapsedRealtime() - requestStartMs
                    LogUtil.w(
                        TAG,
                        "nineGridLoadFailure elapsedMs=$elapsedMs target=${outputWidth}x$outputHeight count=${urls.size}",
                    )
                    callback(null)
                }

                // Clearing the compose target also releases the children and reports null to the
                // callback.
                override fun onLoadCleared(placeholder: Drawable?) {
                    clearGlideTargets(context, gridChildren.targets)
                    LogUtil.d(
                        TAG,
                        "nineGridComposeCleared target=${outputWidth}x$outputHeight count=${urls.size}",
                    )
                    callback(null)
                }
            })
    }

    /**
     * Clearing is posted rather than run inline, so it happens after the current Glide callback
     * has returned. An empty list returns early and posts nothing.
     */
    internal fun clearGlideTargets(context: Context, targets: List<Target<*>>) {
        if (targets.isEmpty()) {
            return
        }
        mainHandler.post {
            targets.forEach { target ->
                Glide.with(context).clear(target)
            }
        }
    }

    private fun normalizeImageLoadSrc(src: String): String {
        return when {
            src.startsWith("assets://") -> "file:///android_asset/${src.substring("assets://".length)}"
            src.startsWith(HTTP_SCHEME, ignoreCase = true) -> "$HTTPS_SCHEME${src.substring(HTTP_SCHEME.length)}"
            else -> src
        }
    }

    private fun buildStableGlideModel(src: String): Any {
        val stableCacheKey = resolveStableCacheKey(src)
        // A plain string model is kept when the key would equal the URL, so only URLs with a
        // stripped query get the GlideUrl subclass.
        return if (stableCacheKey != src) StableKeyGlideUrl(src, stableCacheKey) else src
    }

    private class StableKeyGlideUrl(
        url: String,
        private val stableKey: String,
    ) : GlideUrl(url) {
        /**
         * Glide uses this key for memory and disk lookups, so URLs that differ only in the
         * stripped query share cache entries.
         */
        override fun getCacheKey(): String = stableKey
    }

    // Drops the query from the cache key when it carries dis_k/dis_t parameters.
    private fun resolveStableCacheKey(src: String): String {
        val queryStart = src.indexOf('?')
        // A URL with no '?' (-1) or one that starts with '?' (0) keeps its full text as the key.
        if (queryStart <= 0) {
            return src
        }
        val query = src.substring(queryStart + 1)
        if (!query.contains("dis_k=") && !query.contains("dis_t=")) {
            return src
        }
        return src.substring(0, queryStart)
    }

    private fun resolveTargetSize(requested: Int, screenPx: Int, fallbackPx: Int): Int {
        // A requested size is clamped to 1..2048, so 3000 becomes 2048. Otherwise the screen size
        // capped by the fallback is used, or the fallback alone if the screen reports 0.
        if (requested > 0) {
            return requested.coerceIn(MIN_TARGET_SIZE_PX, MAX_TARGET_EDGE_PX)
        }
        val candidate = if (screenPx > 0) screenPx.coerceAtMost(fallbackPx) else fallbackPx
        return candidate.coerceIn(MIN_TARGET_SIZE_PX, MAX_TARGET_EDGE_PX)
    }

    /**
     * The query is dropped and at most the last 80 characters are kept, so logged keys stay short.
     */
    private fun String.urlLogKey(): String = substringBefore('?').takeLast(80)
}
