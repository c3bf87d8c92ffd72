package com.tencent.rdelivery.update

import android.os.SystemClock

import com.tencent.rdelivery.net.RDeliveryRequest
import com.tencent.rdelivery.net.RequestManager

/**
 * Hot-reload based updater.
 *
 * @param requestManager Http request manager.
 */
class HotReloadUpdater(requestManager: RequestManager) : AbsUpdater(requestManager) {

    companion object {
        /**
         * Background check duration.
         * 30s.
         */
        const val BACKGROUND_DURATION_THRESHOLD: Long = 1000 * 30
    }

    /**
     * The timestamp of enter background.
     */
    private var enterBackgroundTs: Long = -1

    override fun onNotifyEvent(event: Event) {
        // With the initial -1, a foreground event before any background event never triggers an
        // update.
        if (event == Event.APP_ENTER_FOREGROUND && enterBackgroundTs > 0) {
            // Strictly greater, so exactly 30000 ms away does not update.
            if (calcuAppBackgroundDuration() > BACKGROUND_DURATION_THRESHOLD) {
                // Do update task.
                doUpdate()
            }
        } else if (event == Event.APP_ENTER_BACKGROUND) {
            // Record the time of entering background.
            enterBackgroundTs = SystemClock.elapsedRealtime()
        }
    }

    override fun getRequestSrc(): RDeliveryRequest.RequestSource {
        return RDeliveryRequest.RequestSource.HOT_RELOAD
    }

    /**
     * Calculate app background duration.
     */
    private fun calcuAppBackgroundDuration(): Long {
        // Elapsed realtime keeps running in deep sleep, so time the device sleeps is counted as
        // background time.
        return SystemClock.elapsedRealtime() - enterBackgroundTs
    }

}
