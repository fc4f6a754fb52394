/*
 * Creates the agent's background tasks at startup, keeps them in a static list, and stops them all
 * on close. Two tasks are run once on the caller's thread before being scheduled; the rest first
 * fire after their own delay. close is guarded so only its first call does anything.
 */
package com.gallelin.core.task;

import com.gallelin.core.client.transport.PacketChannel;
import com.gallelin.core.config.RaspAgentConfig;
import com.gallelin.core.log.LogRecord;
import com.gallelin.core.task2.CostTimeTask;
import com.gallelin.core.task2.DailyScheduledTask;
import com.gallelin.core.task2.HourlyScheduledTask;
import com.gallelin.core.task2.JvmInfoTask;
import com.gallelin.core.task2.LogSendTask;
import com.gallelin.core.task2.PacketReadTask;
import com.gallelin.core.task2.ReconnectTask;
import com.gallelin.core.task2.WebVersionDetectorTask;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskManager {

    private static AtomicBoolean closed = new AtomicBoolean(false);
    private static ArrayList<RaspTask> tasks = new ArrayList<RaspTask>();

    public static void start(PacketChannel channel, RaspAgentConfig config, Instrumentation inst, BlockingQueue<LogRecord> queue) {
        addTask(new ReconnectTask(channel, config));
        addTask(new WebVersionDetectorTask(inst));
        addTask(new LogSendTask(queue));
        addTask(new PacketReadTask(channel));
        runTask(new HourlyScheduledTask(), true);
        runTask(new DailyScheduledTask(inst), true);
        addTask(new CostTimeTask());
        addTask(new JvmInfoTask());
    }

    private static void addTask(RaspTask task) {
        runTask(task, false);
    }

    /**
     * 注册并调度任务，run 为 true 时先立即执行一次
     */
    private static void runTask(RaspTask task, boolean run) {
        if (run) {
            // The immediate run goes through RaspTask.run, so any Throwable from execute is passed
            // to handleError rather than thrown to start's caller.
            task.run();
        }
        tasks.add(task);
        task.start();
    }

    public static void close() {
        if (closed.compareAndSet(false, true)) {
            // Stopping walks the list backwards, so tasks stop in the reverse of their start
            // order.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                tasks.get(i).stop();
            }
            if (tasks != null) {
                tasks.clear();
                // Dropping the list means the stopped tasks are no longer reachable from here.
                tasks = null;
            }
        }
    }
}
