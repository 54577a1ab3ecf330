/*
 * Generates a non-Excel report and streams it into the report item's content BLOB. execute locks
 * the REPORT_ITEM row, opens the BLOB for writing and builds the parameter map. It then chooses
 * the producer from the definition's Template Name system parameter: the dynamic report path is
 * rejected, and the pluggable download path writes its content straight into the BLOB. Any other
 * template is rendered by JasperReportsGenerator and copied in. try-with-resources closes the
 * stream, result set, statement and connection in reverse order on every path.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.download.PluggableDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.model.web.jasper.JasperReportsGenerator;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.commons.io.IOUtils;

/**
 * Report Job Generator.
 *
 *
 */
public class ECInternalReportJob extends AbstractJobInstance {

    /**
     * Constructor taking instance parameters.
     *
     * @param reportNo - report number
     * @param execOrder - execution order of the report item
     * @throws ReportException if job cannot be created
     */
	public ECInternalReportJob(long reportNo, int execOrder) throws ReportException {
		super(reportNo, execOrder);
	}

	/**
	 * Rebuilt by buildParameterMap on each execute and read by the content producers.
	 */
	private Map<String, String> parameterMap;

	/**
     * Run the job generating the report handing back a status
     *
     * @throws StoreReportException in case something went wrong executing
     */
    @Override
    public String execute(UserEvent userEvent) throws StoreReportException 
    {
        if (isDebug)
        {
            log.debug("About to execute report...");
        }

        String status = "NEW";

        try (Connection conn = ConnectionFactory.getConnection())
        {
            //retrieve empty blob
            String sql = "select report_content from report_item where exec_order = ? and report_no = ? for update";
            try (PreparedStatement pstmt = conn.prepareStatement(sql))
            {
                if (isDebug) {
                   log.debug("About to query the REPORT_ITEM table for the empty blob to update...");
                }
                pstmt.setInt(1, executionOrder);
                pstmt.setLong(2, reportNo);
                if (isDebug) {
                    log.debug(StringHelper.sqlPrint(sql, Integer.toString(executionOrder), Long.toString(reportNo)));
                }

                try (ResultSet rs = pstmt.executeQuery())
                {
                    rs.next();

                    //read from Blob
                    BLOB blob = (BLOB)rs.getBlob("REPORT_CONTENT");

                    try (OutputStream os = blob.setBinaryStream(1))
                    {
                        buildParameterMap();

                        final String template = this.reportDefinition.getReportSystemParameter("Template Name").getValue();
                            if (template.equals("/com.ec.frmw.report/dynamicreport"))
                        {
                            // This is thrown inside the try, so the catch below wraps it again in
                            // a new StoreReportException with the same message.
                            throw new StoreReportException("The dynamic Jasper report system is no longer supported.");
                        }
                        else if (template.equals("/PluggableDownloadService"))
                        {
                            final IStreamingDownloadContent downloadContent = new PluggableDownloadContent();
                            downloadContent.init(this.parameterMap);
                            // cleanup runs even when writeContent throws.
                            try {
                                downloadContent.writeContent(os);
                            } finally {
                                downloadContent.cleanup();
                            }
                        }
                        else
                        {
                            JasperReportsGenerator generator = new JasperReportsGenerator();
                            InputStream is = generator.generateReport(this.parameterMap, userEvent.getUserPrincipal());
                            IOUtils.copy(is, os);
                        }

                        // Reached only after the content has been written; every failure above
                        // throws, so a normal return always carries GENERATED.
                        status="GENERATED";
                    }
                }
            }
        }
        catch (SQLException 
        |      NamingException
        |      DownloadContentException
        |      StoreReportException
        |      IOException e)
        {
            log.error(e.getMessage(), e);
            throw new StoreReportException(e.getMessage(), e);
        }

        return status;
    }

    /**
     * Collects non-system parameters into a name-to-value map, skipping entries with a null name
     * or value. The names jrxml, jasper and format are lower-cased whatever their letter case, so
     * FORMAT=pdf is stored under format. Pre-process parameters are added second and overwrite
     * keys of the same name.
     */
    private void buildParameterMap() 
	{
		this.parameterMap = new HashMap<>();
		for (ReportParameter reportParameter : this.reportDefinition.getParameters().values())
		{
			if (!"REPORT_SYSTEM_PARAM".equals(reportParameter.getType()))
			{
				String name = reportParameter.getName();
				String value = reportParameter.getValue();
				if (name == null || value == null)
					continue;

				if (name.equalsIgnoreCase("jrxml") || name.equalsIgnoreCase("jasper")
						|| name.equalsIgnoreCase("format"))
				{
					name = name.toLowerCase();
				}

				// Only ordinary parameters get this prefix; a pre-process parameter of the same
				// name is stored under its plain name. Example:
				// PARAMETER_PLUGGABLE_DOWNLOAD_CONTENT_CLASS becomes
				// RetrieveArgs.PARAMETER_PLUGGABLE_DOWNLOAD_CONTENT_CLASS.
				if (name.equalsIgnoreCase("PARAMETER_PLUGGABLE_DOWNLOAD_CONTENT_CLASS"))
				{
					name = "RetrieveArgs." + name;
				}

				this.parameterMap.put(name, value);
			}
		}

		for (ReportParameter reportParameter : this.reportDefinition.getPreProcessParameters().values())
		{
			if (!"REPORT_SYSTEM_PARAM".equals(reportParameter.getType()))
			{
				String name = reportParameter.getName();
				String value = reportParameter.getValue();
				if (name == null || value == null)
					continue;

				if (name.equalsIgnoreCase("jrxml") || name.equalsIgnoreCase("jasper")
						|| name.equalsIgnoreCase("format"))
				{
					name = name.toLowerCase();
				}

				this.parameterMap.put(name, value);
			}
		}

		// getFormat() is used only when no parameter supplied a format in any letter case.
		if (!this.parameterMap.containsKey("format"))
			this.parameterMap.put("format", getFormat());
	}
}
