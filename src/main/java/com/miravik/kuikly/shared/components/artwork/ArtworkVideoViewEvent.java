/*
 * Holds four optional no-argument callbacks for an artwork video view: first frame shown, play
 * state error, playing, and paused. Each is a plain field with a getter and a setter, and each
 * starts null.
 */
package com.miravik.kuikly.shared.components.artwork;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;

public final class ArtworkVideoViewEvent extends ComposeEvent {

    /**
     * Calling a setter again replaces the stored function rather than adding to it, so only one
     * listener per event is kept.
     */
    private Function0 onFirstFrameDisplay;

    private Function0 onPlayStateError;

    private Function0 onPlaying;

    private Function0 onPaused;

    public final Function0 getOnFirstFrameDisplay() {
        return this.onFirstFrameDisplay;
    }

    public final Function0 getOnPlayStateError() {
        return this.onPlayStateError;
    }

    public final Function0 getOnPlaying() {
        return this.onPlaying;
    }

    public final Function0 getOnPaused() {
        return this.onPaused;
    }

    public final void setOnFirstFrameDisplay(Function0 onFirstFrameDisplay) {
        this.onFirstFrameDisplay = onFirstFrameDisplay;
    }

    public final void setOnPlayStateError(Function0 onPlayStateError) {
        this.onPlayStateError = onPlayStateError;
    }

    public final void setOnPlaying(Function0 onPlaying) {
        this.onPlaying = onPlaying;
    }

    public final void setOnPaused(Function0 onPaused) {
        this.onPaused = onPaused;
    }
}
