/*
 * Displays a generating-in-progress screen with two Lottie animations and two text labels, all
 * inflated and bound in init. The animations are paused, resumed and cancelled as a pair. Once
 * setLifecycleOwner registers this view as an observer, the owner's pause, resume and destroy
 * events drive those methods, while stopAnimation and the text setters are called directly by the
 * host.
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
import com.airbnb.lottie.LottieAnimationView

class ResultGeneratingLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), LifecycleObserver {

    private val animationView: LottieAnimationView
    private val animation_diandian_view: LottieAnimationView
    private val tvGenerating: TextView
    private val tv_video_generate: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_result_generating_loading, this, true)
        animationView = findViewById(R.id.animation_view)
        animation_diandian_view = findViewById(R.id.animation_diandian_view)
        tvGenerating = findViewById(R.id.tv_generating)
        tv_video_generate = findViewById(R.id.tv_video_generate)
    }

    fun setLoadingText(text: String) {
        tvGenerating.text = text
    }
    fun setVideoLoadingText(text: String) {
        // Copies this container's own current visibility onto the video label before setting its
        // text.
        tv_video_generate.visibility = visibility
        tv_video_generate.text = text
    }
    /**
     * Same effect as pauseAnimation; a later resumeAnimation, including one from ON_RESUME,
     * continues both animations from where they stopped.
     */
    fun stopAnimation() {
        animationView.pauseAnimation()
        animation_diandian_view.pauseAnimation()
    }


    fun setLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseAnimation() {
        animationView.pauseAnimation()
        animation_diandian_view.pauseAnimation()
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumeAnimation() {
        animationView.resumeAnimation()
        animation_diandian_view.resumeAnimation()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun releaseAnimations() {
        // Cancelling rather than pausing on destroy stops both animations for good once the owner
        // is gone.
        animationView.cancelAnimation()
        animation_diandian_view.cancelAnimation()
    }
}
