package com.ec.frmw.report.screens.util;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.model.web.exception.GetReportException;
import com.ec.frmw.report.screens.model.web.exception.ReportFormatException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ReportFormatHelper {

    public static final String NEW = "NEW";
    public static final String GENERATED = "GENERATED";
    public static final String ERROR = "ERROR";
    
    private static final Logger log  = Logger.getLogger( ReportFormatHelper.class.getName());
    /**
     * Read once at class load, so a later change of log level does not change this flag.
     */
    private static boolean isDebug = log.isDebugEnabled();
    

    /**
     * Returns the reportTimeOut preference converted from hours to milliseconds, read as of
     * today's date. For example, "5" gives 18,000,000 and "0.5" gives 1,800,000.
     */
    public static long getOffset() {
        if ( isDebug ) log.debug("About to get offset preference value and return it in milliseconds...");
    
        String key = "/com/ec/frmw/report/screens/reportTimeOut";   
        String offset = "5";
       
        try {
            CustomiseView view = CustomiseMgr.getCustomiseView();
            CustomiseProperty property = view.getProperty(key);
            offset = property.getValueString( new Date( new java.util.Date().getTime() ) );
        } catch (Exception e) {
            log.error("Not able to get preference value for key " + key + " returning a default value of " + offset + " hours.");
            if ( isDebug ) log.debug( "Exception while getting offset", e);
        }

        if ( isDebug ) log.debug( "Found and returing an offset of " + offset + " hours.");
        // A non-numeric preference value makes parseFloat throw a NumberFormatException, which is
        // not caught here.
        return (long)(Float.parseFloat( offset) * 1000 * 60 * 60 );
    }



    /**
     * Retrieves the char format corresponding to the content type e.g. pdf for "application/pdf"
     * @param contentType the content type (mime type) of the stored report
     * @return the format code (chars)
     * @throws ReportFormatException thrown when the content type was unrecognized.
     */
    public static String getFormatFromContentType(String contentType) throws ReportFormatException {
        // The match is a case-insensitive substring test, so parameters such as "; charset=..."
        // still match. The first match wins. A null contentType throws a NullPointerException.
        if (contentType.toLowerCase().indexOf("application/pdf") >= 0) {
            return "pdf";
        } else if (contentType.toLowerCase().indexOf("application/rtf") >= 0) {
            return "rtf";
        } else if (contentType.toLowerCase().indexOf("text/html") >= 0) {
            return "html";
        } else if (contentType.toLowerCase().indexOf("text/csv") >= 0) {
            return "csv";
        } else if (contentType.toLowerCase().indexOf("application/vnd.ms-excel") >= 0) {
            return "xls";
        } else {
            throw new ReportFormatException("Unknown report format: " + contentType);
        }
    }
    
    
    /**
     * Retrieves the content type corresponding to the char format e.g. "application/pdf" for "pdf".
     * Content type is determined by the alt_code field of the record in the database
     *  - table prosty_codes, WHERE code_type = 'MIME_TYPE' and code = [given format]
     * Defaults to "application/octet-stream" if format is unknown.
     * @param format the char format code of the report
     * @return a content type, or "application/octet-stream" if format is unrecognized.
     * @throws ReportFormatException, GetReportException 
     */
    public static String getContentTypeFromFormat(String format) throws ReportFormatException, GetReportException {
        String sqlQuery = "select alt_code from prosty_codes where code_type = 'MIME_TYPE' and code = ?";        
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String contentType = "application/octet-stream";
        int rsCount = 0;
       
        try
        {
            conn =  ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sqlQuery);
            // Codes are looked up in upper case, so "pdf" and "PDF" find the same row. A null
            // format throws a NullPointerException.
            pstmt.setString(1, format.toUpperCase());
            rs = pstmt.executeQuery();
                        
            while (rs.next())
            {
                rsCount++;
                if (rsCount>1) {
                    log.warn("Configuration error for requested format (returns multiple content types). Please check configuration in database. ");
                }
                // When several rows match, the last one read is returned.
                contentType = rs.getString(1);              
            }
            
            if (rsCount == 0) {
                log.warn("Unrecognized format; returning default content type = " + contentType);
            }
            
   
        } catch (NamingException e) {
           throw new GetReportException("Could not connect to database." + e.getMessage());
        } catch (SQLException e) {
           throw new ReportFormatException("Error in retrieving content type from database: " + e.getMessage());
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result or the exception
            // already thrown.
            try { ConnectionFactory.cleanUp(conn, pstmt, rs); } catch (Exception e) { }
        }
        
     return contentType;
 }
}
