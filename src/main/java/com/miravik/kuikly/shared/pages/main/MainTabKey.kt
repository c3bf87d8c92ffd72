/*
 * Defines the three main tabs with their lookup keys and labels, and resolves a tab from loose
 * strings by trimming and lowercasing them, falling back to CREATION.
 */
package com.miravik.kuikly.shared.pages.main

enum class MainTabKey(
    val key: String,
    val label: String,
) {
    INSPIRATION("inspiration", "灵感"),
    CREATION("creation", "创作"),
    ASSET("asset", "资产");

    companion object {
        fun fromKey(key: String?): MainTabKey {
            return fromKeyOrNull(key) ?: CREATION
        }

        /**
         * Uses the first argument, in order, that names a tab. For example, (null, " Asset",
         * "inspiration") gives ASSET.
         */
        fun fromLaunchParams(
            params: String?,
            initialLaunchParams: String?,
            intent: String?,
        ): MainTabKey {
            return listOf(params, initialLaunchParams, intent)
                .firstNotNullOfOrNull { fromKeyOrNull(it) }
                ?: CREATION
        }

        private fun fromKeyOrNull(key: String?): MainTabKey? {
            val normalized = key?.trim()?.lowercase()
            return entries.firstOrNull {
                // "home" is accepted as an alias for CREATION.
                it.key == normalized || (it == CREATION && normalized == "home")
            }
        }
    }
}
