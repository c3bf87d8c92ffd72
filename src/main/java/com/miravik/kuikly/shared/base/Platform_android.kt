package com.miravik.kuikly.shared.base

// Uses the DEBUG flag of the first BuildConfig class that can be read.
fun isNetworkPrettyLogEnabledByDefault(): Boolean {
    // List order sets the priority. A later class is read only when every earlier one is
    // missing or unreadable.
    val iterator = listOf(
        "com.miravik.kuikly.shared.BuildConfig",
        "com.miravik.BuildConfig", "com.tencent.miravik.BuildConfig"
    ).iterator()
    while (iterator.hasNext()) {
        val debugFlag = readDebugFlag(iterator.next())
        if (debugFlag != null) {
            return debugFlag
        }
    }
    // When no class can be read, pretty logging defaults to off.
    return false
}

// Returns null when the class or its DEBUG field cannot be read.
private fun readDebugFlag(className: String): Boolean? {
    // getField finds only public fields, and a null receiver works only for a static
    // field. A non-boolean or non-static DEBUG therefore throws and ends up as null.
    // Catching Throwable also covers errors raised while Class.forName initializes the
    // class.
    val result = runCatching { Class.forName(className).getField("DEBUG").getBoolean(null) }
    return if (!result.isFailure) result.getOrNull() else null
}

fun isAndroidPlatform(): Boolean {
    return true
}
