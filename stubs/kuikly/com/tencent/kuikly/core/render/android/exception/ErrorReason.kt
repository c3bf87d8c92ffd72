// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.exception

/** Where a render exception came from. */
enum class ErrorReason {
    /** Loading the project's core entry. */
    INITIALIZE,

    /** A call into the core (create, update, destroy, notify). */
    CALL_KOTLIN,
}
