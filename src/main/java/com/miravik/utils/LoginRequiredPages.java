/*
 * Holds at most one deferred callback in a static field and runs it on demand through
 * executePending.
 */
package com.miravik.utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 需要强制登录的页面登记表
 * 存储待执行的登录后回调
 */
public final class LoginRequiredPages {

    private static Function0<Unit> pendingAction;

    public static final LoginRequiredPages INSTANCE = new LoginRequiredPages();

    private LoginRequiredPages() {}

    public final void executePending() {
        Function0<Unit> action = pendingAction;
        if (action != null) {
            action.invoke();
            // The action is cleared only after invoke returns, so an action that throws stays
            // pending.
            pendingAction = null;
        }
    }

}
