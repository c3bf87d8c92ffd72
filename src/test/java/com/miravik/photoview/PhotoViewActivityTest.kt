/*
 * Opens PhotoViewActivity in Robolectric with an AppCompat theme. One test passes two urls and an
 * initial index of 1, then checks the pager's count, its current item and which url the resumed
 * PhotoViewFragment holds. The other test passes no extras and expects the activity to finish with
 * a toast.
 */
package com.miravik.photoview

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The theme is set on the activity before setup, which drives it through create, start and
     * resume.
     */
    private fun open(intent: Intent): PhotoViewActivity {
        val controller = Robolectric.buildActivity(PhotoViewActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get()
    }

    @Test
    fun twoUrlsShowTwoPages_startingAtTheGivenIndex() {
        val urls = arrayListOf("http://127.0.0.1:1/files/a.png", "http://127.0.0.1:1/files/b.png")
        val activity = open(Intent(app, PhotoViewActivity::class.java)
            .putStringArrayListExtra(PhotoViewActivity.EXTRA_IMAGE_URLS, urls)
            .putExtra(PhotoViewActivity.EXTRA_INITIAL_INDEX, 1))

        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // The shown page is the second image's
        val shown = activity.supportFragmentManager.fragments.filterIsInstance<PhotoViewFragment>().single { it.isResumed }
        assertEquals(urls[1], shown.arguments?.getString("arg_image_url"))
    }

    @Test
    fun noUrlClosesWithAToast() {
        val activity = open(Intent(app, PhotoViewActivity::class.java))
        assertTrue(activity.isFinishing)
        assertEquals("图片地址为空", ShadowToast.getTextOfLatestToast())
    }
}
