/*
 * Turns a JSON reply into a crop export result and resumes the coroutine waiting for it.
 */
package com.miravik.kuikly.shared.pages.my

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AvatarEditorExportCropCallback(
    private val continuation: Continuation<AvatarCropExportResult>,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        val result = parseAvatarCropExportResult(json)
        // A continuation can be resumed only once, so a second invocation would throw.
        continuation.resume(result)
    }
}
