/*
 * Builds the footer row for a paged list, showing a loading indicator or an end-of-list row
 * according to the TrailingLoadStateAdapter load state. Each bind sets both views explicitly,
 * because RecyclerView reuses holders and a holder can keep visibility left over from an earlier
 * state.
 */
package com.miravik.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.teldano.databinding.ViewLoadMoreBinding
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter

class CustomLoadMoreAdapter : TrailingLoadStateAdapter<CustomLoadMoreAdapter.CustomVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): CustomVH {
        val viewBinding = ViewLoadMoreBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return CustomVH(viewBinding)
    }

    override fun onBindViewHolder(holder: CustomVH, loadState: LoadState) {
        val layoutParams = holder.itemView.layoutParams
        // In a staggered grid the footer would otherwise take a single column; full span stretches
        // it across every column, and other layout managers are left alone.
        if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            layoutParams.isFullSpan = true
        }
        // Mapping: Loading shows only rlLoading, NotLoading with endOfPaginationReached shows only
        // rlNo, and NotLoading without it, Error and None hide both, so an error leaves a blank
        // footer.
        when (loadState) {
            is LoadState.NotLoading -> {
                if (loadState.endOfPaginationReached) {
                    holder.viewBinding.rlLoading.visibility = View.GONE
                    holder.viewBinding.rlNo.visibility = View.VISIBLE
                } else {
                    holder.viewBinding.rlLoading.visibility = View.GONE
                    holder.viewBinding.rlNo.visibility = View.GONE
                }
            }

            is LoadState.Loading -> {
                holder.viewBinding.rlLoading.visibility = View.VISIBLE
                holder.viewBinding.rlNo.visibility = View.GONE
            }

            is LoadState.Error -> {
                holder.viewBinding.rlLoading.visibility = View.GONE
                holder.viewBinding.rlNo.visibility = View.GONE
            }

            is LoadState.None -> {
                holder.viewBinding.rlLoading.visibility = View.GONE
                holder.viewBinding.rlNo.visibility = View.GONE
            }
        }
    }

    class CustomVH(val viewBinding: ViewLoadMoreBinding) : RecyclerView.ViewHolder(viewBinding.root)
}
