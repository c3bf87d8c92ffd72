/*
 * Wraps one optional Resource, which defaults to null when omitted.
 */
package com.obvodor.core.data.model.entity

data class ResultInfo(
    val resource: Resource? = null
)
