/*
 * Forwards each recorded screenshot to ThreadManager as a posted task that also carries this
 * callback.
 */
package com.tencent.bugly.common.replay

import android.graphics.Bitmap
import com.tencent.bugly.common.thread.ThreadManager

class ReplayScreenshotCallback(internal val owner: BuglyReplayManager) :
    ScreenshotRecorderCallback {

    override fun onScreenshotRecorded(bitmap: Bitmap, added: Boolean) {
        ThreadManager.post(OnScreenshotRecordedTask(this, bitmap, added))
    }
}
