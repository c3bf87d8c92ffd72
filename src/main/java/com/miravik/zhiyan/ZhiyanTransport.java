package com.miravik.zhiyan;

import java.util.List;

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
    void send(List events,
              Function1 callback);
}
