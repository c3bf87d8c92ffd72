/*
 * Holds one material's detail record as read from JSON by kotlinx.serialization; each @SerialName
 * maps a snake_case key to a camelCase property, and nested serializable types hold the list and
 * object fields.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to an empty string or
 * list, zero, false, or null for video, image and floating_zone, instead of failing. With the
 * default configuration, encoding leaves out any property still at its default.
 */
@Serializable
data class MaterialDetailData(
    @SerialName("ranking_id") val rankingId: String = "",
    @SerialName("title") val title: String = "",
    @SerialName("first_industry_id") val firstIndustryId: String = "",
    @SerialName("second_industry_id") val secondIndustryId: String = "",
    @SerialName("placement_group_id_list") val placementGroupIdList: List<Int> = emptyList(),
    @SerialName("creative_template_id") val creativeTemplateId: Int = 0,
    @SerialName("metrics_list") val metricsList: List<MetricsItem> = emptyList(),
    @SerialName("creative_type") val creativeType: String = "",
    @SerialName("creative_id") val creativeId: String = "",
    @SerialName("video") val video: VideoInfo? = null,
    @SerialName("image") val image: ImageInfo? = null,
    @SerialName("collect") val collect: Boolean = false,
    @SerialName("primary_element_type") val primaryElementType: Int = 0,
    @SerialName("qr_code_image") val qrCodeImage: String = "",
    @SerialName("multi_image_nine_ai_summary") val multiImageNineAiSummary: List<MultiImageAiSummaryItem> = emptyList(),
    @SerialName("floating_zone") val floatingZone: FloatingZone? = null,
    @SerialName("brand_name") val brandName: String = "",
    @SerialName("brand_img_url") val brandImgUrl: String = ""
)
