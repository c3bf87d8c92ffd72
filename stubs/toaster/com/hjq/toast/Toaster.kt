// Stand-in for Toaster (com.hjq.toast): shows each text through android.widget.Toast, in the view
// that the style makes, at the gravity set; calls from other threads are posted to the main thread.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.hjq.toast.config.IToastStyle

object Toaster {
    private var application: Application? = null
    private var style: IToastStyle<*>? = null
    private var gravity = Gravity.BOTTOM
    private var xOffset = 0
    private var yOffset = 0
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun setStyle(style: IToastStyle<*>?) {
        this.style = style
    }

    @JvmStatic
    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    @JvmStatic
    fun show(text: CharSequence?) {
        show(ToastParams().apply { this.text = text })
    }

    @JvmStatic
    fun show(params: ToastParams) {
        val app = checkNotNull(application) { "Toaster.init(application) must be called first" }
        val text = params.text
        if (text.isNullOrEmpty()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { show(params) }
            return
        }
        // Every toast is short here, whereas Toaster shows texts longer than 20 characters for the
        // long duration.
        val duration = Toast.LENGTH_SHORT
        val style = params.style ?: style
        val toast = if (style == null) Toast.makeText(app, text, duration) else Toast(app).apply {
            val view = style.createView(app)
            view.findViewById<TextView>(android.R.id.message)?.text = text
            @Suppress("DEPRECATION")
            this.view = view
            this.duration = duration
        }
        toast.setGravity(gravity, xOffset, yOffset)
        toast.show()
    }
}
