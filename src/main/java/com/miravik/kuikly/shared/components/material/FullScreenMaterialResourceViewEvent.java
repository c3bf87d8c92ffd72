package com.miravik.kuikly.shared.components.material;

import com.tencent.kuikly.core.base.ComposeEvent;

/**
 * 全屏素材资源视图事件。
 */
public final class FullScreenMaterialResourceViewEvent extends ComposeEvent {
}
