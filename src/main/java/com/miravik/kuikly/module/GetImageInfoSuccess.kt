/*
 * Sends measured image dimensions to the optional callback as a successful action result, first as
 * width and second as height.
 */
package com.miravik.kuikly.module

internal class GetImageInfoSuccess(
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule,
    private val imageSize: Pair<Int, Int>
) {
    operator fun invoke() {
        callback?.invoke(
            module.actionSuccess(
                "获取图片尺寸成功",
                mapOf(
                    "width" to imageSize.first.toDouble(),
                    "height" to imageSize.second.toDouble()
                )
            )
        )
    }
}
