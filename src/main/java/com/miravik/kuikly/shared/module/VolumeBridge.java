/*
 * Holds the most recent volume-key index behind a singleton; the value is static, so every caller
 * shares one process-wide slot.
 */
package com.miravik.kuikly.shared.module;

/**
 * 音量按键状态桥接。
 */
public final class VolumeBridge {

    public static final VolumeBridge INSTANCE = new VolumeBridge();

    // 最新发生音量变化的按键，-1 为默认
    private static int latestIndex = -1;

    public final int getLatestIndex() {
        return latestIndex;
    }

    public final void setLatestIndex(int value) {
        latestIndex = value;
    }

    private VolumeBridge() {
    }
}
