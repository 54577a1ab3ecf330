/*
 * Fetches one stored report's binary content by report number, optionally un-gzips it, and serves
 * it as a download whose content type comes from the format and whose filename comes from the
 * report's name. init reads the request parameters, checks any overriding table, column, key and
 * flag-column names with isValidSqlObjectName, then runs the query at once. So init must succeed
 * before getInputStream, getFilename or getContentDisposition give useful results. The whole
 * content is copied into memory while the connection is open, so the stream handed out later does
 * not depend on that connection.
 */
package com.ec.frmw.report.screens.model.web;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.model.web.exception.GetReportException;
import com.ec.frmw.report.screens.model.web.exception.ReportFormatException;
import com.ec.frmw.report.screens.util.ReportFormatHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.naming.NamingException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;

public class DownloadGeneratedReport implements IDownloadContent {

    private Logger           log                 = Logger.getLogger(DownloadGeneratedReport.class.getName());
    public String            blobColumn          = "REPORT_CONTENT";
    /**
     * Used as the default flag column and also as the alias in the generated SQL, so the flag is
     * always read under this name whichever column was selected.
     */
    public static final String   gzippedColumn       = "GZIP_IND";
    public String            blobTable           = "REPORT";
    public String            blobWhereCond       = "REPORT_NO";
    /**
     * Read only when the table is REPORT.
     */
    String                   reportNameColumn    = "REPORT_RUNABLE_NAME";
    int                      reportNo;
    String                   fileExtension;
    String                   TABLE;
    String                   COLUMN;
    String                   WHERE_COND;
    String                   GZIPPED_COLUMN;
    String                   reportName;
    String                   overrideFileName;
    /**
     * Flag column actually selected; reset to the constant on each init and replaced only by a
     * valid GZIPPED_COLUMN parameter.
     */
    String                   useGzippedColumn;
    /**
     * In-memory content stream set by initBlobAndFetchData; stays null until init gets that far.
     */
    InputStream              is;
    

    @Override
    public void init( Map parameterMap ) throws DownloadContentException {
        // FORMAT is required because it picks the content type and also becomes the filename
        // extension.
        fileExtension      = (String) parameterMap.get("FORMAT");
        if( fileExtension == null || fileExtension.isEmpty() ) {
            throw new DownloadContentException("No report content exist when format is not set.");
        }
        try {
            String reportNoStr = (String) parameterMap.get("REPORT_NO");
            // An absent REPORT_NO gives null, which parseInt also rejects with
            // NumberFormatException, so missing and malformed numbers both end in the catch below.
            reportNo = Integer.parseInt(reportNoStr);
        } catch (NumberFormatException e) {
            throw new DownloadContentException("The report number parameter could not be parsed to an integer. ",e );
        }
        TABLE              = (String) parameterMap.get("TABLE");
        COLUMN             = (String) parameterMap.get("COLUMN");
        WHERE_COND         = (String) parameterMap.get("WHERE_CONDITION");
        GZIPPED_COLUMN     = (String) parameterMap.get("GZIPPED_COLUMN");
        useGzippedColumn = gzippedColumn;
        
        // These names are concatenated into the SQL text rather than bound, so each given name
        // must pass isValidSqlObjectName; an absent or empty value falls back to the REPORT
        // defaults.
        if (TABLE!=null && !"".equals(TABLE)) {
            if (TextResourceHelper.isValidSqlObjectName(TABLE)) {
                blobTable = TABLE;
            } else {
                throw new DownloadContentException("Table name given as request parameter is not valid (" + TABLE + ").");
            }
        } else {
            blobTable = "REPORT";
        }
        if (COLUMN!=null && !"".equals(COLUMN)) {
            if (TextResourceHelper.isValidSqlObjectName(COLUMN)) {
                blobColumn = COLUMN;
            } else {
                throw new DownloadContentException("Column name given as request parameter is not valid (" + COLUMN + ").");
            }
        } else {
            blobColumn = "REPORT_CONTENT";
        }
        if (WHERE_COND!=null && !"".equals(WHERE_COND)) {
            if (TextResourceHelper.isValidSqlObjectName(WHERE_COND)) {
                blobWhereCond = WHERE_COND;
            } else {
                throw new DownloadContentException("Where cond given as request parameter is not valid (" + WHERE_COND + ").");
            }
        } else {
            blobWhereCond = "REPORT_NO";
        }
        // No else branch is needed because useGzippedColumn already holds the default from above.
        if(GZIPPED_COLUMN!=null && !"".equals(GZIPPED_COLUMN)) {
            if(TextResourceHelper.isValidSqlObjectName(GZIPPED_COLUMN)) {
                useGzippedColumn = GZIPPED_COLUMN;
            } else {
                throw new DownloadContentException("GZipped column given as request parameter is not valid (" + GZIPPED_COLUMN + ").");
            }
        }
        
        // The query runs during init, so database errors surface from init rather than from
        // getInputStream.
        initBlobAndFetchData();
        
        return;
    }
    
    @Override
    public InputStream getInputStream() throws DownloadContentException {
        return is;
    }
    
    private void initBlobAndFetchData() throws DownloadContentException {
        String sql = buildBlobSql();
        log.debug("Trying to read BLOB data with: " + sql);

        try ( Connection conn = ConnectionFactory.getConnection();
              PreparedStatement pstmt = conn.prepareStatement(sql);) {
            pstmt.setInt(1, reportNo);
            try( ResultSet rs = pstmt.executeQuery();
                 OracleResultSet ors = rs.unwrap(OracleResultSet.class);) {
                ors.next();
                BLOB blob = (BLOB) ors.getBlob(blobColumn);
                // Read through the GZIP_IND alias, not through the chosen column name.
                String gzipped = ors.getString(gzippedColumn);
                // Name columns exist only in the REPORT query; any other table gets the fixed name
                // "report".
                if (blobTable.equals("REPORT")) {
                    reportName      = ors.getString(reportNameColumn);
                    overrideFileName = ors.getString("FILE_NAME");
                } else {
                    reportName      = "report";
                }
                if (blob != null && !blob.isEmptyLob()) {
                    blob.getBufferSize();
                    // the content is read here, while the connection is open; the stream is read after init
                    if("Y".equalsIgnoreCase(gzipped)) {
                        is = new GZIPInputStream(new ByteArrayInputStream(blob.getBytes(1, (int) blob.length())));
                    } else {
                        is = new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
                    }
                } else {
                    // A null or empty LOB is rejected, so a successful init always leaves a
                    // non-null stream.
                    throw new DownloadContentException("Reading blob failed. Blob was null or empty.");
                }
            }
        } catch (SQLException | ClassCastException | IOException | NamingException e) {
            // ClassCastException is included because the column value is cast to the Oracle BLOB
            // type.
            throw new DownloadContentException("Reading blob failed.", e);
        }
    }

    /**
     * With all defaults this yields "SELECT REPORT_CONTENT,GZIP_IND AS GZIP_IND ,
     * REPORT_RUNABLE_NAME, ue_report.getAttachmentName(report_no) FILE_NAME FROM REPORT WHERE
     * REPORT_NO=? ", with the report number bound to the single placeholder.
     */
    private String buildBlobSql() {
        String sql;
        if (blobTable.equals("REPORT")) {
            sql = "SELECT "+ blobColumn + "," + useGzippedColumn + " AS GZIP_IND "
                     + ", " + reportNameColumn
                     + ", ue_report.getAttachmentName(report_no) FILE_NAME FROM " + blobTable + " WHERE " + blobWhereCond + "=? ";
        } else {
            // Other tables select only the content and the flag, matching what
            // initBlobAndFetchData reads for them.
            sql = "SELECT "+ blobColumn + "," + useGzippedColumn + " AS GZIP_IND FROM " + blobTable + " WHERE " + blobWhereCond + "=? ";
        }
        return sql;
    }
    
    
    /**
     * Nothing to release here, since the connection is closed inside init and the content is held
     * in memory.
     */
    @Override
    public void cleanup() {
    }

    @Override
    public String getCacheControl() throws DownloadContentException {
        return null;
    }

    @Override
    public String getContentType() throws DownloadContentException {
        try {
            // Maps the format to a MIME type; helper failures are rethrown carrying only their
            // message.
            return ReportFormatHelper.getContentTypeFromFormat(fileExtension);
        } catch (GetReportException | ReportFormatException e) {
            throw new DownloadContentException("Error reading report format " + e.getMessage());
        }
    }

    @Override
    public String getContentDisposition() throws DownloadContentException {
        // Line breaks are stripped from the filename before it goes into the header value.
        return "attachment; filename=" + TextResourceHelper.removeCRLF(getFilename()) + " ;";
    }
    
    @Override
    public String getFilename() {
        // A non-blank FILE_NAME replaces reportName in the field, e.g. " inv " with format "pdf"
        // gives "inv.pdf"; otherwise the runnable name is used.
        if (overrideFileName != null && !overrideFileName.trim().equals("")) {
            reportName = overrideFileName.trim();
        }
        return reportName + "."+fileExtension;
    }
    
    private String sqlPrint(String sql, String params){
        String retVal = "Attempt to run the following sql: "+sql+"\n";
        retVal+="with the following parameters:\n";
        retVal+=params + "\n";
        return retVal;
    }

}
