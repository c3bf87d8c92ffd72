/*
 * Enumerates asset tabs, each tying a string key and a primary category to a display label, a task
 * type and an optional task subtype. The companion finds tabs by key or by category and relies on
 * declaration order, where each category's "all" tab comes first.
 */
package com.miravik.kuikly.shared.model

enum class AssetTabKey(
    val key: String,
    val primaryCategory: AssetPrimaryCategory,
    val secondaryLabel: String,
    val taskType: String,
    val taskSubType: String? = null,
) {
    /**
     * Declared first, so it is both the fromKey fallback and the IMAGE result of defaultsFor; the
     * "all" tabs leave taskSubType null.
     */
    IMAGE_ALL(
        key = "image_all",
        primaryCategory = AssetPrimaryCategory.IMAGE,
        secondaryLabel = "全部",
        taskType = "TASK_TYPE_GEN_IMAGE",
    ),
    IMAGE_TEXT_GEN_IMAGE(
        key = "image_text_gen_image",
        primaryCategory = AssetPrimaryCategory.IMAGE,
        secondaryLabel = "文生图",
        taskType = "TASK_TYPE_GEN_IMAGE",
        taskSubType = "TASK_SUB_TYPE_TEXT_GEN_IMAGE",
    ),
    IMAGE_IMAGE_GEN_IMAGE(
        key = "image_image_gen_image",
        primaryCategory = AssetPrimaryCategory.IMAGE,
        secondaryLabel = "图生图",
        taskType = "TASK_TYPE_GEN_IMAGE",
        taskSubType = "TASK_SUB_TYPE_IMAGE_GEN_IMAGE",
    ),
    VIDEO_ALL(
        key = "video_all",
        primaryCategory = AssetPrimaryCategory.VIDEO,
        secondaryLabel = "全部",
        taskType = "TASK_TYPE_GEN_VIDEO",
    ),
    VIDEO_TEXT_GEN_VIDEO(
        key = "video_text_gen_video",
        primaryCategory = AssetPrimaryCategory.VIDEO,
        secondaryLabel = "文生视频",
        taskType = "TASK_TYPE_GEN_VIDEO",
        taskSubType = "TASK_SUB_TYPE_TEXT_GEN_VIDEO",
    ),
    VIDEO_IMAGE_GEN_VIDEO(
        key = "video_image_gen_video",
        primaryCategory = AssetPrimaryCategory.VIDEO,
        secondaryLabel = "图生视频",
        taskType = "TASK_TYPE_GEN_VIDEO",
        taskSubType = "TASK_SUB_TYPE_IMAGE_GEN_VIDEO",
    );

    companion object {
        /**
         * Null or unknown keys yield IMAGE_ALL instead of failing, e.g. fromKey("video") returns
         * IMAGE_ALL because matching is exact.
         */
        fun fromKey(value: String?): AssetTabKey {
            return entries.firstOrNull { it.key == value } ?: IMAGE_ALL
        }

        fun defaultsFor(primaryCategory: AssetPrimaryCategory): AssetTabKey {
            // Returns the first declared tab of the category, so VIDEO gives VIDEO_ALL; first
            // throws NoSuchElementException if a category has no tab.
            return entries.first { it.primaryCategory == primaryCategory }
        }

        fun tabsFor(primaryCategory: AssetPrimaryCategory): List<AssetTabKey> {
            // Keeps declaration order, so IMAGE yields all, text-to-image, then image-to-image.
            return entries.filter { it.primaryCategory == primaryCategory }
        }
    }
}
