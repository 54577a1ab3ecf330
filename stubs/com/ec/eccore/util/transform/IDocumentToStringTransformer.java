// Stand-in for the EC framework's document-to-text transformer contract.
package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.Map;

import org.dom4j.Document;

public interface IDocumentToStringTransformer {

    String transformToString(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
