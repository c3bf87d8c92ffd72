/*
 * Renders an image-redraw page and hands its state and logic to a lazily built view model, which
 * gets this page both as pager and as host. The view model calls back through the host methods to
 * add or remove a back-press callback that closes the edit overlay, and to focus or blur the edit
 * input through a stored view ref. The body fills the page with one absolute layer. That layer
 * shows the image, markers and edit overlay when a source image exists, or the upload entry
 * otherwise, with bars, a picker sheet, loading overlays and two sheets on top.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.AccountSheetOverlay
import com.miravik.kuikly.shared.components.common.CreationExperienceLimitSheetOverlay
import com.miravik.kuikly.shared.components.loading.LoadingOverlay
import com.tencent.kuikly.core.base.BackPressCallback
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.View

class RedrawPage : BasePager(), RedrawPageHost {

    /**
     * Built on first access, so the page is passed to the view model only once it is first used.
     */
    internal val vm: RedrawPageViewModel by lazy { RedrawPageViewModel(this, this) }
    /**
     * Stays null until setEditInputRef is called, and while it is null, focusEditInput and
     * blurEditInput do nothing.
     */
    private var editInputRef: ViewRef<InputView>? = null

    /**
     * One shared instance, so the contains checks below compare against the same object that was
     * added.
     */
    private val editBackPressCallback = object : BackPressCallback() {
        override fun handleOnBackPressed() {
            vm.closeEditOverlay()
        }
    }

    fun setEditInputRef(editInputRef: ViewRef<InputView>?) {
        this.editInputRef = editInputRef
    }

    override fun created() {
        super.created()
        vm.onCreated()
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        vm.onPageWillDestroy()
    }

    override fun registerEditBackPressInterceptor() {
        // Guard keeps the callback from being added twice, so a single unregister call fully
        // removes it.
        if (!backPressHandler.containsCallback(editBackPressCallback)) {
            backPressHandler.addCallback(editBackPressCallback)
        }
    }

    override fun unregisterEditBackPressInterceptor() {
        // Makes unregistering harmless when the callback was never added or was already removed.
        if (backPressHandler.containsCallback(editBackPressCallback)) {
            backPressHandler.removeCallback(editBackPressCallback)
        }
    }

    override fun focusEditInput(cursorIndex: Int) {
        // A zero-delay timer runs focus and cursor placement later rather than inline, and the ref
        // is read only when the timer fires.
        setTimeout(pagerId, 0) {
            editInputRef?.view?.focus()
            editInputRef?.view?.setCursorIndex(cursorIndex)
        }
    }

    override fun blurEditInput() {
        editInputRef?.view?.blur()
    }

    override fun body(): ViewBuilder {
        return {
            attr {
                flexDirectionColumn()
                backgroundColor(Color(0xFF111111))
            }
            // Runs each time this builder runs, so page metrics are refreshed before any child
            // view is built.
            vm.updatePageMetricsFromPager()

            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    right(0f)
                    bottom(0f)
                    backgroundColor(Color(0xFF111111))
                }

                renderTopBar(this@RedrawPage)

                // The condition is re-read reactively, and exactly one of the image branch or the
                // upload branch is shown.
                vif({ vm.hasSourceImage() }) {
                    renderImageLayer(this@RedrawPage)
                    renderMarkers(this@RedrawPage)
                    renderEditOverlay(this@RedrawPage)
                }
                velse {
                    renderUploadEntry(this@RedrawPage)
                }

                renderBottomBar(this@RedrawPage)
                renderRedrawImagePickerActionSheet(this@RedrawPage)

                // The two overlays use separate flags, so both can be visible at once.
                LoadingOverlay(
                    isVisible = { vm.isEditAuditLoading },
                    message = "\u5185\u5bb9\u5ba1\u6838\u4e2d..."
                )
                LoadingOverlay(
                    isVisible = { vm.isUploadingRedrawImage },
                    message = "\u56fe\u7247\u5904\u7406\u4e2d..."
                )

                vif({ vm.showCreationExperienceLimitSheet }) {
                    CreationExperienceLimitSheetOverlay {
                        event {
                            onDismiss = {
                                vm.showCreationExperienceLimitSheet = false
                            }
                            // The guide action closes the limit sheet and opens the account sheet
                            // in one step.
                            onGuide = {
                                vm.showCreationExperienceLimitSheet = false
                                vm.showAccountSheet = true
                            }
                        }
                    }
                }

                vif({ vm.showAccountSheet }) {
                    AccountSheetOverlay {
                        // The account sheet receives the view model's bridge.
                        attr { bridgeModule = vm.bridge }
                        event { onDismiss = { vm.showAccountSheet = false } }
                    }
                }
            }
        }
    }
}
