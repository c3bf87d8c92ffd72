package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.model.FloatingZoneItem
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class MaterialDetailPage : BasePager() {

    // 浮层横幅：标题与描述
    private fun ViewContainer<*, *>.finderFloatingBannerOverlayInfo(item: FloatingZoneItem) {
        View {
            attr {
                minWidth(0f)
                paddingTop(8f)
            }
            Text {
                attr {
                    text(item.name)
                    fontSize(14f)
                    fontWeight600()
                    // Alpha 0xCC is about 80% opaque white; the description uses 0x80, about 50%.
                    color(Color(0xCCFFFFFF))
                    lines(1)
                    textOverFlowTail()
                }
            }
            // When the description is blank, no second line is added, so there is also no 4 gap.
            vif({ item.desc.isNotBlank() }) {
                Text {
                    attr {
                        text(item.desc)
                        fontSize(12f)
                        color(Color(0x80FFFFFF))
                        marginTop(4f)
                        lines(1)
                        textOverFlowTail()
                    }
                }
            }
        }
    }

    // 浮层横幅：按钮
    private fun ViewContainer<*, *>.finderFloatingBannerOverlayButton(item: FloatingZoneItem) {
        View {
            attr {
                alignSelf(FlexAlign.FLEX_END)
                marginBottom(8f)
                height(32f)
                paddingLeft(10f)
                paddingRight(10f)
                alignItemsCenter()
                justifyContentCenter()
                borderRadius(4f)
                backgroundColor(Color(0xFF07C160))
            }
            Text {
                attr {
                    text(item.buttonText)
                    fontSize(14f)
                    fontWeight500()
                    color(Color.WHITE)
                }
            }
        }
    }

    // 浮层横幅：标题、描述与按钮并排
    private fun ViewContainer<*, *>.finderFloatingBannerPlainContent(item: FloatingZoneItem) {
        View {
            attr {
                flex(1f)
                // minWidth 0 lets this flex(1) column shrink below its text width, so lines(1) can
                // truncate with a tail instead of pushing the button out.
                minWidth(0f)
                flexDirectionColumn()
                justifyContent(FlexJustifyContent.CENTER)
                marginLeft(8f)
                marginRight(16f)
            }
            Text {
                attr {
                    text(item.name)
                    fontSize(14f)
                    fontWeight600()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                    textOverFlowTail()
                }
            }
            vif({ item.desc.isNotBlank() }) {
                Text {
                    attr {
                        text(item.desc)
                        fontSize(12f)
                        color(Color(0x80FFFFFF))
                        marginTop(4f)
                        lines(1)
                        textOverFlowTail()
                    }
                }
            }
        }
        View {
            attr {
                alignSelf(FlexAlign.CENTER)
                height(28f)
                // At least 44 wide even for a short label.
                minWidth(44f)
                alignItemsCenter()
                justifyContentCenter()
                borderRadius(4f)
                backgroundColor(Color(0xFF07C160))
            }
            Text {
                attr {
                    text(item.buttonBaseText)
                    fontSize(13f)
                    fontWeight500()
                    color(Color.WHITE)
                }
            }
        }
    }

    private fun renderFinderChannelIntro(data: MaterialPageItemData): ViewBuilder {
        return {
            val finderVideoMode = isFinderVideoMode(data)
            val detailIntro = getBrandIntroMap()[data.rankingId]
            // Only the first 40 characters of the image URL are logged.
            println("[MaterialDetailPage][intro] renderFinderChannelIntro: rankingId=${data.rankingId}, isFinderVideoMode=$finderVideoMode, detailIntro=$detailIntro, pageItemBrand=(${data.brandName},${data.brandImgUrl.take(40)}), height=90f, zIndex=5")
            View {
                attr {
                    backgroundColor(Color(0xFF111111))
                    positionAbsolute()
                    bottom(0f)
                    left(0f)
                    right(0f)
                    height(90f)
                    // Absolute positioning pins the bar to the bottom edge, and zIndex 5 draws it
                    // over siblings with lower values.
                    zIndex(5)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(8f)
                    // Height 90 minus top 8 and bottom 38 leaves 44 of content height, matching
                    // the 44 avatar.
                    paddingBottom(38f)
                }
                /** 拖动进度条时隐藏品牌信息 */
                vif({ !isProgressDragging() }) {
                    // 品牌头像：优先使用 intro 的图片，否则使用列表 data 的图片
                    vif({
                        // The map is read inside the condition rather than reusing detailIntro, so
                        // each evaluation sees the current entry for this rankingId.
                        val intro = getBrandIntroMap()[data.rankingId]
                        val hasIntroUrl = intro?.brandImgUrl?.takeIf { it.isNotBlank() } != null
                        val hasDataUrl = data.brandImgUrl.isNotBlank()
                        val show = hasIntroUrl || hasDataUrl
                        show
                    }) {
                        Image {
                            attr {
                                val intro = getBrandIntroMap()[data.rankingId]
                                // The intro image wins only when non-blank, otherwise the list
                                // image is used; this must match the condition above so the image
                                // is only rendered with a non-blank URL.
                                val brandImgUrl = intro?.brandImgUrl?.takeIf { it.isNotBlank() } ?: data.brandImgUrl
                                src(brandImgUrl)
                                width(44f)
                                height(44f)
                                // A radius of 22, half of 44, makes the avatar a circle.
                                borderRadius(22f)
                                resizeCover()
                                marginRight(10f)
                            }
                        }
                    }
                    // Keeps a 44 circle in place when neither URL is usable, so the brand name
                    // does not shift left.
                    velse {
                        /** 没有品牌图时显示半透明圆形占位 */
                        View {
                            attr {
                                width(44f)
                                height(44f)
                                borderRadius(22f)
                                backgroundColor(Color(0x26FFFFFF))
                                marginRight(10f)
                            }
                        }
                    }
                    /** 品牌名文案 */
                    Text {
                        attr {
                            val intro = getBrandIntroMap()[data.rankingId]
                            // Only a null intro name falls back to the list name; a blank intro
                            // name is shown as is.
                            val brandName = intro?.brandName ?: data.brandName
                            text(brandName)
                            fontSize(12f)
                            lineHeight(20f)
                            color(Color.WHITE)
                            lines(1)
                            textOverFlowTail()
                        }
                    }
                }
            }
        }
    }
}
