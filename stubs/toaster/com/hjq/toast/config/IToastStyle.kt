// Stand-in for Toaster's IToastStyle (Toaster is served by no registry): makes the view a toast shows.
package com.hjq.toast.config

import android.content.Context
import android.view.View

interface IToastStyle<V : View> {
    fun createView(context: Context): V
}
