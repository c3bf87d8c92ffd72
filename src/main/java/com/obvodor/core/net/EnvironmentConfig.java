/*
 * Resolves environment-dependent values from shared settings. getCurrentDomain takes the
 * miravik.server system property first and otherwise maps NetUrl's current environment to a fixed
 * host. getApiBaseUrl appends /intelligent to that host, and getH5Domain prefers a non-blank
 * override before falling back to it. getMuseEnvironment reads NetConfig's stored value with
 * pre_release as the fallback, and getDebugEnabled asks DebugConfigProvider.
 */
package com.obvodor.core.net;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

/**
 * 统一环境配置工具
 * <p>
 * 在 NetUrl 的基础上提供更直观的环境信息访问接口，并保留 H5 域名覆写能力。
 */
public final class EnvironmentConfig {

    private static String h5DomainOverride;

    public static final EnvironmentConfig INSTANCE = new EnvironmentConfig();

    private EnvironmentConfig() {
        // 工具类禁止实例化
    }

    /**
     * 读取当前环境标识，未设置时默认为 pre_release
     */
    public static final String getMuseEnvironment() {
        String museEnv = NetConfig.getMuseEnvironment();
        // Null and blank values both fall back; for example, an unset value yields "pre_release"
        // and the warning log is skipped.
        if (museEnv == null || StringsKt.isBlank(museEnv)) {
            return "pre_release";
        }
        Log.w("EnvironmentConfig", "museEnv: " + museEnv);
        return museEnv;
    }

    /**
     * 当前环境名称（develop/pre_release/release）
     */
    public static final String getCurrentEnvironmentName() {
        return NetUrl.getCurrentEnvironment().getEnvName();
    }

    /**
     * H5 域名
     * <p>
     * 优先返回运行时覆写的域名，未命中时回退到 {@link #getCurrentDomain()}。
     */
    public static final String getH5Domain() {
        if (h5DomainOverride != null && !StringsKt.isBlank(h5DomainOverride)) {
            return h5DomainOverride;
        }
        return getCurrentDomain();
    }

    /**
     * 根基域名（不含 /intelligent）
     * <p>
     * 基于 {@link NetUrl#getCurrentEnvironment()} 的默认映射。
     */
    public static final String getCurrentDomain() {
        // The system property miravik.server, when set, wins over every environment.
        String server = System.getProperty("miravik.server");
        // Only null is checked here, so a property that is set but empty is returned as is and
        // skips the environment mapping.
        if (server != null) {
            return server;
        }
        AppEnvironment env = NetUrl.getCurrentEnvironment();
        switch (env) {
            case DEVELOP:
                return "https://test.portal.example";
            case PRE_RELEASE:
                return "https://pre.portal.example";
            case RELEASE:
                return "https://portal.example";
            default:
                // Reached only if AppEnvironment gains a constant not listed above.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * 完整 API 基础地址（包含 /intelligent）
     */
    public static final String getApiBaseUrl() {
        return getCurrentDomain() + "/intelligent";
    }

    /**
     * 当前是否开启调试
     */
    public static final boolean getDebugEnabled() {
        return DebugConfigProvider.Companion.get().isDebugEnabled();
    }

}
