// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core

/** The core's entry, implemented by the project's com.tencent.kuikly.core.android.KuiklyCoreEntry. */
interface IKuiklyCoreEntry {
    var delegate: Delegate?

    fun catchException(): Boolean

    fun callKotlinMethod(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?)

    fun triggerRegisterPages()

    interface Delegate {
        fun callNative(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }
}
