/*
 * Fixed sizes, spacing, timer interval, tap threshold and corner radius shared by the hot-play
 * card strip.
 */
@file:JvmName("HotPlaySectionKt")

package com.miravik.kuikly.shared.components.home

internal const val HOME_HOT_ACTIVITY_HEIGHT = 130f

internal const val HOME_HOT_ACTIVITY_ITEM_GAP = 8f

internal const val HOME_HOT_ACTIVITY_AUTO_SCROLL_INTERVAL_MS = 2_000L

internal const val HOME_WATERFALL_HORIZONTAL_PADDING = 16f

internal const val DEMO_TAP_REQUIRED_COUNT = 5

internal const val CORNER_RADIUS = 10f
