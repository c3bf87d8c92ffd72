/*
 * Event type for the reference preview image view, adding nothing to Event.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.event.Event;

public final class ReferencePreviewImageEvent extends Event {
}
