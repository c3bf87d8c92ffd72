/*
 * Outcome of a text audit: a shared Success object, or a Failure that carries a message.
 */
package com.miravik.kuikly.shared.pages.redraw

internal sealed class RedrawTextAuditResult {
    object Success : RedrawTextAuditResult()
    data class Failure(val message: String) : RedrawTextAuditResult()
}
