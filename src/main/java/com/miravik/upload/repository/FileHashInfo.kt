package com.miravik.upload.repository

/**
 * 文件哈希信息
 */
data class FileHashInfo(
    val fileName: String,
    val fileSize: Long,
    val fileType: String,
    val fileSha1: String,
    val fileMd5: String,
    val fileCrc64: String
)
