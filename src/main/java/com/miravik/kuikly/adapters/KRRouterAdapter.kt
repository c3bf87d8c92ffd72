/*
 * Opens and closes Kuikly render pages as Activities, with an optional transition animation picked
 * by a key carried in the page data. openPage takes the key out of pageData, builds the render
 * intent, stores the key as an intent extra, then plays the matching enter and exit animations.
 * closePage reads that extra back from the finishing Activity, so the page closes with the same
 * animation pair it opened with. An empty or unknown key leaves the system's default transition in
 * place.
 */
package com.miravik.kuikly.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.AnimRes
import com.miravik.R
import com.miravik.kuikly.result.KuiklyPageContract
import com.tencent.kuikly.core.render.android.adapter.IKRRouterAdapter
import org.json.JSONObject

object KRRouterAdapter : IKRRouterAdapter {
    private const val KEY_TRANSITION_ANIMATION = "__transitionAnimation"

    private enum class TransitionAnimation(
        val key: String,
        @AnimRes val enterAnim: Int,
        @AnimRes val exitAnim: Int,
    ) {
        SCALE_UP(
            key = "scale_up",
            enterAnim = R.anim.kuikly_scale_up_enter,
            exitAnim = R.anim.kuikly_scale_up_exit,
        ),
        FADE(
            key = "fade",
            enterAnim = R.anim.kuikly_fade_in,
            exitAnim = R.anim.kuikly_fade_out,
        ),
        ;

        companion object {
            fun fromKey(key: String): TransitionAnimation? =
                entries.firstOrNull { it.key == key }
        }
    }

    override fun openPage(context: Context, pageName: String, pageData: JSONObject, hotReloadIp: String) {
        // optString returns the "" default when the key is absent, and that empty string later
        // means no animation.
        val animKey = pageData.optString(KEY_TRANSITION_ANIMATION, "")
        // Removing the key keeps this routing-only value out of the data handed to the opened
        // page.
        if (pageData.has(KEY_TRANSITION_ANIMATION)) {
            pageData.remove(KEY_TRANSITION_ANIMATION)
        }

        // 动画 key 放进 Intent，关闭页面时取回以播放对应的退出动画
        val intent = KuiklyPageContract.createRenderIntent(context, pageName, pageData)
        if (animKey.isNotEmpty()) {
            intent.putExtra(KEY_TRANSITION_ANIMATION, animKey)
        }
        context.startActivity(intent)
        // overridePendingTransition needs an Activity, so a page opened from any other Context
        // uses the default transition.
        if (context is Activity) {
            applyTransitionAnimation(context, animKey)
        }
    }

    override fun closePage(context: Context) {
        if (context is Activity) {
            // The transition override is applied right after finish, which is when it affects this
            // Activity's closing animation.
            context.finish()
            val animKey = context.intent.getStringExtra(KEY_TRANSITION_ANIMATION).orEmpty()
            applyTransitionAnimation(context, animKey)
        }
    }

    private fun applyTransitionAnimation(activity: Activity, key: String) {
        // Lookup is an exact, case-sensitive match: "fade" gives FADE, while "Fade" or "" returns
        // null and skips the override.
        val animation = TransitionAnimation.fromKey(key) ?: return
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(animation.enterAnim, animation.exitAnim)
    }
}
