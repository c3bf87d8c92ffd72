/*
 * Shows a modal confirmation for unfollowing, built with view binding inside onCreate. Cancel, the
 * back key and outside taps only dismiss, while Confirm runs onConfirm first and then dismisses.
 * Every dismissal path, including the one after Confirm, fires the optional onDismiss callback.
 */
package com.miravik.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import com.teldano.R
import com.teldano.databinding.DialogUnfollowCreatorConfirmBinding

class UnfollowCreatorConfirmDialog(
    context: Context,
    private val onConfirm: () -> Unit,
    private val onDismiss: (() -> Unit)? = null,
) : Dialog(context) {
    private lateinit var binding: DialogUnfollowCreatorConfirmBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = DialogUnfollowCreatorConfirmBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The transparent window background lets the layout's own shape show, over a 50% dim of
        // the screen behind.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        window?.setDimAmount(0.5f)

        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setOnDismissListener {
            onDismiss?.invoke()
        }

        binding.tvTitle.setText(R.string.inspiration_unfollow_confirm_title)
        binding.btnCancel.setText(R.string.cancel)
        binding.btnConfirm.setText(R.string.inspiration_unfollow_confirm_action)

        binding.btnCancel.setOnClickListener { dismiss() }
        binding.btnConfirm.setOnClickListener {
            // The callback runs before dismiss, so onDismiss always fires after onConfirm on this
            // path.
            onConfirm()
            dismiss()
        }
    }
}
