/*
 * Immutable data holder for one item's text, image path, link and integer ordering and visibility
 * fields.
 */
package com.obvodor.core.data.model.entity

data class TestBean(
    val desc: String,
    val id: Int,
    val imagePath: String,
    val isVisible: Int,
    val order: Int,
    val title: String,
    val type: Int,
    val url: String
)
