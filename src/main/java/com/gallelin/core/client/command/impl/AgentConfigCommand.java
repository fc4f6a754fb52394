/*
 * Applies a JSON configuration pushed to the agent onto the shared GlobalRaspConfig singleton:
 * blocking responses, log limits, check and block switches, rate-limit sampling, hook cost bounds,
 * caching and active hours. Every key is optional, and a missing key keeps the current value
 * because each opt call falls back to the matching getter's result. Blank input is answered with a
 * bad request and changes nothing.
 */
package com.gallelin.core.client.command.impl;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.log.RaspLogger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AgentConfigCommand implements Command {

    @Override
    public CommandType getType() {
        return CommandType.AGENT_CONFIG;
    }

    @Override
    public CommandResult execute(String args) throws Throwable {
        RaspLogger.debug("agent config: " + args);
        if (StringUtils.isNotBlank(args)) {
            JSONTokener jsonTokener = new JSONTokener(args);
            JSONObject json = new JSONObject(jsonTokener);
            // Keys do not always match setter names: rateLimitPercent sets the sample ratio,
            // rateLimitEnable the rate-limit switch and enableCache the cache switch.
            GlobalRaspConfig raspConfig = GlobalRaspConfig.getInstance();
            // block
            raspConfig.setBlockStatusCode(json.optInt("blockStatusCode", raspConfig.getBlockStatusCode()));
            raspConfig.setRedirectUrl(json.optString("redirectUrl", raspConfig.getRedirectUrl()));
            raspConfig.setJsonBlockContent(json.optString("jsonBlockContent", raspConfig.getJsonBlockContent()));
            raspConfig.setHtmlBlockContent(json.optString("htmlBlockContent", raspConfig.getHtmlBlockContent()));
            raspConfig.setXmlBlockContent(json.optString("xmlBlockContent", raspConfig.getXmlBlockContent()));

            // log
            raspConfig.setMaxErrLogCount(json.optInt("maxErrLogCount", raspConfig.getMaxErrLogCount()));
            raspConfig.setMaxLogCount(json.optInt("maxLogCount", raspConfig.getMaxLogCount()));

            raspConfig.setCheckDisable(json.optBoolean("checkDisable", raspConfig.isCheckDisable()));
            raspConfig.setBlockDisable(json.optBoolean("blockDisable", raspConfig.isBlockDisable()));

            // rate limit sample
            raspConfig.setSampleRatio(json.optInt("rateLimitPercent", raspConfig.sampleRatio));
            raspConfig.setRateLimitEnabled(json.optBoolean("rateLimitEnable", raspConfig.isRateLimitEnabled()));
            raspConfig.setMaxHookCostTime(json.optDouble("maxHookCostTime", raspConfig.getMaxHookCostTime()));
            raspConfig.setMinHookCostTime(json.optDouble("minHookCostTime", raspConfig.getMinHookCostTime()));
            raspConfig.setCacheEnabled(json.optBoolean("enableCache", raspConfig.getCacheEnabled()));
            applyRateLimitPeriods(json, raspConfig);

            // refresh runs once, after every setter, so it sees the whole new set of values
            // together.
            raspConfig.refresh();

            return CommandResult.success("success", getType());
        } else return CommandResult.badRequest("agent config is blank", getType());
    }

    /**
     * Builds a 24-slot hour table from the rateLimitTimePeriod array: each Integer entry marks its
     * hour with 1, non-Integer entries are skipped, and other hours stay 0, so [9, 10] sets only
     * slots 9 and 10. A missing or empty array returns early and leaves the existing table in
     * place.
     */
    private void applyRateLimitPeriods(JSONObject json, GlobalRaspConfig raspConfig) {
        JSONArray timePeriods = json.optJSONArray("rateLimitTimePeriod");
        if (timePeriods == null || timePeriods.length() <= 0) {
            return;
        }
        // one bucket per hour of the day
        int[] buckets = new int[24];
        for (Object period : timePeriods) {
            if (period instanceof Integer) {
                buckets[(Integer) period] = 1;
            }
        }
        raspConfig.setBuckets(buckets);
    }
}
