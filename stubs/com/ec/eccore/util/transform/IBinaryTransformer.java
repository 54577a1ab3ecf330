// Stand-in for the EC framework's binary transformer contract: a view whose result is a byte stream with its content type and disposition.
package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;

import java.io.InputStream;
import java.util.Map;

import org.dom4j.Document;

public interface IBinaryTransformer {

    InputStream transformBinary(Document data, Map args, ViewEvent viewEvent) throws TransformerException;

    String getContentType();

    String getContentDisposition();
}
