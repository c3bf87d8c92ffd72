/*
 * Holds three optional callbacks for a captcha dialog overlay: a ready signal, a result handler
 * and a dismiss handler, all starting null. The result callback alone is a Function1 taking one
 * argument, whose type is not fixed here, while the other two take no arguments.
 */
package com.miravik.kuikly.shared.components.captcha;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CaptchaDialogOverlayEvent extends ComposeEvent {
    private Function0 onCaptchaReady;
    private Function1 onCaptchaResult;
    private Function0 onDismiss;

    public final Function0 getOnCaptchaReady() {
        return this.onCaptchaReady;
    }

    public final void setOnCaptchaReady(Function0 onCaptchaReady) {
        this.onCaptchaReady = onCaptchaReady;
    }

    public final Function1 getOnCaptchaResult() {
        return this.onCaptchaResult;
    }

    public final void setOnCaptchaResult(Function1 onCaptchaResult) {
        this.onCaptchaResult = onCaptchaResult;
    }

    public final Function0 getOnDismiss() {
        return this.onDismiss;
    }

    public final void setOnDismiss(Function0 onDismiss) {
        this.onDismiss = onDismiss;
    }
}
