package com.miravik.kuikly.shared.model

/** PrimaryElement type constants. */
object PrimaryElementType {
    /**
     * Integer type code; this object defines only this one value.
     */
    const val WECHAT_MINI_GAME = 3
}
