package com.miravik.zhiyan;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 埋点网络传输层。
 */
public interface ZhiyanTransport {

    /**
     * 发送一批埋点数据。
     *
     * @param events 待发送的埋点数据列表
     * @param callback 发送回调
     */
    void send(List<? extends Map<String, ?>> events,
              Function1<? super Boolean, Unit> callback);
}
