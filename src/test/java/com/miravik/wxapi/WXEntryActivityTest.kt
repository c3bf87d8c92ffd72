/*
 * Checks how WXEntryActivity reacts to a WeChat response the user cancelled, by calling onResp
 * directly as the SDK would. A cancelled share shows a toast and a cancelled login shows none.
 * Both finish the activity.
 */
package com.miravik.wxapi

import android.widget.TextView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * WXEntryActivity under MainApplication (its WeChat API), given WeChat's answer as the SDK hands it
 * over: onResp with the response.
 */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    /**
     * Reads the text of a plain text toast, or, if the toast carries a custom view, the text of
     * the message TextView inside that view.
     */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun aCancelledShareShowsTheCancelToast_aCancelledLoginNone() {
        val share = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        share.onResp(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals("已取消分享", latestToast())
        assertTrue(share.isFinishing)

        // Cleared so that the share's toast cannot make the login's null check fail.
        ShadowToast.reset()
        val login = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        login.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertNull(latestToast())
        assertTrue(login.isFinishing)
    }
}
