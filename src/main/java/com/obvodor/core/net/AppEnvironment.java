package com.obvodor.core.net;

/**
 * 应用环境枚举
 * <p>
 * 包含三种环境：
 * - DEVELOP: 开发环境
 * - PRE_RELEASE: 预发布环境
 * - RELEASE: 生产环境
 */
public enum AppEnvironment {
    DEVELOP("develop"),//开发环境
    PRE_RELEASE("pre_release"),//预发布环境
    RELEASE("release");//生产环境

    /**
     * The lowercase name returned by EnvironmentConfig.getCurrentEnvironmentName for the current
     * environment.
     */
    private final String envName;

    AppEnvironment(String envName) {
        this.envName = envName;
    }

    public final String getEnvName() {
        return envName;
    }
}
