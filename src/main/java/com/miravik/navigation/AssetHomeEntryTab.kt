/*
 * Defines the two string keys that distinguish the works and assets tabs.
 */
package com.miravik.navigation

object AssetHomeEntryTab {
    const val WORKS = "works"
    const val ASSETS = "assets"
}
