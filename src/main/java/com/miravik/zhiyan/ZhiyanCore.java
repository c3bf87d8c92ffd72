package com.miravik.zhiyan;

import org.jetbrains.annotations.NotNull;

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
}
