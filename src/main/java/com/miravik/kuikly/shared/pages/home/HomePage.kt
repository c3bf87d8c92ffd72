package com.miravik.kuikly.shared.pages.home

private const val ASSET_BRAND_LOGO = "home_brand_logo.png"
private const val ASSET_BRAND_LOGO_TEXT = "home_brand_logo_text.png"
private const val ASSET_HERO_CREATE_ICON = "home_hero_create_icon.png"
private const val ASSET_SUB_LOCAL_EDIT_ICON = "home_entry_local_edit_icon.png"
private const val ASSET_SUB_NINE_GRID_ICON = "home_entry_nine_grid_icon.png"
private const val ASSET_SUB_POSTER_ICON = "home_entry_poster_icon.png"
private const val DEMO_TAP_REQUIRED_COUNT = 6
/**
 * Colors are 0xAARRGGBB values held as Long. The top byte is alpha, so FF means fully opaque.
 */
private const val HOME_BACKGROUND = 0xFF111111L
private const val HOME_HERO_BG = 0xFF1A1A1AL
private const val HOME_HERO_CTA_FONT_SIZE = 12f
private const val HOME_HERO_CTA_HEIGHT = 28f
private const val HOME_HERO_CTA_ICON_PADDING = 8f
private const val HOME_HERO_CTA_ICON_SIZE = 14f
private const val HOME_HERO_CTA_RADIUS = 6f
/**
 * Same value as HOME_BACKGROUND, so the button label takes the page's background color.
 */
private const val HOME_HERO_CTA_TEXT = 0xFF111111L
private const val HOME_HERO_CTA_WIDTH = 52f
private const val HOME_HERO_GAP = 8f
private const val HOME_HERO_HEIGHT = 180f
private const val HOME_HERO_INNER_PADDING_BOTTOM = 16f
private const val HOME_HERO_INNER_PADDING_LR = 20f
private const val HOME_HERO_INNER_PADDING_TB = 20f
private const val HOME_HERO_RADIUS = 16f
private const val HOME_HERO_SIDE_PADDING = 20f
private const val HOME_HERO_SUB_FONT_SIZE = 13f
private const val HOME_HERO_TEXT_PRIMARY = 0xFFFFFFFFL
private const val HOME_HERO_TEXT_SUB = 0xFFFFFFFFL
private const val HOME_HERO_TITLE_FONT_SIZE = 22f
private const val HOME_LOGO_SIZE = 40f
private const val HOME_PAGE = "home_page"
private const val HOME_SUB_FONT_SIZE = 13f
private const val HOME_SUB_HEIGHT = 82f
private const val HOME_SUB_ICON_SIZE = 18f
private const val HOME_SUB_INNER_PADDING_V = 16f
private const val HOME_SUB_RADIUS = 16f
/**
 * Alpha 0xCC is 204 of 255, about 80% opacity, so this white is slightly dimmed against the dark
 * background.
 */
private const val HOME_SUB_TEXT = 0xCCFFFFFFL
private const val HOME_TITLE_BAR_SIDE_PADDING = 16f
private const val HOME_TITLE_BAR_TOP_PADDING = 12f
private const val HOME_TITLE_FONT_SIZE = 17f
private const val HOME_TITLE_TEXT = 0xFFFFFFFFL
