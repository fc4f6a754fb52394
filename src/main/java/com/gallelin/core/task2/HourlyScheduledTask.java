/*
 * Each hour this task switches request throttling on or off from the configured per-hour buckets,
 * indexed by the local hour of day.
 */
package com.gallelin.core.task2;

import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.task.RaspTask;
import com.gallelin.core.throttle.RequestThrottle;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class HourlyScheduledTask extends RaspTask {

    public HourlyScheduledTask() {
        // The first argument is the time left until the next full hour: at 40 minutes past, it is
        // 20 minutes, or 1,200,000 ms.
        super(TimeUnit.HOURS.toMillis(1) - System.currentTimeMillis() % TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(1));
    }

    @Override
    protected String getTimerName() {
        return "HourlyScheduledTask";
    }

    @Override
    public void execute() throws Throwable {
        applyHourlySchedule();
    }

    public void applyHourlySchedule() {
        int[] buckets = GlobalRaspConfig.getInstance().getBuckets();
        if (buckets == null) {
            return;
        }

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // 0~23
        // If the array is null, or shorter than the hour (12 entries at hour 15), the throttle
        // keeps whatever state it already had.
        if (hour > buckets.length - 1) {
            return;
        }
        // Throttling is on in the hours whose bucket is 1 and off in the others.
        if (buckets[hour] == 1) { //buckets 为 1 时表示定时间段
            RequestThrottle.setActive(true);
            return;
        }
        RequestThrottle.setActive(false);
    }
}
