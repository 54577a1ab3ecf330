// Stand-in for the EC framework's user event response: status code (0 ok, 1 partial, 2 error), text and named attributes returned by a business action.
package com.ec.eccore.controller.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserEventResponse {

    private int statusCode = 0;
    private String text;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /** The attributes in the order they were set. */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
