/*
 * Streams a ZIP archive of every report in one report-set generation whose status is GENERATED.
 * init only records SEQ_NO. writeContent queries the report list, then for each report builds a
 * DownloadGeneratedReport from its format and number, whose init loads that report's content. Each
 * stream is copied into a zip entry named from the report's reference number and that report's
 * filename. The archive wraps the caller's output stream and is finished when writing ends.
 */
package com.ec.frmw.report.screens.model.web;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DownloadGeneratedReportSet implements IStreamingDownloadContent {

    private Logger log = Logger.getLogger(DownloadGeneratedReportSet.class.getName());
    
    String seq_no;
    
    /**
     * Carries the values read from one row of the list query.
     */
    private static class Report {
        String reportNo;
        String reportName;
        String refNo;
        String gzipInd;
        String format;
    }
    
    @Override
    public void init( Map parameterMap ) throws DownloadContentException {
        // Kept as a string and bound as a string parameter later.
        seq_no      = (String) parameterMap.get("SEQ_NO");
        
        if( seq_no == null || seq_no.isEmpty() ) {
            throw new DownloadContentException("Not able to download, because sequence number for the report set generation is not provided.");
        }
         
    }

    @Override
    public void writeContent( OutputStream out ) throws DownloadContentException {
        // Closing the ZipOutputStream at the end of the try writes the archive's directory and
        // also closes the wrapped caller stream.
        try ( ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out)); ) {
            List<Report> reports = getListOfReports(seq_no);
            for( Report report : reports ) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("FORMAT", report.format);
                // Passed as a string because DownloadGeneratedReport casts REPORT_NO to String
                // before parsing it.
                paramMap.put("REPORT_NO", report.reportNo);
                DownloadGeneratedReport reportDownloader = new DownloadGeneratedReport();
                // Each init opens its own connection and loads one whole report into memory; a
                // DownloadContentException from any report propagates and stops the archive.
                reportDownloader.init(paramMap);
                try ( InputStream ris = reportDownloader.getInputStream(); ) {
                    if( ris == null ) {
                        log.warn("Download content for report_no=" + report.reportNo + " is empty.");
                    }
                    // For example, reference "A1" and filename "sales.pdf" give the entry
                    // "A1_sales.pdf"; a repeated entry name makes ZipOutputStream throw an
                    // IOException, handled below.
                    ZipEntry zipEntry = new ZipEntry(report.refNo + "_" + reportDownloader.getFilename() );
                    zos.putNextEntry(zipEntry);
                    IOUtils.copy(ris, zos);
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new DownloadContentException("Not able to download zip-file with generated reports. " + e.getMessage(), e );
        }
    }

	/**
	 * Content is delivered through writeContent, not through a single stream.
	 */
	public InputStream getInputStream() throws DownloadContentException {
		return null;
	}
    
    /**
     * Joins the generation to its reports by set sequence number; a set with no generated reports
     * returns an empty list and thus an empty archive.
     */
    private List<Report> getListOfReports(String reportSetGenerationSeqNo) throws DownloadContentException {
         String sql = "select report_no, report_runable_name report_name, r.format_code format, report_set_rep_ref_no ref_no, gzip_ind from report_set_generation rsg, report r "
                        + " where rsg.seq_no = ? "
                        + "    and r.report_set_seq_no = rsg.seq_no "
                        + "   and r.status = 'GENERATED' ";
         List<Report> list = new ArrayList<Report>();
         
         try( Connection conn = ConnectionFactory.getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql); ) {
             pstmt.setString(1, reportSetGenerationSeqNo);
             try( ResultSet rs = pstmt.executeQuery(); ) {
                 while( rs.next() ) {
                     Report report = new Report();
                     report.reportNo = rs.getString("report_no");
                     report.reportName = rs.getString("report_name");
                     report.format = rs.getString("format");
                     report.refNo = rs.getString("ref_no");
                     list.add(report);
                 }
             }
         } catch (SQLException | NamingException e) {
             throw new DownloadContentException("Not able to fetch list of reports to download. " + e.getMessage(), e );
        }        
        return list;
    }

    @Override
    public void cleanup() {
    }

    public String getCacheControl() throws DownloadContentException {
        return null;
    }

    public String getContentType() throws DownloadContentException {
        return "application/zip";
    }

    public String getContentDisposition() throws DownloadContentException {
        // Every set download is offered under the fixed name reports.zip.
        return "attachment; filename=" + TextResourceHelper.removeCRLF("reports.zip") + " ;";
    }
}
