/*
 * Reads the fd leak module's settings from the central config service and falls back to a default
 * FdLeakPluginConfig. Debug mode overrides the switches and the fd limit. Callers ask it whether
 * monitoring and reporting are on, what the fd limit is, and where leak files go.
 */
package com.tencent.bugly.proguard;

import android.text.TextUtils;

import com.tencent.bugly.common.utils.AndroidVersion;
import com.tencent.rmonitor.base.config.ConfigProxy;
import com.tencent.rmonitor.base.config.DefaultPluginConfig;
import com.tencent.rmonitor.common.util.FileUtil;

import java.io.File;

/**
 * Fd泄漏模块的配置工具类
 */
public abstract class FdLeakConfig {

    /**
     * 泄漏日志和dump文件存储目录对象缓存
     */
    private static File leakDir;

    /**
     * 获取fd泄漏文件存储目录的文件对象
     *
     * @return 泄漏文件存储目录
     */
    public static File getLeakDir() {
        // The root path is read on every call, but the directory is built only once. It stays null
        // while the root path is empty.
        String root = FileUtil.getRootPath();
        if (leakDir == null && !TextUtils.isEmpty(root)) {
            leakDir = new File(root, "fd_leak");
        }
        return leakDir;
    }

    /**
     * fd泄漏检测模块是否开启检测
     *
     * @return true 表示开启，否则不开启
     */
    public static boolean isMonitorEnabled() {
        if (MonitorDebug.isDebugMode()) {
            return true;
        }
        // Monitoring needs AndroidVersion.isOverO() and bit 0 of dimension. A dimension of 3
        // enables it, 2 does not.
        if (AndroidVersion.isOverO()) {
            FdLeakPluginConfig config = getConfig();
            int dimension = config.dimension;
            // 为0表示什么维度都不开启
            return (dimension & 1) != 0;
        } else {
            // 在Android O之下不进行检测
            return false;
        }
    }

    /**
     * 获取当前最大fd数量
     *
     * @return 从配置里读取的数量
     */
    public static int getMaxFdCount() {
        // Debug mode fixes the limit at 400 whatever the config says.
        if (MonitorDebug.isDebugMode()) {
            return 400;
        }
        return getConfig().maxFdCount;
    }

    /**
     * fd泄漏的上报开关
     *
     * @return 是否需要上报
     */
    public static boolean isReportEnabled() {
        if (MonitorDebug.isDebugMode()) {
            return true;
        }
        FdLeakPluginConfig config = getConfig();
        return config.reportEnabled;
    }

    /**
     * 获取模块默认配置快照
     *
     * @return 默认插件配置
     */
    private static DefaultPluginConfig getPluginConfig() {
        return ConfigProxy.INSTANCE.getConfig().getPluginConfig("fd_leak");
    }

    /**
     * 获取模块配置
     *
     * @return 从配置服务里面获取的配置
     */
    public static FdLeakPluginConfig getConfig() {
        // A missing plugin config or one of another type yields a fresh default object, created
        // anew on each call.
        DefaultPluginConfig config = getPluginConfig();
        if (config != null) {
            BasePluginConfig c = config.config;
            if (c instanceof FdLeakPluginConfig) {
                return (FdLeakPluginConfig)c;
            }
        }
        return new FdLeakPluginConfig();
    }
}
