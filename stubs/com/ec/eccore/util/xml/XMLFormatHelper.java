// Stand-in for the EC framework's XML formatting helper: a dom4j document as indented XML text, and a document read from a file or URL.
package com.ec.eccore.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public final class XMLFormatHelper {

    private Document document;

    public XMLFormatHelper() {
    }

    /** Reads the document of the file. */
    public XMLFormatHelper(File file) throws MalformedURLException, DocumentException {
        getDocumentFromUrl(file.toURI().toURL().toString(), false);
    }

    /** Reads the document at the URL (http: or file:); external DTDs are not fetched, nor validated against. */
    public void getDocumentFromUrl(String url, boolean validate) throws DocumentException {
        SAXReader reader = new SAXReader(false);
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(new URL(url));
        } catch (MalformedURLException | org.xml.sax.SAXException e) {
            throw new DocumentException("Cannot read " + url + ": " + e.getMessage(), e);
        }
    }

    public Document getDocument() {
        return document;
    }

    public static String toXml(Document document) throws IOException {
        return toXml(document, "UTF-8");
    }

    /** The document as indented XML text declaring the given encoding. */
    public static String toXml(Document document, String encoding) throws IOException {
        if (document == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(encoding);
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(document);
        writer.close();
        return out.toString();
    }
}
