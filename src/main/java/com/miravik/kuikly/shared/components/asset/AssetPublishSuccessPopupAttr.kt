/*
 * Attribute holder for the popup's data, which starts as a default-constructed
 * AssetPublishSuccessPopupData until a caller assigns one.
 */
package com.miravik.kuikly.shared.components.asset

import com.miravik.kuikly.shared.model.AssetPublishSuccessPopupData
import com.tencent.kuikly.core.base.ComposeAttr

class AssetPublishSuccessPopupAttr : ComposeAttr() {
    var popupData: AssetPublishSuccessPopupData = AssetPublishSuccessPopupData()
}
