/*
 * Classifies main-tab taps. Tapping a different tab switches to it and starts a new tap sequence.
 * Tapping the selected tab again within windowMs of the previous tap returns Activated, and any
 * other repeat returns FirstTap. Each Activated tap moves the window start forward, so a chain of
 * quick taps keeps activating. programmaticSelect and resetTapSequence both clear the sequence.
 */
package com.miravik.kuikly.shared.pages.main

class MainTabTapCoordinator(
    initialTab: MainTabKey = MainTabKey.CREATION,
    private val windowMs: Long = 300L,
) {
    private var selectedTab: MainTabKey = initialTab
    private var lastTapTab: MainTabKey? = null
    private var lastTapTimeMs: Long = Long.MIN_VALUE
    private var tapCount: Int = 0

    fun onTap(
        tab: MainTabKey,
        nowMs: Long,
    ): MainTabTapResult {
        if (tab != selectedTab) {
            selectedTab = tab
            rememberFirstTap(tab, nowMs)
            return MainTabTapResult.Switched(tab)
        }

        val deltaMs = nowMs - lastTapTimeMs
        return when {
            // With the 300 ms default: taps at 1000 and 1250 give a delta of 250, so Activated; a
            // further tap at 1600 gives 350, so FirstTap. A clock that goes backwards gives a
            // negative delta, which also counts as FirstTap.
            lastTapTab == tab && deltaMs in 0..windowMs -> {
                tapCount += 1
                lastTapTimeMs = nowMs
                MainTabTapResult.Activated(tab)
            }
            else -> {
                rememberFirstTap(tab, nowMs)
                MainTabTapResult.FirstTap
            }
        }
    }

    fun programmaticSelect(tab: MainTabKey) {
        selectedTab = tab
        resetTapSequence()
    }

    fun resetTapSequence() {
        lastTapTab = null
        lastTapTimeMs = Long.MIN_VALUE
        tapCount = 0
    }

    private fun rememberFirstTap(
        tab: MainTabKey,
        nowMs: Long,
    ) {
        lastTapTab = tab
        lastTapTimeMs = nowMs
        tapCount = 1
    }
}
