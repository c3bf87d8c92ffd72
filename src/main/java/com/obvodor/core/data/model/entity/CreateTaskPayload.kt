/*
 * Bundles payload info with numeric task type and subtype codes.
 */
package com.obvodor.core.data.model.entity

data class CreateTaskPayload(
    val payload_info: PayloadInfo,
    val task_sub_type: Int,
    val task_type: Int
)
