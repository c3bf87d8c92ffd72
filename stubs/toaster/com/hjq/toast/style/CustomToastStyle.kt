// Stand-in for Toaster's CustomToastStyle: a toast view inflated from the given layout, whose text
// goes into its @android:id/message TextView.
package com.hjq.toast.style

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.hjq.toast.config.IToastStyle

class CustomToastStyle(private val layoutId: Int) : IToastStyle<View> {
    override fun createView(context: Context): View = LayoutInflater.from(context).inflate(layoutId, null)
}
