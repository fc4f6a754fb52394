package com.example.module;

import com.gallelin.api.AbstractModule;
import com.gallelin.api.annotation.ModuleInfo;
import com.gallelin.api.annotation.RaspValue;
import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.ClassWatchBuilder;
import com.gallelin.api.request.AttackLevelEnum;
import com.gallelin.api.request.Context;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An example detection module: a command started while a request is in hand is an attack.
 */
@ModuleInfo(desc = "logs and blocks commands that a request starts")
public class ExampleModule extends AbstractModule {

    /**
     * JVM descriptor of HttpServlet.service(HttpServletRequest, HttpServletResponse), through
     * which every servlet request passes; it is the key that ClassMatcher stores the listener
     * under.
     */
    private static final String SERVICE_SIGN =
            "service(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

    /**
     * 1 by default, so a command started during a request is blocked.
     */
    @RaspValue(name = "action", desc = "1 blocks, 0 logs only, below 0 ignores", value = "1")
    public int action;

    @Override
    public void init() {
        // Both hooks must be registered together, because CommandListener does nothing on a thread
        // whose context RequestListener has not filled.
        new ClassWatchBuilder(moduleEventWatcher)
                .onClass(new ClassMatcher("jakarta.servlet.http.HttpServlet").onMethod(SERVICE_SIGN, new RequestListener()))
                .onClass(new ClassMatcher("java.lang.ProcessBuilder").onMethod("start()Ljava/lang/Process;", new CommandListener()))
                .build();
    }

    /**
     * Fills the request context on the servlet entry and clears it on exit, a throw included.
     */
    private class RequestListener extends RaspHookListener {
        @Override
        public void atEnter(Object[] args, Object that) {
            // By SERVICE_SIGN, args[0] is the request and args[1] the response.
            HttpServletRequest request = (HttpServletRequest) args[0];
            Context requestContext = context.get();
            requestContext.setMethod(request.getMethod());
            requestContext.setProtocol(request.getProtocol());
            requestContext.setRequestURL(request.getRequestURL().toString());
            requestContext.setRequestURI(request.getRequestURI());
            requestContext.setQueryString(request.getQueryString());
            requestContext.setRemoteHost(request.getRemoteHost());
            requestContext.setLocalAddr(request.getLocalAddr());
            requestContext.setContentType(request.getContentType());
            requestContext.setContentLength(request.getContentLength());
            requestContext.setCharacterEncoding(request.getCharacterEncoding());
            Map<String, String> header = new LinkedHashMap<String, String>();
            for (String name : Collections.list(request.getHeaderNames())) {
                header.put(name, request.getHeader(name));
            }
            requestContext.setHeader(header);
            // A non-null response marks a request in hand for CommandListener, and a block writes
            // its answer on it.
            requestContext.setResponse(args[1]);
        }

        @Override
        public void atExit(Object returnObject, Object[] args, Object that) {
            // Clearing the context on both exits stops later calls from seeing this request's
            // values.
            context.remove();
        }

        @Override
        public void atExceptionExit(Throwable e) {
            context.remove();
        }
    }

    /**
     * A command started while a request is in hand.
     */
    private class CommandListener extends RaspHookListener {
        @Override
        public void atEnter(Object[] args, Object that) throws Throwable {
            Context requestContext = context.get();
            // No response means the service hook has not filled the context, so a command started
            // outside a request passes.
            if (requestContext.getResponse() == null) {
                return;
            }
            // Joins the arguments with spaces; [ls, -l] gives "ls -l", which becomes the payload.
            String command = String.join(" ", ((ProcessBuilder) that).command());
            doAction(action, requestContext, command, "command", "", "command-exec", AttackLevelEnum.HIGH);
        }
    }
}
