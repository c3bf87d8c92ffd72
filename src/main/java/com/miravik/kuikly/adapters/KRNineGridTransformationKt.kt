/*
 * Shortens URLs for logs: the query is dropped and only the last 80 characters are kept.
 */
@file:JvmName("KRNineGridTransformationKt")

package com.miravik.kuikly.adapters

internal fun String.urlLogKey(): String = substringBefore('?').takeLast(80)
