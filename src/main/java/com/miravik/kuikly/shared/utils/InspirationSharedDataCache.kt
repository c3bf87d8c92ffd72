/*
 * Holds the paged lists, paging cursors and filter settings for two core inspiration tabs (image
 * and video) and three hot-material tabs in one process-wide object. Each tab keeps the same four
 * fields: items, a loaded flag, the next page and a has-next flag. Each clear method puts those
 * fields back to their start values (empty, false, 1, true) and ends by bumping version, so
 * holders of an older version number can tell the data was reset. restorePersistedPageIndex only
 * overwrites the two core-tab page numbers from shared preferences, and leaves everything else,
 * including version, untouched.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.inspirationList.HotMaterialFilterParams
import com.miravik.kuikly.shared.components.inspiration.inspirationList.TemplateFilterParams
import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.SharedPreferencesModule

/**
 * 灵感库跨页共享数据缓存（内存级生命周期）。
 *
 * 说明：
 * - 缓存核心灵感（图片/视频）与热门素材（视频号达人/爆款图片/爆款视频）的分页数据与筛选参数；
 * - 可通过 clearAll / clearInspirationTab / clearHotRankingTabs 清理，清理后版本号自增。
 */
object InspirationSharedDataCache {

    // ============================================================================
    // 版本号：每次数据发生变化时自增
    // ============================================================================
    var version: Int = 0
        /**
         * Only code inside this object writes version; callers outside it can change it only
         * through nextVersion.
         */
        private set

    /**
     * Pre-increments and returns the new value, so from 0 the first call returns 1; because it is
     * public, a caller can also bump version without clearing anything.
     */
    fun nextVersion(): Int = ++version

    // ============================================================================
    // 核心灵感 - 绘图 (image)
    // ============================================================================
    val inspImageItems: MutableList<InspirationAsset> = ArrayList()
    /**
     * The items list is a val that is cleared in place, so any held reference stays the same
     * instance across clears; loaded, page and has-next start as false, 1 and true, the same
     * values the clear methods restore.
     */
    var inspImageLoaded = false
    var inspImagePage = 1
    var inspImageHasNext = true
    /**
     * The core-tab filter params are replaced only by clearAll; clearInspirationTab leaves them as
     * they were set.
     */
    var inspImageFilterParams = TemplateFilterParams()

    // ============================================================================
    // 核心灵感 - 视频 (video)
    // ============================================================================
    val inspVideoItems: MutableList<InspirationAsset> = ArrayList()
    var inspVideoLoaded = false
    var inspVideoPage = 1
    var inspVideoHasNext = true
    var inspVideoFilterParams = TemplateFilterParams()

    // ============================================================================
    // 热门素材 - 视频号达人 (wxChannels)
    // ============================================================================
    val hotWxChannelsItems: MutableList<InspirationAsset> = ArrayList()
    /**
     * The three hot-material tabs have no filter of their own and share hotMaterialFilterParams
     * below.
     */
    var hotWxChannelsLoaded = false
    var hotWxChannelsPage = 1
    var hotWxChannelsHasNext = true

    // ============================================================================
    // 热门素材 - 爆款图片 (hotImage)
    // ============================================================================
    val hotImageItems: MutableList<InspirationAsset> = ArrayList()
    var hotImageLoaded = false
    var hotImagePage = 1
    var hotImageHasNext = true

    // ============================================================================
    // 热门素材 - 爆款视频 (hotVideo)
    // ============================================================================
    val hotVideoItems: MutableList<InspirationAsset> = ArrayList()
    var hotVideoLoaded = false
    var hotVideoPage = 1
    var hotVideoHasNext = true

    // 热门素材共享筛选
    var hotMaterialFilterParams = HotMaterialFilterParams()

    /**
     * Resets all five tabs and both kinds of filter, then bumps version once, so one call raises
     * version by exactly 1.
     */
    fun clearAll() {
        // 核心灵感 - 图片
        inspImageItems.clear()
        inspImageLoaded = false
        inspImagePage = 1
        inspImageHasNext = true
        inspImageFilterParams = TemplateFilterParams()

        // 核心灵感 - 视频
        inspVideoItems.clear()
        inspVideoLoaded = false
        inspVideoPage = 1
        inspVideoHasNext = true
        inspVideoFilterParams = TemplateFilterParams()

        // 热门素材 - 视频号达人
        hotWxChannelsItems.clear()
        hotWxChannelsLoaded = false
        hotWxChannelsPage = 1
        hotWxChannelsHasNext = true

        // 热门素材 - 爆款图片
        hotImageItems.clear()
        hotImageLoaded = false
        hotImagePage = 1
        hotImageHasNext = true

        // 热门素材 - 爆款视频
        hotVideoItems.clear()
        hotVideoLoaded = false
        hotVideoPage = 1
        hotVideoHasNext = true

        // 筛选参数重置
        hotMaterialFilterParams = HotMaterialFilterParams()

        nextVersion()
    }

    /** 仅清核心灵感相关缓存（图片或视频） */
    fun clearInspirationTab(isImage: Boolean) {
        // Only the chosen tab's list and cursors are reset, while its filter params and the other
        // tab are kept; version is bumped in either branch.
        if (isImage) {
            inspImageItems.clear()
            inspImageLoaded = false
            inspImagePage = 1
            inspImageHasNext = true
        } else {
            inspVideoItems.clear()
            inspVideoLoaded = false
            inspVideoPage = 1
            inspVideoHasNext = true
        }
        nextVersion()
    }

    /** 清热门素材 */
    fun clearHotRankingTabs() {
        // Resets the three hot tabs together but keeps hotMaterialFilterParams, which only
        // clearAll replaces.
        hotWxChannelsItems.clear()
        hotImageItems.clear()
        hotVideoItems.clear()
        hotWxChannelsLoaded = false
        hotImageLoaded = false
        hotVideoLoaded = false
        hotWxChannelsPage = 1
        hotImagePage = 1
        hotVideoPage = 1
        hotWxChannelsHasNext = true
        hotImageHasNext = true
        hotVideoHasNext = true
        nextVersion()
    }

    /**
     * 从持久化缓存恢复灵感库 pageIndex（图片/视频）。
     *
     * 说明：
     * 1) 读取 key 规则：miravik_tpl_page_index_${aiLibType}
     * 2) 对读取值做严格校验，非法值统一回退默认值并打印告警。
     */
    fun restorePersistedPageIndex(module: BridgeModule?) {
        val bridge = module
        // A null bridge leaves both page numbers as they are.
        if (bridge == null) {
            println("[InspirationSharedData] ⏭️ 跳过 pageIndex 恢复: bridgeModule 为 null")
            return
        }

        // The current page is passed as the default, so any read that fails keeps the current
        // value rather than forcing page 1.
        val restoredImagePage = readAndValidatePageIndex(
            bridge = bridge,
            aiLibType = "AI_TEMPLATE_TYPE_IMAGE",
            defaultPage = inspImagePage
        )
        val restoredVideoPage = readAndValidatePageIndex(
            bridge = bridge,
            aiLibType = "AI_TEMPLATE_TYPE_VIDEO",
            defaultPage = inspVideoPage
        )

        // Both pages are assigned only after both reads finish; loaded flags, items and version
        // are not touched here.
        inspImagePage = restoredImagePage
        inspVideoPage = restoredVideoPage
        println("[InspirationSharedData] 📖 pageIndex 恢复完成: image=$restoredImagePage, video=$restoredVideoPage")
    }

    private fun readAndValidatePageIndex(
        bridge: BridgeModule,
        aiLibType: String,
        defaultPage: Int
    ): Int {
        // For example, "miravik_tpl_page_index_AI_TEMPLATE_TYPE_IMAGE".
        val cacheKey = "miravik_tpl_page_index_$aiLibType"
        // The value is read through the SharedPreferencesModule of the pager that owns the bridge,
        // which is looked up by its pagerId.
        val raw = (
            PagerManager.getPager(bridge.pagerId)
                .acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
                .getString(cacheKey)
            )

        // An empty string counts as no stored value.
        if (raw.isEmpty()) {
            println("[InspirationSharedData] 📭 无缓存 pageIndex: key=$cacheKey，使用默认值 $defaultPage")
            return defaultPage
        }

        // toIntOrNull does not trim, so " 3" or "3.0" fall back to the default just like "abc".
        val parsed = raw.toIntOrNull()
        if (parsed == null) {
            println("[InspirationSharedData] ⚠️ 持久化 pageIndex 格式异常 key=$cacheKey raw='$raw'，回退为 $defaultPage")
            return defaultPage
        }

        // Pages start at 1, so "0" or "-2" also fall back, while "4" passes and is returned as 4.
        if (parsed <= 0) {
            println("[InspirationSharedData] ⚠️ 持久化 pageIndex 非法值 key=$cacheKey value=$parsed，回退为 $defaultPage")
            return defaultPage
        }

        println("[InspirationSharedData] 📖 读取持久化 pageIndex: key=$cacheKey → $parsed")
        return parsed
    }
}
