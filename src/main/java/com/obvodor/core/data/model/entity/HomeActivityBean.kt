/*
 * Holds one home activity entry with its text, url and task type codes; payload defaults to null.
 */
package com.obvodor.core.data.model.entity

import androidx.annotation.Keep

@Keep
data class HomeActivityBean(
    val description: String,
    val id: String,
    val name: String,
    val payload: PayloadInfo? = null,
    val task_sub_type: Int,
    val task_type: Int,
    val url: String,
)
