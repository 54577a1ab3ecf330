package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.jasper.client.JasperServiceException;
import com.ec.frmw.report.jasper.client.JasperServicesClient;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Report job that renders a Jasper report through the Jasper services client and writes the bytes
 * into REPORT_CONTENT of the matching REPORT_ITEM row.
 */
public class ECJasperReportJob extends AbstractJobInstance {

    private static Logger logger = Logger.getLogger(ECJasperReportJob.class);

    public ECJasperReportJob(long reportNo, int execOrder) throws ReportException {
        super(reportNo, execOrder);
    }

    /**
     * Report generation. The Jasper report is generated through the Jasper services client using a
     * database data source and the result is stored in the report content of the report item.
     * The report system parameter "Jasper Definition Url" must point at the compiled jasper report.
     */
    @Override
    public String execute(UserEvent userEvent) throws StoreReportException {
        log.debug("About to execute Jasper Report Job...");
        String status = null;
        try {
            generateReportAndStoreReportContent(userEvent);
            status = "GENERATED";
        } catch (ReportException e) {
            log.error(e.getMessage());
            throw new StoreReportException(e.getMessage(), e);
        }
        return status;
    }

    private void generateReportAndStoreReportContent(UserEvent userEvent) throws ReportException {
        // The stream is opened before the report is generated, so the row lock taken by the select
        // for update is held while the Jasper call runs; a missing row fails here before any
        // rendering work. The connection stays open until the stream is closed.
        try (Connection conn = ConnectionFactory.getConnection(); OutputStream os = getOutStreamForStoringToBlob(conn)) {

            /// Run report
            String userId = ECSessionContext.getUserId();

            String host = WebServerHelper.getWebServerURL();

            JasperServicesClient client = new JasperServicesClient(host, userId);

            Map<String, Object> params = getReportParameters();

            byte[] report = null;
            // Whatever bytes the client returns are written as is; no size or content check is
            // made before the write.
            report = client.generateJasperReportWithDBSource(params);

            /// Write report to database
            os.write(report);

            logger.debug("Report was generated and written to database.");

        } catch (JasperServiceException | IOException | SQLException | NamingException e) {
            // IOException from the blob stream and JasperServiceException are both reported as
            // "not generated", so a failed write looks the same as a failed render.
            throw new ReportException("Report was not generated. " + e.getMessage(), e);
        }
    }

    private OutputStream getOutStreamForStoringToBlob(Connection conn) throws ReportException {
        OutputStream os = null;
        // "for update" locks the report item row so the blob can be written through the returned
        // stream.
        String sql = "select report_content from report_item where exec_order = ? and report_no = ? for update";

        try (
                PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, executionOrder);
            pstmt.setLong(2, reportNo);
            if (isDebug) {
                log.debug(StringHelper.sqlPrint(sql, Integer.toString(executionOrder), Long.toString(reportNo)));
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // The result of next() is not checked; with no matching row, getBlob throws
                // SQLException, which becomes a ReportException.
                rs.next();
                log.debug("Read blob...");
                Blob blob = rs.getBlob("REPORT_CONTENT");
                // JDBC blob positions start at 1; the stream returned here is what the caller
                // writes the report into.
                os = blob.setBinaryStream(1);
                if (os == null) {
                    throw new ReportException("Not able to create an output stream for report content update.");
                }
            }
        } catch (SQLException e) {
            // Only the message is kept; the SQL cause is not attached to the ReportException.
            throw new ReportException(e.getMessage());
        }

        return os;
    }

    private Map<String, Object> getReportParameters() throws ReportException {
        Map<String, Object> map = new HashMap();

        ReportParameter reportUrlParam = reportDefinition.getReportSystemParameter("Jasper Definition Url");

        // A null or empty "Jasper Definition Url" stops the job before any user parameters are
        // collected.
        if (reportUrlParam != null && reportUrlParam.getValue() != null && !reportUrlParam.getValue().equals("")) {
            map.put("system:Jasper Definition Url", reportUrlParam.getValue());

            // User parameters are copied first and pre-process parameters afterwards, so a
            // pre-process parameter with the same name overwrites the user value.
            for (ReportParameter reportParameter : reportDefinition.getParameters().values()) {
                if (!"REPORT_SYSTEM_PARAM".equals(reportParameter.getType())) {
                    String name = reportParameter.getName();
                    String value = reportParameter.getValue();
                    map.put(name, value);
                }
            }

            for (ReportParameter reportParameter : reportDefinition.getPreProcessParameters().values()) {
                if (!"REPORT_SYSTEM_PARAM".equals(reportParameter.getType())) {
                    String name = reportParameter.getName();
                    String value = reportParameter.getValue();
                    map.put(name, value);
                }
            }

            /// Database connection information
            map.put("EC_DATABASE_NAME" , ECSessionContext.getSystemName()) ;
            map.put("EC_USER_NAME" , ECSessionContext.getUserId()) ;

        } else {
            // The message names "Report Url" even though the lookup key is "Jasper Definition
            // Url".
            throw new ReportException("The report system parameter '" + "Report Url" + "' is missing or is blank. Report Template for the report need to be updated with a url to the compiled jasper report (.jasper).");
        }

        return map;
    }

}
