/*
 * Reads content Uris through the ContentResolver to compute file checksums and to find the display
 * name, size and extension. SHA-1 and MD5 share calculateHash, which streams the content in 8 KB
 * chunks into a MessageDigest, and calculateCRC64 streams the same way into its own rolling sum.
 * Name and size lookups query OpenableColumns first, then fall back to the path of a file Uri,
 * then to a default value.
 */
package com.miravik.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

object FileHashUtil {

    @Throws(Exception::class)
    fun calculateSHA1(context: Context, uri: Uri): String {
        return calculateHash(context, uri, "SHA-1")
    }

    @Throws(Exception::class)
    fun calculateMD5(context: Context, uri: Uri): String {
        return calculateHash(context, uri, "MD5")
    }

    @Throws(IOException::class)
    fun calculateCRC64(context: Context, uri: Uri): String {
        // A null stream is rejected before the try block, so that IllegalArgumentException reaches
        // the caller unwrapped; errors while reading are wrapped in a plain Exception, and the
        // stream is closed in finally either way.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法打开文件: $uri")

        try {
            var crc = 0L
            val buffer = ByteArray(8192)
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                for (i in 0 until bytesRead) {
                    val byte = buffer[i].toInt() and 0xFF
                    // A rolling base-31 sum reduced modulo 2^53−1, not a table-driven CRC. For the
                    // bytes 0x41 0x42 it goes from 0 to 65, then to 65×31+66 = 2081. Since crc
                    // stays below 2^53, crc×31 stays below 2^58 and never overflows a Long; the
                    // result is returned in decimal.
                    crc = (crc * 31 + byte) % 9007199254740991L // 2^53 - 1
                }
            }

            return crc.toString()
        } catch (e: Exception) {
            throw Exception("计算文件 CRC64 失败: ${e.message}", e)
        } finally {
            inputStream.close()
        }
    }

    @Throws(Exception::class)
    private fun calculateHash(context: Context, uri: Uri, algorithm: String): String {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法打开文件: $uri")

        try {
            val digest = MessageDigest.getInstance(algorithm)
            val buffer = ByteArray(8192)
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }

            val hashBytes = digest.digest()
            // Each byte becomes two lowercase hex digits, with negative bytes printed as their
            // unsigned value (−1 as ff), which gives 40 characters for SHA-1 and 32 for MD5.
            return hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            throw Exception("计算文件 ${algorithm} 失败: ${e.message}", e)
        } finally {
            inputStream.close()
        }
    }

    fun getFileName(context: Context, uri: Uri): String {
        val fromContentResolver = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && columnIndex >= 0) {
                cursor.getString(columnIndex)
            } else {
                null
            }
        }
        // A null cursor, an empty result, a missing column or a blank name all fall through to the
        // path-based fallbacks.
        if (!fromContentResolver.isNullOrBlank()) {
            return fromContentResolver
        }

        if (uri.scheme == "file") {
            val path = uri.path
            if (!path.isNullOrBlank()) {
                return File(path).name
            }
        }

        // For other schemes the last path segment is used, or unknown when it is missing or blank.
        return uri.lastPathSegment?.takeIf { it.isNotBlank() } ?: "unknown"
    }

    fun getFileSize(context: Context, uri: Uri): Long {
        val fromContentResolver = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst() && columnIndex >= 0) {
                // Negative sizes count as unknown; if no size is found by any route, the method
                // returns -1.
                cursor.getLong(columnIndex).takeIf { it >= 0 }
            } else {
                null
            }
        }
        if (fromContentResolver != null) {
            return fromContentResolver
        }

        if (uri.scheme == "file") {
            val path = uri.path
            if (!path.isNullOrBlank()) {
                val file = File(path)
                if (file.exists()) {
                    return file.length()
                }
            }
        }

        return -1L
    }

    fun getFileType(fileName: String): String {
        val lastDotIndex = fileName.lastIndexOf('.')
        // A dot at index 0 or at the end yields unknown, so .gitignore and photo. have no type,
        // while Photo.JPG gives jpg.
        return if (lastDotIndex > 0 && lastDotIndex < fileName.length - 1) {
            fileName.substring(lastDotIndex + 1).lowercase(Locale.ROOT)
        } else {
            "unknown"
        }
    }
}
