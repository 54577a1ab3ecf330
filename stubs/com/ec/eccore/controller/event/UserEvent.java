// Stand-in for the EC framework's user event: the request parameters, the screen's data document and the signed-in user of one event.
package com.ec.eccore.controller.event;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class UserEvent {

    private final Map<String, String> parameters = new HashMap<String, String>();
    private Document document;
    private Principal userPrincipal;

    /** An event with no parameters and an empty {@code <data/>} document. */
    public UserEvent() {
        this(null, null, null);
    }

    /** An event holding a copy of the given parameters; a null document means an empty {@code <data/>}. */
    public UserEvent(Map<String, String> parameters, Document document, Principal userPrincipal) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        setDocument(document);
        this.userPrincipal = userPrincipal;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** Writes into the live parameter map, so later actions of the same event see the value. */
    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** The live parameter map [sic]. */
    public Map<String, String> getParmeters() {
        return parameters;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        if (document == null) {
            document = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
        }
        this.document = document;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    public void setUserPrincipal(Principal userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    /** The id of the screen state the event was raised in; null, as the host raises events outside any screen. */
    public String getStateID() {
        return null;
    }
}
