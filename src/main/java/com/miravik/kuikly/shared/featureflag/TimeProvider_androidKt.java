package com.miravik.kuikly.shared.featureflag;

public abstract class TimeProvider_androidKt {

    /**
     * Wall-clock epoch milliseconds; can jump if the device clock changes.
     */
    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
