/*
 * Supplies a freshly created PhotoViewFragment per URL; with the resume-only-current behaviour,
 * only the visible page is resumed while its neighbours stay started.
 */
package com.miravik.photoview

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * 预览图 ViewPager 适配器，使用 FragmentStatePagerAdapter 以支持多图左右滑动。
 */
class PhotoViewPagerAdapter(
    fragmentManager: FragmentManager,
    private val imageUrls: List<String>
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = imageUrls.size

    override fun getItem(position: Int): Fragment =
        PhotoViewFragment.newInstance(imageUrls[position])
}
