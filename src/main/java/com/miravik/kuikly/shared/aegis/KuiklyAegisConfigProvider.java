package com.miravik.kuikly.shared.aegis;

/**
 * Kuikly Aegis 配置提供者
 * 
 * 提供上报所需的配置信息
 */
public interface KuiklyAegisConfigProvider {
    
    /**
     * 获取 Aegis AppId
     */
    String getAppId();
    
    /**
     * 获取 Aegis AppKey
     */
    String getAppKey();
    
    /**
     * 是否上报
     */
    boolean getShouldReport();
    
    /**
     * 是否测试环境
     */
    boolean isTestEnv();
    
    /**
     * 获取设备ID
     */
    String getDId();
    
    /**
     * 获取Android ID
     */
    String getAId();
    
    /**
     * 获取用户ID
     */
    String getUid();
    
    /**
     * 获取应用版本号
     */
    String getAppVersion();
    
    /**
     * 获取产品版本号
     */
    String getProductVersion();
    
    /**
     * 获取品牌
     */
    String getBrand();
    
    /**
     * 获取型号
     */
    String getModel();
    
    /**
     * 获取操作系统版本
     */
    String getOsVersion();
    
    /**
     * 获取AB测试标签
     */
    String getAbTags();
    
    /**
     * 获取页面加载策略
     */
    String getPageLoadStrategy();
    
    /**
     * 获取资源加载耗时
     */
    Long getResLoadCost();
}
