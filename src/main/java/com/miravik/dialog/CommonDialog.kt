/*
 * Shows a modal dialog with an optional title, an optional message and zero, one or two buttons,
 * all read from an immutable Config. Callers usually go through the companion build function,
 * which runs a lambda against a Builder, turns the builder into a Config and hands it to the
 * constructor. Nothing is inflated or bound until onCreate, which runs the title, message and
 * button setup in turn, then applies the cancel flags. Each button click runs its optional
 * callback first and then dismisses the dialog.
 */
package com.miravik.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.teldano.R
import com.teldano.databinding.DialogCommonBinding

class CommonDialog(context: Context, private val config: Config) : Dialog(context) {
    /**
     * Assigned in onCreate before any setup helper runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DialogCommonBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = DialogCommonBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Clears the default window background so only the inflated root's own drawing is visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        

        // Called after setContentView so the window sizes itself to the dialog content instead of
        // the default dialog width.
        window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        initViews()
        setupCancelable()
    }

    private fun initViews() {
        setupTitle()
        setupMessage()
        setupButtons()
    }

    private fun setupTitle() {
        when {
            // A resource id takes priority over the plain string. A null or blank string such as "
            // " counts as absent and hides the title entirely.
            config.titleResId != null -> {
                binding.tvTitle.setText(config.titleResId)
                binding.tvTitle.visibility = android.view.View.VISIBLE
            }

            !config.title.isNullOrBlank() -> {
                binding.tvTitle.text = config.title
                binding.tvTitle.visibility = android.view.View.VISIBLE
            }

            else -> {
                binding.tvTitle.visibility = android.view.View.GONE
            }
        }
    }

    private fun setupMessage() {
        val maxHeightDp = config.messageMaxHeightDp
        if (maxHeightDp != null) {

            // Converts dp to pixels, adding 0.5 to round to the nearest pixel. For example, 200 dp
            // at density 2.75 gives 550.5, which truncates to 550.
            val heightPx = (maxHeightDp * context.resources.displayMetrics.density + 0.5f).toInt()

            // Cap the message area height once it has been laid out
            binding.svMessage.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    // Removed on the first callback so the cap is checked only once; the layout
                    // pass triggered by changing layoutParams below does not run it again.
                    binding.svMessage.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // Only shrinks the scroll area. A message that is shorter than the cap keeps
                    // its natural height.
                    if (binding.svMessage.height > heightPx) {
                        binding.svMessage.layoutParams = binding.svMessage.layoutParams.apply {
                            height = heightPx
                        }
                    }
                }
            })
        }

        when {
            // Uses the same precedence as the title: a resource id first, then a non-blank string,
            // otherwise the message is hidden.
            config.messageResId != null -> {
                binding.tvMessage.setText(config.messageResId)
                binding.tvMessage.visibility = android.view.View.VISIBLE
            }

            !config.message.isNullOrBlank() -> {
                binding.tvMessage.text = config.message
                binding.tvMessage.visibility = android.view.View.VISIBLE
            }

            else -> {
                binding.tvMessage.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Picks one of four layouts depending on which ButtonConfig objects are present.
     */
    private fun setupButtons() {
        val hasPositive = config.positiveButton != null
        val hasNegative = config.negativeButton != null

        when {
            // 双按钮：左取消，右确定
            hasPositive && hasNegative -> {
                // The non-null assertions cannot fail here because the branch condition has
                // already checked both configs, and Config's fields are read-only.
                setupNegativeButton(config.negativeButton!!)
                setupPositiveButton(config.positiveButton!!)
                binding.btnDisagree.visibility = android.view.View.VISIBLE
                binding.btnAgree.visibility = android.view.View.VISIBLE
                // 设置左右按钮的权重和间距
                binding.btnDisagree.layoutParams = binding.btnDisagree.layoutParams.apply {
                    // Sets width to 0 on both buttons and gives the left one an 8dp end margin,
                    // which separates the two buttons.
                    width = 0
                    (this as? android.view.ViewGroup.MarginLayoutParams)?.marginEnd =
                        context.resources.getDimensionPixelSize(R.dimen.dp_8)
                }
                binding.btnAgree.layoutParams = binding.btnAgree.layoutParams.apply {
                    width = 0
                }
            }
            // 只有确定按钮：占满宽度
            hasPositive && !hasNegative -> {
                setupPositiveButton(config.positiveButton!!)
                binding.btnAgree.visibility = android.view.View.VISIBLE
                binding.btnDisagree.visibility = android.view.View.GONE

                binding.btnAgree.layoutParams = binding.btnAgree.layoutParams.apply {
                    // Resets the width and the end margin explicitly, because the inflated layout
                    // params still hold whatever the XML declared.
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    (this as? android.view.ViewGroup.MarginLayoutParams)?.marginEnd = 0
                }
            }
            !hasPositive && hasNegative -> {
                setupNegativeButton(config.negativeButton!!)
                binding.btnDisagree.visibility = android.view.View.VISIBLE
                binding.btnAgree.visibility = android.view.View.GONE

                binding.btnDisagree.layoutParams = binding.btnDisagree.layoutParams.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    (this as? android.view.ViewGroup.MarginLayoutParams)?.rightMargin = 0
                }
            }
            else -> {
                // With no buttons, the dialog closes only through the cancel flags or a dismiss
                // call made in code.
                binding.btnDisagree.visibility = android.view.View.GONE
                binding.btnAgree.visibility = android.view.View.GONE
            }
        }
    }

    private fun setupPositiveButton(config: ButtonConfig) {
        // textResId overrides text; text is still required but is ignored whenever a resource id
        // is given.
        if (config.textResId != null) {
            binding.btnAgree.setText(config.textResId)
        } else {
            binding.btnAgree.text = config.text
        }

        // The callback runs before dismiss, so it sees the dialog still showing.
        binding.btnAgree.setOnClickListener {
            config.onClick?.invoke()
            dismiss()
        }
    }

    private fun setupNegativeButton(config: ButtonConfig) {
        if (config.textResId != null) {
            binding.btnDisagree.setText(config.textResId)
        } else {
            binding.btnDisagree.text = config.text
        }

        binding.btnDisagree.setOnClickListener {
            config.onClick?.invoke()
            dismiss()
        }
    }

    /**
     * With the Builder defaults (both false), neither the back key nor a touch outside the dialog
     * closes it.
     */
    private fun setupCancelable() {
        setCancelable(config.cancelable)
        setCanceledOnTouchOutside(config.cancelOnTouchOutside)
    }

    /**
     * Holds both the string and the resource-id form of each text; setupTitle and setupMessage
     * prefer the resource id when both are set.
     */
    data class Config(
        val title: String?,
        val titleResId: Int?,
        val message: String?,
        val messageResId: Int?,
        val positiveButton: ButtonConfig?,
        val negativeButton: ButtonConfig?,
        val cancelable: Boolean,
        val cancelOnTouchOutside: Boolean,
        val messageMaxHeightDp: Int?
    )

    data class ButtonConfig(
        val text: String,
        val textResId: Int?,
        val onClick: (() -> Unit)?
    )

    /**
     * Mutable accumulator whose setters return this for chaining. By default the dialog is not
     * cancelable and has no buttons.
     */
    class Builder {
        private var title: String? = null
        private var titleResId: Int? = null
        private var message: String? = null
        private var messageResId: Int? = null
        private var positiveButton: ButtonConfig? = null
        private var negativeButton: ButtonConfig? = null
        private var cancelable: Boolean = false
        private var cancelOnTouchOutside: Boolean = false
        private var messageMaxHeightDp: Int? = null

        fun title(title: String): Builder {
            this.title = title
            return this
        }

        fun message(message: String): Builder {
            this.message = message
            return this
        }

        fun positiveButton(
            text: String,
            textResId: Int? = null,
            onClick: (() -> Unit)? = null
        ): Builder {
            // Calling this again replaces the earlier positive button instead of adding another
            // one.
            this.positiveButton = ButtonConfig(text, textResId, onClick)
            return this
        }

        fun negativeButton(
            text: String,
            textResId: Int? = null,
            onClick: (() -> Unit)? = null
        ): Builder {
            this.negativeButton = ButtonConfig(text, textResId, onClick)
            return this
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun cancelOnTouchOutside(cancelOnTouchOutside: Boolean): Builder {
            this.cancelOnTouchOutside = cancelOnTouchOutside
            return this
        }

        /**
         * Copies the current values into a new Config, so further builder calls do not affect a
         * Config that was already built.
         */
        fun build(): Config {
            return Config(
                title = title,
                titleResId = titleResId,
                message = message,
                messageResId = messageResId,
                positiveButton = positiveButton,
                negativeButton = negativeButton,
                cancelable = cancelable,
                cancelOnTouchOutside = cancelOnTouchOutside,
                messageMaxHeightDp = messageMaxHeightDp
            )
        }
    }

    companion object {
        /**
         * Runs block with the builder as its receiver, e.g. build(ctx) { title("Hi");
         * positiveButton("OK") }. The dialog is returned unshown; the caller's show() triggers
         * onCreate.
         */
        fun build(context: Context, block: Builder.() -> Unit): CommonDialog {
            val builder = Builder()
            builder.block()
            return CommonDialog(context, builder.build())
        }
    }
}
