/*
 * Keeps one event reporter in a volatile static field, so a value stored through setReporter is
 * seen by later getReporter calls on any thread; until one is set, getReporter returns null.
 */
package com.miravik.utils;

/**
 * 统一对外暴露埋点服务的入口。
 *
 * 模块代码可通过 {@link #setReporter(IAppEventReporter)} 注入具体实现，
 * 使用方通过 {@link #getReporter()} 获取。
 */
public final class AppEventReporterHolder {

    public static volatile IAppEventReporter reporter;

    public static final AppEventReporterHolder INSTANCE = new AppEventReporterHolder();

    private AppEventReporterHolder() {
        // 工具类禁止实例化
    }

    public final void setReporter(IAppEventReporter reporter) {
        AppEventReporterHolder.reporter = reporter;
    }

    public final IAppEventReporter getReporter() {
        return reporter;
    }
}
