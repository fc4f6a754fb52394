package com.gallelin.api;

/**
 * Rasp配置
 *
 */
public interface RaspConfig {

    /**
     * 重定向url
     */
    String getRedirectUrl();

    /**
     * json输出
     */
    String getJsonBlockContent();

    /**
     * xml输出
     */
    String getXmlBlockContent();

    /**
     * html输出
     */
    String getHtmlBlockContent();

    /**
     * 输出阻断状态码
     */
    int getBlockStatusCode();
}
