/*
 * Turns a share click into a WeChat chat share, a WeChat timeline share or a clipboard copy, and
 * gates the share panel on login. Each action method follows the same order: it checks that both
 * ids are non-blank, confirms login, asks the repository for a short link tagged with a channel,
 * and stops with a toast if no link comes back. The two WeChat paths then go through the private
 * helper and report the outcome to InspirationTracker. handleArtworkShareClick only opens the
 * panel, whose buttons later call the action methods.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 分享动作辅助类
 *
 * 职责说明:
 * - 统一处理 微信分享/朋友圈分享/复制链接 的业务流程
 */
object ShareActionHelper {
    /**
     * 创建分享短链并调用微信分享（通过 shortLink）
     */
    suspend fun onShareWechat(
        module: BridgeModule,
        repository: AssetDomainRepository,
        accountId: String,
        assetId: String,
        description: String,
        thumbImage: String,
        loginRequiredMessage: String = "服务器连接失败，请稍后重试",
        logger: ((String) -> Unit)? = null,
    ): Boolean {
        logger?.invoke("shareWechat start assetId=$assetId accountId=$accountId")
        // Blank ids are rejected before the login check and the network call, so the user sees the
        // link-failure toast rather than a login prompt.
        if (accountId.isBlank() || assetId.isBlank()) {
            module.toast("分享链接生成失败")
            return false
        }
        // A false result from ensureLoggedIn ends the flow before any link is requested;
        // loginRequiredMessage is the message handed to it.
        if (!UserInfoHelper.ensureLoggedIn(module, loginRequiredMessage)) return false

        // The forwardMethod tag ("wechat" here, "moments" and "share_link" in the other actions)
        // marks which channel the link was created for.
        val shortLink = repository.createShareLink(
            accountId = accountId,
            assetId = assetId,
            forwardMethod = "wechat",
        )
        // A null or blank link is treated the same way, as a failure, and nothing is reported to
        // the tracker.
        if (shortLink.isNullOrBlank()) {
            logger?.invoke("shareWechat shortLinkEmpty assetId=$assetId accountId=$accountId")
            module.toast("分享链接生成失败")
            return false
        }

        logger?.invoke("shareWechat shortLinkReady shortLink=$shortLink")
        // Scene "session" targets a chat share, while onShareMoment passes "timeline";
        // loginRequiredMessage is reused as the failure fallback text.
        val wechatSuccess = shareToWeChatByShortLink(
            module = module,
            shortLink = shortLink,
            description = description,
            thumbImage = thumbImage,
            scene = "session",
            errorMessage = loginRequiredMessage,
        )
        // Reporting happens after the share returns, for success and failure alike, so the tracker
        // receives the actual result flag.
        InspirationTracker.reportShare(
            bridgeModule = module,
            assetId = assetId,
            scene = "session",
            success = wechatSuccess,
        )
        return wechatSuccess
    }

    /**
     * 创建分享短链并调用朋友圈分享
     */
    suspend fun onShareMoment(
        module: BridgeModule,
        repository: AssetDomainRepository,
        accountId: String,
        assetId: String,
        description: String,
        thumbImage: String,
        loginRequiredMessage: String = "服务器连接失败，请稍后重试",
        logger: ((String) -> Unit)? = null,
    ): Boolean {
        logger?.invoke("shareMoment start assetId=$assetId accountId=$accountId")
        if (accountId.isBlank() || assetId.isBlank()) {
            module.toast("分享链接生成失败")
            return false
        }
        if (!UserInfoHelper.ensureLoggedIn(module, loginRequiredMessage)) return false

        val shortLink = repository.createShareLink(
            accountId = accountId,
            assetId = assetId,
            forwardMethod = "moments",
        )
        if (shortLink.isNullOrBlank()) {
            logger?.invoke("shareMoment shortLinkEmpty assetId=$assetId accountId=$accountId")
            module.toast("分享链接生成失败")
            return false
        }

        logger?.invoke("shareMoment shortLinkReady shortLink=$shortLink")
        // Same path as onShareWechat, differing only in the "moments" link tag and the "timeline"
        // scene.
        val momentSuccess = shareToWeChatByShortLink(
            module = module,
            shortLink = shortLink,
            description = description,
            thumbImage = thumbImage,
            scene = "timeline",
            errorMessage = loginRequiredMessage,
        )
        InspirationTracker.reportShare(
            bridgeModule = module,
            assetId = assetId,
            scene = "timeline",
            success = momentSuccess,
        )
        return momentSuccess
    }

    /**
     * 复制分享链接到剪切板
     */
    suspend fun onCopyLink(
        module: BridgeModule,
        repository: AssetDomainRepository,
        accountId: String,
        assetId: String,
        loginRequiredMessage: String = "服务器连接失败，请稍后重试",
        logger: ((String) -> Unit)? = null,
    ): Boolean {
        logger?.invoke("copyLink start assetId=$assetId accountId=$accountId")
        if (accountId.isBlank() || assetId.isBlank()) {
            module.toast("复制链接失败")
            return false
        }
        if (!UserInfoHelper.ensureLoggedIn(module, loginRequiredMessage)) return false

        val shortLink = repository.createShareLink(
            accountId = accountId,
            assetId = assetId,
            forwardMethod = "share_link",
        )
        if (shortLink.isNullOrBlank()) {
            logger?.invoke("copyLink shortLinkEmpty assetId=$assetId accountId=$accountId")
            module.toast("复制链接失败")
            return false
        }

        logger?.invoke("copyLink success shortLink=$shortLink")
        // The short link is appended to a fixed lead-in sentence, and the whole text is copied;
        // the method returns true without checking a result from the clipboard call.
        module.copyToPasteboard("我在腾讯妙思给你分享了一个创意，快来看看：$shortLink")
        module.toast("已复制分享内容")
        return true
    }

    /**
     * 作品分享按钮：确认登录后打开分享面板，具体分享动作由面板的按钮发起
     */
    suspend fun handleArtworkShareClick(
        bridge: BridgeModule,
        shareDialogShowing: Boolean,
        onToggleShareDialog: (Boolean) -> Unit,
        repository: AssetDomainRepository,
        accountId: String,
        assetId: String,
        onResultMessage: ((String) -> Unit)? = null,
    ) {
        // onResultMessage works as a log hook here; it receives the ids and the current panel
        // state.
        onResultMessage?.invoke("shareClick assetId=$assetId accountId=$accountId showing=$shareDialogShowing")
        // Same id check as the share actions, which need both ids to create the link.
        if (accountId.isBlank() || assetId.isBlank()) {
            bridge.toast("分享链接生成失败")
            return
        }
        // Unlike the action methods, the login message here is fixed and cannot be overridden by
        // the caller.
        if (!UserInfoHelper.ensureLoggedIn(bridge, "服务器连接失败，请稍后重试")) return
        // This only opens the panel, so a click while it is already showing changes nothing.
        if (!shareDialogShowing) onToggleShareDialog(true)
    }

    /**
     * Builds a "webpage" payload for the bridge, and the result comes from handleActionFailure,
     * which is given separate fallbacks for failure and for user cancellation.
     */
    private suspend fun shareToWeChatByShortLink(
        module: BridgeModule,
        shortLink: String,
        description: String,
        thumbImage: String,
        scene: String,
        errorMessage: String,
    ): Boolean {
        val params = JSONObject().apply {
            put("type", "webpage")
            put("url", shortLink)
            put("title", "我在腾讯妙思给你分享了一个创意，快来看看")
            // Example: a description of "   " is blank, so the default sentence is sent instead.
            put("description", description.ifBlank { "我在腾讯妙思给你分享了一个创意" })
            put("thumbImage", thumbImage)
            put("scene", scene)
        }
        val response = module.shareToWeChat(params)
        return UserInfoHelper.handleActionFailure(
            bridge = module,
            actionResult = response,
            failedFallback = errorMessage,
            cancelFallback = "已取消分享",
        )
    }
}
