package com.tencent.rmonitor.looper.provider;

import com.tencent.bugly.proguard.LooperConfig;
import com.tencent.rmonitor.looper.listener.IMonitorCallback;

/**
 * Looper堆栈提供者，即抓取堆栈的地方
 */
public interface LooperStackProvider {
    /**
     * 初始化工作
     *
     * @param targetThread 需要监控的目标线程
     * @param config       looper配置的基本信息
     * @param callback    回调监听
     * @return 是否初始化成功
     */
    boolean prepare(Thread targetThread, LooperConfig config, IMonitorCallback callback);

    /**
     * 堆栈捕获之前
     * @param cost 消息处理耗时
     */
    void dispatchStart(long cost);

    /**
     * 堆栈捕获之后，结束掉此外还在工作的堆栈捕获动作
     * @param costEnd 派发的耗时
     * @param finalCost 消息的最终耗时
     */
    void dispatchEnd(long costEnd, long finalCost);

    /**
     * 停止掉堆栈捕获的逻辑，销毁资源占用
     */
    void stop();
}
