/*
 * A demo page that listens for shakes through ShakeModule. On each shake it counts the hit,
 * records the reported magnitude, and asks the bridge to vibrate and show a toast. Three sliders
 * drive observable state: sensitivity sets the detection threshold and restarts detection, while
 * intensity and duration only change the values the next vibration uses. Detection starts in
 * created() and on each appearance, and stops on disappearance and destruction. The modules must
 * therefore be acquired in created() before any of this runs. Because the fields are observable,
 * body() refreshes counters and labels as they change.
 */
package com.miravik.kuikly.shared.pages

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.module.ShakeModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Slider
import kotlin.math.abs
import kotlin.math.roundToInt

// ============================================================
// 卡片 + 文案 段落
// ============================================================

private fun ViewContainer<*, *>.cardCard(
    pageWidth: Float,
    content: ViewContainer<*, *>.() -> Unit
) {
    // Card width leaves 48 of the page width unused, the same cardW the other sections use. The 20
    // padding sets the inner width used by the sliders.
    View {
        attr {
            width(pageWidth - 48f)
            marginTop(24f)
            borderRadius(16f)
            backgroundColor(Color(0xFF1E1E2E))
            padding(20f)
            flexDirectionColumn()
        }
        content()
    }
}

private fun ViewContainer<*, *>.sectionTitle(text: String) {
    Text {
        attr {
            text(text)
            color(Color.WHITE)
            fontSize(16f)
            fontWeightBold()
            marginBottom(4f)
        }
    }
}

/**
 * A grey caption with a larger bottom margin than sectionTitle, which separates the text from the
 * card's controls.
 */
private fun ViewContainer<*, *>.sectionDesc(text: String) {
    Text {
        attr {
            text(text)
            color(Color(0xFF888888))
            fontSize(11f)
            marginBottom(14f)
        }
    }
}

/**
 * 摇一摇 Demo：演示灵敏度调节 + 震动参数自定义 + 统计信息。
 */
class ShakeDemoPage : BasePager() {

    /**
     * lateinit: assigned in created(). Reading these fields earlier, through startShake() or a
     * lifecycle callback, would throw UninitializedPropertyAccessException.
     */
    private lateinit var bridge: BridgeModule
    private lateinit var shake: ShakeModule
    private lateinit var router: RouterModule

    /**
     * Observable, so each increment from the shake callback updates the counter text in body().
     */
    private var shakeCount by observable(ObservableThreadSafetyMode.NONE, 0)
    private var lastMagnitude by observable(ObservableThreadSafetyMode.NONE, 0.0)

    // 灵敏度：阈值越低越灵敏（加速度单位 m/s²）。0~1 映射到 [5..30]
    private var sensProgress by observable(ObservableThreadSafetyMode.NONE, 0.5f)
    /**
     * Starts at 15.0, the same default ShakeModule uses. After the sensitivity slider moves,
     * onSensChanged recomputes it from progress.
     */
    private var threshold by observable(ObservableThreadSafetyMode.NONE, 15.0)
    /**
     * Recomputed together with threshold in onSensChanged and shown beside the threshold text.
     */
    private var sensLabel by observable(ObservableThreadSafetyMode.NONE, "中等")

    // 震动参数
    private var vibeIntenProg by observable(ObservableThreadSafetyMode.NONE, 0.5f)
    /**
     * Vibration strength in the range 1..255, set by onIntensityChanged. The initial 128 matches
     * progress 0.5, since 1 + 0.5*254 = 128.
     */
    private var vibeIntensity by observable(ObservableThreadSafetyMode.NONE, 128)
    private var vibeDurProg by observable(ObservableThreadSafetyMode.NONE, 0.2f)
    /**
     * Vibration length in milliseconds, kept within 10..1000 by onDurationChanged.
     */
    private var vibeDurationMs by observable(ObservableThreadSafetyMode.NONE, 200)

    override fun created() {
        super.created()
        // Modules are fetched by their registered names before the first startShake(), which needs
        // shake and bridge.
        bridge = acquireModule<BridgeModule>("HRBridgeModule")
        shake = acquireModule<ShakeModule>("ShakeModule")
        router = acquireModule<RouterModule>("KRRouterModule")
        startShake()
    }

    /**
     * Starts detection again each time the page appears, using the current threshold.
     */
    override fun pageDidAppear() { super.pageDidAppear(); startShake() }
    /**
     * Detection stops when the page disappears and again when it is destroyed; both paths use the
     * same stop call.
     */
    override fun pageDidDisappear() { super.pageDidDisappear(); shake.stopShakeDetection() }
    override fun pageWillDestroy() { super.pageWillDestroy(); shake.stopShakeDetection() }

    /**
     * Each call registers a new callback with the current threshold. The callback stores
     * "magnitude", which is 0.0 when the data is null or lacks the key, and increments the
     * counter. It then vibrates with the duration and intensity set at the moment of the shake,
     * not those set at registration.
     */
    private fun startShake() {
        shake.startShakeDetection(threshold) {
            lastMagnitude = it?.optDouble("magnitude", 0.0) ?: 0.0
            shakeCount++
            bridge.vibrate(vibeDurationMs, vibeIntensity)
            bridge.toast("摇一摇成功")
        }
    }

    private fun onSensChanged(p: Float) {
        sensProgress = p
        // A linear map from progress to threshold: p=0 gives 30, p=1 gives 5, and p=0.6 gives 15.
        // coerceIn keeps the result in 5..30 if progress falls outside 0..1.
        threshold = (30.0 - p * 25.0).coerceIn(5.0, 30.0)
        // Bands are checked from the lowest threshold up, so the first match wins. For example, 15
        // lands in the third band and 28 reaches else.
        sensLabel = when {
            threshold <= 7 -> "极高"
            threshold <= 12 -> "高"
            threshold <= 20 -> "中等"
            threshold <= 26 -> "低"
            else -> "极低"
        }
        // A new threshold reaches the host only through startShakeDetection, so detection is
        // stopped and started again to apply it.
        shake.stopShakeDetection()
        startShake()
    }

    private fun onIntensityChanged(p: Float) {
        vibeIntenProg = p
        // Maps 0..1 onto 1..255 with rounding: p=0 gives 1 and p=0.5 gives 128. coerceIn holds the
        // range if progress strays.
        vibeIntensity = (1 + p * 254).roundToInt().coerceIn(1, 255)
    }

    private fun onDurationChanged(p: Float) {
        vibeDurProg = p
        // Maps 0..1 onto 10..1000 ms: p=0.2 gives 208 and p=1 gives 1000.
        vibeDurationMs = (10 + p * 990).roundToInt().coerceIn(10, 1000)
    }

    /**
     * Plays the configured vibration once without a shake and shows the values in a toast.
     */
    private fun testVibrate() {
        bridge.vibrate(vibeDurationMs, vibeIntensity)
        bridge.toast("测试震动: ${vibeDurationMs}ms / 强度${vibeIntensity}")
    }

    // 保留一位小数
    private fun formatOneDecimal(d: Double): String {
        // Rounds to tenths as an integer, then splits it into whole and fractional digits. For
        // example, 9.87 gives k=99 and "9.9". abs keeps a minus sign off the fraction digit, so
        // -2.34 gives k=-23 and "-2.3".
        val k = (d * 10).roundToInt()
        return "${k / 10}.${abs(k % 10)}"
    }

    /**
     * contentW is cardW minus the card's 20 padding on each side (pageW - 88), so the sliders fill
     * the card's inner width.
     */
    override fun body(): ViewContainer<*, *>.() -> Unit = {
        val pageW = pagerData.pageViewWidth
        val cardW = pageW - 48f
        val contentW = pageW - 88f

        attr {
            width(pageW)
            height(pagerData.pageViewHeight)
            backgroundColor(Color(0xFF121212))
            flexDirectionColumn()
        }

        View { attr { width(pageW); height(pagerData.safeAreaInsets.top) } }

        // 顶栏
        View {
            attr {
                width(cardW)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentSpaceBetween()
                marginTop(16f)
                marginLeft(16f)
            }
            Text { attr { text("摇一摇 Demo"); color(Color.WHITE); fontSize(22f); fontWeightBold() } }
            Text {
                attr { text("返回"); color(Color(0xFF4A90D9)); fontSize(16f) }
                // The back text closes the page through RouterModule, not through the bridge.
                event { click { router.closePage() } }
            }
        }

        Scroller {
            attr {
                // flex(1f) gives the scroller all the height left below the safe-area spacer and
                // the top bar, so only the cards scroll.
                flex(1f)
                width(pageW)
                showScrollerIndicator(false)
            }
            View {
                attr {
                    width(pageW)
                    flexDirectionColumn()
                    alignItemsCenter()
                    paddingBottom(40f)
                }

                // 摇动区
                View {
                    attr {
                        width(cardW)
                        height(140f)
                        marginTop(24f)
                        borderRadius(16f)
                        backgroundColor(Color(0xFF1E1E2E))
                        allCenter()
                        flexDirectionColumn()
                    }
                    Text { attr { text("\uD83D\uDCF3"); fontSize(36f) } }
                    Text { attr { text("摇晃手机试试！"); color(Color.WHITE); fontSize(18f); fontWeightBold(); marginTop(10f) } }
                    Text { attr { text("检测到摇动后震动 + Toast 提示"); color(Color(0xFF888888)); fontSize(12f); marginTop(6f) } }
                }

                // 统计
                View {
                    attr { width(cardW); marginTop(20f); flexDirectionRow(); justifyContentSpaceAround() }
                    View {
                        attr { flexDirectionColumn(); alignItemsCenter() }
                        // Reads the observable shakeCount, so this text updates after each
                        // detected shake.
                        Text { attr { text("$shakeCount"); color(Color.WHITE); fontSize(26f); fontWeightBold() } }
                        Text { attr { text("摇动次数"); color(Color(0xFF888888)); fontSize(13f); marginTop(4f) } }
                    }
                    View {
                        attr { flexDirectionColumn(); alignItemsCenter() }
                        // Shows "--" until a shake reports a positive magnitude. A callback
                        // without "magnitude" stores 0.0, which also shows "--".
                        Text { attr { text(if (lastMagnitude > 0.0) "${formatOneDecimal(lastMagnitude)} m/s\u00B2" else "--"); color(Color.WHITE); fontSize(26f); fontWeightBold() } }
                        Text { attr { text("上次幅度"); color(Color(0xFF888888)); fontSize(13f); marginTop(4f) } }
                    }
                }

                // 灵敏度
                cardCard(pageW) {
                    sectionTitle("灵敏度调节")
                    sectionDesc("滑块越靠右越灵敏（阈值越低）")
                    Slider {
                        attr {
                            width(contentW)
                            height(36f)
                            // Bound to sensProgress, which onSensChanged writes back, so the thumb
                            // keeps its position when the view is redrawn.
                            currentProgress(sensProgress)
                            progressColor(Color(0xFF4A90D9))
                            trackColor(Color(0xFF333333))
                            thumbColor(Color.WHITE)
                        }
                        // Every progress event restarts detection, so one drag causes a stop and
                        // start for each event it fires.
                        event { progressDidChanged { onSensChanged(it) } }
                    }
                    Text {
                        attr {
                            // Threshold and label both come from the last onSensChanged; before
                            // any slider move this shows 15.0 and the initial label.
                            text("阈值: ${formatOneDecimal(threshold)} m/s\u00B2（$sensLabel）")
                            color(Color(0xFFAAAAAA))
                            fontSize(12f)
                            marginTop(10f)
                            textAlignCenter()
                        }
                    }
                }

                // 震动参数
                cardCard(pageW) {
                    sectionTitle("震动参数")
                    sectionDesc("调节滑块后点击测试震动即时预览效果")

                    // The intensity and duration sliders only update stored values; the next shake
                    // or test press uses them.
                    Text { attr { text("强度: $vibeIntensity / 255"); color(Color(0xFFCCCCCC)); fontSize(13f); fontWeightBold(); marginBottom(6f) } }
                    Slider {
                        attr { width(contentW); height(36f); currentProgress(vibeIntenProg); progressColor(Color(0xFFE88D2E)); trackColor(Color(0xFF333333)); thumbColor(Color.WHITE) }
                        event { progressDidChanged { onIntensityChanged(it) } }
                    }

                    Text { attr { text("时长: $vibeDurationMs ms"); color(Color(0xFFCCCCCC)); fontSize(13f); fontWeightBold(); marginTop(20f); marginBottom(6f) } }
                    Slider {
                        attr { width(contentW); height(36f); currentProgress(vibeDurProg); progressColor(Color(0xFF4CAF50)); trackColor(Color(0xFF333333)); thumbColor(Color.WHITE) }
                        event { progressDidChanged { onDurationChanged(it) } }
                    }

                    Text {
                        attr {
                            marginTop(20f)
                            text("测试震动")
                            color(Color.WHITE)
                            fontSize(16f)
                            fontWeightBold()
                            backgroundColor(Color(0xFFE88D2E))
                            borderRadius(8f)
                            textAlignCenter()
                            lineHeight(44f)
                            height(44f)
                            // The button is 32 narrower than the sliders' contentW.
                            width(pageW - 120f)
                        }
                        // Lets the user preview the current vibration settings without shaking the
                        // phone.
                        event { click { testVibrate() } }
                    }
                }
            }
        }
    }
}
