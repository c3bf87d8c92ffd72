/*
 * Attribute type for the creation experience limit sheet overlay, adding nothing to ComposeAttr.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.ComposeAttr;

public final class CreationExperienceLimitSheetOverlayAttr extends ComposeAttr {
}
