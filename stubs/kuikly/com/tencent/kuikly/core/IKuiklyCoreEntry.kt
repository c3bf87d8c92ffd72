// Stand-in for Kuikly (not served by any registry): the entry that the project's own
// com.tencent.kuikly.core.android.KuiklyCoreEntry implements (the render side loads it by class
// name). See nvi/BridgeCalls.kt for the calls that travel through it.
package com.tencent.kuikly.core

interface IKuiklyCoreEntry {
    var delegate: Delegate?

    fun catchException(): Boolean

    fun callKotlinMethod(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?)

    fun triggerRegisterPages()

    interface Delegate {
        fun callNative(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }
}
