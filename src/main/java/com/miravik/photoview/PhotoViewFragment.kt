/*
 * One pager page: newInstance puts the URL in the argument bundle, onCreate reads it back, and
 * Glide loads it into the photo view once the view exists. A null or blank URL leaves the view
 * empty.
 */
package com.miravik.photoview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.miravik.photoview.databinding.FragmentPhotoViewBinding
import com.bumptech.glide.Glide

/**
 * 单页 PhotoView 预览 Fragment（用于 ViewPager 左右滑动）。
 */
class PhotoViewFragment : Fragment() {

    private var _binding: FragmentPhotoViewBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    private var imageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUrl = arguments?.getString(ARG_IMAGE_URL)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPhotoViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageUrl?.let { url ->
            if (url.isNotBlank()) {
                Glide.with(binding.photoView).load(url).into(binding.photoView)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment, which can outlive its view inside the state pager adapter,
        // keeps no reference to the destroyed view hierarchy.
        _binding = null
    }

    companion object {
        private const val ARG_IMAGE_URL = "arg_image_url"

        fun newInstance(imageUrl: String): PhotoViewFragment {
            return PhotoViewFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_IMAGE_URL, imageUrl)
                }
            }
        }
    }
}
