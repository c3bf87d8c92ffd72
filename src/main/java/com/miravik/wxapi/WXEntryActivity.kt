/*
 * Receives WeChat SDK callbacks after a share or login returns to the app. Both onCreate and
 * onNewIntent pass the launching intent to the application-wide API object, and that object calls
 * back onReq or onResp on this activity. Each callback ends by calling finish, so the activity
 * only lives long enough to handle one result. Responses are sorted by error code: only share
 * responses show a toast, while login and other responses are only logged.
 */
package com.miravik.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.miravik.MainApplication
import com.hjq.toast.Toaster
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调入口（Activity）
 *
 * 接收微信分享/登录完成后的回调结果。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "[wxapi] WXEntryActivity onCreate")
        MainApplication.getWxApi().handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "[wxapi] WXEntryActivity onNewIntent")
        // Replacing the stored intent makes later getIntent calls return this new callback intent
        // instead of the one the activity was created with.
        setIntent(intent)
        MainApplication.getWxApi().handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "[wxapi] onReq: type=${req?.type}")
        // The only branch is else, so every request type, null included, is just logged.
        when (req?.type) {
            else -> {
                Log.d(TAG, "[wxapi] onReq: 未处理的请求类型 ${req?.type}")
            }
        }
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "[wxapi] onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}, type=${resp?.type}")

        // True only for the send-message-to-WeChat command, so a cancelled or failed login shows
        // no toast and is only logged.
        val isShare = resp?.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX

        // A null resp gives a null errCode and falls to the else branch; isShare is then false, so
        // only the error log is written.
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                handleSuccess(resp)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d(TAG, "[wxapi] 用户取消操作")
                if (isShare) Toaster.show("已取消分享")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Log.d(TAG, "[wxapi] 用户拒绝授权")
                if (isShare) Toaster.show("已拒绝分享")
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                Log.d(TAG, "[wxapi] 不支持的操作")
                if (isShare) Toaster.show("当前微信版本不支持该分享")
            }
            else -> {
                Log.e(TAG, "[wxapi] 操作失败: errCode=${resp?.errCode}, errStr=${resp?.errStr}")
                if (isShare) Toaster.show("分享失败")
            }
        }

        finish()
    }

    /**
     * Only logging happens here: a login response logs its state, and any other type logs its type
     * code.
     */
    private fun handleSuccess(resp: BaseResp) {
        when (resp) {
            is SendAuth.Resp -> {
                val state = resp.state
                Log.d(TAG, "[wxapi] 微信登录授权成功: state=$state")
            }
            else -> {
                Log.d(TAG, "[wxapi] 操作成功: type=${resp?.type}")
            }
        }
    }
}
