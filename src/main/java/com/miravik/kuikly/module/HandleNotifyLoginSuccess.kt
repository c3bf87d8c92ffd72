package com.miravik.kuikly.module

import kotlin.jvm.internal.Ref

/**
 * Ref elements are read at invoke time, so later reassignments by the caller apply.
 */
internal class HandleNotifyLoginSuccess(
    private val module: KRBridgeModule,
    private val userId: Ref.ObjectRef<String>,
    private val userName: Ref.ObjectRef<String>,
    private val accessToken: String?,
    private val avatar: Ref.ObjectRef<String?>,
    private val callback: ((Any?) -> Unit)?
) {
    operator fun invoke() {
        module.completeLoginFlow(
            userId.element,
            userName.element,
            accessToken!!,
            avatar.element
        )
        callback?.invoke(module.actionSuccess("登录成功"))
    }
}
