/*
 * Stores four optional no-argument callbacks for video playback: first frame shown, play error,
 * playing and paused. Each getter and setter pair touches only its own field, so handlers are set
 * and read independently of one another.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;

/**
 * 视频播放状态回调事件。
 */
public final class InspirationVideoViewEvent extends ComposeEvent {

    /**
     * All four fields start null and stay null until their setter runs, so any getter can return
     * null.
     */
    private Function0 onFirstFrameDisplay;
    private Function0 onPlayStateError;
    private Function0 onPlaying;
    private Function0 onPaused;

    public final Function0 getOnFirstFrameDisplay() {
        return onFirstFrameDisplay;
    }

    public final Function0 getOnPlayStateError() {
        return onPlayStateError;
    }

    public final Function0 getOnPlaying() {
        return onPlaying;
    }

    public final Function0 getOnPaused() {
        return onPaused;
    }

    public final void setOnFirstFrameDisplay(Function0 handler) {
        onFirstFrameDisplay = handler;
    }

    public final void setOnPlayStateError(Function0 handler) {
        onPlayStateError = handler;
    }

    public final void setOnPlaying(Function0 handler) {
        onPlaying = handler;
    }

    public final void setOnPaused(Function0 handler) {
        onPaused = handler;
    }
}
