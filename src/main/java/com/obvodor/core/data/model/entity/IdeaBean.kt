/*
 * Immutable value pairing a url with resId and height integers.
 */
package com.obvodor.core.data.model.entity

data class IdeaBean(val url:String,val resId:Int,val height: Int)
