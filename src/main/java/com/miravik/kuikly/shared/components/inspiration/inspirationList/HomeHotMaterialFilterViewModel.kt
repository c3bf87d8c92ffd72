/*
 * Keeps the state of a hot-material filter sheet with four tabs (industry hierarchy, placement,
 * ratio, sort), builds the tab models the sheet renders and turns the current choices into
 * HotMaterialFilterParams. The fields are observable, and each handler that changes a selection
 * also increments contentVersion, so a view that watches it can rebuild from tabs(). Industry
 * options stay empty until loadIndustryData gets the repository callback, which fills the primary
 * list and a children map keyed by primary id. Ratio choices are stored per creative type, and
 * show() picks which set is current. Each secondary list starts with a synthetic "<primaryId>_all"
 * option.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.model.IndustryItem
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.tencent.kuikly.core.reactive.handler.observable

internal class HomeHotMaterialFilterViewModel {
    var visible: Boolean by observable(false)
    var activeTabIndex: Int by observable(0)
    /**
     * A pure change counter: only the fact that it changed matters, never its value.
     */
    var contentVersion: Int by observable(0)
    /**
     * Set to true only inside applyIndustryItems, so it stays false until the repository callback
     * runs.
     */
    var industryLoaded: Boolean by observable(false)

    /**
     * Any value other than CREATIVE_TYPE_IMAGE selects the video ratio options and the video ratio
     * set.
     */
    private var currentCreativeType: String by observable("CREATIVE_TYPE_IMAGE")
    /**
     * The primary whose children fill the secondary column; while it is "all" the secondary column
     * is empty.
     */
    private var activeIndustryId: String by observable("all")
    private var industrySearchQuery: String by observable("")
    /**
     * May hold synthetic ids such as "all_all" or "1_all" next to real secondary ids, and may mix
     * ids from several primaries.
     */
    private var selectedIndustryOptionIds: Set<String> by observable(emptySet())
    private var selectedPlacementOptionIds: Set<String> by observable(emptySet())
    /**
     * Image and video choices are kept apart, so switching creative type in show() restores the
     * earlier choice for that type.
     */
    private var selectedRatioOptionIdsImage: Set<String> by observable(emptySet())
    private var selectedRatioOptionIdsVideo: Set<String> by observable(emptySet())
    private fun getCurrentRatioIds(): Set<String> {
        return if (currentCreativeType == "CREATIVE_TYPE_IMAGE") selectedRatioOptionIdsImage
        else selectedRatioOptionIdsVideo
    }
    private fun setCurrentRatioIds(ids: Set<String>) {
        if (currentCreativeType == "CREATIVE_TYPE_IMAGE") selectedRatioOptionIdsImage = ids
        else selectedRatioOptionIdsVideo = ids
    }
    /**
     * The same default is restored by reset() and used as the fallback in extractFilterParams.
     */
    private var selectedSortOptionIds: Set<String> by observable(setOf("STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE"))

    // Dynamic industry data loaded from the repository
    private var industryPrimarySeeds: List<HotMaterialFilterSeed> = emptyList()
    /**
     * Each list starts with that primary's "_all" entry, which several handlers read with
     * firstOrNull().
     */
    private var industryChildrenByPrimaryId: Map<String, List<HotMaterialFilterSeed>> = emptyMap()

    companion object {
        // Except "placement_all", the ids are numeric strings that extractFilterParams parses into
        // placement group ids.
        private val placementOptionSeeds = listOf(
            HotMaterialFilterSeed("placement_all", "全部版位"),
            HotMaterialFilterSeed("113", "微信视频号"),
            HotMaterialFilterSeed("102", "微信朋友圈"),
            HotMaterialFilterSeed("21", "微信公众号与小程序"),
            HotMaterialFilterSeed("15", "优量汇"),
            HotMaterialFilterSeed("101", "QQ、腾讯音乐及游戏"),
            HotMaterialFilterSeed("100", "QQ浏览器"),
            HotMaterialFilterSeed("27", "腾讯新闻"),
            HotMaterialFilterSeed("28", "腾讯视频")
        )

        // Only the image list has the nine-grid option, which extractFilterParams sends as a
        // creative template rather than as a format.
        private fun ratioOptionSeeds(creativeType: String): List<HotMaterialFilterSeed> {
            return if (creativeType == "CREATIVE_TYPE_IMAGE") {
                listOf(
                    HotMaterialFilterSeed("format_all", "全部比例"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_NINE_GRID", "朋友圈九图"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_16_9", "16:9"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_9_16", "9:16"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_SQUARE", "1:1")
                )
            } else {
                listOf(
                    HotMaterialFilterSeed("format_all", "全部比例"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_16_9", "16:9"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_9_16", "9:16"),
                    HotMaterialFilterSeed("MATERIAL_FORMAT_4_3", "4:3")
                )
            }
        }

        private val sortOptionSeeds = listOf(
            HotMaterialFilterSeed("STATS_SORT_TYPE_VIEW_COUNT", "按曝光量"),
            HotMaterialFilterSeed("STATS_SORT_TYPE_CTR", "按点击率"),
            HotMaterialFilterSeed("STATS_SORT_TYPE_IMP_CVR", "按曝光转化率"),
            HotMaterialFilterSeed("STATS_SORT_TYPE_CVR", "按点击转化率"),
            HotMaterialFilterSeed("STATS_SORT_TYPE_VIDEO_3s_FINISH_PLAY_RATE", "按 3s 完播率"),
            HotMaterialFilterSeed("STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE", "按综合得分")
        )
    }

    /**
     * The creative type is set before visible becomes true, so the first render already uses the
     * matching ratio options and set.
     */
    fun show(creativeType: String) {
        currentCreativeType = creativeType
        clearIndustrySearchQuery()
        visible = true
    }

    /**
     * Selections are kept on close; dismiss and confirm differ only in name, and neither one
     * builds params.
     */
    fun dismiss() {
        visible = false
        clearIndustrySearchQuery()
    }

    fun confirm() {
        visible = false
        clearIndustrySearchQuery()
    }

    fun loadIndustryData(repository: InspirationRepository) {
        // The flag is set only when the callback finishes, so a second call made before then sends
        // another request.
        if (industryLoaded) return
        repository.getIndustryList { list ->
            applyIndustryItems(list)
        }
    }

    private fun applyIndustryItems(list: List<IndustryItem>) {
        // Items at any other level are dropped, and a secondary whose parentId matches no primary
        // is listed only under "all".
        val primaries = list.filter { it.level == 1 }
        val secondaries = list.filter { it.level == 2 }

        industryPrimarySeeds = buildList {
            // "all" is always the first primary, ahead of the repository order.
            add(HotMaterialFilterSeed("all", "全部行业"))
            addAll(primaries.map { HotMaterialFilterSeed(it.industryId.toString(), it.displayName) })
        }

        // Example: primary 1 with secondaries 11 and 12 gives childrenMap["1"] = [1_all, 11, 12],
        // and childrenMap["all"] = [all_all, then every secondary].
        val childrenMap = mutableMapOf<String, List<HotMaterialFilterSeed>>()
        // "all" 下有所有二级
        childrenMap["all"] = buildSecondaryList("all", "全部行业", secondaries.map { HotMaterialFilterSeed(it.industryId.toString(), it.displayName) })
        // 每个一级行业下有其下所有二级
        primaries.forEach { p ->
            val children = secondaries.filter { it.parentId == p.industryId }
            childrenMap[p.industryId.toString()] = buildSecondaryList(p.industryId.toString(), "全部${p.displayName}", children.map { HotMaterialFilterSeed(it.industryId.toString(), it.displayName) })
        }
        industryPrimarySeeds.forEach { p ->
            if (!childrenMap.containsKey(p.id)) {
                childrenMap[p.id] = listOf(HotMaterialFilterSeed(p.id + "_all", "全部" + p.title.removePrefix("全部")))
            }
        }
        industryChildrenByPrimaryId = childrenMap
        industryLoaded = true

        // This is "all_all", because buildSecondaryList always puts the synthetic entry first.
        val firstId = childrenMap["all"]?.firstOrNull()?.id ?: ""
        // A non-empty selection made while "all" is active is kept; any other state is reset to
        // "all" with "all_all" selected.
        if (activeIndustryId != "all" || selectedIndustryOptionIds.isEmpty()) {
            activeIndustryId = "all"
            selectedIndustryOptionIds = setOf(firstId)
        }
        bumpContentVersion()
        println("[HotMaterialFilter] 行业数据加载完成: ${industryPrimarySeeds.size} 个一级行业, ${list.size} 条原始数据")
    }

    /**
     * Example: id "1" with title "全部X" gives [("1_all", "全部X")] followed by the children in their
     * given order.
     */
    private fun buildSecondaryList(id: String, title: String, children: List<HotMaterialFilterSeed>): List<HotMaterialFilterSeed> {
        val allId = id + "_all"
        return listOf(HotMaterialFilterSeed(allId, title)) + children
    }

    /**
     * The list order defines tab indices 0 to 3, which selectedCount and onTabClick depend on.
     */
    fun tabs(): List<FilterBottomSheetTab> {
        return listOf(
            buildIndustryTab(),
            buildGridTab(
                id = "placement",
                title = "版位",
                columns = 2,
                seeds = placementOptionSeeds,
                selected = selectedPlacementOptionIds
            ),
            buildGridTab(
                id = "ratio",
                title = "比例",
                columns = 3,
                seeds = ratioOptionSeeds(currentCreativeType),
                selected = getCurrentRatioIds()
            ),
            buildGridTab(
                id = "sort",
                title = "排序",
                columns = 2,
                seeds = sortOptionSeeds,
                selected = selectedSortOptionIds
            )
        )
    }

    fun selectedCount(): Int {
        // For industry this counts expanded ids: "all_all" counts 0, and "1_all" counts as many as
        // primary 1's real children.
        return when (activeTabIndex.coerceIn(0, 3)) {
            0 -> getEffectiveIndustryIds().size
            1 -> selectedPlacementOptionIds.size
            2 -> getCurrentRatioIds().size
            3 -> selectedSortOptionIds.size
            else -> 0
        }
    }

    fun onTabClick(index: Int) {
        // tabs() is built here only to read lastIndex, so any index is clamped to 0..3.
        activeTabIndex = index.coerceIn(0, tabs().lastIndex)
        bumpContentVersion()
    }

    fun onSearchSubmit(tab: FilterBottomSheetTab, query: String) {
        // Only the industry tab has a search box; submits from grid tabs are ignored.
        if (tab.id != "industry") return
        val normalized = query.trim()
        industrySearchQuery = normalized
        // "all" lists every secondary, so it matches whenever any secondary title matches, and an
        // active "all" then stays in place.
        val matchingPrimaryIds = getMatchingIndustryPrimaryIds(normalized)
        // If the active primary no longer matches the search, jump to the first specific match,
        // or to "all" when it is the only match. With no matches the active primary stays as it was.
        if (matchingPrimaryIds.isNotEmpty() && !matchingPrimaryIds.contains(activeIndustryId)) {
            // Example: active "3" with matches ["all", "5"] moves to "5"; with matches ["all"]
            // alone it moves to "all".
            activeIndustryId = matchingPrimaryIds.firstOrNull { it != "all" } ?: matchingPrimaryIds.first()
        }
        bumpContentVersion()
    }

    fun onPrimaryOptionClick(option: FilterBottomSheetOption) {
        // A click on the primary that is already active changes nothing and does not bump the
        // version.
        if (activeIndustryId == option.id) return
        // Only a move to "all" resets the selection; moving to a specific primary keeps selections
        // made under other primaries.
        if (option.id == "all") {
            val firstAllId = industryChildrenByPrimaryId["all"]?.firstOrNull()?.id
            selectedIndustryOptionIds = setOf(firstAllId ?: "")
        }
        activeIndustryId = option.id
        bumpContentVersion()
    }

    fun onSecondaryOptionClick(option: FilterBottomSheetOption) {
        // The "<active>_all" id, or an empty string when the active primary has no entry in the
        // map, e.g. before loading.
        val allIdForCurrent = industryChildrenByPrimaryId[activeIndustryId]?.firstOrNull()?.id ?: ""
        if (option.id == allIdForCurrent) {
            // 选中"全部" → 清除当前行业下所有二级，选中"全部"
            val children = industryChildrenByPrimaryId[activeIndustryId] ?: emptyList()
            val childIds = children.map { it.id }.toSet()
            // Only this primary's ids are swapped for its "_all" id; ids from other primaries,
            // including "all_all", stay.
            selectedIndustryOptionIds = (selectedIndustryOptionIds - childIds) + allIdForCurrent
        } else {
            // 选中具体二级 → 移除"全部"，切换该二级
            val current = selectedIndustryOptionIds.toMutableSet()
            // Only the current primary's "_all" id is dropped; e.g. {all_all} with active "1" and
            // a click on 11 gives {all_all, 11}.
            current.remove(allIdForCurrent)
            if (current.contains(option.id)) {
                current.remove(option.id)
            } else {
                current.add(option.id)
            }
            // Deselecting the last id sends the sheet back to "all" with "all_all", which also
            // hides the secondary column.
            if (current.isEmpty()) {
                val fallback = industryChildrenByPrimaryId["all"]?.firstOrNull()?.id ?: ""
                activeIndustryId = "all"
                selectedIndustryOptionIds = setOf(fallback)
            } else {
                selectedIndustryOptionIds = current
            }
        }
        bumpContentVersion()
    }

    fun onGridOptionClick(tab: FilterBottomSheetTab, option: FilterBottomSheetOption) {
        // Placement and ratio toggle with "select all" rules; sort is single-choice and replaces
        // the set on every click.
        when (tab.id) {
            "placement" -> selectedPlacementOptionIds = toggleSelection(
                selected = selectedPlacementOptionIds,
                id = option.id,
                defaultId = placementOptionSeeds.first().id,
                allIds = placementOptionSeeds.mapToSet()
            )

            "ratio" -> {
                // The seeds are rebuilt for the current creative type, so the default id and the
                // full id set match the visible options.
                val seeds = ratioOptionSeeds(currentCreativeType)
                setCurrentRatioIds(toggleSelection(
                    selected = getCurrentRatioIds(),
                    id = option.id,
                    defaultId = seeds.first().id,
                    allIds = seeds.mapToSet()
                ))
            }

            "sort" -> selectedSortOptionIds = setOf(option.id)
        }
        bumpContentVersion()
    }

    /**
     * Visibility, the active tab and the creative type are left unchanged; both ratio sets are
     * cleared, not only the current one.
     */
    fun reset() {
        // Assigned directly rather than through clearIndustrySearchQuery, so the whole reset ends
        // with a single bump.
        industrySearchQuery = ""
        activeIndustryId = "all"
        val fallback = industryChildrenByPrimaryId["all"]?.firstOrNull()?.id ?: ""
        selectedIndustryOptionIds = setOf(fallback)
        selectedPlacementOptionIds = emptySet()
        selectedRatioOptionIdsImage = emptySet()
        selectedRatioOptionIdsVideo = emptySet()
        selectedSortOptionIds = setOf("STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE")
        bumpContentVersion()
    }

    private fun buildIndustryTab(): FilterBottomSheetTab {
        val normalizedQuery = industrySearchQuery.trim()
        val children = getFilteredActiveIndustryChildren(normalizedQuery)
        // The fourth, positional argument marks primaries that hold a selection, shown even when
        // that primary is not active.
        return FilterBottomSheetTab(
            id = "industry",
            title = "行业",
            mode = FilterBottomSheetContentMode.HIERARCHY,
            searchPlaceholder = "搜索行业",
            searchQuery = normalizedQuery,
            primaryOptions = getFilteredIndustryPrimarySeeds(normalizedQuery).map { seed ->
                FilterBottomSheetOption(
                    id = seed.id,
                    title = seed.title,
                    selected = seed.id == activeIndustryId,
                    hasSelectedIndustryChildren(seed.id)
                )
            },
            secondaryOptions = if (activeIndustryId == "all") {
                // The children of "all" are not shown; they serve only search matching and the
                // "all_all" fallback.
                emptyList()
            } else {
                children.map { seed ->
                    FilterBottomSheetOption(
                        id = seed.id,
                        title = seed.title,
                        selected = seed.id in selectedIndustryOptionIds
                    )
                }
            }
        )
    }

    private fun clearIndustrySearchQuery() {
        // An empty query returns early, so no rebuild is triggered for nothing.
        if (industrySearchQuery.isEmpty()) return
        industrySearchQuery = ""
        bumpContentVersion()
    }

    private fun getFilteredIndustryPrimarySeeds(query: String): List<HotMaterialFilterSeed> {
        if (query.isBlank()) return industryPrimarySeeds
        val matchingPrimaryIds = getMatchingIndustryPrimaryIds(query).toSet()
        return industryPrimarySeeds.filter { it.id in matchingPrimaryIds }
    }

    private fun getMatchingIndustryPrimaryIds(query: String): List<String> {
        if (query.isBlank()) return industryPrimarySeeds.map { it.id }
        // A primary stays in the list if its own title matches or any of its children's titles
        // match.
        return industryPrimarySeeds.filter { primary ->
            matchesQuery(primary, query) ||
                industryChildrenByPrimaryId[primary.id].orEmpty().any { child -> matchesQuery(child, query) }
        }.map { it.id }
    }

    private fun getFilteredActiveIndustryChildren(query: String): List<HotMaterialFilterSeed> {
        val children = industryChildrenByPrimaryId[activeIndustryId].orEmpty()
        if (query.isBlank()) return children
        // If the active primary's own title matches, all of its children are shown, including
        // those whose titles do not match.
        val parent = industryPrimarySeeds.firstOrNull { it.id == activeIndustryId }
        if (parent != null && matchesQuery(parent, query)) return children
        return children.filter { matchesQuery(it, query) }
    }

    private fun matchesQuery(option: HotMaterialFilterSeed, query: String): Boolean {
        // Matching is a case-insensitive substring check on the title; ids are never searched.
        return option.title.contains(query, ignoreCase = true)
    }

    private fun buildGridTab(
        id: String,
        title: String,
        columns: Int,
        seeds: List<HotMaterialFilterSeed>,
        selected: Set<String>
    ): FilterBottomSheetTab {
        return FilterBottomSheetTab(
            id = id,
            title = title,
            mode = FilterBottomSheetContentMode.GRID,
            gridOptions = seeds.map { seed ->
                FilterBottomSheetOption(id = seed.id, title = seed.title, selected = seed.id in selected)
            },
            gridColumnCount = columns
        )
    }

    private fun hasSelectedIndustryChildren(parentId: String): Boolean {
        // "all" counts as selected only when the selection is exactly {all_all}, not when other
        // ids are present as well.
        if (parentId == "all") {
            val allId = industryChildrenByPrimaryId["all"]?.firstOrNull()?.id ?: ""
            return selectedIndustryOptionIds == setOf(allId)
        }
        val children = industryChildrenByPrimaryId[parentId].orEmpty()
        // Either a real child of this primary or its own "_all" id is enough to mark the primary.
        if (children.any { it.id in selectedIndustryOptionIds && !it.id.endsWith("_all") }) return true
        val allId = "${parentId}_all"
        return allId in selectedIndustryOptionIds
    }

    private fun getEffectiveIndustryIds(): List<String> {
        // Expands the selection into real industry ids; e.g. {1_all, 22}, where 1 has children 11
        // and 12, gives [11, 12, 22].
        return selectedIndustryOptionIds.flatMap { id ->
            when {
                // This id is checked before the general "_all" case; otherwise it would expand to
                // every secondary instead of to no filter.
                id == "all_all" -> emptyList() // 全部行业不选任何 industryId
                id.endsWith("_all") -> {
                    val children = industryChildrenByPrimaryId[id.removeSuffix("_all")].orEmpty()
                    children.filter { !it.id.endsWith("_all") }.map { it.id }
                }
                else -> listOf(id)
            }
        }
    }

    private fun toggleSelection(
        selected: Set<String>,
        id: String,
        defaultId: String,
        allIds: Set<String>
    ): Set<String> {
        // A blank id leaves the selection as it was.
        if (id.isBlank()) return selected
        if (id == defaultId) {
            // The "all" option works as a switch: when everything is already selected it clears
            // the set, otherwise it selects every id including itself.
            return if (selected.containsAll(allIds)) emptySet() else allIds
        }
        val next = selected.toMutableSet()
        // Choosing a specific option always drops the "all" marker before the toggle.
        next.remove(defaultId)
        if (next.contains(id)) next.remove(id) else next.add(id)
        // 如果所有非"全部"选项都被选中，自动切换为"全部"
        val nonDefaultIds = allIds - defaultId
        // Example: with image ratios, once the four specific formats are selected, "format_all" is
        // added; a list holding only the default never triggers this.
        if (nonDefaultIds.isNotEmpty() && next.containsAll(nonDefaultIds)) {
            return next + defaultId
        }
        return next
    }

    fun extractFilterParams(): HotMaterialFilterParams {
        // distinct() is needed because "1_all" together with 11 would otherwise list 11 twice.
        val industryIds = getEffectiveIndustryIds().distinct()
        // Ids that are not numeric are silently dropped by toIntOrNull.
        val placementIds = selectedPlacementOptionIds.filter { it != "placement_all" }.mapNotNull { it.toIntOrNull() }
        val currentRatio = getCurrentRatioIds()
        // The "all" marker is left out, so a full selection sends each specific format, and an
        // empty selection sends an empty list.
        val formatIds = currentRatio.filter { it != "format_all" && it != "MATERIAL_FORMAT_NINE_GRID" }
        // Nine-grid is sent as a single creative template id instead of as a material format.
        val imageMaterialTypes = if (currentRatio.contains("MATERIAL_FORMAT_NINE_GRID")) listOf(2277) else emptyList()
        // Clicks always leave exactly one sort id, so the fallback is used only if the set is
        // empty.
        val sortRule = selectedSortOptionIds.firstOrNull() ?: "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE"
        return HotMaterialFilterParams(
            industryIdList = industryIds,
            placementGroupIdList = placementIds,
            materialFormatList = formatIds,
            sortType = sortRule,
            creativeTemplateIdList = imageMaterialTypes
        )
    }

    private fun bumpContentVersion() {
        contentVersion += 1
    }
}

/**
 * 将筛选种子列表映射为 id 集合。
 */
// Duplicate ids collapse into one entry; an empty seed list yields an empty set.
private fun List<HotMaterialFilterSeed>.mapToSet(): Set<String> = map { it.id }.toSet()
