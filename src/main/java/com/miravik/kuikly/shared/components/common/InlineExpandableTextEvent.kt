/*
 * Registers a listener for the expandableChange event and turns whatever parameter the event
 * carries into a single Boolean before calling the handler.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.event.Event
import kotlin.text.toBooleanStrictOrNull
import kotlin.text.toIntOrNull

class InlineExpandableTextEvent : Event() {
    /** 事件参数可能是布尔值、数字或字符串，统一转换为布尔值后回调。 */
    fun onExpandableChange(handler: (Boolean) -> Unit) {
        // Strings are tried as strict true/false first, then as integers where nonzero means true;
        // for example "1" gives true, while "yes" or null give false.
        register("expandableChange") { param ->
            handler(
                when (param) {
                    is Boolean -> param
                    is Number -> param.toInt() != 0
                    else -> param?.toString()?.toBooleanStrictOrNull()
                        ?: param?.toString()?.toIntOrNull()?.let { it != 0 }
                        ?: false
                }
            )
        }
    }
}
