/*
 * Holds the state of the inspiration filter panel: the tabs and items it offers, the keys selected
 * in each tab, and whether it is shown. The tabs start as a lone sort tab and are replaced when
 * either loader gets repository data, which also resets the selection to the popularity sort.
 * Clicks go through onItemClick, which rebuilds selectedIdsByTab. tabsWithSelection, the label
 * helpers and extractFilterParams all derive their output from that map. Content changes bump
 * contentVersion, and reset and confirm hand control to the handlers the owner registered.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.repository.InspirationRepository
import com.tencent.kuikly.core.reactive.handler.observable

/**
 * Inspiration 筛选面板 ViewModel。
 * 管理标签页选中状态、数据获取、确认/重置逻辑。
 * 状态字段为 observable，修改自动触发 UI 更新。
 */
class InspirationFilterViewModel {

    // ── 可观察状态 ────────────────────────────────────────────────

    var visible: Boolean by observable(false)

    /** 筛选内容每次变更后 +1，供视图追踪刷新。 */
    var contentVersion: Int by observable(0)

    /**
     * Shared by loadIndustryData and loadStyleData, so once either has applied its data, later
     * calls to both return at once.
     */
    var dataLoaded: Boolean by observable(false)

    /** 每个 tab key 对应的已选 item key 集合。 */
    var selectedIdsByTab: Map<String, Set<String>> by observable(emptyMap())

    /**
     * 返回带选中状态的标签页列表。
     * 首项为 "all" 的标签页：其余项全部选中时，"all" 项也标记为选中。
     */
    fun tabsWithSelection(): List<FilterTabData> {
        val selection = selectedIdsByTab
        return filterTabs.map { tab ->
            val selectedKeys = selection[tab.key] ?: emptySet()
            // A tab gets "all" behaviour only if its first item has the key "all"; in this class
            // only the industries tab is built that way.
            val isAll = tab.items.firstOrNull()?.key == "all"
            val allKey = "all"
            val nonAllKeys = if (isAll) tab.items.map { it.key }.toSet() - allKey else emptySet()
            // Example: items all, 1, 2 with selection {1, 2} mark "all" as selected, but {1} does
            // not. An "all" tab with no other items never marks it.
            val allSelected = isAll && nonAllKeys.isNotEmpty() && nonAllKeys.all { selectedKeys.contains(it) }

            tab.copy(
                items = tab.items.map { item ->
                    item.copy(selected = if (isAll && item.key == allKey) allSelected else selectedKeys.contains(item.key))
                }
            )
        }
    }

    // ── 回调 ──────────────────────────────────────────────────────

    private var onConfirmHandler: ((Map<String, Set<String>>) -> Unit)? = null
    private var onResetHandler: (() -> Unit)? = null

    fun setOnConfirmHandler(onConfirmHandler: ((Map<String, Set<String>>) -> Unit)?) {
        this.onConfirmHandler = onConfirmHandler
    }

    fun setOnResetHandler(onResetHandler: (() -> Unit)?) {
        this.onResetHandler = onResetHandler
    }

    // ── 内部数据源 ────────────────────────────────────────────────

    private var filterTabs: List<FilterTabData> = defaultFilterTabs()

    // ── 显示 / 隐藏面板 ───────────────────────────────────────────

    fun show() {
        visible = true
    }

    fun dismiss() {
        visible = false
    }

    // ── 数据加载 ──────────────────────────────────────────────────

    /**
     * 加载行业列表数据。
     * 调用 getIndustryList 获取行业列表，构建筛选项。
     */
    fun loadIndustryData(repository: InspirationRepository) {
        if (dataLoaded) return

        // 第一步：加载所有行业（用于建立 ID -> 名称映射）
        repository.getIndustryList { allIndustries ->
            // 构建 ID -> 显示名称的映射
            val categoryToName = allIndustries.associate {
                // Ids are converted to strings so they can be matched against the string ids from
                // getTemplateIndustryTags.
                it.industryId.toString() to it.displayName
            }

            // 第二步：调用 getTemplateIndustryTags 获取有效的行业 ID 列表
            repository.getTemplateIndustryTags { validIds ->
                applyIndustryTags(validIds, categoryToName)
            }
        }
    }

    /**
     * Keeps the order of validIds and drops any id that has no name. For example, validIds [3, 9]
     * with a name only for 3 give one item.
     */
    private fun applyIndustryTags(
        validIds: List<String>,
        categoryToName: Map<String, String>
    ) {
        // 过滤无效标签 — 只保留既有 ID 又有名称映射的标签
        val tagItems = validIds.mapNotNull { id ->
            val name = categoryToName[id] ?: return@mapNotNull null
            FilterItemData(key = id, label = name)
        }

        // Replaces the whole tab list, including the default sort-only list, with industries first
        // and sort second; earlier selections are then discarded.
        filterTabs = listOf(
            FilterTabData(
                key = "industries",
                label = "全部行业",
                items = listOf(FilterItemData(key = "all", label = "全部行业")) +
                        tagItems
            ),
            buildSortTab()
        )

        // 默认选中：按热度排序
        selectedIdsByTab = mapOf("sort" to setOf("AI_SORT_TYPE_POPULARITY_SCORE"))

        dataLoaded = true
        bumpContentVersion()
        println("[InspirationFilter] 行业数据加载完成: ${tagItems.size} 个行业")
    }

    /**
     * 加载风格标签数据。
     * 调用 getTemplateStyleTags 获取动态风格标签。
     */
    fun loadStyleData(repository: InspirationRepository, userId: String) {
        if (dataLoaded) return

        // The tab list is replaced only when this callback runs; until then the panel keeps its
        // previous tabs.
        repository.getTemplateStyleTags("AI_TEMPLATE_TYPE_IMAGE", userId) { tags ->
            applyStyleTags(tags)
        }
    }

    private fun applyStyleTags(tags: List<String>) {
        // 动态风格标签：去除首尾空白、过滤空值并去重
        val styleItems = tags
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .map { label ->
                FilterItemData(key = label, label = label)
            }

        // The styles tab has no "all" item, so onItemClick treats it purely as single-select.
        // Example: tags [" A ", "", "A", "B"] yield items A and B, each with a key equal to its
        // label.
        filterTabs = listOf(
            FilterTabData("styles", "全部风格", styleItems),
            buildSortTab()
        )

        selectedIdsByTab = mapOf("sort" to setOf("AI_SORT_TYPE_POPULARITY_SCORE"))

        dataLoaded = true
        bumpContentVersion()
        println("[InspirationFilter] 风格数据加载完成: ${styleItems.size} 个风格")
    }

    /**
     * Same three sort options as defaultFilterTabs; the first key is the one that loads and reset
     * select by default.
     */
    private fun buildSortTab(): FilterTabData {
        return FilterTabData(
            key = "sort",
            label = "推荐排序",
            items = listOf(
                FilterItemData("AI_SORT_TYPE_POPULARITY_SCORE", "按热度"),
                FilterItemData("AI_SORT_TYPE_CREATED_AT", "最新上传"),
                FilterItemData("AI_SORT_TYPE_MAKESAME", "最多\"做同款\"")
            )
        )
    }

    // ── 选中逻辑 ──────────────────────────────────────────────────

    /**
     * 处理筛选项点击。
     * "全部" 项：未全选时全选，已全选时清空。
     * "推荐排序" 与风格标签：单选置换。
     * 其他标签：多选切换。
     */
    fun onItemClick(tabKey: String, itemKey: String) {
        // An unknown tab key is ignored, with no state change and no version bump.
        val tab = filterTabs.find { it.key == tabKey } ?: return
        val isAllTag = tab.items.firstOrNull()?.key == "all"

        // Works on mutable copies because the stored map and sets are read-only; the result is
        // assigned back as a new map below.
        val current = selectedIdsByTab.toMutableMap()
        val currentSet = (current[tabKey] ?: emptySet()).toMutableSet()

        val isSingleSelect = tabKey == "sort" || tabKey == "styles"

        // Checked before single-select so the "all" item keeps its toggle. Example: items all, a,
        // b with {a} become {a, b}, and clicking "all" again gives {}. The "all" key itself is
        // never stored.
        if (isAllTag && itemKey == "all") {
            val allOtherKeys = tab.items.map { it.key }.toSet() - "all"
            if (currentSet.containsAll(allOtherKeys)) {
                currentSet.clear()
            } else {
                currentSet.clear()
                currentSet.addAll(allOtherKeys)
            }
        } else if (isSingleSelect) {
            // Clicking the item that is already selected keeps it selected, so a single-select tab
            // cannot be emptied this way.
            currentSet.clear()
            currentSet.add(itemKey)
        } else {
            if (currentSet.contains(itemKey)) {
                currentSet.remove(itemKey)
            } else {
                currentSet.add(itemKey)
            }
        }

        current[tabKey] = currentSet.toSet()
        selectedIdsByTab = current.toMap()
        bumpContentVersion()
    }

    // ── 重置 ──────────────────────────────────────────────────────

    fun reset() {
        // Clears industry and style choices and keeps only the default sort. Visibility is
        // unchanged, and the handler runs after the state is updated.
        selectedIdsByTab = mapOf("sort" to setOf("AI_SORT_TYPE_POPULARITY_SCORE"))
        bumpContentVersion()
        onResetHandler?.invoke()
    }

    // ── 确认 ──────────────────────────────────────────────────────

    fun confirm() {
        // The handler receives the current map before the panel hides; with no handler set,
        // confirm only hides the panel.
        onConfirmHandler?.invoke(selectedIdsByTab)
        visible = false
    }

    // ── 标签页辅助 ────────────────────────────────────────────────

    /**
     * 获取标签页的展示标签。
     * 有选中项时：显示"N个" + 去掉"全部"前缀的标签（例如 3个行业）。
     */
    fun getTabDisplayLabel(tab: FilterTabData): String {
        // "推荐排序" 是预设排序选项，始终显示原始名称
        if (tab.key == "sort") {
            return tab.label
        }

        // For industries the count covers only real ids, since "all" is never stored.
        val count = selectedIdsByTab[tab.key]?.size ?: 0
        if (count <= 0) {
            return tab.label
        }

        // Example: a styles tab labelled "全部风格" with one selection gives "1个风格"; a label without
        // the prefix is used whole.
        val label = if (tab.label.startsWith("全部")) tab.label.removePrefix("全部") else tab.label
        return "${count}个$label"
    }

    /**
     * 计算所有筛选标签的总选中项数。
     */
    fun getTotalSelectedCount(): Int {
        // Sort is excluded, so the default sort alone counts as 0. Example: {sort: {X},
        // industries: {1, 2}} gives 2.
        return selectedIdsByTab
            .filterKeys { it != "sort" }
            .values
            .sumOf { it.size }
    }

    /**
     * 获取确认按钮的文本。
     */
    fun getConfirmButtonText(): String {
        val totalCount = getTotalSelectedCount()
        return if (totalCount > 0) {
            "确定（已选${totalCount}个）"
        } else {
            "确定"
        }
    }

    /**
     * 从当前选中状态提取 API 筛选参数。
     * 排序缺省为 AI_SORT_TYPE_POPULARITY_SCORE；industries/styles 过滤空值与 "all"。
     */
    fun extractFilterParams(): TemplateFilterParams {
        // onItemClick keeps at most one key in the sort set, so firstOrNull yields the chosen
        // sort.
        val sortType = selectedIdsByTab["sort"]?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "AI_SORT_TYPE_POPULARITY_SCORE"
        val industries = selectedIdsByTab["industries"]?.filter { it.isNotBlank() && it != "all" }
            ?: emptyList()
        val styles = selectedIdsByTab["styles"]?.filter { it.isNotBlank() && it != "all" }
            ?: emptyList()
        return TemplateFilterParams(
            sortType = sortType,
            industryTags = industries,
            styleTags = styles
        )
    }

    private fun bumpContentVersion() {
        contentVersion++
    }

    companion object {
        /**
         * The starting tab list before any loader succeeds; the selection stays empty until a load
         * or reset fills it.
         */
        fun defaultFilterTabs(): List<FilterTabData> {
            return listOf(
                FilterTabData(
                    "sort",
                    "推荐排序",
                    listOf(
                        FilterItemData("AI_SORT_TYPE_POPULARITY_SCORE", "按热度"),
                        FilterItemData("AI_SORT_TYPE_CREATED_AT", "最新上传"),
                        FilterItemData("AI_SORT_TYPE_MAKESAME", "最多\"做同款\"")
                    )
                )
            )
        }
    }
}
