package com.ec.frmw.report.model.web.pdfbox;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.HttpHelper;
import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.report.util.ReportTempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Simple document Model to generate an XML document, containing a referense list of a collection of streams
 * named by their key
 *  
 */
public class PdfCollection extends AbstractWebModel implements DocumentModel {

    // define logger
    private static Logger log = Logger.getLogger(PdfCollection.class);
    private Document doc = null;
    private Element files; // Node where to place the filelist
    /**
     * Filled once by getStreams; getPdfStream only finds names after getStreams has been called.
     */
    private Map sources = new HashMap(); // Mapping between stream names and their sources
    private List streams = null; // list containing the available streams
    private HttpHelper httpHelper = null; // the utility that can fetch HTTP docs
    private ReportTempFiles tempFiles=null;
    
    /**
     * Initialising the Model 
     * @param viewEvent
     * @throws WebModelInitException
     */
    public void init(ViewEvent viewEvent) throws WebModelInitException {
        super.init(viewEvent);
        doc = DocumentHelper.createDocument();
        files = doc.addElement("files");
        tempFiles=new ReportTempFiles();
    }

    /**
     * Get the XML content as a string
     */
    public String toXml() throws ViewEventException {
        return doc.asXML();
    }

    /**
     * Retrieve the names of the streams bundled in this collection
     * @return A list of the string-named streams
     */
    public List getStreams() {
        // Arguments are resolved once per instance, so later calls return the same list even if
        // the view event changes.
        if (streams == null) { // Parse the arguments on the first call
            streams = new ArrayList();
            XMLResolveArgs xmlResolveArgs = new XMLResolveArgs(); // Allocate an utility to resove arguments
            for (Iterator i = getConfiguration().selectNodes("arg").iterator(); i.hasNext();) {
                Element param = (Element) i.next();
                String name = param.attributeValue("name");
                // Only names that start with "url" are stored as strings; getPdfStream treats any
                // String source as a relative URL to download.
                if (name.indexOf("url") == 0) {// If the argument starts with url, then only retrive the URL
                    String urlString = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
                    sources.put(name, urlString);
                    streams.add(name);
                } else { // Else, resolve the object the usual way
                    Object obj = xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
                    sources.put(name, obj);
                    streams.add(name);
                }
            }
        }
        return streams;
    }

    /**
     * Get a document listing the strems determined by the pdf collection
     * @return
     * @throws ViewEventException
     */
    public Document toDocument() throws ViewEventException {
        Iterator itemIterator;
        List items = getStreams();
        String itemVal;
        Element item;
        files.clearContent();
        for (itemIterator = items.listIterator(); itemIterator.hasNext();) {
            itemVal = (String) itemIterator.next();
            item = files.addElement("InputStream");
            item.addAttribute("name", itemVal);
        }
        return doc;
    }

    /**
     * Get a pdf stream for a named object from the pdf collection.
     * @param name Name of the stream from the collection
     * @return an InputStream for the requested object
     * @throws ViewEventException
     */
    public InputStream getPdfStream(String name) throws ViewEventException {
        // A name that getStreams never stored, or one whose argument resolved to null, yields null
        // rather than an exception.
        Object val = sources.get(name);
        if (val == null) {
            return null;
        } else if (val instanceof String) {
                // Created lazily and reused, so the response header read below comes from this
                // request's call.
                if (httpHelper == null) { // Allocate the helper we need
                    httpHelper = new HttpHelper(getViewEvent());
                }
                try {
	                String url = (String) val; // the url is given in relative form
	                File tempComponentDownload = tempFiles.getTempFile(); 
	                String tmpDownloadFile = tempComponentDownload.getAbsolutePath();
	                // The relative URL is prefixed with the web server base, e.g. "/rep/a.pdf"
	                // becomes the server URL followed by "/rep/a.pdf".
	                String fullUrl = WebServerHelper.getWebServerURL() + url;            
	                log.debug("Should read " + fullUrl + "  into file " + tmpDownloadFile);
	                String error = httpHelper.httpGetToFile(fullUrl, tmpDownloadFile);
	                String contentType = httpHelper.getResponseHeader("Content-Type");
	                log.debug("Read file, " + contentType + " error: " + error);
	                // Any status text other than "OK" is treated as a failed download, whatever
	                // was written to the temp file.
	                if (!"OK".equals(error)) {
	                    throw new ViewEventException("Did not get pdf when loading from " + fullUrl);
	                }
	                return new FileInputStream(tmpDownloadFile);
                } catch (IOException e) {
                    log.error("IO problems with temp file",e);
                    throw new ViewEventException("Problems with temp-file: ",e);
                }
        } else if (val instanceof InputStream) {
                InputStream stream = (InputStream) val;
                // The stored stream is handed out as is, so a second request for the same name
                // gets the same, possibly consumed, stream.
                return  stream;
        } else if (val instanceof File) {
            try {
                File file = (File) val;
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                log.error("Did not find file: ", e);
                throw new ViewEventException(e.getMessage(), e);
            }
        } else {
            // Any other resolved type, for example a byte array, is rejected.
            throw new ViewEventException("Unknown source class type: " + val.getClass().getName());
        }
    }
}
