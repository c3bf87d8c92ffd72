/*
 * Static accessor for the request-signing salt.
 */
package com.obvodor.core.net;

/**
 * 签名配置
 * <p>
 * 管理请求签名相关的配置
 */
public final class SignatureConfig {

    // 盐值：用于签名计算
    private static String customSalt;

    public static final SignatureConfig INSTANCE = new SignatureConfig();

    private SignatureConfig() {
        // 私有构造函数，防止实例化
    }

    /**
     * 获取盐值
     *
     * @return 用于签名的盐值
     */
    public static final String getSalt() {
        // Falls back to the built-in default when customSalt is null, so the result is never null.
        return customSalt != null ? customSalt : "<default-salt>";
    }
}
