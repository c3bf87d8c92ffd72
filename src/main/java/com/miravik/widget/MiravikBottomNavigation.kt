/*
 * Runs a three-tab bottom bar in which each tab is a container view holding an icon and a label. A
 * click on a container passes that container's id to setSelectedItemId. That method first clears
 * all three tabs, then marks the matching icon, label and container as selected and gives the
 * label the medium sans-serif typeface. The asset tab responds to clicks only while
 * LoginUtils.isLoggedIn() returns true.
 */
package com.miravik.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.miravik.R
import com.miravik.utils.LoginUtils

class MiravikBottomNavigation(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Lookups are lazy so they run after the inflate in init; reading one earlier would cache the
     * first findViewById result for good.
     */
    private val rlInspiration by lazy { findViewById<View>(R.id.rl_inspiration) }
    private val rlCreate by lazy { findViewById<View>(R.id.rl_create) }
    private val rlAsset by lazy { findViewById<View>(R.id.rl_asset) }

    private val ivInspiration by lazy { findViewById<AppCompatImageView>(R.id.iv_inspiration) }
    private val ivCreate by lazy { findViewById<AppCompatImageView>(R.id.iv_create) }
    private val ivAsset by lazy { findViewById<AppCompatImageView>(R.id.iv_asset) }

    private val tvInspiration by lazy { findViewById<AppCompatTextView>(R.id.tv_inspiration) }
    private val tvCreate by lazy { findViewById<AppCompatTextView>(R.id.tv_create) }
    private val tvAsset by lazy { findViewById<AppCompatTextView>(R.id.tv_asset) }

    // The listener is not kept; reading it always gives null.
    var onItemSelectedListener: OnItemSelectedListener?
        get() = null
        set(value) {}

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_muse_navigation, this, true)
        rlInspiration.setOnClickListener { setSelectedItemId(it.id) }
        rlCreate.setOnClickListener { setSelectedItemId(it.id) }
        // This login check guards only clicks; a direct setSelectedItemId(R.id.rl_asset) still
        // selects the asset tab.
        rlAsset.setOnClickListener { if (LoginUtils.isLoggedIn()) setSelectedItemId(it.id) }
    }

    /**
     * For example, setSelectedItemId(R.id.rl_create) clears all tabs and then selects ivCreate,
     * tvCreate and rlCreate; an id matching no tab leaves every tab cleared.
     */
    fun setSelectedItemId(id: Int) {
        clearSelection()
        if (id == R.id.rl_inspiration) {
            setSelected(ivInspiration, tvInspiration, rlInspiration)
        } else if (id == R.id.rl_create) {
            setSelected(ivCreate, tvCreate, rlCreate)
        } else if (id == R.id.rl_asset) {
            setSelected(ivAsset, tvAsset, rlAsset)
        }
    }

    private fun clearSelection() {
        listOf(ivInspiration, ivCreate, ivAsset).forEach { it.isSelected = false }
        listOf(rlInspiration, rlCreate, rlAsset).forEach { it.isSelected = false }
        listOf(tvInspiration, tvCreate, tvAsset).forEach {
            it.isSelected = false
            // Unselected labels go back to regular sans-serif, undoing the medium typeface that
            // setSelected applies.
            it.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
    }

    private fun setSelected(view: AppCompatImageView, tv: AppCompatTextView, rl: View) {
        view.isSelected = true
        tv.isSelected = true
        rl.isSelected = true
        tv.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * It declares no methods, so it serves only as the type of onItemSelectedListener.
     */
    interface OnItemSelectedListener
}
