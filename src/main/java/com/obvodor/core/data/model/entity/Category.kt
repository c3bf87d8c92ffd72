/*
 * Pairs a category id with its name, both non-null strings.
 */
package com.obvodor.core.data.model.entity

data class Category(
    val category_id: String,
    val category_name: String
)
