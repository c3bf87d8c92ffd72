/*
 * Holds process-wide network settings in volatile statics, so a value set on one thread is visible
 * to readers on other threads; EnvironmentConfig reads the environment from here.
 */
package com.obvodor.core.net;

import kotlin.text.StringsKt;

public final class NetConfig {

    private static volatile String museEnvironment;
    private static volatile boolean debugLoggingEnabled;

    public static final NetConfig INSTANCE = new NetConfig();

    private NetConfig() {
        // 工具类禁止实例化
    }

    /**
     * 记录当前应用环境，空白值记为 null
     */
    public static final void setMuseEnvironment(String museEnvironment) {
        // Trims before storing: " release " becomes "release", while "   " or null becomes null.
        NetConfig.museEnvironment = museEnvironment == null ? null : StringsKt.trim(museEnvironment).toString().length() > 0 ? StringsKt.trim(museEnvironment).toString() : null;
    }

    public static final String getMuseEnvironment() {
        return museEnvironment;
    }

    /**
     * 设置网络层调试日志开关。
     */
    public static final void setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    public static final boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }

}
