/*
 * Keeps the activity list in ActivityMangerExt in step with the app's activities by adding each
 * one when it is created and removing it when it is destroyed. It also logs the activity's class
 * name on create, resume and pause.
 */
package com.obvodor.ext.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obvodor.ext.util.addActivity
import com.obvodor.ext.util.removeActivity
import com.obvodor.util.LogUtil

class KtxActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityPaused(activity: Activity) {
        // The single-argument d logs under the tag LogUtil and also queues the line for the log
        // file.
        LogUtil.d(activity::class.java.simpleName)
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        removeActivity(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        LogUtil.d(activity::class.java.simpleName)
        addActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        LogUtil.d(activity::class.java.simpleName)
    }
}
