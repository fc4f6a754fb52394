/*
 * Keeps one process-wide set of protection settings: block response status, redirect and bodies,
 * hook cost limits, log counts, sampling, cache and rate-limit flags. Every field is volatile, so
 * a write from one thread is seen by readers on others. The check and block disable flags are not
 * stored here but read and written through SecurityStateKeeper. Setters for the block response
 * fields and those two flags call ThreadUtils.checkNotReflectiveCall before writing; the remaining
 * setters do not.
 */
package com.gallelin.core.config;

import com.gallelin.api.RaspConfig;
import com.gallelin.boot.SecurityStateKeeper;
import com.gallelin.core.task2.HourlyScheduledTask;
import com.gallelin.core.util.ThreadUtils;

public final class GlobalRaspConfig implements RaspConfig {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static GlobalRaspConfig instance = new GlobalRaspConfig();

    private GlobalRaspConfig() {
    }

    public static GlobalRaspConfig getInstance() {
        return instance;
    }

    private volatile int blockStatusCode = 302;
    private volatile String redirectUrl = RaspAgentConfig.WEBSITE_URL + "/block.html";
    private volatile String jsonBlockContent = "{\"error\":true, \"reason\": \"Request blocked by AppShield (" +
            "https://www.appshield.example)\"}";
    private volatile String xmlBlockContent = "<?xml version=\"1.0\"?><doc><error>true</error><reason>Request blocked by AppShield</reason></doc>";
    private volatile String htmlBlockContent = "</script><script>location.href=\"https://www.appshield.example/block.html" +
            "\"</script>";
    private volatile double maxHookCostTime = 5.0;
    private volatile double minHookCostTime = 0.001;
    private volatile boolean rateLimitEnabled = false;

    public volatile Integer maxLogCount = 100;
    public volatile Integer maxErrLogCount = 10;
    /**
     * Starts as 24 zeros; getBuckets returns this same array, so writes into it change the
     * configuration directly.
     */
    public volatile int[] buckets = new int[24];
    /**
     * Read only through getSampleInterval.
     */
    public volatile int sampleRatio = 50;
    public volatile boolean cacheEnabled = true;

    @Override
    public int getBlockStatusCode() {
        return blockStatusCode;
    }


    public void setBlockStatusCode(int blockStatusCode) {
        // Runs before the assignment, so the new value is stored only once this call has returned
        // normally.
        ThreadUtils.checkNotReflectiveCall();
        this.blockStatusCode = blockStatusCode;
    }

    @Override
    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        ThreadUtils.checkNotReflectiveCall();
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String getJsonBlockContent() {
        return jsonBlockContent;
    }


    public void setJsonBlockContent(String jsonBlockContent) {
        ThreadUtils.checkNotReflectiveCall();
        this.jsonBlockContent = jsonBlockContent;
    }

    @Override
    public String getXmlBlockContent() {
        return xmlBlockContent;
    }

    public void setXmlBlockContent(String xmlBlockContent) {
        ThreadUtils.checkNotReflectiveCall();
        this.xmlBlockContent = xmlBlockContent;
    }

    @Override
    public String getHtmlBlockContent() {
        return htmlBlockContent;
    }

    public void setHtmlBlockContent(String htmlBlockContent) {
        ThreadUtils.checkNotReflectiveCall();
        this.htmlBlockContent = htmlBlockContent;
    }

    public Integer getMaxErrLogCount() {
        return maxErrLogCount;
    }

    public void setMaxErrLogCount(Integer maxErrLogCount) {
        this.maxErrLogCount = maxErrLogCount;
    }

    /**
     * Auto-unboxes, so a null maxLogCount throws NullPointerException here.
     */
    public int getMaxLogCount() {
        return maxLogCount;
    }

    public void setMaxLogCount(Integer maxLogCount) {
        this.maxLogCount = maxLogCount;
    }

    public boolean isCheckDisable() {
        // No field backs this value; it is whatever SecurityStateKeeper currently holds, including
        // changes made through other callers.
        return SecurityStateKeeper.isCheckDisable();
    }


    public void setCheckDisable(boolean checkDisable) {
        ThreadUtils.checkNotReflectiveCall();
        SecurityStateKeeper.setCheckDisable(checkDisable);
    }

    public boolean isBlockDisable() {
        return SecurityStateKeeper.isBlockDisable();
    }


    public void setBlockDisable(boolean blockDisable) {
        ThreadUtils.checkNotReflectiveCall();
        SecurityStateKeeper.setBlockDisable(blockDisable);
    }


    public int[] getBuckets() {
        return buckets;
    }

    public void setBuckets(int[] buckets) {
        this.buckets = buckets;
    }

    /**
     * Integer division: ratio 50 gives 2, 30 gives 3 and anything from 51 to 100 gives 1; a ratio
     * of 0, a negative one or one above 100 gives Integer.MAX_VALUE.
     */
    public int getSampleInterval() {
        if (this.sampleRatio > 0 && this.sampleRatio <= 100) {
            return 100 / this.sampleRatio;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Takes any int; out-of-range values are handled only when getSampleInterval reads them.
     */
    public void setSampleRatio(int sampleRatio) {
        this.sampleRatio = sampleRatio;
    }

    public boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }

    public void setRateLimitEnabled(boolean rateLimitEnabled) {
        this.rateLimitEnabled = rateLimitEnabled;
    }

    public void refresh() {
        // Runs the task synchronously on the caller's thread rather than scheduling it.
        new HourlyScheduledTask().run();
    }

    public double getMaxHookCostTime() {
        return maxHookCostTime;
    }

    public void setMaxHookCostTime(double maxHookCostTime) {
        this.maxHookCostTime = maxHookCostTime;
    }

    public double getMinHookCostTime() {
        return minHookCostTime;
    }

    public void setMinHookCostTime(double minHookCostTime) {
        this.minHookCostTime = minHookCostTime;
    }

    public boolean getCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
}
