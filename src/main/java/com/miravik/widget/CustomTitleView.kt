/*
 * Builds a title bar by inflating a layout into this FrameLayout and binding its back icon,
 * centered title and right-side text. Setup runs in a fixed order: view lookup, then status-bar
 * integration, then XML attributes. The status-bar step runs only when the context is an Activity.
 * The attribute step runs only when attrs is non-null. After setup, the public setters change the
 * four bound views directly, and the two nullable lambdas receive clicks from the back icon and
 * the right text.
 */
package com.miravik.widget

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.teldano.R
import com.gyf.immersionbar.ImmersionBar

/**
 * The four lateinit views are assigned in initView, so every setter below needs init to have run
 * first.
 */
class CustomTitleView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    private lateinit var clMain: ConstraintLayout
    private lateinit var ivBack: AppCompatImageView
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvRight: AppCompatTextView

    var onBackClickListener: (() -> Unit)? = null
    var onRightClickListener: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * initView must run first because both later steps touch clMain and the other lateinit views;
     * any other order throws UninitializedPropertyAccessException.
     */
    init {
        initView(context)
        initImmersionBar(context)
        initAttrs(context, attrs)
    }

 
    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.layout_custom_title, this, true)

        clMain = findViewById(R.id.cl_main)
        ivBack = findViewById(R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)
        tvRight = findViewById(R.id.tv_right)
        // The right text starts hidden, so calling setRightText alone does not show it; callers
        // also need setRightTextVisible(true).
        tvRight.visibility = View.GONE

        // The lambda reads the property at click time, so listeners assigned after construction
        // still apply, and a null listener makes the click do nothing.
        ivBack.setOnClickListener { onBackClickListener?.invoke() }
        tvRight.setOnClickListener { onRightClickListener?.invoke() }

    }

    private fun initImmersionBar(context: Context) {
        // Any non-Activity context skips status-bar handling entirely.
        val activity = context as? Activity ?: return
        // clMain is passed to ImmersionBar as the title bar, and statusBarDarkFont(false) asks for
        // light status-bar icons over it.
        ImmersionBar.with(activity)
            .titleBar(clMain)
            .statusBarDarkFont(false)
            .init()
    }
    
    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        // Without attrs none of the defaults below apply, so the views keep whatever the inflated
        // layout gives them.
        if (attrs == null) return
        val array = context.obtainStyledAttributes(attrs, R.styleable.CustomTitleView)
        val backIcon = array.getResourceId(R.styleable.CustomTitleView_backIcon, R.mipmap.ic_close)
        setBackIcon(backIcon)

        val right = array.getString(R.styleable.CustomTitleView_rightText) ?: ""
        if (right.isNotEmpty()) {
            setRightText(right)
        }
        val rightColor = array.getColor(R.styleable.CustomTitleView_rightTextColor, context.getColor(R.color.white_80))
        setRightTextColor(rightColor)
        
        // The right text appears only when showRightText is true and rightText is non-empty, so
        // showRightText=true with no rightText stays hidden.
        val isShowRight = array.getBoolean(R.styleable.CustomTitleView_showRightText, false)
        setRightTextVisible(isShowRight && right.isNotEmpty())
        
        val title = array.getString(R.styleable.CustomTitleView_titleText)
        title?.let { setTitle(it) }
        
        val titleColor = array.getColor(R.styleable.CustomTitleView_titleColor, context.getColor(R.color.white))
        setTitleColor(titleColor)
        
        // The back icon is shown unless showBackIcon is explicitly false.
        val isShowBack = array.getBoolean(R.styleable.CustomTitleView_showBackIcon, true)
        setBackIconVisible(isShowBack)
        
        val titleBarBackgroundColor = array.getColor(
            R.styleable.CustomTitleView_titleBarBackgroundColor,
            ContextCompat.getColor(context, R.color._111111)
        )
        setTitleBarBackgroundColor(titleBarBackgroundColor)
        
        // Recycling comes last because every read above uses the TypedArray.
        array.recycle()
    }

    fun setTitle(@StringRes titleRes: Int) {
        tvTitle.setText(titleRes)
    }

    fun setTitle(title: String) {
        tvTitle.text = title
    }

    fun getTitle(): String {
        return tvTitle.text.toString()
    }

    fun setTitleColor(@ColorInt color: Int) {
        tvTitle.setTextColor(color)
    }

    /**
     * The Kotlin textSize setter calls TextView.setTextSize(float), which treats the value as sp.
     */
    fun setTitleSize(size: Float) {
        tvTitle.textSize = size
    }
    
    fun setTitleBold(isBold: Boolean) {
        // Bold is derived from the current typeface, while turning bold off replaces it with
        // Typeface.DEFAULT and drops any custom font family.
        tvTitle.typeface = if (isBold) tvTitle.typeface?.let { Typeface.create(it, Typeface.BOLD) } else Typeface.DEFAULT
    }
    
    fun setBackIcon(@DrawableRes backIconRes: Int) {
        ivBack.setImageResource(backIconRes)
    }
    
    fun setBackIcon(backIconDrawable: Drawable?) {
        ivBack.setImageDrawable(backIconDrawable)
    }
    
    fun setBackIconVisible(visible: Boolean) {
        ivBack.visibility = if (visible) VISIBLE else GONE
    }
    
    fun setRightText(@StringRes rightTextRes: Int) {
        tvRight.setText(rightTextRes)
    }
    
    fun setRightText(rightText: String) {
        tvRight.text = rightText
    }
    
    fun setRightTextColor(@ColorInt color: Int) {
        tvRight.setTextColor(color)
    }

    fun setRightTextVisible(visible: Boolean) {
        tvRight.visibility = if (visible) VISIBLE else GONE
    }
    
    fun setTitleBarBackgroundColorRes(@ColorRes colorRes: Int) {
        clMain.setBackgroundResource(colorRes)
    }
    
    fun setTitleBarBackgroundColor(@ColorInt color: Int) {
        clMain.setBackgroundColor(color)
    }
    
    fun setTitleBarBackgroundDrawable(drawable: Drawable?) {
        clMain.background = drawable
    }
    
    fun setTitleBarBackgroundResource(@DrawableRes drawableRes: Int) {
        clMain.setBackgroundResource(drawableRes)
    }

    fun getTitleBarBackgroundDrawable(): Drawable? {
        return clMain.background
    }
    
    /**
     * Alpha applies to the whole container, including the title, back icon and right text, not
     * only the background; 0 is transparent and 1 is opaque.
     */
    fun setTitleBarBackgroundAlpha(alpha: Float) {
        clMain.alpha = alpha
    }
}
