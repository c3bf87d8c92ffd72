package com.miravik.kuikly.shared.model

/**
 * A template tag (industry or style) as the ranking template API lists it: its plain name.
 */
typealias TemplateIndustryTag = String
