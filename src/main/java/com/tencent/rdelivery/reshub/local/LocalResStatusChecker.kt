/*
 * Works out a resource's status without downloading, from its latest local config and the remote
 * RDelivery config for the same id. getStatus picks a case by which configs exist. When both
 * exist, compareLocalAndRDConfig orders them by version. GOOD and LOCAL_ONLY results pass through
 * statusWhenLocalValid, where the validator can turn them into DISABLED or FILE_INVALID.
 */
package com.tencent.rdelivery.reshub.local

import com.tencent.rdelivery.RDelivery
import com.tencent.rdelivery.reshub.ResConfig
import com.tencent.rdelivery.reshub.api.LocalResStatus
import com.tencent.rdelivery.reshub.fetch.toResConfig

/**
 * 本地资源状态检测：不下载，仅组合 LocalResConfigManager（本地配置）与 RDelivery（远程下发）判断 NOT_EXIST / NEED_DOWNLOAD / LOCAL_ONLY / NEED_UPDATE / GOOD / DISABLED / FILE_INVALID（需注入 LocalResValidator 校验）。
 */
internal class LocalResStatusChecker(
    private val localRes: LocalResConfigManager,
    private val rDelivery: RDelivery,
    private val validator: LocalResValidator
) {

    fun getStatus(resId: String): LocalResStatus {
        val localConfig = localRes.getLatestResConfig(resId)
        val data = rDelivery.getRDeliveryDataByKey(resId, null, true)
        val rdConfig = data?.toResConfig()

        return when {
            localConfig == null && rdConfig == null -> LocalResStatus.NOT_EXIST
            localConfig == null -> LocalResStatus.NEED_DOWNLOAD
            // With no remote config the local copy stands alone, but it is still validated.
            rdConfig == null -> statusWhenLocalValid(LocalResStatus.LOCAL_ONLY, localConfig)
            else -> compareLocalAndRDConfig(localConfig, rdConfig)
        }
    }

    private fun compareLocalAndRDConfig(
        localConfig: ResConfig,
        rdConfig: ResConfig
    ): LocalResStatus {
        return when {
            // Equal versions, e.g. 3 and 3, give GOOD only if validation passes.
            localConfig.version == rdConfig.version ->
                statusWhenLocalValid(LocalResStatus.GOOD, localConfig)

            // NEED_UPDATE skips validation. A local version above the remote one, e.g. 5 against
            // 3, falls to LOCAL_ONLY.
            localConfig.version < rdConfig.version ->
                LocalResStatus.NEED_UPDATE

            else ->
                statusWhenLocalValid(LocalResStatus.LOCAL_ONLY, localConfig)
        }
    }

    private fun statusWhenLocalValid(
        status: LocalResStatus,
        localConfig: ResConfig
    ): LocalResStatus {
        return when {
            // The disabled check runs first, so a config that is both disabled and invalid reports
            // DISABLED.
            validator.checkDisabled(localConfig) != null ->
                LocalResStatus.DISABLED

            validator.checkFileInvalid(localConfig) != null ->
                LocalResStatus.FILE_INVALID

            else ->
                status
        }
    }
}
