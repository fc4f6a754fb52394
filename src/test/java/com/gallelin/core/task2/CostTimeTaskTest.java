package com.gallelin.core.task2;

import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.core.hook.HookManager;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CostTimeTaskTest {

    private final RaspHookListener listener = new RaspHookListener();
    private final CostTimeTask task = new CostTimeTask();

    /**
     * HookManager and disabledUntil are static, so both are cleared after each test.
     */
    @After
    public void stop() {
        task.cancel();
        HookManager.getInstance().unregister("slow");
        CostTimeTask.disabledUntil.clear();
    }

    private void slowPeriod() throws Throwable {
        // two calls over the 5 ms maxHookCostTime in one period
        CostTimeTask.recordHookTime("slow", 20);
        CostTimeTask.recordHookTime("slow", 20);
        task.execute();
    }

    @Test
    public void hookIsDisabledAfterThreeSlowPeriodsInARow() throws Throwable {
        // Disabling needs three slow periods in a row: two, then fast; two, then empty; then
        // three, and only the last run sets isDisable.
        HookManager.getInstance().register("slow", listener);
        slowPeriod();
        slowPeriod();
        // a fast period breaks the streak
        CostTimeTask.recordHookTime("slow", 1);
        CostTimeTask.recordHookTime("slow", 1);
        task.execute();
        slowPeriod();
        slowPeriod();
        // so does a period without slow calls
        task.execute();
        slowPeriod();
        slowPeriod();
        assertFalse(listener.isDisable());
        slowPeriod();
        assertTrue(listener.isDisable());
        assertTrue(CostTimeTask.disabledUntil.containsKey("slow"));
    }
}
