// Stand-in for the EC framework's document model contract: a web model whose content is a data document.
package com.ec.eccore.model;

import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;

public interface DocumentModel {

    Document toDocument() throws ViewEventException;

    String toXml() throws ViewEventException;
}
