package com.miravik.kuikly.shared.pages.asset

/**
 * Builds the children of the asset preview view it is handed; an instance can be passed wherever
 * the DSL takes an init block.
 */
internal interface ViewBuilder<T> : (T) -> Unit
