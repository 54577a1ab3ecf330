/*
 * Records report runs in the database and then builds, sends, prints and exports their output over
 * a connection supplied by the caller. createReport allocates a report number from a database key
 * routine and writes one report row, its parameter rows, one item row per definition and each
 * item's parameter rows, all with status NEW and empty content blobs. Job instances later fill the
 * items; setReportItemStatus and setReportStatus record progress. merge picks a merger from the
 * item formats, then stamps the format, run date and GENERATED status, which also deletes the item
 * rows. send, print and export each read the merged report_content blob (gunzipped when gzip_ind
 * is Y) and stamp their own date column, with send also writing a row to report_send_log.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.session.ECSessionContextException;
import com.ec.frmw.co.screens.util.PrintHelper;
import com.ec.frmw.co.screens.util.PrintJobException;
import com.ec.frmw.mhm.model.ejb.MessageDocumentHelper;
import com.ec.frmw.mhm.model.ejb.outbound.DistributionListException;
import com.ec.frmw.mhm.model.ejb.outbound.MalformedMessageException;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.MessageAttachment;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.MessageHeader;
import com.ec.frmw.report.screens.exception.ExportException;
import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.exception.PrintReportException;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.exception.ReportPreProcessException;
import com.ec.frmw.report.screens.exception.SendReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.model.util.PDFMerger;
import com.ec.frmw.report.screens.model.util.ReportMerger;
import com.ec.frmw.report.screens.model.util.SimpleMerger;
import com.ec.frmw.report.screens.model.util.ZIPMerger;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.DocumentException;

/**
 * Service implementation with no state of its own beyond logging; every database call uses the
 * Connection passed in, and nothing here commits or rolls back, so transaction boundaries belong
 * to the caller.
 */
public class ReportServiceImpl implements ReportService {

	/**
	 * getClass() is resolved at runtime, so a subclass logs under its own class name.
	 */
	protected Logger log = Logger.getLogger(getClass());
    /**
     * Captured once when the object is built, so a log level changed later does not alter which
     * debug blocks guarded by this flag run.
     */
    boolean isDebug = log.isDebugEnabled();

    @Override
	public long createReport(ReportMeta reportMeta, Connection conn) throws ReportException {
		try {
			long reportNo = generateReportNumber(conn);
			String userId = getUserId();
			storeReportMetaData(reportNo, reportMeta, userId, conn);
			storeReportParamMetaData(reportNo, reportMeta, userId, conn);
			storeReportItemMetaData(reportNo, reportMeta, userId, conn);
			return reportNo;
		} catch (SQLException e) {
			throw new ReportException(e);
		}
	}
	
	@Override
	public Report readReportMetaData(long reportNo, Connection conn) throws ReportException {
		// Loading is delegated to the ReportFactory singleton, which builds the Report from the
		// rows createReport wrote.
		return ReportFactory.getInstance().create(reportNo, conn);
		
	}

	/**
	 * Writes the single header row. Timestamps are passed as strings and parsed by Oracle with the
	 * ISO pattern YYYY-MM-DD"T"hh24:mi:ss, so callers must supply values in that form, e.g.
	 * 2020-01-31T00:00:00.
	 */
	private void storeReportMetaData(long reportNo, ReportMeta reportMeta, String userId, Connection conn) throws SQLException, ReportException {
		// report_content starts as EMPTY_BLOB() so that merged output can be written into it later
		// rather than inserted now.
		String sql = "insert into report (report_no, report_runable_no, report_runable_name, report_content, status, printer_path, send_ind, daytime, archive_ind, export_path, REPORT_DATE,created_by,report_set_seq_no,report_set_rep_ref_no) values(?,?,?,EMPTY_BLOB(),?,?,?,to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss'),?,?,to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss'),?, ?, ?)";
		String reportDateParameterName = reportMeta.getReportDateParameterName();
		// The report date is taken from the runnable parameter whose name the meta declares; if no
		// such parameter exists, REPORT_DATE is stored as null.
		ReportParameter reportDateParameter = reportMeta.getReportRunableParameterMap().get(reportDateParameterName);
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
			pstmt.setLong(1, reportNo);
			pstmt.setLong(2, reportMeta.getReportRunable());
			pstmt.setString(3,  reportMeta.getReportRunableName());
			// Every new report starts in status NEW; later transitions go through setReportStatus.
			pstmt.setString(4,  "NEW");
			pstmt.setString(5,  reportMeta.getPrinterPath());
			pstmt.setString(6,  reportMeta.isSend()?"Y":"N");
			pstmt.setString(7,  reportMeta.getReportVersion());
			pstmt.setString(8,  reportMeta.isArchive()?"Y":"N");
			pstmt.setString(9,  reportMeta.getExportPath());
			if(null!=reportDateParameter) {
				pstmt.setString(10,  reportDateParameter.getValue());
			} else {
				pstmt.setString(10, null);
			}
			pstmt.setString(11,  userId);
			// The two report-set numbers are nullable wrappers; a missing value is written as SQL
			// NULL instead of being unboxed, which would throw.
			if(reportMeta.getReportSetGenSeqNo()!=null) pstmt.setLong(12,reportMeta.getReportSetGenSeqNo()); else pstmt.setNull(12, Types.NUMERIC);
			if(reportMeta.getReportSetRepRefNo()!=null) pstmt.setLong(13,reportMeta.getReportSetRepRefNo()); else pstmt.setNull(13, Types.NUMERIC);
			pstmt.executeUpdate();
		}
	}

	private String getUserId() throws ReportException {
		try {
			return ECSessionContext.getUserId();
		} catch (ECSessionContextException e) {
			throw new ReportException(e.getMessage(), e);
		}
	}

	/**
	 * Writes one report_item row per definition, numbering them by list position starting at 0,
	 * e.g. three definitions become exec_order 0, 1 and 2. An empty list writes no items. That
	 * exec_order, together with report_no, is the key later used by setReportItemStatus.
	 */
	private void storeReportItemMetaData(long reportNo, ReportMeta reportMeta, String userId, Connection conn) throws SQLException, ReportException {
		
		String sql = "insert into report_item (report_no, exec_order, report_content, status, report_definition_no, job_instance_class, created_by) values(?,?,EMPTY_BLOB(),?,?,?,?)";
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
			int execOrder = 0;
			for (ReportDefinition reportDef : reportMeta.getReportDefinitionList()) {
				pstmt.setLong(1, reportNo);
				pstmt.setInt(2, execOrder);
				pstmt.setString(3, "NEW");
				pstmt.setLong(4, reportDef.getReportDefNo());
				pstmt.setString(5, reportDef.getJobInstanceClassName());
				pstmt.setString(6, userId);
				pstmt.executeUpdate();
				// Item parameters are written right after their item, using the same execOrder,
				// before the counter advances.
				storeReportItemParamMetaData(reportNo, execOrder, reportDef, userId, conn);
				execOrder++;
			}
		}
	}

	/**
	 * Stores every runnable parameter once, keyed by report number; the map key itself is not
	 * stored, only the parameter's own name. Sort order is written as a double.
	 */
	private void storeReportParamMetaData(long reportNo, ReportMeta reportMeta, String userId, Connection conn) throws SQLException, ReportException {
		String sql = "insert into report_param (report_no, parameter_name, parameter_type, parameter_sub_type, parameter_value, sort_order, created_by) values(?,?,?,?,?,?,?)";
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
			Iterator<Entry<String, ReportParameter>> it = reportMeta.getReportRunableParameterMap().entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, ReportParameter> param = it.next();
				pstmt.setLong(1, reportNo);
				pstmt.setString(2,  param.getValue().getName());
				pstmt.setString(3,  param.getValue().getType());
				pstmt.setString(4,  param.getValue().getSubType());
				pstmt.setString(5,  param.getValue().getValue());
				pstmt.setDouble(6,  param.getValue().getSortOrder());
				pstmt.setString(7,  userId);
				pstmt.executeUpdate();
	                		
			}
		}
	}

	/**
	 * Writes three groups of item parameters into one table, all under the same report_no and
	 * exec_order, and distinguishes them only by the source_table_no tag REPORT_PARAM,
	 * REPORT_SYSTEM_PARAM or REPORT_PREPROCESS_PARAM. One prepared statement is reused for all
	 * rows; every bind is reset before each execute.
	 */
	private void storeReportItemParamMetaData(long reportNo, int execOrder, ReportDefinition repDef, String userId, Connection conn) throws SQLException, ReportException {
		String sql = "insert into report_item_param (report_no, exec_order, parameter_name, parameter_type, parameter_sub_type, parameter_value, sort_order, source_table_no, created_by) values (?,?,?,?,?,?,?,?,?)";
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
			Iterator<Entry<String, ReportParameter>> it;
			Entry<String, ReportParameter> param;
			// Store Report user parameters
			it = repDef.getParameters().entrySet().iterator();
			while (it.hasNext()) {
				param = it.next();
				pstmt.setLong(1, reportNo);
				pstmt.setInt(2, execOrder);
				pstmt.setString(3,  param.getValue().getName());
				pstmt.setString(4,  param.getValue().getType());
				pstmt.setString(5,  param.getValue().getSubType());
				pstmt.setString(6,  param.getValue().getValue());
				pstmt.setDouble(7,  param.getValue().getSortOrder());
				pstmt.setString(8,  "REPORT_PARAM");
				pstmt.setString(9,  userId);
				pstmt.executeUpdate();
			}
			
			// Store Report system parameters
			it = repDef.getReportSystemParameters().entrySet().iterator();
			while (it.hasNext()) {
				param = it.next();
				pstmt.setLong(1, reportNo);
				pstmt.setInt(2, execOrder);
				pstmt.setString(3,  param.getValue().getName());
				pstmt.setString(4,  param.getValue().getType());
				pstmt.setString(5,  param.getValue().getSubType());
				pstmt.setString(6,  param.getValue().getValue());
				pstmt.setDouble(7,  param.getValue().getSortOrder());
				pstmt.setString(8,  "REPORT_SYSTEM_PARAM");
				pstmt.setString(9,  userId);
				pstmt.executeUpdate();
			}

			// Store Report preprocess parameters
			it = repDef.getPreProcessParameters().entrySet().iterator();
			while (it.hasNext()) {
				param = it.next();
				pstmt.setLong(1, reportNo);
				pstmt.setInt(2, execOrder);
				pstmt.setString(3,  param.getValue().getName());
				pstmt.setString(4,  param.getValue().getType());
				pstmt.setString(5,  param.getValue().getSubType());
				pstmt.setString(6,  param.getValue().getValue());
				pstmt.setDouble(7,  param.getValue().getSortOrder());
				pstmt.setString(8,  "REPORT_PREPROCESS_PARAM");
				pstmt.setString(9,  userId);
				pstmt.executeUpdate();
			}
		}
	}

	private long generateReportNumber(Connection conn) throws SQLException {
			// The report number comes from the same key routine used for table REPORT, column
			// REPORT_NO.
			return getNextSequence("REPORT", "REPORT_NO", conn);
	}

	/**
	 * @return the next sequence number for the table/column
	 * @throws SQLException
	 */
	private long getNextSequence(String table, String column, Connection conn) throws SQLException {
		// Only the table name is passed to the database routine; column is used solely in this log
		// line.
		log.debug("Retrieve next sequence number for column "+column+"in table "+table+".");

		//Assign next number
        String sql = "call EcDp_System_Key.assignNextNumber(?, ?)";
        String retVal;
        // The braces turn the call into JDBC escape syntax so the driver runs the stored
        // procedure.
        try (CallableStatement cstmt = conn.prepareCall('{' + sql + '}');) {
            cstmt.setString(1, table);
            // The new key comes back in the second, OUT parameter, not in a result set.
            cstmt.registerOutParameter(2, Types.INTEGER);

    		if(isDebug) {
    	        log.debug(StringHelper.sqlPrint(sql, table, "INTEGER"));
    		}

            try (ResultSet rs = cstmt.executeQuery();) {
	            // The OUT value is read as a string and parsed below, so a null or non-numeric
	            // result ends in a NumberFormatException from Long.parseLong.
	            retVal = cstmt.getString(2);
            }
        }
        
        log.debug("Got the following value: "+retVal+" converting it to a long");
        return Long.parseLong(retVal);
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#executePreProcessCommand(com.ec.frmw.report.screens.model.ejb.PreProcessCommand)
	 */
	@Override
	public void executePreProcessCommand(PreProcessCommand command) throws ReportPreProcessException {
		// No work is done here beyond delegating to the command itself.
		command.executePreProcessCommand();
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#executeJobInstance(com.ec.frmw.report.screens.model.ejb.JobInstance, com.ec.eccore.controller.event.UserEvent, java.sql.Connection)
	 */
	@Override
	public void executeJobInstance(JobInstance jobInstance, UserEvent userEvent, Connection conn) throws ReportException {
		// Starts empty so that the finally block always has a status to write, even when execute
		// does not return.
		String status = "";
		try {
			status = jobInstance.execute(userEvent);
		} catch (StoreReportException e) {
			// A storage failure marks the item ERROR before the exception is rethrown; the finally
			// block then persists that status. An unchecked exception from execute leaves the
			// empty string, which is still written.
			status = "ERROR";
			throw new ReportException(e.getMessage(), e);
		} finally {
			// Runs on both success and failure, so the item row always reflects the outcome; if
			// this update itself fails its ReportException replaces any exception already in
			// flight.
			setReportItemStatus(jobInstance, status, conn);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#setReportItemStatus(com.ec.frmw.report.screens.model.ejb.JobInstance, java.lang.String, java.sql.Connection)
	 */
	@Override
	public void setReportItemStatus(JobInstance jobInstance, String status, Connection conn) throws ReportException {
		// The format code is taken from the job instance at the time of the update, so it records
		// whatever format the job produced.
		String sql = "update report_item set status = ?, format_code = ?, last_updated_by = ? where report_no = ? and exec_order = ?";
        try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
                pstmt.setString(1, status);
                pstmt.setString(2,  jobInstance.getFormat());
                pstmt.setString(3, getUserId());
                pstmt.setLong(4,  jobInstance.getReportNo());
                // report_no plus exec_order identify the item row, matching the numbering done in
                // storeReportItemMetaData.
                pstmt.setLong(5,  jobInstance.getExecutionOrder());
				pstmt.executeUpdate();
			}
        } catch (SQLException | ECSessionContextException e) {
            throw new ReportException("Failed to set report item status: "+e.getMessage(), e);
        }
	}
	
	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#setReportStatus(com.ec.frmw.report.screens.model.ejb.Report, java.lang.String, java.sql.Connection)
	 */
	@Override
	public void setReportStatus(Report report, String status, Connection conn) throws ReportException {				
		String sql = "update report set status = ?, last_updated_by = ?, error_msg = ?, schedule_no = ?, schedule_daytime = ? where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
				String userId = getUserId();
	            pstmt.setString(1, status);
	            pstmt.setString(2, userId);
	            pstmt.setString(3, report.getErrorMessagesAsString());
	            // Schedule fields are written only when both a positive schedule number and a date
	            // exist; otherwise the row gets -1 and a null date, e.g. scheduleNo 0 with a date
	            // still stores -1.
	            if(report.getScheduleNo()>0 && report.getScheduleDate()!=null) {
	                pstmt.setInt(4, report.getScheduleNo());
		            // Converting to java.sql.Date binds only the date part of the schedule time.
		            pstmt.setDate(5, new java.sql.Date(report.getScheduleDate().getTime()));
	            } else {
	                pstmt.setInt(4, -1);
		            pstmt.setDate(5, null);	            	
	            }
	            pstmt.setLong(6, report.getReportNo());
	            pstmt.executeUpdate();
	            // Both end states, compared ignoring case, delete the per-item rows;
	            // removeReportItems only logs its own failures, so the status update above stands
	            // even if cleanup fails.
	            if ("ERROR".equalsIgnoreCase(status) || "GENERATED".equalsIgnoreCase(status)) {
	                // Remove items set to report no to clean up data in EC
	                removeReportItems(report, conn);	            	
	            }
			}
		} catch (SQLException | ECSessionContextException e) {
			throw new ReportException("Failed to set report status: "+e.getMessage(), e);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#merge(com.ec.frmw.report.screens.model.ejb.Report, java.sql.Connection)
	 */
	@Override
	public void merge(Report report, Connection conn) throws MergeReportException {
        if(isDebug) {
            log.debug("About to merge reports");
        }
        
        // SimpleMerger is the default, which also covers a report whose items have no formats at
        // all.
        ReportMerger repMerger = new SimpleMerger();
        // A report whose own format is zip is always zipped, whatever its items produced.
        if("zip".equalsIgnoreCase(report.getFormat())) {
        	repMerger = new ZIPMerger();        	
        } else {
        	Set<String> formats = report.getReportItemFormats();
        	// Mixed item formats cannot be merged into one document, so any set with more than one
        	// format is zipped, e.g. {pdf, xls} gives ZIPMerger.
        	if(formats.size()>1) {
                repMerger = new ZIPMerger();        		
        	} else if(formats.size()==1) {
        		if(formats.contains("pdf")) {
        			repMerger = new PDFMerger();
        		} else if(formats.contains("zip")) {
        			repMerger = new ZIPMerger();
        		} else if(formats.contains("xls") && report.getJobInstanceList().size()>1) {
                    repMerger = new ZIPMerger();            			
        		} else {
        			repMerger = new SimpleMerger();        			
        		}
        	}
        }
        
		try {
			// The merge runs first because the following updates store its outcome: format, run
			// date, then GENERATED status, which also removes the item rows.
			repMerger.merge(report);
			setReportFormat(report, conn);
			setReportRunDate(report, null, conn);
			setReportStatus(report, "GENERATED", conn);
		} catch (RemoteException | ReportException e) {
			String msg = "Not able to merge report " + report.getReportNo() + ". " + e.getMessage();
            log.error(msg, e);
			throw new MergeReportException(msg, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#send(com.ec.frmw.report.screens.model.ejb.Report, java.sql.Connection)
	 */
	@Override
	public void send(Report report, Connection conn) throws SendReportException {
        if(isDebug) {
            log.debug("About to start sending report "+report.getReportNo());
        }
        
        InputStream reportInputStream = null;
        // Default attachment name, used when neither the runnable name nor the database override
        // is present, e.g. "Report 42".
        String attachmentName = "Report "+report.getReportNo();
        String overrideAttachmentName = "";
        // The database function ue_report.getAttachmentName can supply an override name in the
        // same query that fetches the content.
        String sql = "select report_content, gzip_ind, ue_report.getAttachmentName(report_no) attachment_name from report where report_no = ?";
        
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	        pstmt.setLong(1, report.getReportNo());
			
	        if(isDebug) {
	            log.debug("First query report table to get blob for report "+report.getReportNo());
	            log.debug(StringHelper.sqlPrint(sql, Long.toString(report.getReportNo())));
	        }
			
			try (ResultSet rs = pstmt.executeQuery();) {
				
				if (rs.next()) {
		            if(isDebug) {
		                log.debug("Get blob...");
		            }

					BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");
                    String gzipped = rs.getString("GZIP_IND");
                    overrideAttachmentName = rs.getString("ATTACHMENT_NAME");
                    // Content stored with gzip_ind Y is decompressed on the fly while it is read;
                    // any other value is passed through as stored.
                    if("Y".equalsIgnoreCase(gzipped)) {
    		        	reportInputStream = new GZIPInputStream(blob.getBinaryStream());
                    } else {
    		        	reportInputStream = blob.getBinaryStream();
                    }
                }					

                    // The message header covers today as its period start date.
                    Message msg = new Message();
                    MessageHeader mheader = msg.getHeader();
                    mheader.setPeriodFromDate(DateHelper.getToday());

                    if(report.getReportRunableName() != null && !report.getReportRunableName().trim().equals("")) {
                    	attachmentName = report.getReportRunableName().trim();
                    }
                    
                    // The database override wins over the runnable name and is used untrimmed.
                    if(overrideAttachmentName != null && !overrideAttachmentName.trim().equals("")) {
                    	attachmentName = overrideAttachmentName;
                    }

                    if(report.getFormat() != null && !report.getFormat().trim().equals("")) {
                    	String extention = "." + report.getFormat().trim();
                    	// The extension is appended only when not already present, e.g. "Daily"
                    	// with format pdf becomes "Daily.pdf" while "Daily.pdf" is left unchanged.
                    	if (!attachmentName.endsWith(extention)) {
                    		attachmentName = attachmentName + "." + report.getFormat().trim();
                    	}
                    }
                    
                    MessageAttachment att = new MessageAttachment(attachmentName, reportInputStream);

                    Set<MessageAttachment> attachementSet = new HashSet<MessageAttachment>();
                    attachementSet.add(att);
                    msg.addAttachments(attachementSet);

                    InitialContext ctx = new InitialContext();
                    // The distribution bean is found by JNDI and fills in recipients from the
                    // report name and accept status.
                    MessageDistribution msgDistr = (MessageDistribution) ctx.lookup(MessageDistribution.JNDI_APP_NAME);
                    Map<String, String> distrParamMap = new HashMap<String, String>();
                    distrParamMap.put("Report Name", report.getReportRunableName());
                    distrParamMap.put("Accept Status", report.getAcceptStatus());
                    msgDistr.addDistributionList(msg, distrParamMap);
                    if(isDebug) {
                        log.debug("Message subject : "+msg.getHeader().getSubject());
                    }
                    Map<String, String> hm = new HashMap<String, String>();
                    // Placeholders in the subject take the form $NAME$. Report parameters are put
                    // after $REPORT_NAME$, so a parameter named REPORT_NAME replaces the runnable
                    // name in the subject.
                    hm.put("$REPORT_NAME$", report.getReportRunableName());
                    Iterator<Entry<String, ReportParameter>> it = report.getParameterMap().entrySet().iterator();
                    while(it.hasNext()) {
                        ReportParameter reportParameter = it.next().getValue();
                        hm.put("$"+reportParameter.getName()+"$", reportParameter.getValue());
                    }
                    MessageDocumentHelper.subjectSubstitution(msg, hm);
                    if(isDebug) {
                        log.debug("Message subject : "+msg.getHeader().getSubject());
                    }

                    // The same timestamp string is used for the send date and the send log row, so
                    // the two match exactly.
                    String sendDate = DateHelper.toIsoDate(new java.sql.Date(SchedulerUtil.ECNowDate().getTime()));
                    // The message number returned by the distribution bean is kept in
                    // report_send_log to link the report to the sent message.
                    int messageNo = msgDistr.sendMessage(msg);
                    setReportSendDate(report, sendDate, conn);
                    addReportSendLog(report, sendDate, messageNo, conn);
			}
		} catch (DistributionListException | SQLException | DocumentException | NamingException | EJBException | MalformedMessageException | IOException | ReportException e ) {
			String msg = "Not able to send report. " + e.getMessage();
            log.error(msg, e);
			throw new SendReportException(msg, e);
		} finally {
			try {
				if(reportInputStream!=null) {
					reportInputStream.close();
			    }
            } catch (IOException e) {
            	throw new SendReportException("Not able to close input stream. " + e.getMessage());
            }
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#print(com.ec.frmw.report.screens.model.ejb.Report, java.sql.Connection)
	 */
	@Override
	public void print(Report report, Connection conn) throws PrintReportException {
        if(isDebug) {
            log.debug("About to print generated report on printer "+report.getPrinterPath());
        }

        InputStream reader = null;
        PDDocument doc = null;
              
		String sql = "select report_content, gzip_ind from report where report_no = ?";
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	        pstmt.setLong(1, report.getReportNo());

	        if(isDebug) {
	            log.debug(StringHelper.sqlPrint(sql, Long.toString(report.getReportNo())));
	        }

	        try (ResultSet rs = pstmt.executeQuery();) {
				// When no report row matches, nothing is printed and no print date is set, with no
				// error raised.
				if (rs.next()) {
		            log.debug("Get blob...");
					BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");
                    String gzipped = rs.getString("GZIP_IND");
                    if("Y".equalsIgnoreCase(gzipped)) {
		               reader = new GZIPInputStream(blob.getBinaryStream());
                    } else {
		               reader = blob.getBinaryStream();
                    }
	               // The content is always parsed as a PDF document, whatever format the report
	               // has.
	               doc = PDDocument.load(reader);
	               String printJobName = "EC Report "+report.getReportNo()+" print job";
	               PrintHelper.print(report.getPrinterPath(), doc, printJobName);
	               setReportPrintDate(report, null, conn);
	               // Streams are closed and nulled on success so the finally block does not close
	               // them a second time.
	               reader.close();
	               reader = null;
	               doc.close();
	               doc = null;
		        }					
			}
		} catch (SQLException | IOException | PrintJobException | ReportException e) {
            log.error(e.getMessage(), e);
			throw new PrintReportException(e.getMessage(), e);
		} finally {
			try {
				if(reader!=null) {
					reader.close();
			    }
				if(doc!=null) {
					doc.close();
			    }
            } catch (IOException e) {
                log.warn("Not able close PDDocument. "+e.getMessage());
            }
		}
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.report.screens.model.ejb.ReportService#export(com.ec.frmw.report.screens.model.ejb.Report, java.sql.Connection)
	 */
	@Override
	public void export(Report report, Connection conn) throws ExportException {
        if(isDebug) {
            log.debug("About to export report "+report.getReportNo());
        }

        InputStream ioStream = null;
        OutputStream outputStream = null;
        
		// When no report row matches, no file is written and no export date is set.
		String sql = "select report_content, gzip_ind from report where report_no = ?";
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	        pstmt.setLong(1, report.getReportNo());
			
	        if(isDebug) {
	            log.debug("First query report table to get blob");
	            log.debug(StringHelper.sqlPrint(sql, Long.toString(report.getReportNo())));
	        }

	        try (ResultSet rs = pstmt.executeQuery();) {
				if (rs.next()) {
		            log.debug("Get blob...");
					BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");
                    String gzipped = rs.getString("GZIP_IND");
                    if("Y".equalsIgnoreCase(gzipped)) {
		               ioStream = new GZIPInputStream(blob.getBinaryStream());
                    } else {
		               ioStream = blob.getBinaryStream();
                    }
					// The copy buffer is sized from the blob's buffer size.
					int buflen = blob.getBufferSize();

					String reportName = null;
                    if(report.getReportRunableName() != null && !report.getReportRunableName().trim().equals("")) {
                    	// Unlike the send attachment, the export name always includes the report
                    	// number, e.g. "Daily_42.pdf" or "Report_42.pdf".
                    	reportName = report.getReportRunableName().trim() + "_" + report.getReportNo();
                    } else {
                    	reportName = "Report_" + report.getReportNo();
                    }

                    if(report.getFormat() != null && !report.getFormat().trim().equals("")) {
                    	String extention = "." + report.getFormat().trim();
                    	if (!reportName.endsWith(extention)) {
                    		reportName = reportName + "." + report.getFormat().trim();
                    	}
                    }
                    
                    if(log.isDebugEnabled()){
                    	log.debug("path and name: "+report.getExportPath() + reportName);
                    }
                    
                    // The target is exportPath concatenated directly with the name, so the export
                    // path must end with a separator if it names a directory.
                    File file = resolveExportFile(report.getExportPath(), reportName);
                    outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[buflen];
                    int len = 0;
                    // read returns -1 only at end of stream, so the loop copies until the whole
                    // content has been written.
                    while (( len = ioStream.read(buffer,0,buflen)) > -1) {
                       outputStream.write(buffer,0,len);
                    } 
                    ioStream.close();
                    ioStream = null;
                    outputStream.close();
                    outputStream = null;
                    setExportDate(report, null, conn);
		        }					
			}
		} catch (IOException | SQLException | ReportException e) {
            throw new ExportException("Not able to export the report. " + e.getMessage(), e);
		} finally {
			try {
				if(ioStream!=null) {
					ioStream.close();
			    }
				if(outputStream!=null) {
					outputStream.close();
			    }
            } catch (IOException e) {
                log.warn("Not able to close export streams. "+e.getMessage());
            }
		}
	}

	/**
	 * Builds the file from exportPath plus name and rejects it if its canonical path falls outside
	 * the directory exportPath points into. For exportPath "/exports/" a name "../etc/x.pdf"
	 * resolves to "/etc/x.pdf" and throws IOException.
	 */
	private File resolveExportFile(String exportPath, String reportName) throws IOException {
		File file = new File(exportPath + reportName);
		// Appending "x" makes the parent lookup work whether or not exportPath ends with a
		// separator: "/data/out/" gives base "/data/out", while "/data/out" gives base "/data", so
		// names are then treated as prefixed files in "/data".
		File baseDir = new File(exportPath + "x").getAbsoluteFile().getParentFile();
		String basePath = baseDir.getCanonicalPath();
		// A trailing separator keeps a sibling such as "/data/outside" from matching base
		// "/data/out" by plain prefix.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Report name " + reportName + " resolves outside of export path " + exportPath);
		}
		return file;
	}

	/**
	 * Stores the send timestamp already formatted by the caller in the ISO pattern the SQL
	 * expects.
	 */
	private void setReportSendDate(Report report, String sendDate, Connection conn) throws ReportException {
		String sql = "update report set send_date = to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), last_updated_by = ? where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	            pstmt.setString(1, sendDate);
	            pstmt.setString(2, getUserId());
	            pstmt.setLong(3, report.getReportNo());
	            pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ReportException("Failed to set report send date. "+e.getMessage(), e);
		}
	}

	private void addReportSendLog(Report report, String sendDate, int messageNo, Connection conn) throws ReportException {
		// One log row is added per send, so a report sent several times gets several rows.
		String sql = "insert into report_send_log (report_no, daytime, message_no, created_by) values (?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'),?, ?)";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	            pstmt.setLong(1, report.getReportNo());
	            pstmt.setString(2, sendDate);
	            pstmt.setInt(3, messageNo);
	            pstmt.setString(4, getUserId());
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ReportException("Failed to add record to report send log. "+e.getMessage(), e);
		}
	}

	private void setReportPrintDate(Report report, String date, Connection conn) throws ReportException {
		String printDate = date;
        // A null date means now, taken from the scheduler clock and formatted as an ISO string for
        // to_date.
        if (printDate == null) {
        	printDate = DateHelper.toIsoDate(new java.sql.Date(SchedulerUtil.ECNowDate().getTime()));
        }
		String sql = "update report set print_date = to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), last_updated_by = ? where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	            pstmt.setString(1, printDate);
	            pstmt.setString(2, getUserId());
	            pstmt.setLong(3, report.getReportNo());
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ReportException("Failed to set report print date. "+e.getMessage(), e);
		}
	}

	private void setExportDate(Report report, String date, Connection conn) throws ReportException {
		String exportDate = date;
        // Same defaulting as the print date: null means the scheduler's current time.
        if (exportDate == null) {
        	exportDate = DateHelper.toIsoDate(new java.sql.Date(SchedulerUtil.ECNowDate().getTime()));
        }
		String sql = "update report set export_date = to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), last_updated_by = ? where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	            pstmt.setString(1, exportDate);
	            pstmt.setString(2, getUserId());
				pstmt.setLong(3, report.getReportNo());
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ReportException("Failed to set report export date. "+e.getMessage(), e);
		}
	}

	private void setReportRunDate(Report report, String date, Connection conn) throws ReportException {
		// The run date is set by the database function EcDp_Date_Time.getCurrentSysdate, so the
		// date argument does not affect what is stored.
		String sql = "update report set run_date = EcDp_Date_Time.getCurrentSysdate(), last_updated_by = ? where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	            pstmt.setString(1, getUserId());
	            pstmt.setLong(2, report.getReportNo());
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ReportException("Failed to set report run date. "+e.getMessage(), e);
		}
	}

	/**
	 * Deletes parameter rows first and item rows second, in separate try blocks, so a failure in
	 * the first delete does not stop the second. Errors are only logged and never thrown to the
	 * caller.
	 */
	private void removeReportItems(Report report, Connection conn) {
		String sql = "delete from report_item_param where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
                pstmt.setLong(1, report.getReportNo());
                pstmt.executeUpdate();
                pstmt.close();
			}
        } catch (SQLException e1) {
            log.error("Got exception when trying to delete report items for report number "+report.getReportNo()+". "+e1.getMessage(), e1);
        }
		
		sql = "delete from report_item where report_no = ?";
		try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
	            pstmt.setLong(1, report.getReportNo());
	            pstmt.executeUpdate();
			}
		} catch (SQLException e) {
            log.error("Got exception when trying to delete report items for report number "+report.getReportNo()+". "+e.getMessage(), e);
		}
	}
	
	private void setReportFormat(Report report, Connection conn) throws ReportException {
		// Stores the report's merged format, which send and export also use to add the file
		// extension.
		String sql = "update report set format_code = ?, last_updated_by = ? where report_no = ?";
        try {
			try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
                pstmt.setString(1, report.getFormat());
				pstmt.setString(2, getUserId());
	            pstmt.setLong(3, report.getReportNo());
				pstmt.executeUpdate();
			}
        } catch (SQLException e) {
            throw new ReportException("Failed to set report format. "+e.getMessage(), e);
        }
		
	}

}
