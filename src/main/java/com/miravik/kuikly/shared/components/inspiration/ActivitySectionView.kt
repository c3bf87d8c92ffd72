/*
 * Renders one titled, horizontally scrolling row of activity cards whose widths alternate between
 * two aspect ratios. A tap on a card opens either the artwork detail page or the creation flow.
 * body reads the section data, bridge and row number from ActivitySectionAttr each time it builds.
 * A tap converts every item in the section into ArtworkInfoData, serialises that list to JSON, and
 * opens the detail page at the tapped index; an item without an assetId goes through JumpHelper
 * with the attr's bridge instead. A clickCooldown flag shared by all cards, and cleared 500 ms
 * later by a second coroutine, drops any taps made in between.
 */
package com.miravik.kuikly.shared.components.inspiration

import com.tencent.kuikly.core.base.ViewContainer
import com.miravik.kuikly.shared.components.common.PlayIcon
import com.miravik.kuikly.shared.model.ActivityConfig
import com.miravik.kuikly.shared.model.ActivityPayload
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkInfoMeta
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.utils.JumpHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.coroutines.LifecycleScope
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Adds an ActivitySectionView as a child of the receiving container, then runs init on it to set
 * its attrs and events.
 */
fun ViewContainer<*, *>.ActivitySection(init: ActivitySectionView.() -> Unit) {
    addChild(ActivitySectionView(), init)
}

class ActivitySectionView : ComposeView<ActivitySectionAttr, ActivitySectionEvent>() {

    /**
     * Card width is 233 times the ratio: 0.75 gives 174.75 and 0.5625 gives about 131.06.
     */
    private val wideCardRatio = 0.75f
    private val narrowCardRatio = 0.5625f
    /**
     * One Json instance encodes both the payloadInfo element and the artwork list string, so its
     * settings apply to both.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    /**
     * Created on first use, which is the first tap. It is built without locking, so it relies on
     * being touched from one thread only.
     */
    private val lifecycleScope by lazy(LazyThreadSafetyMode.NONE) {
        LifecycleScope(this)
    }
    /**
     * Set to true by a tap and reset by a coroutine 500 ms later; every card in the section shares
     * it.
     */
    private var clickCooldown = false

    override fun createAttr() = ActivitySectionAttr()
    override fun createEvent() = ActivitySectionEvent()

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    // The section takes the full page width, so the inner Scroller is what lets
                    // the wider row of cards scroll sideways.
                    width(pagerData.pageViewWidth)
                    flexDirectionColumn()
                    paddingTop(8f)
                }

                // 标题行
                View {
                    attr {
                        flexDirectionRow()
                        justifyContentSpaceBetween()
                        alignItemsCenter()
                        paddingLeft(16f)
                        paddingRight(16f)
                        paddingTop(12f)
                        paddingBottom(12f)
                    }
                    Text {
                        attr {
                            text(this@ActivitySectionView.attr.section.title)
                            fontSize(17f)
                            fontWeightMedium()
                            color(Color(0xCCFFFFFFL))
                        }
                    }
                }

                Scroller {
                    attr {
                        flexDirectionRow()
                        // 233 is the card height and 16 is the inner row's 8 top plus 8 bottom
                        // padding, so the cards are not clipped.
                        height(233f + 16f)
                        showScrollerIndicator(false)
                    }

                    View {
                        attr {
                            flexDirectionRow()
                            paddingLeft(16f)
                            paddingTop(8f)
                            paddingBottom(8f)
                        }

                        // Read once while the body is built; the index i from this list is the one
                        // later passed as the detail page's index.
                        val data = this@ActivitySectionView.attr.section.data
                        val lastIndex = data.lastIndex

                        data.forEachIndexed { i, config ->
                            val ratio = getCardRatio(i)
                            val cardW = 233f * ratio
                            View {
                                attr {
                                    width(cardW)
                                    height(233f)
                                    borderRadius(8f)
                                    // The last card takes 16 on the right to match the row's 16
                                    // left padding; the other cards leave an 8 gap.
                                    marginRight(if (i == lastIndex) 16f else 8f)
                                    // Clips the image and the play badge to the rounded corners.
                                    overflow(true)
                                }

                                event {
                                    click {
                                        // Taps that arrive while the flag is set are dropped
                                        // without navigating.
                                        if (!this@ActivitySectionView.clickCooldown) {
                                            this@ActivitySectionView.clickCooldown = true
                                            // Navigation runs in its own coroutine; the 500 ms
                                            // reset is launched right after it and does not wait
                                            // for it.
                                            this@ActivitySectionView.lifecycleScope.launch {
                                                // A null result means the tapped config has no
                                                // assetId.
                                                val pageData = this@ActivitySectionView.buildArtworkDetailPageData(config, i)
                                                if (pageData != null) {
                                                    val router = this@ActivitySectionView.pager.acquireModule<RouterModule>(
                                                        RouterModule.MODULE_NAME
                                                    )
                                                    router.openPage("artwork_detail_page", pageData)
                                                } else {
                                                    // No assetId available, fall back to creation page
                                                    val bridge = this@ActivitySectionView.attr.bridgeModule
                                                    if (bridge != null) {
                                                        // The router comes from the pager the click event
                                                        // belongs to and is fetched only when a bridge is
                                                        // set; with no bridge, the tap does nothing.
                                                        val router = this@event.pager.acquireModule<RouterModule>(
                                                            RouterModule.MODULE_NAME
                                                        )
                                                        JumpHelper.jumpToCreationFromActivity(
                                                            config,
                                                            "inspiration_activity_carousel",
                                                            router,
                                                            bridge
                                                        )
                                                    }
                                                }
                                            }
                                            // Clears the cooldown 500 ms after the tap, however
                                            // navigation turned out.
                                            this@ActivitySectionView.lifecycleScope.launch {
                                                delay(500)
                                                this@ActivitySectionView.clickCooldown = false
                                            }
                                        }
                                    }
                                }

                                Image {
                                    attr {
                                        // A non-blank coverUrl wins; otherwise the item's url is
                                        // shown directly.
                                        src(config.coverUrl?.takeIf { it.isNotBlank() } ?: config.url)
                                        width(cardW)
                                        height(233f)
                                    }
                                }

                                // This is the same test that marks an item as ASSET_TYPE_VIDEO in
                                // toArtworkInfoData, so the badge appears only on those cards.
                                if (!config.coverUrl.isNullOrBlank()) {
                                    View {
                                        attr {
                                            positionAbsolute()
                                            top(8f)
                                            right(8f)
                                            width(15f)
                                            height(15f)
                                            // Keeps the badge above the image, which is drawn
                                            // earlier in the same card.
                                            zIndex(4)
                                        }

                                        PlayIcon {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Maps one carousel item to the artwork shape the detail page takes. The cover is the first
     * non-blank value of the payload's first refer image url, then coverUrl, then url; for
     * example, with no refer images and a blank coverUrl, it is url. A missing assetId or
     * accountId becomes an empty string, and missing target sizes become 0.
     */
    private fun toArtworkInfoData(config: ActivityConfig): ArtworkInfoData {
        val coverUrl = config.payload.referImages?.firstOrNull()?.url
            ?.takeIf { it.isNotBlank() }
            ?: config.coverUrl?.takeIf { it.isNotBlank() }
            ?: config.url
        return ArtworkInfoData(
            assetId = config.assetId?.toString().orEmpty(),
            accountId = config.accountId?.toString().orEmpty(),
            assetType = if (config.coverUrl.isNullOrBlank()) "ASSET_TYPE_IMAGE" else "ASSET_TYPE_VIDEO",
            taskType = config.taskType,
            title = config.name,
            cdnUrl = config.url,
            coverImageUrl = coverUrl,
            previewCdnUrl = coverUrl,
            meta = ArtworkInfoMeta(
                width = config.payload.targetWidth ?: 0,
                height = config.payload.targetHeight ?: 0
            ),
            extra = ArtworkSourceExtra(
                taskType = config.taskType,
                taskSubType = config.taskSubType,
                payloadInfo = json.encodeToJsonElement(ActivityPayload.serializer(), config.payload)
            )
        )
    }

    /**
     * Serialises the whole list as one JSON array string, which travels in the route data as
     * initialItemsJson.
     */
    private fun encodeArtworks(list: List<ArtworkInfoData>): String {
        return json.encodeToString(ListSerializer(ArtworkInfoData.serializer()), list)
    }

    /**
     * Picks a card's width ratio from its index and the section's row number. An even sectionRow
     * starts with the narrow ratio and an odd one with the wide ratio, and the cards then
     * alternate, so neighbouring sections start on opposite widths. For example, with sectionRow
     * 2, index 0 gets 0.5625 and index 1 gets 0.75.
     */
    private fun getCardRatio(index: Int): Float {
        val isOddRow = (attr.sectionRow % 2 == 0)
        val first = if (isOddRow) narrowCardRatio else wideCardRatio
        val second = if (isOddRow) wideCardRatio else narrowCardRatio
        return if (index % 2 == 0) first else second
    }

    /**
     * Returns null, which sends the tap to the creation fallback, when the tapped config has no
     * assetId. Otherwise every item in the section is converted and encoded, including items
     * without an assetId, and index marks the tapped card's place in that full list. loadedPage 1
     * and hasNext false are passed along with the list.
     */
    private fun buildArtworkDetailPageData(config: ActivityConfig, index: Int): JSONObject? {
        val assetId = config.assetId ?: return null
        val all = attr.section.data
        val artworks = all.map { toArtworkInfoData(it) }
        val pageData = ArtworkDetailPageData(
            source = ArtworkDetailEnterSource.INSPIRATION_OLD.value,
            enterSource = ArtworkDetailEnterSource.INSPIRATION_OLD.value,
            accountId = config.accountId?.toString().orEmpty(),
            mediaTab = "all",
            index = index,
            initialItemsJson = encodeArtworks(artworks),
            loadedPage = 1,
            hasNext = false
        )
        // The route takes a JSONObject, so the fields are copied out one by one; any new field on
        // ArtworkDetailPageData must be added here to reach the page.
        return JSONObject().apply {
            put("source", pageData.source)
            put("enterSource", pageData.enterSource)
            put("accountId", pageData.accountId)
            put("mediaTab", pageData.mediaTab)
            put("index", pageData.index)
            pageData.initialItemsJson?.let { put("initialItemsJson", it) }
            put("loadedPage", pageData.loadedPage)
            put("hasNext", pageData.hasNext)
        }
    }
}
