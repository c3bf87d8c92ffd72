/*
 * Static getters for model, manufacturer and device, each returning the fixed non-null string
 * "generic" whatever device the code runs on.
 */
package com.miravik.utils.privacy;

import org.jetbrains.annotations.NotNull;

public final class PrivacyBuildProxy {

    public static final PrivacyBuildProxy INSTANCE = new PrivacyBuildProxy();

    private PrivacyBuildProxy() {
        // utility
    }

    @NotNull
    public static final String getModel() {
        return "generic";
    }

    @NotNull
    public static final String getManufacturer() {
        return "generic";
    }

    @NotNull
    public static final String getDevice() {
        return "generic";
    }
}
