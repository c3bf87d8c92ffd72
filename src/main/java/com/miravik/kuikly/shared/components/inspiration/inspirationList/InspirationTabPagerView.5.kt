package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.common.InspirationPreviewHighlightBG
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(), InspirationListHost {

    /**
     * Each property is a lambda, so the panel reads the image filter view model's current state on
     * every access rather than a copy taken here.
     */
    private fun InspirationFilterPanelAttr.imageFilterPanelAttr() {
        showActionSheet = { getImageFilterVm().visible }
        tabsProvider = { getImageFilterVm().tabsWithSelection() }
        contentVersion = { getImageFilterVm().contentVersion }
        getTabDisplayLabel = { tab -> getImageFilterVm().getTabDisplayLabel(tab) }
        getConfirmButtonText = { getImageFilterVm().confirmButtonText }
    }

    private fun InspirationFilterPanelEvent.imageFilterPanelEvent() {
        onItemClick { tabKey, itemKey ->
            getImageFilterVm().onItemClick(tabKey, itemKey)
        }
        onReset {
            getImageFilterVm().reset()
        }
        onConfirm {
            getImageFilterVm().confirm()
        }
        onDismiss {
            getImageFilterVm().dismiss()
        }
    }

    private fun InspirationFilterPanelView.videoFilterPanel() {
        attr { videoFilterPanelAttr() }
        event { videoFilterPanelEvent() }
    }

    /**
     * Same wiring as the image panel, but bound to the video filter view model.
     */
    private fun InspirationFilterPanelAttr.videoFilterPanelAttr() {
        showActionSheet = { getVideoFilterVm().visible }
        tabsProvider = { getVideoFilterVm().tabsWithSelection() }
        contentVersion = { getVideoFilterVm().contentVersion }
        getTabDisplayLabel = { tab -> getVideoFilterVm().getTabDisplayLabel(tab) }
        getConfirmButtonText = { getVideoFilterVm().confirmButtonText }
    }

    private fun InspirationFilterPanelEvent.videoFilterPanelEvent() {
        onItemClick { tabKey, itemKey ->
            getVideoFilterVm().onItemClick(tabKey, itemKey)
        }
        onReset {
            getVideoFilterVm().reset()
        }
        onConfirm {
            getVideoFilterVm().confirm()
        }
        onDismiss {
            getVideoFilterVm().dismiss()
        }
    }

    private fun FilterBottomSheetView.hotMaterialFilterSheet() {
        attr { hotMaterialFilterSheetAttr() }
        event { hotMaterialFilterSheetEvent() }
    }

    private fun FilterBottomSheetAttr.hotMaterialFilterSheetAttr() {
        showActionSheet = { getHotMaterialFilterVm().visible }
        // This is a plain value read once when the attr block runs, while the providers below are
        // lambdas evaluated on each read.
        activeTabIndex = getHotMaterialFilterVm().activeTabIndex
        tabsProvider = { getHotMaterialFilterVm().tabs() }
        contentVersion = { getHotMaterialFilterVm().contentVersion }
        selectedCountProvider = { getHotMaterialFilterVm().selectedCount() }
        dismissOnMaskClick = true
    }

    private fun FilterBottomSheetEvent.hotMaterialFilterSheetEvent() {
        onDismiss { getHotMaterialFilterVm().dismiss() }
        onTabClick { index, _ -> getHotMaterialFilterVm().onTabClick(index) }
        onSearchSubmit { tab, query ->
            getHotMaterialFilterVm().onSearchSubmit(tab, query)
        }
        onPrimaryOptionClick { _, option ->
            getHotMaterialFilterVm().onPrimaryOptionClick(option)
        }
        onSecondaryOptionClick { _, option ->
            getHotMaterialFilterVm().onSecondaryOptionClick(option)
        }
        onGridOptionClick { tab, option ->
            getHotMaterialFilterVm().onGridOptionClick(tab, option)
        }
        onResetClick {
            getHotMaterialFilterVm().reset()
        }
        onConfirmClick {
            // confirm() runs first so that extractFilterParams() reads the view model after the
            // selection has been confirmed.
            getHotMaterialFilterVm().confirm()
            setHotMaterialFilterParams(getHotMaterialFilterVm().extractFilterParams())
            reportHotMaterialFilterEvents()
            // Both the shared cache and the local hot ranking tabs are cleared before the refetch,
            // so tabs loaded under the previous filters are not reused.
            InspirationSharedDataCache.clearHotRankingTabs()
            clearLocalHotRankingTabs()
            // Refetch the current tab if it is a hot ranking tab, otherwise tab 2
            fetchHotTabFirstPage(currentDataTabIndex().takeIf { isHotRankingTab(it) } ?: 2)
        }
    }

    private fun ConditionView.shakeHintLayer() {
        val reserveBottomSafeArea = this@InspirationTabPagerView.attr.reserveBottomSafeArea
        // With reserveBottomSafeArea off, both layers sit flush with the bottom edge.
        val bottomInset = if (reserveBottomSafeArea) this@InspirationTabPagerView.pagerData.safeAreaInsets.bottom else 0f
        View {
            attr {
                positionAbsolute()
                height(16f)
                left(0f)
                right(0f)
                // The 16-high gradient sits directly on top of the 60-high bar, running from
                // transparent to the bar's opaque 0xFF111111, so content above fades into the bar.
                bottom(bottomInset + 60f)
                // Both layers share zIndex 200 so they stay above the list content.
                zIndex(200)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(0x00111111), 0f),
                    ColorStop(Color(0x26111111), 0.2f),
                    ColorStop(Color(0x66111111), 0.52f),
                    ColorStop(Color(0xB3111111), 0.82f),
                    ColorStop(Color(0xFF111111), 1f)
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                height(60f)
                left(0f)
                right(0f)
                bottom(bottomInset)
                zIndex(200)
                backgroundColor(Color(0xFF111111))
            }
            // Swallow taps so they don't reach the content underneath
            event { click {} }
            View {
                attr {
                    marginLeft(16f)
                    marginRight(16f)
                    height(44f)
                    borderRadius(12f)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(20f)
                }
                // Width matches the row: pageViewWidth minus the 16 left and 16 right margins,
                // e.g. 375 gives 343; height 44 and radius 12 match the row as well.
                InspirationPreviewHighlightBG(
                    this@InspirationTabPagerView.pagerData.pageViewWidth - 32f,
                    44f,
                    12f,
                    Color(0xFF1E1E1E),
                )
                Image {
                    attr {
                        src(ImageUri.commonAssets("inspiration_ic_shake.png"))
                        width(18f)
                        height(18f)
                        marginRight(10f)
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        flex(1f)
                        text("摇一摇 换一批灵感")
                        fontSize(15f)
                        color(Color(0xCCFFFFFF))
                        fontWeightMedium()
                    }
                }
                Image {
                    attr {
                        src(ImageUri.commonAssets("inspiration_ic_close.png"))
                        width(18f)
                        height(18f)
                        resizeContain()
                    }
                    event {
                        click {
                            // Closing only clears the show flag; the condition hosting this layer
                            // then removes it.
                            setShowShakeHintDialog(false)
                        }
                    }
                }
            }
        }
    }

    private fun renderTabBar(): ViewBuilder {
        // Defers to renderTabBarContent, passing the builder's receiver as the parent view.
        return { renderTabBarContent(this) }
    }

}
