package com.gallelin.api.request;

import java.util.Map;
import java.util.Set;

/**
 * 请求上下文：模块从请求中填写，攻击日志读取
 */
public class Context {

    private String method;
    private String protocol;
    private String localAddr;
    private String remoteHost;
    private String requestURL;
    private String requestURI;
    private String contentType;
    private int contentLength;
    private String characterEncoding;
    // header name -> value
    private Map<String, String> header;
    private String queryString;
    private Set<String> marks;
    private String[] body;
    // the servlet response object, written by a block
    private Object response;

    /**
     * Every field starts as null or 0, and a field no module fills stays that way, so readers must
     * allow for null.
     */
    public Context() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public void setLocalAddr(String localAddr) {
        this.localAddr = localAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    /**
     * Filled from getContentLength, which gives -1 when the request states no length.
     */
    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * ExampleModule keeps header-name order and one value per name, the first value getHeader
     * returns for a repeated header.
     */
    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public Set<String> getMarks() {
        return marks;
    }

    public void setMarks(Set<String> marks) {
        this.marks = marks;
    }

    public String[] getBody() {
        return body;
    }

    public void setBody(String[] body) {
        this.body = body;
    }

    public Object getResponse() {
        return response;
    }

    /**
     * Null means no request is in hand: CommandListener lets the command pass, and sendError
     * throws. The fields are plain, so an instance shared between threads needs ordering from
     * outside.
     */
    public void setResponse(Object response) {
        this.response = response;
    }
}
