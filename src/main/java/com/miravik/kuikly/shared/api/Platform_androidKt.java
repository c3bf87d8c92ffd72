package com.miravik.kuikly.shared.api;

public abstract class Platform_androidKt {
    
    /**
     * Android variant of this check. It always returns true.
     */
    public static final boolean isAndroidPlatform() {
        return true;
    }
}
