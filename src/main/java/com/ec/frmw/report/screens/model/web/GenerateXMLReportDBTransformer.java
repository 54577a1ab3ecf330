/*
 * Passes through or produces report XML for the transformer chain. transform returns the document
 * only when its root element is named data, and returns null otherwise; transformToString formats
 * a document as XML text. transformBinary ignores the document and calls the ue_report.generateXml
 * database function with seven string arguments taken from parameter.XML_ARG1 to
 * parameter.XML_ARG7 in args. It reads the returned CLOB and returns its text as a byte stream.
 */
package com.ec.frmw.report.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IBinaryTransformer;
import com.ec.eccore.util.transform.IDocumentToStringTransformer;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * GenerateXMLReportDBTransformer calls ue_report.generateXml to generate
 * a Clob containing the report xml data content.
 */
public class GenerateXMLReportDBTransformer implements IDocumentTransformer, IDocumentToStringTransformer, IBinaryTransformer {

    private Logger log = Logger.getLogger(GenerateXMLReportDBTransformer.class);


    public Document transform(Document data, final Map args, final ViewEvent viewEvent) throws TransformerException {
        //XML generated correctly
        if (data != null && "data".equals(data.getRootElement().getName())) {
            return data;
        }
        return null;
    }

    public String transformToString(Document data, final Map args, final ViewEvent viewEvent ) throws TransformerException {
        try {
            return XMLFormatHelper.toXml(data);
        } catch (IOException e) {
            throw new TransformerException("xml-formatting failed", e);
        }
    }

    public String getContentDisposition() {
        return null;
    }

    public String getContentType() {
        return "text/xml";
    }

    public InputStream transformBinary(Document data, final Map args, final ViewEvent viewEvent) throws TransformerException {

        if (log.isDebugEnabled())
            log.debug("Calling xml report package ue_report.generateXml");

        final String sql = "{? =  call ue_report.generateXml(?,?,?,?,?,?,?)}";

        StringBuffer reportContent = new StringBuffer();
        Connection conn = null;
        CallableStatement cstmt = null;
        Reader clobStream = null;

        // Argument numbers 1 to 7 correspond to the seven input placeholders that follow the
        // return slot.
        int firstArgNo = 1;
        int lastArgNo = 7;

        try {
            conn = ConnectionFactory.getConnection();
            cstmt = conn.prepareCall(sql);
            //register OUT parameter return type
            cstmt.registerOutParameter(1, Types.CLOB);

            int argNo = firstArgNo;
            for(argNo=firstArgNo; argNo<=lastArgNo; argNo++){

                String arg = (String) args.get("parameter.XML_ARG" + argNo);

                if (log.isDebugEnabled())
                    log.debug("parameter.XML_ARG" + argNo + " value: " + arg);

                // Shifted by one because index 1 is the registered CLOB output; a missing arg is
                // bound as null.
                cstmt.setString(argNo+1, arg);
            }

            cstmt.execute();

            // A null CLOB leaves the content empty, so an empty stream is returned.
            Clob clob = cstmt.getClob(1);
            if (clob != null) {
                clobStream = clob.getCharacterStream();
                char[] buf = new char[1024];
                int numRead = 0;
                while ((numRead = clobStream.read(buf)) != -1) {
                    reportContent.append(String.valueOf(buf, 0, numRead));
                    buf = new char[1024];
                }
            }
        } catch (SQLException e) {
                throw new TransformerException("Error running sql", e);
        } catch (NamingException e) {
                throw new TransformerException("", e);
        } catch (IOException e) {
            throw new TransformerException("Error reading xml returned", e);
        }
        finally {
            // The reader is closed first, then the connection and statement; an error while
            // closing the reader is only logged.
            try {
                if (clobStream != null) clobStream.close();
            } catch (IOException e) {
                log.error("Error closing", e);
            }
            ConnectionFactory.cleanUp(conn, cstmt, null);
        }

        // String.getBytes() uses the platform default charset.
        return new ByteArrayInputStream(reportContent.toString().getBytes());

    }


}
