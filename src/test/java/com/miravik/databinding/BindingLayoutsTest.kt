/*
 * Inflates every listed view binding, from the app's and the library modules' layouts, through its
 * own generated inflate method. It checks that each public View field the binding exposes was
 * found. It then pins the resource ids and initial visibility of the Kuikly render host layout,
 * and checks that the photo view module resolves to the same R values as the app.
 */
package com.miravik.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.miravik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {

    /**
     * Inflation runs under the app theme so that theme attributes used by the layouts resolve as
     * they do in the app.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Miravik)
    private val inflater = LayoutInflater.from(context)

    /** Runs the binding's own inflate (which binds every view it declares) and returns it. */
    private fun inflate(binding: Class<*>): Any {
        val parent = FrameLayout(context)
        // Bindings for merge-rooted layouts only have inflate(LayoutInflater, ViewGroup), which
        // needs a parent. When that method is absent, the usual three-argument form is called with
        // attachToParent false.
        val merge = binding.methods.find { it.name == "inflate" && it.parameterCount == 2 && it.parameterTypes[1] == ViewGroup::class.java }
        // invoke gets null as its receiver because generated inflate methods are static.
        return merge?.invoke(null, inflater, parent)
            ?: binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, inflater, parent, false)
    }

    @Test
    fun everyBindingBindsItsLayout() {
        val bindings = listOf(
            ActivityDemoListBinding::class.java, ActivityKuiklyRenderBinding::class.java,
            ActivitySplashBinding::class.java, DialogFirstStartBinding::class.java,
            FragmentDemoListBinding::class.java, LayoutMuseNavigationBinding::class.java,
            ViewKuiklyPlayerBinding::class.java,
            com.miravik.photoview.databinding.ActivityPhotoViewBinding::class.java,
            com.obvodor.databinding.ActivityBaseBinding::class.java,
            com.obvodor.databinding.LayoutBaseEmptyBinding::class.java,
            com.obvodor.databinding.LayoutBaseErrorBinding::class.java,
            com.obvodor.databinding.LayoutBaseLoadingBinding::class.java,
            com.obvodor.databinding.ToastErrorBinding::class.java,
            com.obvodor.databinding.ToastInfoBinding::class.java,
            com.obvodor.databinding.ToastSuccessBinding::class.java,
            com.obvodor.databinding.ToastWarnBinding::class.java,
            com.teldano.databinding.DialogCommonBinding::class.java,
            com.teldano.databinding.DialogUnfollowCreatorConfirmBinding::class.java,
            com.teldano.databinding.LayoutCustomTitleBinding::class.java,
            com.teldano.databinding.LayoutFullscreenLoadingBinding::class.java,
            com.teldano.databinding.LayoutSegmentedControlBinding::class.java,
            com.teldano.databinding.ViewGeneratingLoadingBinding::class.java,
            com.teldano.databinding.ViewLoadMoreBinding::class.java,
            com.teldano.databinding.ViewLoadingStatusBinding::class.java,
            com.teldano.databinding.ViewPlaceholderImageBinding::class.java,
            com.teldano.databinding.ViewResultGeneratingLoadingBinding::class.java,
            com.teldano.databinding.ViewResultSonGeneratingLoadingBinding::class.java,
        )
        for (type in bindings) {
            val binding = inflate(type)
            // fields lists only public fields, which is where generated bindings put the views
            // they bind.
            type.fields.filter { View::class.java.isAssignableFrom(it.type) }.forEach {
                // The failure message names the binding and the field that came back null.
                assertNotNull("${type.simpleName}.${it.name}", it.get(binding))
            }
        }

        // the page host: ids keep the numbers of the first commit's R$id; loading shows, error waits
        val binding = ActivityKuiklyRenderBinding.inflate(inflater)
        // Literal numbers are used rather than R lookups, so any renumbering of these ids fails
        // here.
        assertEquals(2131362136, R.id.hr_loading)
        // findViewById with the literal ids must return the very views the binding holds.
        assertEquals(binding.hrLoading, binding.root.findViewById<View>(2131362136))
        assertEquals(binding.hrContainer, binding.root.findViewById<View>(2131362134))
        assertEquals(View.VISIBLE, binding.hrLoading.visibility)
        assertEquals(View.GONE, binding.hrError.visibility)
        // the photo view package shares the one table
        assertEquals(R.id.btn_back, com.miravik.photoview.R.id.btn_back)
        // The layout id is pinned as a literal as well.
        assertEquals(2131558432, com.miravik.photoview.R.layout.activity_photo_view)
    }
}
