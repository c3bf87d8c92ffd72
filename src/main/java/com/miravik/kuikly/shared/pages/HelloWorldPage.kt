/*
 * Shows a demo page that fetches one fixed asset over the network and displays its image. The
 * first request starts when the page is created, and the button repeats it. requestAssetDetail
 * runs in a coroutine and writes three observable properties: isLoading, statusMessage and
 * cdnImageUrl. body() reads those properties, so each assignment refreshes the status text, the
 * image and the button.
 */
package com.miravik.kuikly.shared.pages

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.coroutines.GlobalScope
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button

class HelloWorldPage : BasePager() {

    /**
     * Built on first use, which happens when created() starts the first request.
     */
    private val apiClient by lazy { createApiClient() }

    /** Kuikly响应式属性，值变更自动触发页面刷新 */
    private var isLoading by observable(false)
    private var statusMessage by observable("点击按钮发起网络请求")

    override fun created() {
        super.created()
        // 页面加载完成后自动请求一次
        requestAssetDetail()
    }

    private fun requestAssetDetail() {
        // Set before the coroutine starts, so a tap that arrives while the request is pending sees
        // the flag and is ignored.
        isLoading = true
        statusMessage = "正在加载图片..."

        GlobalScope.launch {
            try {
                val response = apiClient.getAsync(
                    path = "/api/v1/assets/recommend/get",
                    params = mapOf("asset_id" to "201918382")
                )

                // A null body gives code -1. A non-null body that is not a JSONObject makes this
                // cast throw, and the catch below reports it.
                val responseJson = response.body as JSONObject?
                val code = responseJson?.optInt("code", -1) ?: -1

                // Both the transport flag and the body's code must agree. For example, success
                // true with code 1001 takes the else branch and shows "请求失败(code=1001)" unless
                // response.error has a message.
                if (response.success && code == 0) {
                    // 从 data.cdn_url 取图片地址，并赋值给响应式属性触发刷新
                    val url = responseJson?.optJSONObject("data")?.optString("cdn_url")
                        ?.takeIf { it.isNotEmpty() }
                    // An empty cdn_url was turned into null above, so a missing value and an empty
                    // one both clear the image and show the missing-field message.
                    cdnImageUrl = url
                    statusMessage = if (url != null) "✅ 图片加载成功" else "❌ 接口未返回 cdn_url"
                    println("[HelloWorldPage] 资产详情 cdn_url: $url")
                } else {
                    // A message from response.error takes priority over the code-based text.
                    // cdnImageUrl keeps its previous value on this path.
                    val errMsg = response.error?.message
                        ?: "请求失败(code=$code)"
                    statusMessage = "❌ $errMsg"
                    println("[HelloWorldPage] 资产详情请求失败: $errMsg")
                }
            } catch (e: Exception) {
                // Any exception from the request, the cast or the parsing lands here, and the
                // image shown before stays unchanged.
                statusMessage = "❌ 请求异常\n${e.message}"
                println("[HelloWorldPage] 资产详情请求异常: ${e.message}")
                e.printStackTrace()
            } finally {
                // Runs after success, failure and exception alike, so the button always returns to
                // its idle label and colour.
                isLoading = false
            }
        }
    }

    /**
     * Stays null until a request returns a non-empty cdn_url. While it is null, the Image gets an
     * empty src.
     */
    private var cdnImageUrl by observable<String?>(null)

    override fun body(): ViewContainer<*, *>.() -> Unit {
        return {
            attr {
                backgroundColor(Color.WHITE)
                flexDirectionColumn()
            }

            // ── 导航栏 ──────────────────────────────────────────────
            View {
                attr {
                    // The bar is 44 units taller than the status bar, and this padding keeps its
                    // centred title inside those 44 units.
                    paddingTop(pagerData.statusBarHeight)
                    backgroundColor(Color.WHITE)
                    height(pagerData.statusBarHeight + 44f)
                    allCenter()
                }

                // 标题
                Text {
                    attr {
                        text("Kuikly Demo")
                        color(Color.BLACK)
                        fontSize(17f)
                        fontWeightSemiBold()
                    }
                }

                // 关闭按钮
                Text {
                    attr {
                        // Placed 12 units below the status bar, which puts it inside the 44-unit
                        // bar area.
                        absolutePosition(
                            top = pagerData.statusBarHeight + 12f,
                            left = 12f,
                            right = 12f,
                            bottom = 12f
                        )
                        text("←")
                        fontSize(24f)
                        color(Color.BLACK)
                    }
                    event {
                        click {
                            // Closes this page through the router module, looked up by its
                            // registered name.
                            pager.acquireModule<RouterModule>("KRRouterModule").closePage()
                        }
                    }
                }
            }

            // ── 内容区 ──────────────────────────────────────────────
            View {
                attr {
                    // Fills all the height left below the navigation bar.
                    flex(1f)
                    allCenter()
                    padding(20f)
                }

                // 状态文字（绑定响应式属性，赋值后自动刷新）
                Text {
                    attr {
                        text(statusMessage)
                        fontSize(16f)
                        color(Color.BLACK)
                        marginBottom(20f)
                    }
                }

                // cdn_url 图片
                Image {
                    attr {
                        src(cdnImageUrl ?: "")
                        size(200f, 200f)
                        marginBottom(20f)
                    }
                }

                // 重新请求按钮
                Button {
                    attr {
                        titleAttr {
                            // The label and the background both follow isLoading, so they switch
                            // when a request starts and revert in finally.
                            text(if (isLoading) "请求中..." else "网络Request")
                            color(Color.WHITE)
                            fontSize(16f)
                        }
                        backgroundColor(if (isLoading) Color(0xFFCCCCCC) else Color(0xFF4CAF50))
                        size(200f, 44f)
                        borderRadius(8f)
                    }
                    event {
                        click {
                            // Taps are ignored while a request is running, so a second request
                            // never overlaps the first.
                            if (!isLoading) requestAssetDetail()
                        }
                    }
                }
            }
        }
    }
}
