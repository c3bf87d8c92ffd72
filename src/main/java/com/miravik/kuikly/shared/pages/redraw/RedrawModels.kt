/*
 * Declares a single string constant naming the redraw page.
 */
package com.miravik.kuikly.shared.pages.redraw

const val REDRAW_PAGE = "redraw_page"
