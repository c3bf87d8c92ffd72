package com.miravik.kuikly.shared.components.inspiration;

import com.tencent.kuikly.core.base.ComposeEvent;

/**
 * 活动区块事件。
 */
public final class ActivitySectionEvent extends ComposeEvent {
}
