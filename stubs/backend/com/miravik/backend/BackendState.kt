// Stands in for the app's backend: the records its in-memory replacement (MiravikBackend) keeps.
package com.miravik.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO

class User(val id: String, val phone: String) {
    var nickName = "用户" + phone.takeLast(4)
    var avatar = ""
    var originalAvatar = ""
    var background = ""
    var profile = ""
    var tasksCreated = 0
    /** ranking ids and asset ids this user collected (ranking_collect/update) */
    val collects = linkedSetOf<String>()
}

class Token(val userId: String, var expiresAt: Long)

class Asset(val id: String, val ownerId: String, val video: Boolean, val path: String, val width: Int, val height: Int) {
    var title = ""
    var fileName = ""
    var fileSize = 0L
    var subType = "ASSET_SUB_TYPE_ORIGIN_IMAGE"
    var sourceType = 1
    var rejectReason = ""
    var taskId = ""
    var subTaskId = ""
    var taskType = 0
    var taskSubType = 0
    var payload: Map<String, Any?>? = null
    var shared = false
    var sharedAt = 0L
    var brief = ""
    var forwards = 0
    var makeSame = 0
    var deleted = false
    /** a nine-grid result's nine source images, of which this asset is the composition */
    var grid = emptyList<Asset>()
    /** liker id to the time of the like */
    val likes = linkedMapOf<String, Long>()
    val created = System.currentTimeMillis()
}

class Task(val id: String, val ownerId: String, val type: Int, val subType: Int, val payload: Map<String, Any?>, val subTaskIds: List<String>) {
    /** reads so far: the task runs through its states on later polls (see MiravikBackend.advance) */
    var polls = 0
    val assets = mutableListOf<Asset>()
    var deleted = false
    var failed = false
    val created = System.currentTimeMillis()
    var modified = created
    val video get() = type == 12 || type == 49
}

class Upload(val id: String, val ownerId: String, val params: Map<String, Any?>) {
    val parts = sortedMapOf<Int, ByteArray>()
}

class Forward(val id: String, val method: String, val assetId: String?, val landingQuery: String?) {
    val created = System.currentTimeMillis()
}

/** A ranked ad creative: the ranking source data, which the app only reads (addCreative feeds it). */
class Creative(
    val id: String, val title: String, val video: Boolean, val industryId: Long, val secondIndustryId: Long,
    val brandName: String, val templateId: Int, val placements: List<Int>, val metrics: Map<String, Double>,
    val imagePaths: List<String>, val width: Int, val height: Int,
) {
    var forwards = 0
    val date: String = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
    val format: String
        get() = when {
            imagePaths.size >= 9 -> "MATERIAL_FORMAT_NINE_GRID"
            width == height -> "MATERIAL_FORMAT_SQUARE"
            width * 9 == height * 16 -> "MATERIAL_FORMAT_16_9"
            width * 16 == height * 9 -> "MATERIAL_FORMAT_9_16"
            else -> "MATERIAL_FORMAT_4_3"
        }
}

/** A solid PNG standing in for what an AI model or an uploader would have produced. */
fun placeholderPng(width: Int, height: Int, seed: String): ByteArray {
    val image = BufferedImage(width.coerceIn(8, 2048), height.coerceIn(8, 2048), BufferedImage.TYPE_INT_RGB)
    val hue = (seed.hashCode() and 0xffff) / 65535f
    image.createGraphics().apply { color = Color.getHSBColor(hue, 0.45f, 0.85f); fillRect(0, 0, image.width, image.height); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Pixel size of an uploaded image, or 0 x 0 when the bytes are no image ImageIO reads. */
fun imageSize(bytes: ByteArray): Pair<Int, Int> =
    runCatching { ImageIO.read(ByteArrayInputStream(bytes))?.let { it.width to it.height } }.getOrNull() ?: (0 to 0)

fun sha1(bytes: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
