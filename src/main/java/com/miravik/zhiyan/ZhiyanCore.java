/*
 * Declares the core reporting contract: implementations take report data, the current user and
 * common parameters, and look up plugins by name.
 */
package com.miravik.zhiyan;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 埋点核心处理逻辑。
 */
public interface ZhiyanCore {

    /**
     * 处理一条埋点上报请求。
     *
     * @param reportData 上报数据
     */
    void report(@NotNull ZhiyanReportData reportData);

    void setUser(@NotNull ZhiyanUserInfo userInfo);

    void setCommonParams(@NotNull Map<String, Object> params);

    /**
     * Callers must handle a null result.
     */
    @Nullable
    ZhiyanPlugin getPlugin(@NotNull String name);
}
