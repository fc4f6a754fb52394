package com.gallelin.core.task2;

import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.hook.HookManager;
import com.gallelin.core.log.LogCodes;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task.RaspTask;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CostTimeTask extends RaspTask {

    /**
     * 保存每个模块 hook 方法的耗时信息, key -> hook method
     */
    protected static Map<String, AtomicLong> hookCostSums = new ConcurrentHashMap<>(128);
    /**
     * Total and count for one key live in separate maps, so a snapshot can pair a sum and a count
     * that straddle a concurrent record call.
     */
    protected static Map<String, AtomicLong> execCostSums = new ConcurrentHashMap<>(128);

    protected static Map<String, AtomicLong> hookCostCounts = new ConcurrentHashMap<>(128);
    protected static Map<String, AtomicLong> execCostCounts = new ConcurrentHashMap<>(128);


    // 每个 hook 方法连续超过设定的耗时阈值的次数
    protected static Map<String, Long> consecutiveTimeouts = new ConcurrentHashMap<>(128);
    /**
     * hook 方法连续 3次 耗时超出阀值，则熔断 相应 hook
     * key 为 hook 方法，value 为 恢复时间，即 当超过恢复时间时，恢复被暂时禁用的 hook 方法
     */
    protected static Map<String, Long> disabledUntil = new HashMap<>(128);

    private static final int INITIAL_CAPACITY = 128;

    public CostTimeTask() {
        super(30_000, 60_000);
    }

    /**
     * 只统计耗时 大于等于 允许 消耗的 耗时 时间 hook方法
     * @param hookMethod 统计的 hook方法
     * @param time 耗时时间
     */
    public static void recordHookTime(String hookMethod, long time) {
        // Calls faster than minHookCostTime are never counted, so averages are over slow calls only
        // and a key with no slow call never appears.
        if (time >= GlobalRaspConfig.getInstance().getMinHookCostTime()) {
            accumulate(hookCostSums, hookCostCounts, hookMethod, time);
        }
    }

    public static void recordExecTime(String hookMethod, long time) {
        if (time >= GlobalRaspConfig.getInstance().getMinHookCostTime()) {
            accumulate(execCostSums, execCostCounts, hookMethod, time);
        }
    }


    @Override
    protected String getTimerName() {
        return "CostTimeTask";
    }

    @Override
    public void execute() throws Throwable {

        //检查并恢复被禁用的 hook 方法
        recoverDisabledHooks();

        // 把要统计的指标拷贝一份出来
        Map<String, CostSnapshot> hookCosts = snapshotAndReset(hookCostSums, hookCostCounts);
        Map<String, CostSnapshot> execCosts = snapshotAndReset(execCostSums, execCostCounts);

        List<JSONObject> timeoutInfos = new ArrayList<>(INITIAL_CAPACITY);

        //计算平均耗时
        if (hookCosts.size() > 0) {
            List<JSONObject> hookTimeouts = collectHookTimeouts(hookCosts, execCosts);
            if (hookTimeouts.size() > 0) {
                timeoutInfos.addAll(hookTimeouts);
            }
        }

        if (execCosts.size() > 0) {
            List<JSONObject> execTimeouts = collectExecTimeouts(hookCosts, execCosts);
            if (execTimeouts.size() > 0) {
                timeoutInfos.addAll(execTimeouts);
            }
        }

        // A period in which a method was not slow, with few or no calls included, ends its streak.
        Set<String> slowMethods = new HashSet<>();
        for (JSONObject timeoutInfo : timeoutInfos) {
            slowMethods.add(timeoutInfo.getString("method"));
        }
        consecutiveTimeouts.keySet().retainAll(slowMethods);


        if (timeoutInfos.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("maxHookCostTime", GlobalRaspConfig.getInstance().getMaxHookCostTime());
            jsonObject.put("minHookCostTime", GlobalRaspConfig.getInstance().getMinHookCostTime());
            jsonObject.put("data", timeoutInfos);

            RaspLogger.warn(LogCodes.CODE_2001, "hook execute timeout", JSONObject.valueToString(jsonObject));
        }
    }

    /**
     * 把被禁用的 Hook 方法取出来，判断是否超过恢复时间，超过的话，则恢复
     */
    private void recoverDisabledHooks() {
        long currentTimeMillis = System.currentTimeMillis();
        // disabledUntil is a plain HashMap; this loop and the puts in buildTimeoutReport both run
        // inside execute, and removal goes through the iterator so the walk stays valid.
        for (Iterator<Map.Entry<String, Long>> iter = disabledUntil.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Long> entry = iter.next();
            // 超出禁用时间，则可以恢复了
            if (currentTimeMillis > entry.getValue()) {
                RaspHookListener hookListener = HookManager.getInstance().getListener(entry.getKey());
                if (hookListener != null) {
                    hookListener.enable();
                }
                RaspLogger.warn(LogCodes.CODE_2003, "hook recovery", entry.getKey());
                iter.remove();
            }
        }
    }

    /**
     * 快照和重置统计数据
     */
    public Map<String, CostSnapshot> snapshotAndReset(Map<String, AtomicLong> sumMap, Map<String, AtomicLong> countMap) {
        Map<String, CostSnapshot> result = new HashMap<>(INITIAL_CAPACITY);

        for (Map.Entry<String, AtomicLong> kv : sumMap.entrySet()) {
            // 读取当前数值并重置
            String methodName = kv.getKey();
            AtomicLong totalTimeAtomic = kv.getValue();
            if (null == totalTimeAtomic) {
                totalTimeAtomic = new AtomicLong(0);
                sumMap.put(methodName, totalTimeAtomic);
            }
            // Read and reset in one step, so time added meanwhile is carried into the next period.
            long totalTime = totalTimeAtomic.getAndSet(0);
            // 读取当前数值并重置
            AtomicLong totalCountAtomic = countMap.get(methodName);
            if (totalCountAtomic == null) {
                // A missing count is seeded with 1 so the average divides by at least one; the key
                // is still reported with count 0 only if the count was already zero.
                totalCountAtomic = new AtomicLong(1);
                countMap.put(methodName, totalCountAtomic);
            }
            long totalCnt = totalCountAtomic.getAndSet(0);
            // 计算单次耗时
            double avgCostTime = totalCnt != 0 ? (totalTime * 1.0) / totalCnt : 0;
            // 只有 totalCount > 0 时才添加到 result
            if (totalCnt > 0) {
                result.put(methodName, new CostSnapshot(totalTime, totalCnt, avgCostTime));
            }
        }

        return result;
    }

    private JSONObject buildTimeoutReport(String hookMethod, double avgCostTime, long totalCount, double totalCostTime) {

        JSONObject outJsonObject = null;
        if (avgCostTime >= GlobalRaspConfig.getInstance().getMaxHookCostTime()) {
            outJsonObject = new JSONObject();
            outJsonObject.put("method", hookMethod);
            outJsonObject.put("avgTime", avgCostTime);
            outJsonObject.put("totalCnt", totalCount);
            outJsonObject.put("totalTime", totalCostTime);

            // 3次超时之后就取消 hook
            Long timeoutCount = consecutiveTimeouts.get(hookMethod);
            // Only consecutive periods count: a period that is not slow ends the streak, so three
            // slow periods must follow one another.
            long alreadyTimeouts = (timeoutCount == null) ? 1L : timeoutCount+1L;
            consecutiveTimeouts.put(hookMethod, alreadyTimeouts);
            // Example: averages of 600, 700, 650 with maxHookCostTime 500 in three periods in a row
            // disable the hook on the third and reset the streak to 0.
            if (alreadyTimeouts >= 3) {

                //将其禁用
                HookManager.getInstance().getListener(hookMethod).disable();

                RaspLogger.warn(LogCodes.CODE_2002, "hook times out consecutively three times, hook ignore", JSONObject.valueToString(outJsonObject));
                //恢复时间应该保保存在 map 中
                disabledUntil.put(hookMethod, System.currentTimeMillis() + 30 * 60 * 1000); // 30分钟后恢复
                consecutiveTimeouts.put(hookMethod, 0L);
            }
        } else {
            consecutiveTimeouts.put(hookMethod, 0L);
        }

        return (avgCostTime >= GlobalRaspConfig.getInstance().getMaxHookCostTime()) ? outJsonObject : null;
    }

    private static void accumulate(Map<String, AtomicLong> costMap, Map<String, AtomicLong> countMap, String hookMethod, long current) {

        AtomicLong totalCostAtomic = costMap.get(hookMethod);
        if (totalCostAtomic == null) {
            // 如果 totalCost 为null，则说明本轮计数周期里对应 hookMethod 的 hook 方法第一次执行，则 cost = current
            // putIfAbsent: of two first calls at once, the second adds to the first one's counter.
            if ((totalCostAtomic = costMap.putIfAbsent(hookMethod, new AtomicLong(current))) != null) {
                totalCostAtomic.getAndAdd(current);
            }
        } else {
            totalCostAtomic.getAndAdd(current); // 累加
        }

        AtomicLong totalCountAtomic = countMap.get(hookMethod);
        if (totalCountAtomic == null) {
            // 如果 totalCount 为null，则说明本轮计数周期里对应 hookMethod 的 hook 方法第一次执行，则 count++
            if ((totalCountAtomic = countMap.putIfAbsent(hookMethod, new AtomicLong(1))) != null) {
                totalCountAtomic.incrementAndGet();
            }
        } else {
            totalCountAtomic.incrementAndGet(); // 累加
        }
    }

    /**
     * 收集 Hook 超时信息
     */
    private List<JSONObject> collectHookTimeouts(
            Map<String, CostSnapshot> hookCosts,
            Map<String, CostSnapshot> execCosts) {

        List<JSONObject> timeoutInfos = new ArrayList<>(INITIAL_CAPACITY);

        for (Map.Entry<String, CostSnapshot> kv : hookCosts.entrySet()) {
            String hookMethod = kv.getKey();
            CostSnapshot hookData = kv.getValue();
            assert hookData != null;

            CostSnapshot execData = execCosts.get(hookMethod);
            long execCount = 0;
            double execTime = 0.0 ;
            double execTotalTime = 0.0;
            // 获取 Exec 数据并处理 null 值
            if (execData != null) {
                execCount = execData.totalCount;
                execTime = execData.avgTime;
                execTotalTime = execData.totalTime;
            }

            // 合并数据 (hookData 一定不是 null)
            long mergedCount = Math.max(hookData.totalCount, execCount);
            // The report average is the hook average plus the exec average, since each call spends
            // time in both.
            double mergedTime = hookData.avgTime + execTime; //数量少的取多数，用多的去算耗时时间
            double mergedTotalTime = hookData.totalTime + execTotalTime;

            // A single slow call in a period is not enough to report or to advance the timeout
            // streak, and execute then ends the streak.
            if (mergedCount > 1) {
                JSONObject timeoutInfo = buildTimeoutReport(
                        hookMethod,
                        mergedTime,
                        mergedCount,
                        mergedTotalTime
                );
                if (null != timeoutInfo) {
                    timeoutInfos.add(timeoutInfo);
                }
            }
        }
        return timeoutInfos;
    }

    /**
     * 收集 Exec 超时信息
     */
    private List<JSONObject> collectExecTimeouts(
            Map<String, CostSnapshot> hookCosts,
            Map<String, CostSnapshot> execCosts) {

        // 预估初始容量避免扩容
        List<JSONObject> timeoutInfos = new ArrayList<>(INITIAL_CAPACITY);

        for (Map.Entry<String, CostSnapshot> kv : execCosts.entrySet()) {
            String hookMethod = kv.getKey();

            // 跳过已处理的方法
            if (hookCosts.get(hookMethod) != null) continue;

            CostSnapshot execData = kv.getValue();
            assert execData != null;

            double avgCostTime = execData.avgTime;
            long totalCount = execData.totalCount;
            double totalCostTime = execData.totalTime;

            if (totalCount > 1) {
                JSONObject report = buildTimeoutReport(
                        hookMethod,
                        avgCostTime,
                        totalCount,
                        totalCostTime
                );
                if (report != null) {
                    timeoutInfos.add(report);
                }
            }
        }
        return timeoutInfos;
    }

    //快照数据对象
    private static class CostSnapshot {
        /**
         * 标识在这个时候，该 hook 方法总共消耗多少时间
         */
        private final long totalTime;

        private final long totalCount;

        /**
         * 标识在这个时候，该 hook 方法平均消耗多少时间
         */
        private final double avgTime;


        public CostSnapshot(long totalTime, long totalCount, double avgTime) {
            this.totalCount = totalCount;
            this.totalTime = totalTime;
            this.avgTime = avgTime;
        }
    }

}
