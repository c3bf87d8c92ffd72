// Stand-in for Kuikly (not served by any registry): an image source in the app's assets. The
// render side's image adapter loads "assets://NAME" from the APK's assets.
package com.tencent.kuikly.core.base.attr

class ImageUri private constructor(private val url: String) {
    @Suppress("UNUSED_PARAMETER")
    fun toUrl(pageName: String): String = url

    override fun toString(): String = url

    companion object {
        /** A file under assets/common/. */
        fun commonAssets(fileName: String): ImageUri = ImageUri("assets://common/$fileName")
    }
}
