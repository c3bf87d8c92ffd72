/*
 * Defines the three string tags naming the home, idea and asset fragments.
 */
package com.miravik.navigation

object MainActivityFragment {
    const val FRAGMENT_HOME = "home"
    const val FRAGMENT_IDEA = "idea"
    const val FRAGMENT_ASSET = "asset"
}
