/*
 * Wraps arbitrary content together with a status panel (image, message and retry button) that is
 * switched on or off. Children placed inside this view in XML or through addView are redirected
 * into the content container. The panel's look can be set from XML attributes at construction or
 * from the setters later. showContent and showStatus only toggle the panel's visibility and record
 * the state; the content container itself is never hidden here. Retry clicks go through a single
 * stored lambda, which either listener setter replaces.
 */
package com.miravik.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.teldano.R

/**
 * 加载状态视图组件
 * 支持显示内容、错误/空数据状态
 */
class LoadingStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Reported by getCurrentStatus; it only records which show method ran last.
     */
    enum class Status {
        CONTENT,    // 显示内容
        STATUS      // 显示状态（错误/空数据）
    }

    private val flContentContainer: FrameLayout
    private val llStatusContainer: LinearLayout
    private val ivStatusImage: ImageView
    private val tvStatusMessage: TextView
    private val btnRetry: TextView

    private var currentStatus: Status = Status.CONTENT
    /**
     * Only one listener is held, so setting either overload replaces the other. Null makes retry
     * clicks do nothing.
     */
    private var onRetryClickListener: (() -> Unit)? = null

    init {
        // Inflating with attachToRoot true calls addView on this view before flContentContainer is
        // assigned, which is why addView checks for that case.
        LayoutInflater.from(context).inflate(R.layout.view_loading_status, this, true)
        
        flContentContainer = findViewById(R.id.fl_content_container)
        llStatusContainer = findViewById(R.id.ll_status_container)
        ivStatusImage = findViewById(R.id.iv_status_image)
        tvStatusMessage = findViewById(R.id.tv_status_message)
        btnRetry = findViewById(R.id.btn_retry)

        // 设置重试按钮点击事件
        btnRetry.setOnClickListener {
            // Reads the field at click time, so a listener set after construction still takes
            // effect.
            onRetryClickListener?.invoke()
        }

        // 解析自定义属性
        attrs?.let {
            // Attributes are read only when the view comes from XML. When it is built in code,
            // attrs is null and the status views keep the layout's defaults, including the
            // button's visibility.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.LoadingStatusView)
            try {
                // 状态图片
                val imageResId = typedArray.getResourceId(
                    R.styleable.LoadingStatusView_status_image,
                    0
                )
                // A value of 0 means the attribute is absent, so the layout's image is kept.
                if (imageResId != 0) {
                    ivStatusImage.setImageResource(imageResId)
                }

                // 状态文字
                val statusText = typedArray.getString(
                    R.styleable.LoadingStatusView_status_text
                )
                if (!statusText.isNullOrEmpty()) {
                    tvStatusMessage.text = statusText
                }

                // 文字颜色
                val textColor = typedArray.getColor(
                    R.styleable.LoadingStatusView_status_text_color,
                    0
                )
                // A color of 0 is read as unset, so fully transparent black cannot be chosen
                // through this attribute; setStatusMessageColor can still set it.
                if (textColor != 0) {
                    tvStatusMessage.setTextColor(textColor)
                }

                // 文字大小
                val textSize = typedArray.getDimension(
                    R.styleable.LoadingStatusView_status_text_size,
                    0f
                )
                if (textSize > 0) {
                    // getDimension returns pixels while setTextSize(float) expects sp, so dividing
                    // by scaledDensity converts back. For example, 16sp at a scaledDensity of 2.0
                    // is read as 32px, and 32 / 2.0 gives 16 again.
                    tvStatusMessage.setTextSize(
                        textSize / resources.displayMetrics.scaledDensity
                    )
                }

                // 按钮文字
                val buttonText = typedArray.getString(
                    R.styleable.LoadingStatusView_status_button_text
                )
                if (!buttonText.isNullOrEmpty()) {
                    btnRetry.text = buttonText
                }

                // 按钮是否显示
                val buttonVisible = typedArray.getBoolean(
                    R.styleable.LoadingStatusView_status_button_visible,
                    false
                )
                // Without a status_button_visible attribute, the default false hides the button,
                // so XML users must opt in to show it.
                btnRetry.visibility = if (buttonVisible) View.VISIBLE else View.GONE

                // 按钮文字颜色
                val buttonTextColor = typedArray.getColor(
                    R.styleable.LoadingStatusView_status_button_text_color,
                    0
                )
                if (buttonTextColor != 0) {
                    btnRetry.setTextColor(buttonTextColor)
                }

                // 按钮背景
                val buttonBackground = typedArray.getResourceId(
                    R.styleable.LoadingStatusView_status_button_background,
                    0
                )
                if (buttonBackground != 0) {
                    btnRetry.setBackgroundResource(buttonBackground)
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if a lookup throws.
                typedArray.recycle()
            }
        }
    }

    /**
     * 添加视图到内容容器（重写父类方法）
     */
    override fun addView(child: android.view.View?, index: Int, params: android.view.ViewGroup.LayoutParams?) {
        // 如果 flContentContainer 还没初始化，调用父类方法
        if (flContentContainer == null) {
            // Only a child added while the container is unassigned, that is the layout inflated in
            // init, lands directly under this FrameLayout.
            super.addView(child, index, params)
        } else {
            // Later children, such as views nested inside this tag in XML, go into the content
            // container with their index and params unchanged.
            flContentContainer.addView(child, index, params)
        }
    }

    /**
     * 显示内容
     */
    fun showContent() {
        currentStatus = Status.CONTENT
        // Only the status panel is hidden; the content is left as it was.
        llStatusContainer.visibility = View.GONE
    }

    /**
     * 显示状态（错误/空数据）
     */
    fun showStatus() {
        currentStatus = Status.STATUS
        llStatusContainer.visibility = View.VISIBLE
    }

    /**
     * 显示状态（错误/空数据），并设置内容
     */
    fun showStatus(
        @DrawableRes imageRes: Int,
        message: String,
        buttonText: String? = null,
        @DrawableRes bg: Int? = null
    ) {
        // The image and message are always overwritten, while a null buttonText keeps the previous
        // button label. bg styles the whole status panel, not the button.
        ivStatusImage.setImageResource(imageRes)
        tvStatusMessage.text = message
        buttonText?.let { btnRetry.text = it }
        bg?.let { llStatusContainer.setBackgroundResource(it) }
        // Applies the new content before the panel becomes visible.
        showStatus()
    }

    /**
     * 设置状态图片
     */
    fun setStatusImage(@DrawableRes resId: Int) {
        ivStatusImage.setImageResource(resId)
    }

    /**
     * 设置状态文字
     */
    fun setStatusMessage(message: String) {
        tvStatusMessage.text = message
    }

    /**
     * 设置状态文字
     */
    fun setStatusMessage(@StringRes resId: Int) {
        tvStatusMessage.setText(resId)
    }

    /**
     * 设置状态文字颜色
     */
    fun setStatusMessageColor(color: Int) {
        tvStatusMessage.setTextColor(color)
    }

    /**
     * 设置按钮文字
     */
    fun setButtonText(text: String) {
        btnRetry.text = text
    }

    /**
     * 设置按钮文字
     */
    fun setButtonText(@StringRes resId: Int) {
        btnRetry.setText(resId)
    }

    /**
     * 设置按钮显示/隐藏
     */
    fun setButtonVisible(visible: Boolean) {
        btnRetry.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * 设置按钮文字颜色
     */
    fun setButtonTextColor(color: Int) {
        btnRetry.setTextColor(color)
    }

    /**
     * 设置按钮背景
     */
    fun setButtonBackground(@DrawableRes resId: Int) {
        btnRetry.setBackgroundResource(resId)
    }

    /**
     * 设置重试按钮点击监听
     */
    fun setOnRetryClickListener(listener: (() -> Unit)?) {
        onRetryClickListener = listener
    }

    /**
     * 设置重试按钮点击监听（Java 兼容方法）
     */
    fun setOnRetryClickListener(listener: OnRetryClickListener?) {
        // Wraps the interface in a lambda so both overloads share onRetryClickListener; null
        // clears it.
        onRetryClickListener = listener?.let { { listener.onRetryClick() } }
    }

    /**
     * 获取当前状态
     */
    fun getCurrentStatus(): Status = currentStatus

    /**
     * 重试点击接口（用于 Java 兼容）
     */
    interface OnRetryClickListener {
        fun onRetryClick()
    }
}
