/*
 * Single-animation variant of the generating loading screen: init inflates its own layout and
 * binds one Lottie view and two labels. startAnimation and stopAnimation let callers resume or
 * pause the animation directly. After setLifecycleOwner registers this view, the owner's pause,
 * resume and destroy events do the same, each logged through LogUtil before acting.
 */
package com.miravik.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.teldano.R
import com.obvodor.util.LogUtil
import com.airbnb.lottie.LottieAnimationView

class ResultSonGeneratingLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), LifecycleObserver {

    private val animationView: LottieAnimationView
    private val tvGenerating: TextView
    private val tv_video_generate: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_result_son_generating_loading, this, true)
        animationView = findViewById(R.id.animation_view)
        tvGenerating = findViewById(R.id.tv_generating)
        tv_video_generate = findViewById(R.id.tv_video_generate)
    }

    fun setLoadingText(text: String) {
        tvGenerating.text = text
    }
    fun setVideoLoadingText(text: String) {
        // The video label takes on this container's current visibility, then gets the new text.
        tv_video_generate.visibility = visibility
        tv_video_generate.text = text
    }
    fun startAnimation() {
        // Uses resumeAnimation, so playback continues from the paused frame instead of restarting.
        animationView.resumeAnimation()
    }
    fun stopAnimation() {
        animationView.pauseAnimation()
    }


    fun setLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseAnimation() {
        LogUtil.d("pauseAnimation")
        animationView.pauseAnimation()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumeAnimation() {
        LogUtil.d("resumeAnimation")
        animationView.resumeAnimation()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun releaseAnimations() {
        LogUtil.d("releaseAnimations")
        // Cancelling on destroy stops the animation for good rather than leaving it paused.
        animationView.cancelAnimation()
    }
}
