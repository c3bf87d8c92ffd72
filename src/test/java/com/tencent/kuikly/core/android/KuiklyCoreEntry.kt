// Test-scope stand-in for src/main/java/com/tencent/kuikly/core/android/KuiklyCoreEntry.kt while
// that file is pending (it imports all 23 registered pages): identical to it except that
// triggerRegisterPages registers only the pages that compile so far. Deleted when the main file
// compiles.
package com.tencent.kuikly.core.android

import com.miravik.kuikly.shared.pages.CreateResultPage
import com.miravik.kuikly.shared.pages.GenerationAccountSheetPage
import com.miravik.kuikly.shared.pages.ShakeDemoPage
import com.miravik.kuikly.shared.pages.artwork.ArtworkDetailPage
import com.miravik.kuikly.shared.pages.asset.AssetHomePage
import com.miravik.kuikly.shared.pages.material.MaterialDetailPage
import com.miravik.kuikly.shared.pages.creation.GenerationPage
import com.miravik.kuikly.shared.pages.inspiration.InspirationDetailPage
import com.miravik.kuikly.shared.pages.inspiration.InspirationListPage
import com.miravik.kuikly.shared.pages.material.MaterialPreviewPage
import com.miravik.kuikly.shared.pages.login.PhoneCodeLoginPage
import com.miravik.kuikly.shared.pages.login.PhoneLoginPage
import com.miravik.kuikly.shared.pages.login.PhoneVerifyCodePage
import com.miravik.kuikly.shared.pages.main.MainTabPage
import com.miravik.kuikly.shared.pages.material.NineGridPreviewPage
import com.miravik.kuikly.shared.pages.my.AvatarEditorPage
import com.miravik.kuikly.shared.pages.my.AvaterPreviewPage
import com.miravik.kuikly.shared.pages.profile.ProfileEditPage
import com.miravik.kuikly.shared.pages.profile.ProfileFollowListPage
import com.miravik.kuikly.shared.pages.profile.ProfileTextEditPage
import com.miravik.kuikly.shared.pages.redraw.RedrawPage
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.NativeBridge

class KuiklyCoreEntry : IKuiklyCoreEntry {
    override var delegate: IKuiklyCoreEntry.Delegate? = null

    private var hadRegisterNativeBridge = false

    override fun catchException(): Boolean {
        return BridgeManager.catchException
    }

    override fun callKotlinMethod(
        type: Int,
        key: Any?,
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
        arg4: Any?,
        arg5: Any?
    ) {
        // This setup runs once, on the first call only. The flag is set before the bridge is
        // created, so later calls go straight to dispatch.
        if (!hadRegisterNativeBridge) {
            // Pages are registered before the first call is dispatched below, so that call can
            // already find its page by name.
            triggerRegisterPages()
            hadRegisterNativeBridge = true
            NativeBridge.setContextThread(true)
            val nativeBridge = NativeBridge()
            nativeBridge.delegate = object : NativeBridge.NativeBridgeDelegate {
                override fun callNative(
                    type: Int,
                    key: Any?,
                    arg1: Any?,
                    arg2: Any?,
                    arg3: Any?,
                    arg4: Any?,
                    arg5: Any?
                ): Any? {
                    // The delegate is read on each native call, not captured at setup, so one
                    // assigned later still takes effect. While it is null, native calls return
                    // null.
                    return delegate?.callNative(type, key, arg1, arg2, arg3, arg4, arg5)
                }
            }
            // The first call's key must be a non-null String, or this cast throws before the
            // bridge is registered. Only that first key gets a bridge here; later calls with other
            // keys skip this block.
            BridgeManager.registerNativeBridge(key as String, nativeBridge)
        }

        // Every call reaches this dispatch, including the first one after setup.
        BridgeManager.callKotlinMethod(type, key, arg1, arg2, arg3, arg4, arg5)
    }

    /**
     * Each name maps to a factory, and each lookup builds a new page instance. The strings must
     * match exactly the names used to open pages.
     */
    override fun triggerRegisterPages() {
        val router = BridgeManager
        router.registerPageRouter("creation_generation_page") { GenerationPage() }
        router.registerPageRouter("generation_account_sheet") { GenerationAccountSheetPage() }
        router.registerPageRouter("shake_demo") { ShakeDemoPage() }
        router.registerPageRouter("material_preview") { MaterialPreviewPage() }
        router.registerPageRouter("artwork_detail_page") { ArtworkDetailPage() }
        router.registerPageRouter("material_detail_page") { MaterialDetailPage() }
        router.registerPageRouter("nine_grid_preview") { NineGridPreviewPage() }
        router.registerPageRouter("asset_home") { AssetHomePage() }
        router.registerPageRouter("inspiration_list") { InspirationListPage() }
        router.registerPageRouter("inspiration_detail") { InspirationDetailPage() }
        router.registerPageRouter("avatar_preview") { AvaterPreviewPage() }
        router.registerPageRouter("avatar_editor") { AvatarEditorPage() }
        router.registerPageRouter("profile_edit") { ProfileEditPage() }
        router.registerPageRouter("profile_follow_list") { ProfileFollowListPage() }
        router.registerPageRouter("profile_text_edit") { ProfileTextEditPage() }
        router.registerPageRouter("phone_code_login") { PhoneCodeLoginPage() }
        router.registerPageRouter("phone_login") { PhoneLoginPage() }
        router.registerPageRouter("phone_verify_code") { PhoneVerifyCodePage() }
        router.registerPageRouter("main_tab") { MainTabPage() }
        router.registerPageRouter("creation_result_page") { CreateResultPage() }
        router.registerPageRouter("redraw_page") { RedrawPage() }
    }
}
