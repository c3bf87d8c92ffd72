/*
 * Groups a list of Data entries under integer task type and subtype.
 */
package com.obvodor.core.data.model.entity

data class ToolTipsBean(
    val data: List<Data>,
    val task_sub_type: Int,
    val task_type: Int
)
