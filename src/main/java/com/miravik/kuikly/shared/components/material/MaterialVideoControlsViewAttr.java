package com.miravik.kuikly.shared.components.material;

import com.tencent.kuikly.core.base.ComposeAttr;

/**
 * 素材视频控制条视图属性。
 */
public final class MaterialVideoControlsViewAttr extends ComposeAttr {
}
