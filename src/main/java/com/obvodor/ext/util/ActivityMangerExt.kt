/*
 * Holds a process-wide list of live activities in creation order and can close those whose
 * launching intent carries a matching string extra.
 */
package com.obvodor.ext.util

import android.app.Activity
import java.util.LinkedList

private val activityList = LinkedList<Activity>()

fun addActivity(activity: Activity) {
    activityList.add(activity)
}

fun removeActivity(activity: Activity) {
    activityList.remove(activity)
}

/**
 * 关闭界面，序列化时的唯一码
 * @param key 默认 Key
 * @param value 存入的 Key 值
 */
fun finishActivityByPageName(key: String = "pageName", value: String) {
    if (activityList.isNotEmpty()) {
        var index = activityList.size - 1
        // Walks from the end so that removeAt never shifts indices still to be visited; with [A,
        // B, C] where A and C match, index 2 removes C and index 0 removes A.
        while (index >= 0) {
            val activity = activityList[index]
            if (!activity.isFinishing) {
                val pageName = activity.intent?.getStringExtra(key)
                if (pageName != null && pageName == value) {
                    activity.finish()
                    // Dropping the entry here makes the later removeActivity call from
                    // onActivityDestroyed find nothing to remove.
                    activityList.removeAt(index)
                }
            }
            index--
        }
    }
}
