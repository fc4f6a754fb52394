package com.gallelin.api;

import com.gallelin.api.exception.RaspBlockException;
import com.gallelin.api.request.AttackInfo;
import com.gallelin.api.request.AttackLevelEnum;
import com.gallelin.api.request.Context;
import com.gallelin.boot.SecurityStateKeeper;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.log.LogRecord;
import com.gallelin.core.log.QueueRaspLog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The block answer as ProcessController writes it on a servlet-like response.
 */
public class BlockAnswerTest {

    /**
     * Offers only the servlet-like calls the block answer uses, so the test can read back status,
     * headers, content type, body and flush.
     */
    public static class Response {
        int status;
        Map<String, String> headers = new HashMap<String, String>();
        String contentType;
        StringWriter body = new StringWriter();
        boolean flushed;

        public void setStatus(int status) {
            this.status = status;
        }

        public void setHeader(String name, String value) {
            headers.put(name, value);
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public PrintWriter getWriter() {
            return new PrintWriter(body, true);
        }

        public void flushBuffer() {
            flushed = true;
        }
    }

    /**
     * The default 302 sends a redirect; contentFollowsTheAcceptHeader switches it to 403 to get a
     * body.
     */
    private int statusCode = 302;

    private final RaspConfig config = new RaspConfig() {
        public String getRedirectUrl() {
            return "https://block.example/page";
        }

        public String getJsonBlockContent() {
            return "{\"blocked\":true}";
        }

        public String getXmlBlockContent() {
            return "<blocked/>";
        }

        public String getHtmlBlockContent() {
            return "<p>blocked</p>";
        }

        public int getBlockStatusCode() {
            return statusCode;
        }
    };

    @Before
    public void sendingOn() throws Exception {
        // enabled is static, and an unwritable response turns it off (see
        // sendingTurnsOffAfterAResponseThatCannotBeWritten). It is reset before each test.
        Field enabled = ProcessController.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    @After
    public void blockingOn() {
        // blockDisable is static; reset so later tests block again.
        SecurityStateKeeper.setBlockDisable(false);
    }

    private static AttackInfo attack(Object response, String accept) {
        Context context = new Context();
        context.setResponse(response);
        // A null Accept gives a context with no header map at all.
        context.setHeader(accept == null ? null : Collections.singletonMap("Accept", accept));
        return new AttackInfo.Builder().setContext(context).setAttackType("command-exec").build();
    }

    private void block(AttackInfo attackInfo) throws Exception {
        try {
            ProcessController.throwsImmediatelyAndSendResponse(attackInfo, config);
            fail("no block exception");
        } catch (RaspBlockException e) {
            // Every block ends in this exception, whether or not a response was written. Its
            // message names the attack type.
            assertEquals("command-exec block by OK-RASP", e.getMessage());
        }
    }

    @Test
    public void redirectForA3xxCode() throws Exception {
        Response response = new Response();
        block(attack(response, "application/json"));
        assertEquals(302, response.status);
        assertEquals("https://block.example/page", response.headers.get("Location"));
        assertEquals("", response.body.toString());
        assertTrue(response.flushed);
    }

    @Test
    public void contentFollowsTheAcceptHeader() throws Exception {
        statusCode = 403;
        Response json = new Response();
        // The first listed type decides, so JSON wins over text/plain.
        block(attack(json, "application/json, text/plain"));
        assertEquals(403, json.status);
        assertEquals("application/json;charset=UTF-8", json.contentType);
        assertEquals("{\"blocked\":true}", json.body.toString());

        Response xml = new Response();
        block(attack(xml, "application/xml"));
        assertEquals("<blocked/>", xml.body.toString());

        Response browser = new Response();
        // A browser's Accept lists text/html first, so HTML wins although application/xml comes
        // later.
        block(attack(browser, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
        assertEquals("text/html;charset=UTF-8", browser.contentType);
        assertEquals("<p>blocked</p>", browser.body.toString());

        Response html = new Response();
        block(attack(html, null));
        assertEquals("<p>blocked</p>", html.body.toString());
    }

    @Test
    public void sendingTurnsOffAfterAResponseThatCannotBeWritten() throws Exception {
        // An Object has none of the response methods, so writing fails and sending is switched
        // off. The next, writable response stays untouched (status 0), yet the block exception is
        // still thrown.
        block(attack(new Object(), null));
        Response response = new Response();
        block(attack(response, null));
        assertEquals(0, response.status);
    }

    @Test
    public void blockDisableLogsTheAttackWithoutBlocking() throws Exception {
        LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<LogRecord>();
        AbstractModule module = new AbstractModule() {
            @Override
            public void init() {
            }
        };
        module.logger = new QueueRaspLog(queue, "p");
        module.raspConfig = GlobalRaspConfig.getInstance();
        SecurityStateKeeper.setBlockDisable(true);
        // With blocking disabled, action 1 is only logged, as not blocked, and no exception
        // reaches the caller.
        module.doAction(1, new Context(), "id", "exec", "", "command-exec", AttackLevelEnum.HIGH);
        JSONObject attack = new JSONObject(new JSONObject(queue.poll().toJSONString()).getString("detail"));
        assertFalse(attack.getBoolean("isBlocked"));

        SecurityStateKeeper.setBlockDisable(false);
        try {
            module.doAction(1, new Context(), "id", "exec", "", "command-exec", AttackLevelEnum.HIGH);
            fail("action 1 did not block");
        } catch (RaspBlockException expected) {
            assertTrue(new JSONObject(new JSONObject(queue.poll().toJSONString()).getString("detail")).getBoolean("isBlocked"));
        }
    }
}
