package com.gallelin.api.request;

/**
 * Listed from least to most severe, so ordinal order follows severity.
 */
public enum AttackLevelEnum {

    /**
     * 注意
     */
    NOTE,
    /**
     * 低
     */
    LOW,
    /**
     * 中
     */
    MEDIUM,
    /**
     * 高
     */
    HIGH,
    /**
     * 严重
     */
    CRITICAL;
}
