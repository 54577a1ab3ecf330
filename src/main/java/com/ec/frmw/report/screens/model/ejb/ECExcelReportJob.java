/*
 * Fills an Excel report template stored in the database with data and writes the result, in the
 * requested file format, into the report item's content BLOB. execute loads the template through
 * readTemplate and copies the report and pre-process parameters onto the user event. It then runs
 * the template's mappings through XLSWorkbook and formats the workbook for the target format. Only
 * after that does it lock the REPORT_ITEM row and save into its BLOB. PDF page settings come from
 * report parameters first and fall back to customise properties, whose view is looked up once and
 * kept in a field.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.aspose.cells.PageSetup;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.bs.xls.engine.XLSWorkbook;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.util.StringHelper;
import com.ec.frmw.report.xls.DataAccessHandler;
import com.ec.frmw.report.xls.MappingFactory;
import com.ec.frmw.report.xls.ReportParameterHandler;
import com.ec.frmw.report.xls.SetCache;
import com.ec.frmw.report.xls.WorkbookFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import oracle.sql.BLOB;

public class ECExcelReportJob extends AbstractJobInstance {

    /**
     * Holds what readTemplate loads for one report definition: the parsed workbook, the template
     * code, its reporting period (later used as time scope), the definition's context id and the
     * template size in bytes.
     */
    class XLSReportTmpl {
        public Workbook asposeWorkbook = null;
        public String timeScopeCode = null;
        public String templateCode = null;
        public String contextId = null;
        public long numBytes = 0;
    }

    /**
     * Loads the template joined to the given report definition number and parses its BLOB into a
     * licensed workbook. A definition with no matching row raises RemoteException, which is an
     * IOException, so the catch below wraps it in a ReportException with the message "Failed to
     * read BLOB.".
     */
    private XLSReportTmpl readTemplate(ReportDefinition def) throws ReportException
    {
        XLSReportTmpl tmpl = new XLSReportTmpl();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InputStream is = null;

        // Query database to get BLOB from report_definition setting
        String sql =
                "select t.template_code, t.template_blob, t.reporting_period, dbms_lob.getlength(t.template_blob) as num_bytes \n" +
                "from   tv_report_definition d \n" +
                ",      report_template t \n" +
                "where  d.report_definition_no = ? \n" +
                "and    d.template_code = t.template_code " ;

        if (log.isDebugEnabled()) {
            log.debug("Try to read Excel report template; " +
                "sql: " + sql + "; " +
                "param1='" + def.getReportDefNo() + "'");
        }

        try {
            tmpl.asposeWorkbook = null;
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, def.getReportDefNo());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The length comes from dbms_lob.getlength in the query, so the size is known
                // without reading the BLOB; together with the null check it decides whether there
                // is anything to parse.
                tmpl.numBytes = rs.getInt("num_bytes");
                tmpl.templateCode = rs.getString("template_code");
                tmpl.timeScopeCode = rs.getString("reporting_period");
                // The context id is taken from the definition's own parameters, not from the
                // template row; execute later copies it onto the user event.
                tmpl.contextId = def.getParameter("context_id").getValue();
                Blob blob = rs.getBlob("template_blob");
                // Example: a row with a null BLOB or num_bytes 0 yields a new empty licensed
                // workbook instead of an error.
                if (blob != null && tmpl.numBytes > 0)
                {
                    is = blob.getBinaryStream();
                    try {
                        tmpl.asposeWorkbook = new LicensedWorkbook(is);
                    } catch (Exception e) {
                        throw new ReportException("Error creating workbook from inputstream: ", e);
                    }
                } else {
                	tmpl.asposeWorkbook = new LicensedWorkbook();
                }
            } else {
                throw new RemoteException(
                    "No record found for report definition no " + def.getReportDefNo() + "."
                );
            }
        }
        catch (SQLException
        |      NamingException
        |      IOException e) {
            throw new ReportException("Failed to read BLOB.", e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
            // The stream is closed after the connection cleanup; a failure while closing throws
            // from the finally block and so replaces any exception already being thrown.
            try { if (is != null) is.close(); } catch (IOException iox) {
                throw new ReportException("Failed to read BLOB for report definition no " + def.getReportDefNo() + ". ", iox);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Workbook template read.");
            // Example: 50,000 bytes divided by 1024 gives 48 kb after integer division.
            log.debug("Excel report template read (size=" + (int) (tmpl.numBytes/1024) + "kb).");
        }
        return tmpl;
    }

    /**
     * Constructor taking instance parameters.
     *
     * @param reportNo - report number
     * @param execOrder - execution order of the report item
     * @throws ReportException if job cannot be created
     */
	public ECExcelReportJob(long reportNo, int execOrder) throws ReportException {
		super(reportNo, execOrder);
	}

    @Override
    public String getFormat() {
        // The value is lower-cased, so FORMAT=PDF selects pdf; without the parameter the format is
        // xls, which is also what getAsposeFormatType falls back to for any unrecognised value.
        ReportParameter format = reportDefinition.getParameter("FORMAT");
        return format != null ? format.getValue().toLowerCase() : "xls";
    }

    /**
     * Run the job generating the report handing back a status
     *
     * @throws StoreReportException in case something went wrong executing
     */
    @Override
    public String execute(UserEvent userEvent)
        throws StoreReportException
    {
        //backup the current user-event state for post-report event processing
        Map oldParamMap = new HashMap<>(userEvent.getParmeters());

                //copy relevant report parameters to user event
                for (Map.Entry<String, ReportParameter> param : reportDefinition.getParameters().entrySet()) {
                        // The backup above is taken before these copies, so the finally block can
                        // restore exactly the caller's parameters.
                        final ReportParameter reportParameter = param.getValue();
                        userEvent.setParameter(reportParameter.getName(), reportParameter.getValue());
                }

                //copy relevant pre-process report parameters to user event
                for (Map.Entry<String, ReportParameter> param : reportDefinition.getPreProcessParameters().entrySet()) {
                        // Pre-process parameters are copied second, so a name present in both sets
                        // keeps the pre-process value.
                        final ReportParameter reportParameter = param.getValue();
                        userEvent.setParameter(reportParameter.getName(), reportParameter.getValue());
                }

        if (isDebug)
        {
            log.debug("About to execute Excel report...");
        }

        XLSReportTmpl reportTmpl = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        OutputStream contentOS = null;
        OutputStream logOS = null;
        String summary = "";
        // Status stays NEW until workbook.run succeeds and then becomes GENERATED. It turns into
        // ERROR only if closing a stream fails in the finally block; earlier failures throw
        // instead of returning a status.
        String status = "NEW";

        try {
            reportTmpl = readTemplate(reportDefinition);

            // These are set after the definition's parameters, so the template's reporting period
            // and the definition's context_id win over any parameter of the same name.
            userEvent.setParameter("time_scope_code", reportTmpl.timeScopeCode);
            userEvent.setParameter("context_id", reportTmpl.contextId);

            // This is a copy of the event's parameters, handed to the handlers and to run; later
            // changes to the event do not reach it.
            Map<String, String> userEventParameters = new HashMap<>(userEvent.getParmeters());

            ReportParameterHandler parameterHandler = new ReportParameterHandler();
            DataAccessHandler dataAccessHandler = new DataAccessHandler();
            MappingFactory mappingFactory = new MappingFactory();
            SetCache setCache = new SetCache();

            // The handlers go into the workbook before they are initialised, so the init calls in
            // the next block must all happen before run.
            XLSWorkbook workbook = new XLSWorkbook(
                    reportTmpl.asposeWorkbook, dataAccessHandler,
                    mappingFactory, parameterHandler, setCache, null);
            try {
                // Mappings are read from the template first because the data access handler is
                // initialised from them. The parameter handler is initialised before the set
                // cache, which receives it.
                List<IMapping> mappings = XLSWorkbook.getMappings(reportTmpl.asposeWorkbook, mappingFactory);
                parameterHandler.init(userEventParameters);
                dataAccessHandler.init(mappings);
                setCache.init(parameterHandler);
                summary = workbook.run(userEventParameters);
                status="GENERATED";
            }
            catch (WorkbookException e) {
                log.error(e.getMessage(), e);
                throw new StoreReportException(e.getMessage(), e);
            }

            // Formatting and the format-specific preparation act on the filled workbook, before
            // the EC sheets are removed and before saving.
            WorkbookFormatter formatter = new WorkbookFormatter();
            formatter.format(workbook.getWorkbook());

                        //make sure the sheet the user should see is first (if there are any non-EC sheets); prepare page orientation, etc
                        int asposeFormatType = getAsposeFormatType(getFormat());
                        prepareWorkbook(workbook.getWorkbook(), asposeFormatType);

                        // retrieve empty blob
            conn = ConnectionFactory.getConnection();

            if (isDebug)
            {
                log.debug("About to query the REPORT_ITEM table for the empty blob to update...");
            }

            // Locks the report item row for this job (exec_order, report_no) so that its content
            // BLOB can be written over this connection.
            String sql = "select report_content from report_item where exec_order = ? and report_no = ? for update";
                        pstmt = conn.prepareStatement(sql);

                        pstmt.setInt(1, executionOrder);
                        pstmt.setLong(2, reportNo);

                        if (isDebug)
                        {
                                log.debug(StringHelper.sqlPrint(sql, Integer.toString(executionOrder), Long.toString(reportNo)));
                        }

                        rs = pstmt.executeQuery();

                        rs.next();

                        if (isDebug) {
                             log.debug("Read blob...");
                        }

                        //Read from Blob
                BLOB blob = (BLOB)rs.getBlob("REPORT_CONTENT");

            // Writing starts at position 1 (JDBC blob positions start at 1), replacing the content
            // from the beginning.
            contentOS = blob.setBinaryStream(1);

            //handle sheet removal if requested
            String removeTemplateSheet = userEvent.getParameter("EC_SHEET_REMOVAL");
            // Only the exact value Y triggers removal. The sheet EC is removed first, then EC-1,
            // EC-2 and so on until the first missing number. Example: with EC, EC-1, EC-2 and
            // EC-4, the sheet EC-4 stays because EC-3 is absent.
            if (null != removeTemplateSheet && "Y".equals(removeTemplateSheet))
            {
                //Check for template EC Tab to be removed
                workbook.getWorkbook().getWorksheets().removeAt("EC");
                boolean deleting = true;

                int i = 1;
                while (deleting)
                {
                    Worksheet ws = workbook.getWorkbook().getWorksheets().get("EC-" + i);
                    if (null != ws)
                    {
                        workbook.getWorkbook().getWorksheets().removeAt("EC-" + i);
                        i++;
                    }
                    else
                    {
                        deleting = false;
                    }
                }
            }

                        try {
                    // Saves straight into the locked BLOB's stream, using the Aspose code chosen
                    // from FORMAT.
                    workbook.getWorkbook().save(contentOS, asposeFormatType);
                } catch (Exception e) {
                    throw new StoreReportException(e.getMessage());
                }

        }

        catch (SQLException
        |      NamingException
        |      ReportException e) {
            log.error("Got an exception: " + e.getMessage(), e);
            throw new StoreReportException(e.getMessage());
        } finally {
            // Each stream is closed in its own try, so a failure on one still lets the other close
            // and the connection be released. Such a failure marks the job ERROR instead of
            // throwing.
            try {
                if (contentOS != null)
                    contentOS.close();
            } catch (IOException e) {
                status="ERROR";
                log.warn("Not able to close content output stream " + e.getMessage());
            }
            try {
                if (logOS != null) logOS.close();
            } catch (IOException e) {
                status="ERROR";
                log.warn("Not able to close log output stream " + e.getMessage());
            }
            ConnectionFactory.cleanUp(conn, pstmt, rs);
            //reinstate the user-event state
            userEvent.getParmeters().clear();
            userEvent.getParmeters().putAll(oldParamMap);
        }
        
        return status;
    }

    // Aspose file format codes: 5 = Excel 97-2003, 1 = CSV, 11 = tab delimited, 13 = PDF
    private int getAsposeFormatType(String format) {
        // Example: getFormat returns pdf, giving 13, which makes prepareWorkbook hide the EC
        // sheets and set up the pages.
        if ("xls".equals(format)) return 5;
        if ("csv".equals(format)) return 1;
        if ("tsv".equals(format)) return 11;
        if ("pdf".equals(format)) return 13;
        return 5;
    }

    /**
     * CSV and tab-delimited output get the first non-EC sheet made active, and PDF output gets its
     * EC sheets hidden and its page setup applied. The Excel code 5, or any other code, leaves the
     * workbook unchanged.
     */
    private void prepareWorkbook(Workbook workbook, int formatType) {
        switch (formatType) {
        case 1: {
            activateFirstNonEcSheet(workbook);
            break;
        }
        case 11: {
            activateFirstNonEcSheet(workbook);
            break;
        }
        case 13: {
            hideEcSheets(workbook);
            configurePages(workbook);
            break;
        }
        }
    }

    /**
     * Hides every sheet whose name begins with EC, which also matches names such as ECX, not only
     * EC and EC-n.
     */
    private void hideEcSheets(Workbook workbook) {
        WorksheetCollection worksheets = workbook.getWorksheets();
        for (int i = 0; i < worksheets.getCount(); i++) {
            Worksheet sheet = worksheets.get(i);
            if (sheet.getName().startsWith("EC")) {
                sheet.setVisible(false);
            }
        }
    }

    /**
     * Makes the first sheet not beginning with EC the active one; if every sheet begins with EC,
     * the active sheet is left as it was.
     */
    private void activateFirstNonEcSheet(Workbook workbook) {
        WorksheetCollection worksheets = workbook.getWorksheets();
        for (int i = 0; i < worksheets.getCount(); i++) {
            Worksheet sheet = worksheets.get(i);
            if (!sheet.getName().startsWith("EC")) {
                worksheets.setActiveSheetIndex(i);
                return;
            }
        }
    }

    /**
     * Filled lazily by getCustomiseValue and reused for every later lookup by this job.
     */
    CustomiseView customiseView;
    /**
     * Applies the same page setup to every sheet, including hidden EC sheets. The three settings
     * are looked up once, before the loop.
     */
    private void configurePages(Workbook workbook) {
        WorksheetCollection worksheets = workbook.getWorksheets();

        //get report parameters (fallback to customise parameters)
        String orientationParam = getReportParameterOrCustomiseValue("ORIENTATION", "/com/ec/frmw/report/jasper/orientation");
        String fitToPagesWideParam = getReportParameterOrCustomiseValue("FIT_TO_PAGES_WIDE", "/com/ec/frmw/report/excel/fit_to_pages_wide");
        String fitToPagesTallParam = getReportParameterOrCustomiseValue("FIT_TO_PAGES_TALL", "/com/ec/frmw/report/excel/fit_to_pages_tall");

        //default settings
        for (int i = 0; i < worksheets.getCount(); i++) {
            Worksheet sheet = worksheets.get(i);
            PageSetup pageSetup = sheet.getPageSetup();

            // Orientation is landscape unless the value is "portrait", in any letter case.
            if (orientationParam!=null && orientationParam.equalsIgnoreCase("portrait")) {
                //portrait
                pageSetup.setOrientation(1);
            } else {
                //landscape
                pageSetup.setOrientation(0);
            }

            //fit-to-pages-wide (default=1)
            int fitToPagesWide = 1;
            // Report parameter values arrive trimmed and lower-cased, but customise values are
            // used as stored, so a customise value with surrounding spaces fails parsing and keeps
            // the default. Example: FIT_TO_PAGES_WIDE of " 2 " gives 2.
            if (fitToPagesWideParam!=null) {
                try {
                    fitToPagesWide = Integer.parseInt(fitToPagesWideParam);
                } catch (NumberFormatException nfe) {
                    log.warn("Report parameter FIT_TO_PAGES_WIDE must be an integer");
                }
            }
            pageSetup.setFitToPagesWide(fitToPagesWide);

            //fit-to-pages-tall (default=0)
            int fitToPagesTall = 0;
            if (fitToPagesTallParam!=null) {
                try {
                    fitToPagesTall = Integer.parseInt(fitToPagesTallParam);
                } catch (NumberFormatException nfe) {
                    log.warn("Report parameter FIT_TO_PAGES_TALL must be an integer");
                }
            }
            pageSetup.setFitToPagesTall(fitToPagesTall);

            //other PageSetup defaults
            pageSetup.setPaperSize(1);
        }
    }

    /**
     * Returns null when the property is absent or the lookup fails, so callers fall back to their
     * defaults. A failed view lookup leaves customiseView null, so the next call tries again.
     */
    private String getCustomiseValue(String keyName) {
        try {
            if (customiseView==null) {
                customiseView = CustomiseMgr.getCustomiseView();
            }
            CustomiseProperty customiseProperty = customiseView.getProperty(keyName);
            // A missing property gives null as well.
            return customiseProperty == null ? null : customiseProperty.getValueString();
        } catch (FinderException | NamingException | EJBException nnfe) {
            log.warn("Unable to look up customize key: " + keyName);
        }
        return null;
    }

    /**
     * A report parameter with a non-null value wins, trimmed and lower-cased; otherwise the
     * customise property under the given key is returned unchanged. Example: ORIENTATION="
     * Portrait " becomes portrait and gives portrait pages.
     */
    public String getReportParameterOrCustomiseValue(String reportParamName, String customiseParam) {
        ReportParameter reportParam = reportDefinition.getParameter(reportParamName);
        if (reportParam!=null && reportParam.getValue()!=null) {
            return reportParam.getValue().trim().toLowerCase();
        } else {
            return getCustomiseValue(customiseParam);
        }
    }

}
