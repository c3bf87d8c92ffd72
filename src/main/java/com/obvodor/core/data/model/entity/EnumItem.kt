/*
 * One option with code, label and flags; every field has a default, with enable true.
 */
package com.obvodor.core.data.model.entity

data class EnumItem(
    val code: String = "",
    val label: String = "",
    val enable: Boolean = true,
    val desc: String = "",
    val icon: String = "",
    val is_new: Boolean = false,
    val is_default: Boolean = false
)
