// Stand-in for the EC framework's concrete view event: a view event that also carries the request as a data document.
package com.ec.eccore.controller.event;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ViewEventImpl extends ViewEvent {

    private Document document;

    /** The document set by the host; else the request parameters as {@code <data><object name="request"><property name datavalue/>..}. */
    public Document getDocument() {
        if (document == null) {
            document = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
            Element object = document.getRootElement().addElement("object").addAttribute("name", "request");
            for (Map.Entry<String, String> p : getParameters().entrySet()) {
                object.addElement("property").addAttribute("name", p.getKey()).addAttribute("datavalue", p.getValue());
            }
        }
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
