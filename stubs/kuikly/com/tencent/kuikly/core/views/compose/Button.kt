// Stand-in for Kuikly (not served by any registry): the compose Button (a titled, clickable box),
// written from the project's call sites.
package com.tencent.kuikly.core.views.compose

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.views.TextAttr

class ButtonAttr : ContainerAttr() {
    /** The title's text attrs; its text is kept as this button's "text" prop. */
    fun titleAttr(init: TextAttr.() -> Unit): Attr {
        val title = TextAttr().apply(init)
        return keepProp("text", title.getProp("text"))
    }
}

class ButtonEvent : Event()

class ButtonView : ViewContainer<ButtonAttr, ButtonEvent>() {
    override fun createAttr() = ButtonAttr()
    override fun createEvent() = ButtonEvent()
    override fun viewName() = "KRView"
}

fun ViewContainer<*, *>.Button(init: ButtonView.() -> Unit) = addChild(ButtonView(), init)
