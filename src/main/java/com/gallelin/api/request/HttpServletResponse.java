package com.gallelin.api.request;

import com.gallelin.api.RaspConfig;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 阻断响应：通过反射写入 servlet 响应对象，api 不依赖 servlet jar
 */
public class HttpServletResponse {

    private static final String JSON_TYPE = "application/json";
    private static final String XML_TYPE = "xml";
    private static final String HTML_TYPE = "text/html";

    private final Object response;

    public HttpServletResponse(Object response) {
        this.response = response;
    }

    /**
     * A 3xx block status redirects to the configured url; any other status writes the JSON, XML or
     * HTML block content, chosen from the request's Accept header. Throws where the response
     * can't be written.
     */
    public void sendError(AttackInfo attackInfo, RaspConfig raspConfig) throws Exception {
        // Throwing lets the caller know no block answer went out, rather than silently writing
        // nothing.
        if (response == null) {
            throw new IllegalStateException("no response to write the block answer on");
        }
        int statusCode = raspConfig.getBlockStatusCode();
        // The status is set before the Location header or the body, since neither can change once
        // the response is committed.
        invoke("setStatus", new Class<?>[]{int.class}, statusCode);
        // A 3xx status such as 302 sends only a Location header and no body.
        if (statusCode >= 300 && statusCode < 400) {
            invoke("setHeader", new Class<?>[]{String.class, String.class}, "Location", raspConfig.getRedirectUrl());
        } else {
            String accept = acceptHeader(attackInfo.getContext());
            String contentType;
            String content;
            // JSON is checked first, so "application/json, text/html" gets the JSON content.
            if (accept.contains(JSON_TYPE)) {
                contentType = JSON_TYPE;
                content = raspConfig.getJsonBlockContent();
            } else if (accept.contains(XML_TYPE) && !accept.contains(HTML_TYPE)) {
                // browsers list xml types after text/html, and get the HTML content
                contentType = "application/xml";
                content = raspConfig.getXmlBlockContent();
            } else {
                contentType = HTML_TYPE;
                content = raspConfig.getHtmlBlockContent();
            }
            invoke("setContentType", new Class<?>[]{String.class}, contentType + ";charset=UTF-8");
            // Under the servlet rules, getWriter fails if the application has already used
            // getOutputStream, and the call then throws.
            PrintWriter writer = (PrintWriter) invoke("getWriter", new Class<?>[0]);
            writer.print(content);
        }
        // Flushing commits the response, so the application can no longer change the status or the
        // body.
        invoke("flushBuffer", new Class<?>[0]);
    }

    private static String acceptHeader(Context context) {
        Map<String, String> header = context == null ? null : context.getHeader();
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                if ("accept".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                    // Lowercased so the contains checks ignore case. The first header named
                    // Accept, in any case, wins.
                    return entry.getValue().toLowerCase();
                }
            }
        }
        // With no context or no Accept header this returns "", which falls through to HTML.
        return "";
    }

    private Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        // Looked up by exact parameter types, so setStatus needs int.class; reflection unboxes the
        // Integer argument.
        Method method = response.getClass().getMethod(name, types);
        return method.invoke(response, args);
    }
}
