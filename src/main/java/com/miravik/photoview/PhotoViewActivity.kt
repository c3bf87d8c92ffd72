/*
 * Full-screen image viewer: onCreate reads either a URL list or a single URL from the intent,
 * builds a pager adapter with one fragment per URL and jumps to the requested index. The window
 * draws edge to edge with the system bars hidden, and they are hidden again each time focus
 * returns. An insets listener pushes the back button below the status bar and cutout. The
 * companion start helper only sends a single URL.
 */
package com.miravik.photoview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.miravik.photoview.databinding.ActivityPhotoViewBinding

/**
 * 图片预览页（PhotoView）
 * 支持：全屏显示、返回按钮退出、ViewPager 多图左右滑动。
 * 入参：单图用 EXTRA_IMAGE_URL；多图用 EXTRA_IMAGE_URLS + EXTRA_INITIAL_INDEX。
 */
class PhotoViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhotoViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        enableFullscreen()

        binding.ivBack.setOnClickListener { finish() }

        // The list extra wins; the single-URL extra is used only when the list is missing or
        // empty, and a blank single URL is ignored.
        val urls = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS)?.toMutableList() ?: mutableListOf()
        val singleUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        if (urls.isEmpty() && !singleUrl.isNullOrBlank()) {
            urls.add(singleUrl)
        }
        if (urls.isEmpty()) {
            Toast.makeText(this, "图片地址为空", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Clamped so a bad index cannot point past the pages; for example, index 7 with 3 URLs
        // becomes 2 and -1 becomes 0. urls is non-empty here, so the upper bound is at least 0.
        val initialIndex = intent.getIntExtra(EXTRA_INITIAL_INDEX, 0).coerceIn(0, urls.size - 1)
        binding.viewPager.adapter = PhotoViewPagerAdapter(supportFragmentManager, urls)
        binding.viewPager.setCurrentItem(initialIndex, false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun enableFullscreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
        val lp = binding.ivBack.layoutParams as ViewGroup.MarginLayoutParams
        // Captured once, before the listener, so each insets pass adds the inset to the layout
        // margin and not to a margin that is already enlarged.
        val originalTop = lp.topMargin
        ViewCompat.setOnApplyWindowInsetsListener(binding.ivBack) { v, insets ->
            val top = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
            ).top
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = originalTop + top
            v.layoutParams = params
            insets
        }
        ViewCompat.requestApplyInsets(binding.ivBack)
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, binding.root)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    companion object {
        const val EXTRA_IMAGE_URL = "extra_image_url"
        const val EXTRA_IMAGE_URLS = "extra_image_urls"
        const val EXTRA_INITIAL_INDEX = "extra_initial_index"

        fun start(context: Context, imageUrl: String) {
            context.startActivity(Intent(context, PhotoViewActivity::class.java).apply {
                putExtra(EXTRA_IMAGE_URL, imageUrl)
            })
        }
    }
}
