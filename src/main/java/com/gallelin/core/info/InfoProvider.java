package com.gallelin.core.info;

import java.util.Map;

/**
 * 信息提供者接口
 */
public interface InfoProvider {
    
    /**
     * 获取信息提供者名称
     */
    String getName();
    
    /**
     * 是否启用
     */
    boolean isEnabled();
    
    /**
     * 获取信息
     */
    Map<String, Object> getInfo();
}
