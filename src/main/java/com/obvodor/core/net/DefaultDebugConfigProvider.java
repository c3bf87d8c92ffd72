/*
 * Stateless DebugConfigProvider singleton whose isDebugEnabled returns a constant false, so
 * debugging stays off whatever the build or environment.
 */
package com.obvodor.core.net;

/**
 * 默认调试配置提供者，始终关闭调试
 */
final class DefaultDebugConfigProvider implements DebugConfigProvider {

    private static final boolean isDebugEnabled = false;

    public static final DefaultDebugConfigProvider INSTANCE = new DefaultDebugConfigProvider();

    private DefaultDebugConfigProvider() {
    }

    @Override
    public boolean isDebugEnabled() {
        return isDebugEnabled;
    }
}
