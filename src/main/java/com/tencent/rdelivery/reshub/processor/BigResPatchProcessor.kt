/*
 * Fills in the big-resource steps of the AbstractTryPatchProcessor flow: when patch info exists,
 * which diff to use for the local version, that output goes to the unzip directory, how the merge
 * runs, and what to mark once it succeeds.
 */
package com.tencent.rdelivery.reshub.processor

import com.tencent.rdelivery.reshub.ResConfig
import com.tencent.rdelivery.reshub.core.ResLoadRequest
import com.tencent.rdelivery.reshub.findBigResDiffInfo
import com.tencent.rdelivery.reshub.getUnZipResDir
import com.tencent.rdelivery.reshub.model.DiffInfo
import com.tencent.rdelivery.reshub.patch.AbstractTryPatchProcessor
import com.tencent.rdelivery.reshub.patch.BigResPatchMerger
import com.tencent.rdelivery.reshub.report.ErrorInfo

/**
 * 大资源差分包处理器，继承 [AbstractTryPatchProcessor]。
 */
class BigResPatchProcessor : AbstractTryPatchProcessor(
    resourceName = "BigRes",
    needUnZip = true
) {

    override fun hasPatchInfo(remoteConfig: ResConfig): Boolean {
        // Returns false if either the sub-file list or the big-resource diff list is null.
        return remoteConfig.sub_files != null && remoteConfig.bigResDiffInfoList != null
    }

    override fun getSuitableDiffInfo(
        remoteConfig: ResConfig,
        localConfig: ResConfig
    ): DiffInfo? {
        // Only the local version is taken from localConfig; the diff is picked from the remote
        // config by that version.
        return findBigResDiffInfo(remoteConfig, localConfig.version)
    }

    override fun getNewResTargetPath(req: ResLoadRequest): String {
        return req.getUnZipResDir()
    }

    override fun performPatchMerge(
        patchPath: String,
        targetPath: String,
        localConfig: ResConfig,
        remoteConfig: ResConfig
    ): ErrorInfo? {
        // A new merger is created on each call, and its ErrorInfo result is returned unchanged.
        return BigResPatchMerger().mergeNewBigRes(patchPath, targetPath, localConfig, remoteConfig)
    }

    override fun afterPatchSuccess(req: ResLoadRequest) {
        // Flags the request so the big-resource patch counts as checked.
        req.bigResPatchChecked = true
    }

    override fun getPriority(): Int {
        return 500
    }
}
