// Stand-in for the EC framework's XML formatting helper: a dom4j document as indented XML text.
package com.ec.eccore.util.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class XMLFormatHelper {

    private XMLFormatHelper() {
    }

    public static String toXml(Document document) throws IOException {
        if (document == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.close();
        return out.toString();
    }
}
