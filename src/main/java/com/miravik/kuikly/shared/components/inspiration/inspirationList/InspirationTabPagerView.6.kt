package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

internal class InspirationTabPagerView :
    ComposeView<InspirationTabPagerViewAttr, InspirationTabPagerViewEvent>(), InspirationListHost {

    private fun renderTabBar(): ViewBuilder {
        // This captures the pager so the nested builders below reach its state rather than the
        // receiver of each inner DSL block.
        val view = this
        return {
            // Tabs, widths and isSingleTab are read once when this builder runs. Only the
            // vbind/vif blocks further down react to later changes.
            val primaryTabs = view.currentPrimaryTabs()
            val tabWidth = view.primaryTabWidth(primaryTabs.size)
            // The 16f on each side matches the row's paddingLeft/paddingRight, and the floor of 1f
            // keeps the width positive on a zero or narrow page. For example, a 375 page width
            // gives 343.
            val tabsContentWidth = (view.pagerData.pageViewWidth - 16f * 2f).coerceAtLeast(1f)
            // With zero or one tab, the underline track is skipped, the label is not centred
            // across the row, and the secondary row sits closer (4f instead of 16f).
            val isSingleTab = primaryTabs.size <= 1
            View {
                attr {
                    flexDirectionColumn()
                    paddingBottom(16f)
                    backgroundColor(Color(0xFF121212))
                }
                event {
                    layoutFrameDidChange { frame ->
                        if (abs(view.tabBarHeight - frame.height) >= 0.1f) {
                            view.tabBarHeight = frame.height
                        }
                    }
                }
                View {
                    attr {
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    View {
                        attr {
                            width(tabsContentWidth)
                            height(48f)
                            flexDirectionRow()
                        }
                        primaryTabs.forEachIndexed { index, tabConfig ->
                            View {
                                attr {
                                    width(tabWidth)
                                    height(48f)
                                    justifyContentCenter()
                                    // The column's cross axis is horizontal, so only multi-tab
                                    // rows centre each label inside its slot.
                                    if (!isSingleTab) {
                                        alignItemsCenter()
                                    }
                                }
                                event {
                                    click {
                                        view.onPrimaryTabClick(index)
                                    }
                                }
                                Text {
                                    attr {
                                        text(
                                            buildString {
                                                // The emoji prefix appears only on the selected tab,
                                                // and only if it has visible characters. The label
                                                // is then "emoji, space, label".
                                                if (view.currentPrimaryTabIndex == index &&
                                                    tabConfig.selectedEmoji.isNotBlank()
                                                ) {
                                                    append(tabConfig.selectedEmoji).append(" ")
                                                }
                                                append(tabConfig.label)
                                            }
                                        )
                                        fontSize(17f)
                                        if (view.currentPrimaryTabIndex == index) {
                                            fontWeightMedium()
                                            color(Color(0xCCFFFFFF))
                                        } else {
                                            color(Color(0x99FFFFFF))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!isSingleTab) {
                        View {
                            attr {
                                width(tabsContentWidth)
                                height(1f)
                                backgroundColor(Color(0x1AFFFFFF))
                            }
                            // Underline that slides under the selected primary tab.
                            View {
                                attr {
                                    positionAbsolute()
                                    left(0f)
                                    bottom(0f)
                                    width(tabWidth)
                                    height(1f)
                                    backgroundColor(Color(0xCCFFFFFF))
                                    // The underline moves one tab width per index. With tabWidth
                                    // 100 and index 2 it is offset by 200.
                                    transform(Translate(0f, 0f, tabWidth * view.currentPrimaryTabIndex))
                                    // Keyed on currentPrimaryTabIndex, so the slide animates only
                                    // when the selected primary tab changes.
                                    animate(
                                        Animation.easeInOut(0.22f),
                                        view.currentPrimaryTabIndex
                                    )
                                }
                            }
                        }
                    }
                    // The secondary row is rebuilt whenever the primary index changes. A primary
                    // with no secondary tabs renders no row at all.
                    vbind({ view.currentPrimaryTabIndex }) {
                        val secondaryTabs = view.secondaryTabsForPrimary(view.currentPrimaryTabIndex)
                        if (secondaryTabs.isNotEmpty()) {
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    marginTop(if (isSingleTab) 4f else 16f)
                                }
                                View {
                                    attr {
                                        flexDirectionRow()
                                        flex(1f)
                                    }
                                    secondaryTabs.forEachIndexed { secondaryIndex, tabConfig ->
                                        vbind({
                                            view.selectedSecondaryTabKeys.getOrNull(
                                                view.currentPrimaryTabIndex
                                            )
                                        }) {
                                            val isSecondaryTabSelected = view.isSecondaryTabSelected(
                                                view.currentPrimaryTabIndex,
                                                tabConfig.key
                                            )
                                            View {
                                                attr {
                                                    height(32f)
                                                    flexDirectionRow()
                                                    // 图标型按钮用更窄的内边距。
                                                    if (tabConfig.selectedIconAsset != null) {
                                                        paddingLeft(10f)
                                                        paddingRight(10f)
                                                    } else {
                                                        paddingLeft(20f)
                                                        paddingRight(20f)
                                                    }
                                                    alignItemsCenter()
                                                    justifyContentCenter()
                                                    borderRadius(6f)
                                                    backgroundColor(if (isSecondaryTabSelected) Color(0x2BFFFFFF) else Color(0x12FFFFFF))
                                                    // Spacing goes only between chips, so the first one
                                                    // stays flush with the row start.
                                                    if (secondaryIndex > 0) {
                                                        marginLeft(8f)
                                                    }
                                                }
                                                event {
                                                    click {
                                                        view.onSecondaryTabClick(
                                                            view.currentPrimaryTabIndex,
                                                            tabConfig.key
                                                        )
                                                    }
                                                }
                                                tabConfig.selectedIconAsset?.let { iconAsset ->
                                                    Image {
                                                        attr {
                                                            applySelectedIconAttr(tabConfig, iconAsset)
                                                        }
                                                    }
                                                }
                                                Text {
                                                    renderSecondaryTabLabel(
                                                        tabConfig,
                                                        isSecondaryTabSelected,
                                                        this
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // The login-dependent content is added or removed reactively at
                                // the end of the secondary row.
                                vif({ view._isLoggedIn }) {
                                    renderLoggedInContent(view, this)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
