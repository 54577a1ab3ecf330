// Stand-in for the EC framework's XSLT helper: runs a document through a chain of stylesheets fetched from the web server.
package com.ec.eccore.util.xml;

import com.ec.eccore.util.WebServerHelper;

import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public class XSLTHelper {

    /** The document after each stylesheet in turn (a copy for no stylesheet); the stylesheet path is appended to the web server URL. */
    public DocumentResult transformAsDocument(List<XSLTItem> items, Document document) throws TransformerException {
        DocumentResult result = new DocumentResult();
        TransformerFactory factory = TransformerFactory.newInstance();
        if (items.isEmpty()) {
            factory.newTransformer().transform(new DocumentSource(document), result);
        }
        for (XSLTItem item : items) {
            Transformer transformer = factory.newTransformer(new StreamSource(WebServerHelper.getWebServerURL() + item.getXsltPath()));
            transformer.transform(new DocumentSource(document), result = new DocumentResult());
            document = result.getDocument();
        }
        return result;
    }
}
