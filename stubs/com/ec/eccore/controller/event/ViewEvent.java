// Stand-in for the EC framework's view event: the request parameters and data value objects a screen view (transformer, search) is built from.
package com.ec.eccore.controller.event;

import java.security.Principal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import host.MemorySession;

public class ViewEvent {

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final Map<String, Object> dataValueObjects = new HashMap<String, Object>();
    private Principal userPrincipal;
    private HttpSession session;

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** Named request objects, e.g. "REQUEST_PROPERTIES" holding the request parameters as a java.util.Properties. */
    public Map<String, Object> getDataValueObjects() {
        return dataValueObjects;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    public void setUserPrincipal(Principal userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    /** The request parameters in the order they were set. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /** The HTTP session of the request; one in-memory session per event. */
    public HttpSession getSession() {
        if (session == null) {
            session = MemorySession.create();
        }
        return session;
    }
}
