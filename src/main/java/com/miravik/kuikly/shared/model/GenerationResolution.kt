/*
 * Holds a resolution option's code, label and description, and whether it is the default.
 */
package com.miravik.kuikly.shared.model

data class GenerationResolution(val code: String, val label: String, val description: String, val isDefault: Boolean)
