package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.module.CalendarModule
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file is one piece of InspirationTabPagerView. It covers the shake detection and its
// once-a-day hint, the login and shared-data notify hooks, the shared cache sync and write,
// the filter view-model callbacks, and the filter tracking reports.
// Members declared in the other pieces of the class that this piece uses:
//   private val inspirationRepository: InspirationRepository
//   private val notify: NotifyModule
//   private val listInspImage: ObservableList
//   private val listInspVideo: ObservableList
//   private val listHotWxChannels: ObservableList
//   private val listHotImage: ObservableList
//   private val listHotVideo: ObservableList
//   private var loadedInspImage: Boolean
//   private var loadedInspVideo: Boolean
//   private var loadedHotWxChannels: Boolean
//   private var loadedHotImage: Boolean
//   private var loadedHotVideo: Boolean
//   private var pageInspImage: Int
//   private var pageInspVideo: Int
//   private var pageHotWxChannels: Int
//   private var pageHotImage: Int
//   private var pageHotVideo: Int
//   private var hasNextInspImage: Boolean
//   private var hasNextInspVideo: Boolean
//   private var hasNextHotWxChannels: Boolean
//   private var hasNextHotImage: Boolean
//   private var hasNextHotVideo: Boolean
//   private val imageFilterVm: InspirationFilterViewModel
//   private val videoFilterVm: InspirationFilterViewModel
//   private var imageTemplateFilterParams: TemplateFilterParams
//   private var videoTemplateFilterParams: TemplateFilterParams
//   private val hotMaterialFilterVm: HomeHotMaterialFilterViewModel
//   private val hotMaterialFilterParams: HotMaterialFilterParams
//   internal var _isLoggedIn: Boolean
//   private val shakeModule: ShakeModule
//   internal fun startShakeDetection()
//   private fun bodyBuilder(view: InspirationTabPagerView, container: ViewContainer<*, *>)
//   internal fun isAiSquareTab(): Boolean
//   internal fun scrollToBelowTopView(z: Boolean)
//   private fun updateLoadMoreItemBottoms(i: Int, list: List<*>)
//   private fun refreshActiveTab()
//   private fun fetchAllTabFirstPages()
//   private fun fetchInspirationTabFirstPage(i: Int)
class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, ComposeEvent>(), InspirationListHost {
    /**
     * Keyed by tab index, 0 to 4.
     */
    private val layoutStates: MutableMap<Int, Any?> = mutableMapOf()
    // ---- Tab 切换感知 ----
    private var mainTabSelected: Boolean = false

    // ---- 数据复用缓存 ----
    private var lastSharedDataVersion: Int = 0

    // ---- Notify 订阅引用 ----
    private var loginChangedNotifyRef: String? = null
    /**
     * A null ref means the listener is not currently registered.
     */
    private var sharedDataNotifyRef: String? = null

    // ======== Shake Detection (摇一摇刷新) ========

    /**
     * 移除摇一摇监听。
     */
    internal fun stopShakeDetection() {
        // A failure to stop detection is only logged, so teardown continues.
        try {
            println("[InspirationTabPagerView] 📳 注销摇一摇监听")
            shakeModule.stopShakeDetection()
        } catch (e: Exception) {
            println("[InspirationTabPagerView] 📳 注销摇一摇异常: ${e.message}")
        }
    }

    /** 摇一摇提示日期的本地存储 key */
    private fun shakeHintDateStorageKey(): String {
        // The suffix from attr gives each host its own once-a-day record.
        return "miravik_shake_hint_date_${attr.shakeHintStorageKey}"
    }

    /**
     * 判断今天是否需要展示摇一摇提示（每天只显示一次）。
     * 规则：本地存储的日期 ≠ 今天日期 → 显示
     */
    internal fun shouldShowShakeHintToday(module: BridgeModule?): Boolean {
        // Without a bridge module the day cannot be recorded (`recordShakeHintShownToday` returns
        // early too), so the hint shows every time.
        if (module == null) return true
        val key = shakeHintDateStorageKey()
        val timeStamp = module.currentTimeStamp()
        val calendar = getPager().acquireModule<CalendarModule>("KRCalendarModule")
        val sp = getPager().acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
        // The day stamp is an eight-digit `yyyyMMdd` string, so the comparison is per calendar
        // day. Any stored value other than today's stamp, including none, shows the hint.
        val todayDate = calendar.formatTime(timeStamp, "yyyyMMdd")
        val lastShownDate = sp.getString(key)
        println("[InspirationTabPagerView] 🗓️ 摇一摇提示每日检查: key=$key today=$todayDate lastShown=$lastShownDate")
        // 本地无记录，或上一次显示日期 ≠ 今天 → 需要展示
        return todayDate != lastShownDate
    }

    /** 记录摇一摇提示已在今天展示（写入今天日期到本地存储） */
    internal fun recordShakeHintShownToday(module: BridgeModule?) {
        if (module == null) return
        val key = shakeHintDateStorageKey()
        val timeStamp = module.currentTimeStamp()
        val calendar = getPager().acquireModule<CalendarModule>("KRCalendarModule")
        val sp = getPager().acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
        val todayDate = calendar.formatTime(timeStamp, "yyyyMMdd")
        sp.setString(key, todayDate)
        println("[InspirationTabPagerView] 🗓️ 摇一摇提示已记录: key=$key date=$todayDate")
    }

    /**
     * 摇一摇回调。
     * 用途：用户在 AI 找灵感 Tab 摇一摇时刷新当前可见列表。
     */
    companion object {
        /**
         * This is kept in the companion with the view passed explicitly, so all state is read
         * through `view`.
         */
        private fun onShakeDetected(view: InspirationTabPagerView, data: JSONObject?) {
            // 🔑 当前主 Tab 非"找灵感"、摇一摇功能未启用或用户未登录时丢弃本次事件
            if (!view.mainTabSelected || !(view.attr as InspirationTabPagerAttr).shakeEnabled || !view._isLoggedIn) return
            // 🔑 二次校验：仅在 AI 找灵感子 Tab 下执行刷新
            if (!view.isAiSquareTab()) return
            // 震动反馈
            (view.attr as InspirationTabPagerAttr).bridgeModule?.vibrate()
            // The scroll happens before the refresh, so the reloaded list is shown from just below
            // the top view.
            view.scrollToBelowTopView(true)
            view.refreshActiveTab()
        }
    }

    // ======== Notification Registration ========

    /**
     * 注册登录态变更 Notify。
     * 用途：登录成功后自动重新加载数据，无需手动刷新。
     */
    private fun registerLoginStateChangedNotify() {
        // A non-null ref means the listener is already added. This guard stops a second
        // registration from firing the reload twice. Unregistering resets the ref so the listener
        // can be added again.
        if (loginChangedNotifyRef != null) return
        loginChangedNotifyRef = notify.addNotify(
            eventName = "miravik_login_state_changed",
        ) { _ ->
            if (!_isLoggedIn) {
                _isLoggedIn = true
                // The shared cache is cleared before refetching, so a notify from another view
                // cannot copy lists loaded before login back into this view.
                InspirationSharedDataCache.clearAll()
                loadInspirationFilterData()
                hotMaterialFilterVm.loadIndustryData(inspirationRepository)
                fetchAllTabFirstPages()
                // These are the same main-tab and shake-enabled conditions `onShakeDetected`
                // checks. Detection only starts when a shake could actually be handled.
                if (mainTabSelected && (attr as InspirationTabPagerAttr).shakeEnabled) {
                    startShakeDetection()
                }
            }
        }
    }

    /** 注销登录态 Notify */
    private fun unregisterLoginStateChangedNotify() {
        // Removal needs both the event name and the ref returned by `addNotify`. The ref is
        // cleared even when nothing was registered.
        loginChangedNotifyRef?.let { notify.removeNotify("miravik_login_state_changed", it) }
        loginChangedNotifyRef = null
    }

    /**
     * 注册共享数据 Notify：某 Tab 数据写入缓存后会广播此事件。
     * 用途：其他 View 收到后从缓存复用数据，避免重复请求。
     */
    private fun registerSharedDataNotify() {
        if (sharedDataNotifyRef != null) return
        sharedDataNotifyRef = notify.addNotify(
            eventName = "miravik_inspiration_shared_data_updated",
        ) { _ ->
            syncFromSharedCache()
        }
    }

    /** 注销共享数据 Notify */
    private fun unregisterSharedDataNotify() {
        sharedDataNotifyRef?.let { notify.removeNotify("miravik_inspiration_shared_data_updated", it) }
        sharedDataNotifyRef = null
    }

    // ======== Cache Synchronization ========

    /**
     * 从 InspirationSharedDataCache 同步数据到当前 View 的 ObservableList。
     * 缓存版本未变化时不做任何处理。
     */
    private fun syncFromSharedCache() {
        val v = InspirationSharedDataCache.version
        // Any version change re-syncs every tab the cache marks as loaded, not only the tab that
        // changed. An unchanged version skips all of them, including the first check while both
        // values are still 0.
        if (v == lastSharedDataVersion) return
        lastSharedDataVersion = v

        // Tab 0: AI图
        if (InspirationSharedDataCache.inspImageLoaded) {
            // The tab's list is replaced with clear then addAll, never appended to, so a synced
            // tab always matches the cache exactly.
            listInspImage.clear()
            listInspImage.addAll(InspirationSharedDataCache.inspImageItems)
            loadedInspImage = true
            pageInspImage = InspirationSharedDataCache.inspImagePage
            hasNextInspImage = InspirationSharedDataCache.inspImageHasNext
            // 清除旧布局状态，强制重新计算瀑布流排列
            layoutStates.remove(0)
            updateLoadMoreItemBottoms(0, InspirationSharedDataCache.inspImageItems)
        }
        // Tab 1: AI视频
        if (InspirationSharedDataCache.inspVideoLoaded) {
            listInspVideo.clear()
            listInspVideo.addAll(InspirationSharedDataCache.inspVideoItems)
            loadedInspVideo = true
            pageInspVideo = InspirationSharedDataCache.inspVideoPage
            hasNextInspVideo = InspirationSharedDataCache.inspVideoHasNext
            layoutStates.remove(1)
            updateLoadMoreItemBottoms(1, InspirationSharedDataCache.inspVideoItems)
        }
        // Tab 2: 爆款视频号
        if (InspirationSharedDataCache.hotWxChannelsLoaded) {
            listHotWxChannels.clear()
            listHotWxChannels.addAll(InspirationSharedDataCache.hotWxChannelsItems)
            loadedHotWxChannels = true
            pageHotWxChannels = InspirationSharedDataCache.hotWxChannelsPage
            hasNextHotWxChannels = InspirationSharedDataCache.hotWxChannelsHasNext
            layoutStates.remove(2)
            updateLoadMoreItemBottoms(2, InspirationSharedDataCache.hotWxChannelsItems)
        }
        // Tab 3: 爆款图片
        if (InspirationSharedDataCache.hotImageLoaded) {
            listHotImage.clear()
            listHotImage.addAll(InspirationSharedDataCache.hotImageItems)
            loadedHotImage = true
            pageHotImage = InspirationSharedDataCache.hotImagePage
            hasNextHotImage = InspirationSharedDataCache.hotImageHasNext
            layoutStates.remove(3)
            updateLoadMoreItemBottoms(3, InspirationSharedDataCache.hotImageItems)
        }
        // Tab 4: 爆款视频
        if (InspirationSharedDataCache.hotVideoLoaded) {
            listHotVideo.clear()
            listHotVideo.addAll(InspirationSharedDataCache.hotVideoItems)
            loadedHotVideo = true
            pageHotVideo = InspirationSharedDataCache.hotVideoPage
            hasNextHotVideo = InspirationSharedDataCache.hotVideoHasNext
            layoutStates.remove(4)
            updateLoadMoreItemBottoms(4, InspirationSharedDataCache.hotVideoItems)
        }
    }

    /**
     * 将指定 Tab 数据写入 InspirationSharedDataCache 并广播共享通知。
     * 使其他持有相同 Tab 的视图可以直接复用，避免重复请求。
     */
    private fun writeTabToSharedCache(tabIndex: Int) {
        when (tabIndex) {
            0 -> {
                // Tabs 2, 3 and 4 all write the single shared `hotMaterialFilterParams`. Writing
                // any one of them overwrites the value stored by the others.
                InspirationSharedDataCache.inspImageItems.clear()
                InspirationSharedDataCache.inspImageItems.addAll(listInspImage)
                InspirationSharedDataCache.inspImageLoaded = true
                InspirationSharedDataCache.inspImagePage = pageInspImage
                InspirationSharedDataCache.inspImageHasNext = hasNextInspImage
                InspirationSharedDataCache.inspImageFilterParams = imageTemplateFilterParams
            }
            1 -> {
                InspirationSharedDataCache.inspVideoItems.clear()
                InspirationSharedDataCache.inspVideoItems.addAll(listInspVideo)
                InspirationSharedDataCache.inspVideoLoaded = true
                InspirationSharedDataCache.inspVideoPage = pageInspVideo
                InspirationSharedDataCache.inspVideoHasNext = hasNextInspVideo
                InspirationSharedDataCache.inspVideoFilterParams = videoTemplateFilterParams
            }
            2 -> {
                InspirationSharedDataCache.hotWxChannelsItems.clear()
                InspirationSharedDataCache.hotWxChannelsItems.addAll(listHotWxChannels)
                InspirationSharedDataCache.hotWxChannelsLoaded = true
                InspirationSharedDataCache.hotWxChannelsPage = pageHotWxChannels
                InspirationSharedDataCache.hotWxChannelsHasNext = hasNextHotWxChannels
                InspirationSharedDataCache.hotMaterialFilterParams = hotMaterialFilterParams
            }
            3 -> {
                InspirationSharedDataCache.hotImageItems.clear()
                InspirationSharedDataCache.hotImageItems.addAll(listHotImage)
                InspirationSharedDataCache.hotImageLoaded = true
                InspirationSharedDataCache.hotImagePage = pageHotImage
                InspirationSharedDataCache.hotImageHasNext = hasNextHotImage
                InspirationSharedDataCache.hotMaterialFilterParams = hotMaterialFilterParams
            }
            4 -> {
                InspirationSharedDataCache.hotVideoItems.clear()
                InspirationSharedDataCache.hotVideoItems.addAll(listHotVideo)
                InspirationSharedDataCache.hotVideoLoaded = true
                InspirationSharedDataCache.hotVideoPage = pageHotVideo
                InspirationSharedDataCache.hotVideoHasNext = hasNextHotVideo
                InspirationSharedDataCache.hotMaterialFilterParams = hotMaterialFilterParams
            }
        }
        // Storing the new version here turns this view's own broadcast into a no-op, provided
        // `version` then reads back what `nextVersion()` returned. `syncFromSharedCache` returns
        // early on an equal version, so the lists just written are not cleared and re-added from
        // the cache.
        lastSharedDataVersion = InspirationSharedDataCache.nextVersion()
        // 广播事件 → 其他 View 同步数据
        notify.postNotify("miravik_inspiration_shared_data_updated", JSONObject())
    }

    // ======== Login Check ========

    /**
     * 检查用户登录状态 + 预加载筛选数据。
     */
    private fun checkLoginAndLoadIndustry() {
        // If the pager is not a BasePager or no bridge module is available, `_isLoggedIn` keeps
        // its previous value.
        val basePager = getPager() as? BasePager
        basePager?.let {
            val bridge = it.acquireModule<BridgeModule>("HRBridgeModule")
            bridge?.let { mod ->
                _isLoggedIn = mod.isLoggedIn()
            }
        }

        if (_isLoggedIn) {
            loadInspirationFilterData()
            hotMaterialFilterVm.loadIndustryData(inspirationRepository)
        }
    }

    /**
     * 加载灵感模块筛选所需的风格数据 + 行业数据。
     */
    private fun loadInspirationFilterData() {
        // The attr bridge is preferred, and the pager's module is the fallback. With neither, the
        // style data is requested with an empty user id.
        val bridge = (attr as InspirationTabPagerAttr).bridgeModule
            ?: (getPager() as? BasePager)?.acquireModule<BridgeModule>("HRBridgeModule")
        val userId = bridge?.let { UserInfoHelper.getLocalUserId(it) } ?: ""
        // 风格数据
        imageFilterVm.loadStyleData(inspirationRepository, userId)
        // 行业数据
        videoFilterVm.loadIndustryData(inspirationRepository)
    }

    // ======== Filter ViewModel Callbacks ========

    private fun setupFilterVmCallbacks() {
        // ---- imageFilterVm：灵感图片面板 ----
        imageFilterVm.setOnConfirmHandler { _ ->
            imageTemplateFilterParams = imageFilterVm.extractFilterParams()
            println("[InspirationTabPagerView] 图片筛选确认: $imageTemplateFilterParams")
            reportInspirationFilterEvents(imageTemplateFilterParams)
            // 标记图片 Tab 数据已过期，重新拉取
            InspirationSharedDataCache.clearInspirationTab(true)
            fetchInspirationTabFirstPage(0)
        }
        imageFilterVm.setOnResetHandler {
            // Reset stores fresh default params, and the refetch uses them. No filter events are
            // reported on reset.
            imageTemplateFilterParams = TemplateFilterParams()
            println("[InspirationTabPagerView] 图片筛选重置")
            InspirationSharedDataCache.clearInspirationTab(true)
            fetchInspirationTabFirstPage(0)
        }

        // ---- videoFilterVm：灵感视频面板 ----
        videoFilterVm.setOnConfirmHandler { _ ->
            videoTemplateFilterParams = videoFilterVm.extractFilterParams()
            println("[InspirationTabPagerView] 视频筛选确认: $videoTemplateFilterParams")
            reportInspirationFilterEvents(videoTemplateFilterParams)
            InspirationSharedDataCache.clearInspirationTab(false)
            fetchInspirationTabFirstPage(1)
        }
        videoFilterVm.setOnResetHandler {
            videoTemplateFilterParams = TemplateFilterParams()
            println("[InspirationTabPagerView] 视频筛选重置")
            InspirationSharedDataCache.clearInspirationTab(false)
            fetchInspirationTabFirstPage(1)
        }
    }

    // ---------- 灵感找量 筛选事件跟踪 ----------

    private fun reportInspirationFilterEvents(params: TemplateFilterParams) {
        // Without a bridge nothing is reported, since both the user id and the tracker calls need
        // it.
        val bridge = (attr as InspirationTabPagerAttr).bridgeModule ?: return
        val userId = UserInfoHelper.getLocalUserId(bridge)
        // Empty tag lists send no industry click.
        if (params.industryTags.isNotEmpty()) {
            InspirationTracker.reportIndustryClick(bridge, params.industryTags.joinToString(","), null, userId)
        }
        val sortTypeLabel = when (params.sortType) {
            "AI_SORT_TYPE_CREATED_AT"       -> "最新上传"
            "AI_SORT_TYPE_MAKESAME"         -> "最多做同款"
            "AI_SORT_TYPE_POPULARITY_SCORE" -> "综合得分降序"
            else                            -> params.sortType
        }
        // The sort type can be null, in which case no ranking click is reported. The hot-material
        // report below always sends its sort label.
        sortTypeLabel?.let { InspirationTracker.reportRankingClick(bridge, it, userId) }
    }

    // ---------- 热门素材 筛选事件跟踪 ----------

    private fun reportHotMaterialFilterEvents() {
        val bridge = (attr as InspirationTabPagerAttr).bridgeModule ?: return
        val userId = UserInfoHelper.getLocalUserId(bridge)
        val params = hotMaterialFilterParams

        if (params.industryIdList.isNotEmpty()) {
            InspirationTracker.reportIndustryClick(bridge, params.industryIdList.joinToString(","), null, userId)
        }
        if (params.placementGroupIdList.isNotEmpty()) {
            InspirationTracker.reportPlacementClick(bridge, params.placementGroupIdList.map { it.toInt() }.joinToString(","), userId)
        }
        if (params.materialFormatList.isNotEmpty() || params.creativeTemplateIdList.isNotEmpty()) {
            val tagList = mutableListOf<String>()
            // Known format codes map to ratio labels, and unknown codes are reported unchanged.
            params.materialFormatList.forEach { ratio ->
                tagList.add(when (ratio) {
                    "MATERIAL_FORMAT_16_9"    -> "16:9"
                    "MATERIAL_FORMAT_9_16"    -> "9:16"
                    "MATERIAL_FORMAT_SQUARE"  -> "1:1"
                    "MATERIAL_FORMAT_4_3"     -> "4:3"
                    else -> ratio
                })
            }
            // Any number of creative template ids adds a single "九图" tag. For example, formats
            // [MATERIAL_FORMAT_9_16, MATERIAL_FORMAT_SQUARE] with templates present report
            // "9:16,1:1,九图".
            if (params.creativeTemplateIdList.isNotEmpty()) {
                tagList.add("九图")
            }
            InspirationTracker.reportRatioClick(bridge, tagList.joinToString(","), userId)
        }
        val sortLabel = when (params.sortType) {
            "STATS_SORT_TYPE_IMP_CVR"                    -> "曝光转化率降序"
            "STATS_SORT_TYPE_VIEW_COUNT"                -> "曝光量降序"
            "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE" -> "综合得分降序"
            "STATS_SORT_TYPE_CTR"                       -> "点击率降序"
            "STATS_SORT_TYPE_CVR"                       -> "点击转化率降序"
            else -> params.sortType
        }
        InspirationTracker.reportRankingClick(bridge, sortLabel, userId)
    }

    // ======== Rendering ========

    override fun body(): ViewBuilder {
        // Inside the builder lambda `this` is the container, so the view is captured beforehand.
        val view = this
        return {
            bodyBuilder(view, this)
        }
    }
}
