/*
 * Records a screen replay through one shared manager, and only when the replay_report config
 * enables it. start sizes a video from the real screen bounds and builds a ScreenshotRecorder. It
 * then runs a capture loop that repeats on the dump thread. RootViewsSpy reports window roots as
 * they are added or removed; the manager keeps weak references to them under a lock and binds the
 * recorder to the newest one. App foreground and background events resume and pause both the
 * recorder and the loop. Every public entry runs init once first and returns early when replay is
 * disabled.
 */
package com.tencent.bugly.common.replay

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import com.tencent.bugly.common.replay.tool.MainLooperHandler
import com.tencent.bugly.common.replay.tool.gracefullyShutdown
import com.tencent.bugly.common.thread.ThreadManager
import com.tencent.bugly.common.utils.AndroidVersion
import com.tencent.bugly.proguard.CloseableLock
import com.tencent.bugly.proguard.ConfigProvider
import com.tencent.bugly.proguard.ContextUtil
import com.tencent.bugly.proguard.ReplayReportConfig
import com.tencent.rmonitor.common.lifecycle.IActivityStateCallback
import com.tencent.rmonitor.common.lifecycle.LifecycleCallback
import com.tencent.rmonitor.common.logger.Logger
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * Built only through getInstance, so options given to later getInstance calls are ignored once the
 * instance exists.
 */
class BuglyReplayManager private constructor(private val options: BuglyReplayOptions) : Closeable,
    OnRootViewsChangedListener,
    IActivityStateCallback {

    /**
     * Ordered oldest first; the last entry is the root the recorder falls back to when another
     * root goes away.
     */
    private val rootViews = mutableListOf<WeakReference<View>>()
    /**
     * Guards rootViews against concurrent spy callbacks and stop.
     */
    private val rootViewsLock = CloseableLock()
    private var rootViewsSpy: RootViewsSpy? = null

    private var recorderConfig: ScreenshotRecorderConfig? = null

    private val isRecording = AtomicBoolean(false)

    private var recorder: ScreenshotRecorder? = null

    /**
     * Created lazily on first access; close shuts it down.
     */
    private val capturer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor(RecorderExecutorServiceThreadFactory())
    }

    private val mainLooperHandler = MainLooperHandler()

    internal val replayCache = ReplayCache(options)

    /**
     * Both flags are set once by init, so a config change after the first call has no effect on
     * this instance.
     */
    private var initialize = false
    private var enableThisTime = false

    /**
     * On add, the recorder binds to the new root. On removal, it unbinds that root and rebinds to
     * the last remaining one, if that one is still alive and is a different view.
     */
    override fun onRootViewsChanged(root: View, added: Boolean) {
        this.rootViewsLock.acquire().use {
            if (added) {
                rootViews.add(WeakReference(root))
                recorder?.bind(root)
            } else {
                recorder?.unbind(root)
                // Matches by referent, so every entry for this root is dropped; entries whose view
                // was already collected stay in the list.
                rootViews.removeAll {
                    it.get() == root
                }
                // If the last entry's view was collected, nothing is rebound, even when earlier
                // entries are still alive.
                rootViews.lastOrNull()?.get()?.let {
                    if (root != it) {
                        recorder?.bind(it)
                    }
                }
            }
        }
    }

    private fun init() {
        if (initialize) {
            return
        }
        val moduleConfig = ConfigProvider.getInstance().getConfig("replay_report")
        // Any other config type, or a disabled flag, leaves replay off.
        if (moduleConfig is ReplayReportConfig && moduleConfig.isReplayReportEnabled()) {
            enableThisTime = true
        }

        LifecycleCallback.register(this)

        if (rootViewsSpy == null) {
            rootViewsSpy = RootViewsSpy.create()
        }

        initialize = true
    }

    fun start() {
        if (!initialize) {
            init()
        }
        if (!enableThisTime) {
            Logger.w("BuglyReplayManager", "start: not enabled")
            return
        }

        // getAndSet makes repeated start calls no-ops until stop clears the flag.
        if (!isRecording.getAndSet(true)) {
            val applicationContext = ContextUtil.getGlobalContext()

            val windowManager =
                applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // On R and above the current window bounds are used; older versions use the display's
            // real size.
            val screenBounds = if (AndroidVersion.isOverR()) {
                windowManager.currentWindowMetrics.bounds
            } else {
                val displayMetrics = Point()
                windowManager.defaultDisplay.getRealSize(displayMetrics)
                Rect(0, 0, displayMetrics.x, displayMetrics.y)
            }

            // Pixels are converted to dp and then scaled. For example, a height of 2400 px at
            // density 3.0 with sizeScale 0.5 gives 400 before adjustSize.
            val videoHeight =
                ScreenshotRecorderConfig.adjustSize(
                    (screenBounds.height() / applicationContext.resources.displayMetrics.density * options.quality.sizeScale).roundToInt()
                )
            val videoWidth =
                ScreenshotRecorderConfig.adjustSize(
                    (screenBounds.width() / applicationContext.resources.displayMetrics.density * options.quality.sizeScale).roundToInt()
                )

            // Derived from the adjusted video size, so the scale matches the final frame. If 400
            // is kept, scaleY = 400 / 2400 ≈ 0.167.
            val scaleX: Float = videoWidth.toFloat() / screenBounds.width()
            val scaleY: Float = videoHeight.toFloat() / screenBounds.height()

            val frameRate = options.frameRate
            val bitRate = options.quality.bitRate

            recorderConfig = ScreenshotRecorderConfig(
                width = videoWidth,
                height = videoHeight,
                scaleX = scaleX,
                scaleY = scaleY,
                frameRate = frameRate,
                bitRate = bitRate
            )

            // Each start builds a new recorder with its own fresh single-thread executor.
            recorder = ScreenshotRecorder(
                recorderConfig!!,
                options,
                mainLooperHandler,
                Executors.newSingleThreadScheduledExecutor(RecorderExecutorServiceThreadFactory()),
                screenshotRecorderCallback
            )
            // Cancelling first keeps a second loop from being queued; the first capture runs after
            // 100 ms.
            ThreadManager.cancelFromDumpThread(periodicRunnable)
            ThreadManager.runInDumpThread(periodicRunnable, 100)

            // The contains check keeps the listener from being registered twice.
            if (rootViewsSpy?.listeners?.contains(this) == false) {
                rootViewsSpy?.listeners?.add(this)
            }

            // When started in the background, the recorder pauses at once; onForeground resumes it
            // later.
            if (!LifecycleCallback.isCurrentAppOnForeground(ContextUtil.getGlobalContext())) {
                recorder?.pause()
            }
        }
    }

    fun resume() {
        if (!initialize) {
            init()
        }
        if (!enableThisTime) {
            Logger.w("BuglyReplayManager", "resume: not enabled")
            return
        }
        // The capture loop is restarted only while recording, and the cancel before it keeps two
        // loops from running.
        recorder?.resume()
        ThreadManager.cancelFromDumpThread(periodicRunnable)
        if (isRecording.get()) {
            ThreadManager.runInDumpThread(periodicRunnable, 100)
        }
    }

    fun pause() {
        if (!initialize) {
            init()
        }
        if (!enableThisTime) {
            Logger.w("BuglyReplayManager", "pause: not enabled")
            return
        }
        recorder?.pause()
        ThreadManager.cancelFromDumpThread(periodicRunnable)
    }

    fun stop() {
        if (!initialize) {
            init()
        }
        if (!enableThisTime) {
            Logger.w("BuglyReplayManager", "stop: not enabled")
            return
        }
        // Detaching lets a later start re-register and receive the existing roots again.
        rootViewsSpy?.listeners?.remove(this)

        this.rootViewsLock.acquire().use {
            for (i in rootViews) {
                recorder?.unbind(i.get())
            }
            rootViews.clear()
        }

        // Dropping the recorder makes the next start build one from the current screen size.
        recorder?.close()
        recorder = null

        // Cleared only after teardown, so a new start cannot overlap the old recorder.
        isRecording.set(false)
        ThreadManager.cancelFromDumpThread(periodicRunnable)
    }

    override fun close() {
        if (!initialize) {
            init()
        }
        if (!enableThisTime) {
            Logger.w("BuglyReplayManager", "close: not enabled")
            return
        }

        if (rootViewsSpy?.listeners?.contains(this) == true) {
            rootViewsSpy?.listeners?.remove(this)
        }

        stop()

        // The dump-thread loop is cancelled again after the executor is shut down.
        capturer.gracefullyShutdown()
        ThreadManager.cancelFromDumpThread(periodicRunnable)
    }

    /**
     * Both this and periodicRunnable are initialized during construction, before any public method
     * can run.
     */
    private val screenshotRecorderCallback: ScreenshotRecorderCallback =
        ReplayScreenshotCallback(this)

    private val periodicRunnable = object : Runnable {
        override fun run() {
            recorder?.capture()
            // Reschedules itself every 1000 / frameRate ms using integer division: frameRate 10
            // gives 100 ms and frameRate 3 gives 333 ms. Without a config it waits 1000 ms.
            ThreadManager.runInDumpThread(this, 1000L / (recorderConfig?.frameRate ?: 1))
        }
    }

    companion object {
        @Volatile
        private var instance: BuglyReplayManager? = null

        /**
         * Double-checked locking on a volatile field; options are used only when the instance is
         * first created.
         */
        fun getInstance(options: BuglyReplayOptions): BuglyReplayManager {
            return instance ?: synchronized(this) {
                instance ?: BuglyReplayManager(options).also { instance = it }
            }
        }
    }

    /**
     * App-level visibility drives recording: foreground resumes it and background pauses it.
     */
    override fun onForeground() {
        resume()
    }

    override fun onBackground() {
        pause()
    }

    /**
     * Per-activity events are not acted on.
     */
    override fun onCreate(activity: Activity) {
    }

    override fun onStart(activity: Activity) {
    }

    override fun onPause(activity: Activity) {
    }

    override fun onStop(activity: Activity) {
    }

    override fun onResume(activity: Activity) {
    }

    override fun onDestroy(activity: Activity) {
    }

    override fun onPostCreate(activity: Activity) {
    }


    /**
     * Makes daemon threads with numbered names; each start creates a new factory, so numbering
     * restarts at 0.
     */
    private class RecorderExecutorServiceThreadFactory : ThreadFactory {
        private var cnt = 0
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "BuglyWindowRecorder-${cnt++}").also { it.isDaemon = true }
        }
    }
}
