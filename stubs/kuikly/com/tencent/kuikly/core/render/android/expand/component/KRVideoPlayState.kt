// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand.component

enum class KRVideoPlayState {
    KRVideoPlayStateCaching,
    KRVideoPlayStatePlaying,
    KRVideoPlayStatePaused,
    KRVideoPlayStatePlayEnd,
    KRVideoPlayStateFaild,
}

enum class KRVideoViewContentMode {
    KRVideoViewContentModeScaleAspectFit,
    KRVideoViewContentModeScaleAspectFill,
    KRVideoViewContentModeScaleToFill,
}
