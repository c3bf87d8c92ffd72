package com.miravik

import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.KotlinMethod
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric never destroys a test's activities, so their Kuikly pages would live on into the
 * next test and answer its notifies and network replies there. Each test starts by destroying
 * them, as the closing of their activities would.
 */
class LeftoverPagesPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        PagerManager.livePagers().forEach {
            runCatching { BridgeManager.callKotlinMethod(KotlinMethod.DESTROY_INSTANCE, it.pagerId, null, null, null, null, null) }
        }
    }
}
