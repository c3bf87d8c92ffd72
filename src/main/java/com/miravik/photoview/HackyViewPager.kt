/*
 * A ViewPager whose touch interception swallows IllegalArgumentException from the base class, so
 * the failure does not crash the app.
 */
package com.miravik.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 拦截触摸事件时吞掉 ViewPager 抛出的 IllegalArgumentException，避免崩溃。
 */
@SuppressLint("ViewConstructor")
class HackyViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Returning false means this pager does not claim the gesture, so its children keep
            // receiving it.
            false
        }
    }
}
