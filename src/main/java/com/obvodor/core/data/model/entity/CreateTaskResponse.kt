/*
 * Carries a single non-null task id string.
 */
package com.obvodor.core.data.model.entity

data class CreateTaskResponse(
    val task_id: String
)
