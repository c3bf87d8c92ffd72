package com.miravik.utils;

/**
 * 登录相关埋点上报接口。
 */
public interface ILoginEventSender {
}
