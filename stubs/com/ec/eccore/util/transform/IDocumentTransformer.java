// Stand-in for the EC framework's document transformer contract: the view framework passes a screen's data document through it by class name.
package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.Map;

import org.dom4j.Document;

public interface IDocumentTransformer {

    Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
