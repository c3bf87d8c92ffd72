/*
 * Holds a content Uri and its backing File with value equality: two instances are equal, and hash
 * alike, when both the uri and the file are equal.
 */
package com.miravik.utils

import android.net.Uri
import java.io.File

class CameraImage(
    val uri: Uri,
    val file: File
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraImage) return false
        if (uri != other.uri) return false
        if (file != other.file) return false
        return true
    }

    override fun hashCode(): Int = uri.hashCode() * 31 + file.hashCode()

    override fun toString(): String = "CameraImage(uri=$uri, file=$file)"
}
