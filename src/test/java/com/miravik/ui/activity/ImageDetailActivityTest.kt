/*
 * Builds ImageDetailActivity from extras set by a lambda, then reads the page name and the JSON
 * page data from the intent it started. With fromType 1, the extras asset_id, tab_type and index
 * go to inspiration_detail as assetId, tabType and index. Without fromType, asset_id, taskId,
 * taskSubId and index go to asset_preview as resourceId, taskId, subTaskId and initialIndex, along
 * with source set to native_detail.
 */
package com.miravik.ui.activity

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ImageDetailActivity opens the Kuikly page that its fromType names and closes. */
@RunWith(RobolectricTestRunner::class)
class ImageDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The page name and page data of the page it opened. */
    private fun forward(extras: Intent.() -> Unit): Pair<String?, JSONObject> {
        // Each call applies its lambda to a fresh Intent, so only the extras set in that call are
        // present.
        val controller = Robolectric.buildActivity(ImageDetailActivity::class.java,
            Intent(app, ImageDetailActivity::class.java).apply(extras))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        // The activity must already be finishing once setup returns, so the forwarding happens
        // during its start.
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        // pageName may come back null, but a missing pageData makes !! throw.
        return next.getStringExtra("pageName") to JSONObject(next.getStringExtra("pageData")!!)
    }

    @Test
    fun fromTypeOneOpensTheInspirationDetail_anyOtherTheAssetPreview() {
        val (inspiration, detail) = forward {
            putExtra("fromType", 1); putExtra("asset_id", "a1"); putExtra("tab_type", "hot"); putExtra("index", 3)
        }
        assertEquals("inspiration_detail", inspiration)
        assertEquals("a1", detail.getString("assetId"))
        assertEquals("hot", detail.getString("tabType"))
        assertEquals(3, detail.getInt("index"))

        // No fromType extra is set here, so this exercises the branch for any value other than 1.
        val (preview, data) = forward {
            putExtra("asset_id", "a2"); putExtra("taskId", "t2"); putExtra("taskSubId", "s2"); putExtra("index", 2)
        }
        assertEquals("asset_preview", preview)
        assertEquals("native_detail", data.getString("source"))
        assertEquals("t2", data.getString("taskId"))
        // The extra taskSubId arrives in the page data under the key subTaskId.
        assertEquals("s2", data.getString("subTaskId"))
        assertEquals("a2", data.getString("resourceId"))
        assertEquals(2, data.getInt("initialIndex"))
    }
}
