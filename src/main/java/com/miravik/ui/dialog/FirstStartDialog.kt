/*
 * A consent dialog whose title, agreement text, disagree label, container height and dust-view
 * visibility all come from constructor arguments. After inflation, initViews sizes the container,
 * sets the texts and wires the buttons. It then calls setupClickableText, which must run after the
 * agreement text is set because it reads that text back. Inside that text, the phrases
 * welcome_agreement and welcome_private become clickable spans that fire the matching callbacks.
 * The agree and disagree buttons fire their callback first and then dismiss the dialog.
 * setNotCancelable can be chained before show to block back-press and outside-touch dismissal.
 */
package com.miravik.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.miravik.R
import com.miravik.databinding.DialogFirstStartBinding

/**
 * The Int parameters are resource ids: three string ids and one dimension id for the container
 * height. The callbacks are invoked from button or span clicks.
 */
class FirstStartDialog(
    context: Context,
    private val onAgreeClick: () -> Unit,
    private val onDisagreeClick: () -> Unit,
    private val onUserAgreementClick: () -> Unit,
    private val onPrivacyPolicyClick: () -> Unit,
    private val titleResId: Int,
    private val agreementTextResId: Int,
    private val disagreeTextResId: Int,
    private val dustVisible: Boolean,
    private val containerHeightResId: Int,
) : Dialog(context) {

    private lateinit var binding: DialogFirstStartBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android requires the window feature to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogFirstStartBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A transparent window background leaves only the layout's own drawing visible, and
        // wrap-content stops the window from stretching past the container.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        initViews()
    }

    private fun initViews() {
        // 设置尺寸
        val layoutParams = binding.firstRlMain.layoutParams
        // The width always comes from dp_294, while the height depends on the caller's dimension
        // id, so different flows can reuse the dialog at different heights.
        layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.dp_294)
        layoutParams.height = context.resources.getDimensionPixelSize(containerHeightResId)
        binding.firstRlMain.layoutParams = layoutParams

        // 设置vDust可见性
        binding.vDust.visibility = if (dustVisible) android.view.View.VISIBLE else android.view.View.GONE

        // 设置标题
        binding.firstTitle.setText(titleResId)

        // 设置协议文本
        binding.tvAgreementText.setText(agreementTextResId)

        // 设置不同意按钮文本
        binding.btnDisagree.setText(disagreeTextResId)

        // 设置可点击协议文本
        setupClickableText()

        // 设置按钮点击监听
        binding.btnAgree.setOnClickListener {
            // The callback runs before dismiss, so it still sees the dialog as showing.
            onAgreeClick.invoke()
            dismiss()
        }

        binding.btnDisagree.setOnClickListener {
            onDisagreeClick.invoke()
            dismiss()
        }
    }

    private fun setupClickableText() {
        // This reads the text already set from agreementTextResId. Called earlier, it would place
        // the spans on stale text.
        val fullText = binding.tvAgreementText.text.toString()
        val spannableString = SpannableString(fullText)

        // 定义可点击的文本
        val userAgreementText = context.getString(R.string.welcome_agreement)
        val privacyPolicyText = context.getString(R.string.welcome_private)

        // 查找用户协议文本位置
        val userAgreementStart = fullText.indexOf(userAgreementText)
        // indexOf returns -1 when the phrase is absent, and then no span is added. Only the first
        // occurrence is linked. For example, a phrase of length 4 found at index 5 gets a span
        // covering 5 to 9.
        if (userAgreementStart >= 0) {
            val userAgreementSpan = createClickableSpan {
                onUserAgreementClick.invoke()
            }
            spannableString.setSpan(
                userAgreementSpan,
                userAgreementStart,
                userAgreementStart + userAgreementText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 查找隐私政策文本位置
        val privacyPolicyStart = fullText.indexOf(privacyPolicyText)
        if (privacyPolicyStart >= 0) {
            val privacyPolicySpan = createClickableSpan {
                onPrivacyPolicyClick.invoke()
            }
            spannableString.setSpan(
                privacyPolicySpan,
                privacyPolicyStart,
                privacyPolicyStart + privacyPolicyText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        binding.tvAgreementText.text = spannableString
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        binding.tvAgreementText.movementMethod = LinkMovementMethod.getInstance()
        // 取消点击时的高亮背景
        binding.tvAgreementText.highlightColor = Color.TRANSPARENT
    }

    private fun createClickableSpan(onClick: () -> Unit): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Link text is drawn in a fixed color with no underline.
                ds.color = Color.parseColor("#A5BEE6") // 可点击文本颜色
                ds.isUnderlineText = false
                // 取消点击时的背景高亮
                ds.bgColor = Color.TRANSPARENT
            }
        }
    }

    /**
     * 设置为不可取消
     */
    fun setNotCancelable(): FirstStartDialog {
        // This disables both back-press and outside-touch cancellation, and returns the dialog so
        // the call can be chained.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        return this
    }
}
