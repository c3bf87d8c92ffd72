/*
 * Holds default appearance settings for a verification-code input made of separate boxes: digit
 * count, box size and spacing, text, border, background and cursor styling.
 */
package com.miravik.kuikly.shared.components

/**
 * As a data class it supports copy, so copy(codeLength = 4) keeps every other default.
 */
data class VciConfig(
    /** 验证码位数 */
    val codeLength: Int = 6,
    /** 输入框尺寸 */
    val boxSize: Float = 44f,
    /** 输入框间距 */
    val boxMargin: Float = 4f,
    /** 文字大小 */
    val textSize: Float = 15f,
    /** 边框颜色（普通状态） */
    val normalBorderColor: Long = 0x1AFFFFFF,
    /** 边框颜色（聚焦状态） */
    val focusedBorderColor: Long = 0x80FFFFFF.toLong(),
    /** 文字颜色 */
    val textColor: Long = 0xCCFFFFFF,
    /** 背景颜色 */
    val bgColor: Long = 0x12FFFFFF,
    /** 聚焦时背景颜色 */
    val focusedBgColor: Long = 0x2BFFFFFF,
    /** 边框宽度（聚焦时） */
    val activeBorderWidth: Float = 1.5f,
    /** 边框宽度（普通状态） */
    val normalBorderWidth: Float = 1f,
    /** 光标颜色 */
    val cursorColor: Long = 0xFFFFFFFF,
    /** 光标粗细 */
    val cursorWidth: Float = 1.5f,
    /** 光标高度占比 */
    val cursorHeightRatio: Float = 0.4f
)
