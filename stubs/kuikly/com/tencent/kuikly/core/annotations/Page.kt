// Stand-in for Kuikly (not served by any registry): the page annotation. Nothing reads it: pages
// are registered by name in the project's KuiklyCoreEntry.
package com.tencent.kuikly.core.annotations

@Target(AnnotationTarget.CLASS)
annotation class Page(val name: String)
