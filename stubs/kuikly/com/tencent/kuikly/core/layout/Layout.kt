// Stand-in for Kuikly (not served by any registry): the flex values and the frame that layout
// events report, written from the project's call sites. There is no layout engine: the values are
// kept as props, and a Frame arrives only when an event is fired with one.
package com.tencent.kuikly.core.layout

enum class FlexAlign { FLEX_START, CENTER, FLEX_END, STRETCH }

enum class FlexJustifyContent { FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN, SPACE_AROUND }

data class Frame(val x: Float, val y: Float, val width: Float, val height: Float)
