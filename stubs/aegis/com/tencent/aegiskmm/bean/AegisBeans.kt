// Stand-in for Aegis-KMM (Tencent's monitoring SDK, not served by any registry): the SDK types that
// the project's own aegiskmm beans and plugins build on, written from their call sites.
package com.tencent.aegiskmm.bean

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.IPager

/** A report body: subclasses fill [json] in their toJson(). */
abstract class JsonBean {
    protected val json = JSONObject()
}

interface PluginLifeCycle {
    fun install()
    fun unInstall()
    fun ready()
}

/** What a plugin reports through: the instance bound to a pager. */
abstract class CoreApi {
    abstract val pager: IPager

    // The project's log beans are internal to the app module, so these are too.
    internal abstract fun report(log: NormalLog)
    internal abstract fun reportEvent(event: EventLog)
}

enum class AegisLogLevel { NULL, REPORT }

enum class AegisLogType { PV }

/**
 * An instance's settings, in the order the app passes them. The app fills the ones named here;
 * the others it leaves empty or zero.
 */
class AegisConfig(
    val appId: String,
    val appKey: String,
    val uid: String,
    unused4: String,
    unused5: String,
    val aId: String,
    unused7: String,
    val env: String,
    val platform: String,
    unused10: String,
    unused11: String,
    unused12: String,
    unused13: String,
    unused14: String,
    unused15: String,
    unused16: Int,
    unused17: Int,
    unused18: Float,
    unused19: Int,
    val isTest: Boolean,
    val plugins: ArrayList<Plugin>,
    unused22: Boolean,
    val appVersion: String,
    val osVersion: String,
    val productVersion: String,
    val abTags: String,
    val pageLoadStrategy: String,
    val brand: String,
    val model: String,
    val dId: String,
)
