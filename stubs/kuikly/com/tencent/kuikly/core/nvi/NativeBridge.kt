// Stand-in for Kuikly (not served by any registry): a pager's line to the render side. The
// project's KuiklyCoreEntry creates one per render view and registers it with BridgeManager under
// the pager id; core -> render calls (nvi/BridgeCalls.kt NativeMethod) go through its delegate.
package com.tencent.kuikly.core.nvi

class NativeBridge {
    var delegate: NativeBridgeDelegate? = null

    fun callNative(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any? =
        delegate?.callNative(type, key, arg1, arg2, arg3, arg4, arg5)

    interface NativeBridgeDelegate {
        fun callNative(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }

    companion object {
        /** Everything runs on the Android main thread here; the flag is kept only. */
        var isContextThread = false
            private set

        fun setContextThread(isContextThread: Boolean) {
            this.isContextThread = isContextThread
        }
    }
}
