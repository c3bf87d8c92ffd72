/*
 * Shows a looping "generating" indicator made of a breathing light that scales and fades and a
 * star that spins and pulses, plus a text label. Construction inflates the layout and looks up the
 * two images and the label. startAnimation builds one AnimatorSet of six infinitely repeating
 * animators. stopAnimation cancels that set and drops it so the next start builds a new one, and
 * detaching from the window also stops it.
 */
package com.miravik.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.teldano.R

/**
 * 生成中加载动画组件
 */
class GeneratingLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val ivBreathingLight: ImageView
    private val ivStar: ImageView
    private val tvGenerating: TextView
    /**
     * Holds a set only between startAnimation and stopAnimation; startAnimation checks it to avoid
     * stacking a second set.
     */
    private var animatorSet: AnimatorSet? = null

    init {
        // attachToRoot is true, so the inflated views become children of this FrameLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_generating_loading, this, true)
        
        ivBreathingLight = findViewById(R.id.iv_breathing_light)
        ivStar = findViewById(R.id.iv_star)
        tvGenerating = findViewById(R.id.tv_generating)
    }

    /**
     * 设置加载提示文字
     */
    fun setLoadingText(text: String) {
        tvGenerating.text = text
    }

    /**
     * 设置加载提示文字（使用字符串资源ID）
     */
    fun setLoadingText(resId: Int) {
        // Takes a string resource ID, not a number to display.
        tvGenerating.setText(resId)
    }

    /**
     * 开始动画
     */
    fun startAnimation() {
        // A second start while running is ignored. Because the animators repeat forever, a started
        // set stays running until cancelled.
        if (animatorSet != null && animatorSet!!.isRunning) {
            return
        }

        // 呼吸灯效果：缩放 + 透明度变化
        val breathingScaleX = ObjectAnimator.ofFloat(ivBreathingLight, "scaleX", 0.8f, 1.2f, 0.8f).apply {
            // The values 0.8→1.2→0.8 bring each 2000 ms repeat back to its starting size, so the
            // loop has no jump. scaleY and alpha (0.4→1.0→0.4) use the same period, so the light
            // grows and brightens together.
            duration = 2000 // 2秒一个周期
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val breathingScaleY = ObjectAnimator.ofFloat(ivBreathingLight, "scaleY", 0.8f, 1.2f, 0.8f).apply {
            duration = 2000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val breathingAlpha = ObjectAnimator.ofFloat(ivBreathingLight, "alpha", 0.4f, 1.0f, 0.4f).apply {
            duration = 2000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // 星光旋转动画（缓慢旋转）
        val starRotation = ObjectAnimator.ofFloat(ivStar, "rotation", 0f, 360f).apply {
            // Linear timing keeps the spin speed constant, and a 0 to 360 degree turn ends where
            // it started, so repeats are seamless.
            duration = 4000 // 4秒旋转一圈
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }

        // 星光缩放动画（脉冲效果）
        val starScaleX = ObjectAnimator.ofFloat(ivStar, "scaleX", 0.9f, 1.1f, 0.9f).apply {
            // The 1500 ms pulse is out of step with the 2000 ms breathing and the 4000 ms spin, so
            // the combined pattern repeats only every 12 seconds, their least common multiple.
            duration = 1500
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val starScaleY = ObjectAnimator.ofFloat(ivStar, "scaleY", 0.9f, 1.1f, 0.9f).apply {
            duration = 1500
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // 组合动画
        animatorSet = AnimatorSet().apply {
            // playTogether starts all six at once; since none of them ends, the set never finishes
            // by itself.
            playTogether(
                breathingScaleX,
                breathingScaleY,
                breathingAlpha,
                starRotation,
                starScaleX,
                starScaleY
            )
            start()
        }
    }

    /**
     * 停止动画
     */
    fun stopAnimation() {
        // cancel leaves the properties at whatever values they had reached. Nulling the field lets
        // the next startAnimation build a new set.
        animatorSet?.cancel()
        animatorSet = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the infinite animators once the view leaves the window.
        stopAnimation()
    }
}
