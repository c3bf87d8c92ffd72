package com.miravik.kuikly.shared.pages.inspiration

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.ActivitySection
import com.miravik.kuikly.shared.components.inspiration.inspirationList.InspirationTabPager
import com.miravik.kuikly.shared.model.ActivitySection
import com.miravik.kuikly.shared.repository.ActivityConfigRepository
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View

class InspirationListPage : BasePager() {
    /**
     * Lazy, so the client is built from this pager on first use in created(), not at construction.
     */
    private val activityConfigRepository by lazy {
        ActivityConfigRepository(createApiClient())
    }

    private var activitySectionOne: ActivitySection? by observable(ObservableThreadSafetyMode.NONE, null)
    private var activitySectionTwo: ActivitySection? by observable(ObservableThreadSafetyMode.NONE, null)
    private var isLoading: Boolean by observable(ObservableThreadSafetyMode.NONE, true)
    private var errorMessage: String? by observable(ObservableThreadSafetyMode.NONE, null)

    override fun created() {
        super.created()
        fetchActivities()
    }

    private fun fetchActivities() {
        // The previous error is reset before each request so it is not shown while loading.
        isLoading = true
        errorMessage = null

        println("[InspirationListPage] 开始获取活动配置数据")

        // The callback replaces both sections and the error together, so a failed result can clear
        // sections left from an earlier load.
        activityConfigRepository.getActivitySections { result ->
            activitySectionOne = result.sectionOne
            activitySectionTwo = result.sectionTwo
            errorMessage = result.errorMessage
            isLoading = false
            println("[InspirationListPage] 获取活动配置数据完成")
        }
    }

    private fun renderInspirationTopView(module: BridgeModule): ViewBuilder {
        return {
            // Keyed on both sections, so the top view rebuilds when either one arrives or changes.
            vbind({ Pair(activitySectionOne, activitySectionTwo) }) {
                // Null sections are dropped before numbering, so if only the second section exists
                // it is shown as row 1.
                val sections = listOfNotNull(activitySectionOne, activitySectionTwo)
                View {
                    attr {
                        flexDirectionColumn()
                    }
                    sections.forEachIndexed { index, section ->
                        ActivitySection {
                            attr {
                                this.section = section
                                // rows are numbered from 1
                                sectionRow = index + 1
                                bridgeModule = module
                            }
                        }
                    }
                }
            }
        }
    }

    override fun body(): ViewBuilder {
        return {
            attr {
                backgroundColor(Color(0xFF111111))
                flexDirectionColumn()
            }

            // One module instance is shared by the top view and the tab pager.
            val module = pager.acquireModule<BridgeModule>("HRBridgeModule")

            InspirationTabPager(this) {
                attr {
                    flex(1f)
                    contentTopPadding = pager.pageData.statusBarHeight
                    hoverPaddingTop = pager.pageData.statusBarHeight
                    inspirationTopView = renderInspirationTopView(module)
                    showHotAssetsTab = true
                    bridgeModule = module
                }
            }
        }
    }
}
