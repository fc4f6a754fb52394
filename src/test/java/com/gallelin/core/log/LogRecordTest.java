package com.gallelin.core.log;

import com.gallelin.api.request.AttackInfo;
import com.gallelin.api.request.AttackLevelEnum;
import com.gallelin.api.request.Context;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogRecordTest {

    private final LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<LogRecord>();
    /**
     * "proc-1" becomes each record's processId.
     */
    private final QueueRaspLog log = new QueueRaspLog(queue, "proc-1");

    private JSONObject next() {
        return new JSONObject(queue.poll().toJSONString());
    }

    @Test
    public void infoAndErrorRecordsCarryTheirDetail() {
        log.info(LogCodes.CODE_2001, "hello", "the detail");
        JSONObject info = next();
        assertEquals("hello", info.getString("msg"));
        assertEquals("the detail", info.getString("detail"));
        assertEquals("INFO", info.getString("level"));
        // logId holds the numeric code of CODE_2001.
        assertEquals(2001, info.getInt("logId"));
        assertEquals("proc-1", info.getString("processId"));
        assertEquals(Thread.currentThread().getName(), info.getString("thread"));
        assertTrue(info.getInt("pid") > 0);

        log.error("failed", new IllegalStateException("boom", new RuntimeException("root")));
        String detail = next().getString("detail");
        // The exception's class and message come first, followed by its frames after " at ". The
        // cause is marked with "[Caused by]".
        assertTrue(detail.startsWith("java.lang.IllegalStateException: boom at "));
        assertTrue(detail.contains("[Caused by]: java.lang.RuntimeException: root"));

        log.error("failed without a throwable");
        // Without a throwable, detail is an empty string rather than missing.
        assertEquals("", next().getString("detail"));
    }

    @Test
    public void attackRecordHoldsRequestAndAttack() {
        Context context = new Context();
        context.setMethod("GET");
        context.setRequestURI("/run");
        context.setQueryString("cmd=id");
        context.setHeader(Collections.singletonMap("accept", "*/*"));
        context.setBody(new String[]{"a", "b"});
        log.attack(new AttackInfo.Builder().setContext(context).setPayload("id").setBlocked(true)
                .setAttackType("command").setAlgorithm("exec").setLevel(AttackLevelEnum.HIGH).setMetaInfo("meta").build());

        JSONObject record = next();
        assertEquals("ATTACK", record.getString("level"));
        // The attack is a JSON string inside the record's detail, so it is parsed a second time.
        JSONObject attack = new JSONObject(record.getString("detail"));
        assertEquals("id", attack.getString("payload"));
        assertEquals(true, attack.getBoolean("isBlocked"));
        assertEquals("HIGH", attack.getString("level"));
        assertEquals("meta", attack.getString("metaInfo"));
        // no Bridge frame on this stack: no trace, joined as empty
        assertEquals("", attack.getString("stackTrace"));
        JSONObject request = attack.getJSONObject("context");
        assertEquals("GET", request.getString("method"));
        assertEquals("cmd=id", request.getString("queryString"));
        assertEquals("*/*", request.getJSONObject("header").getString("accept"));
        // A multi-part body is joined with commas.
        assertEquals("a,b", request.getString("body"));
    }
}
