/*
 * Once the inherited generic save succeeds, each newly created Excel report template gets a
 * default blob and two default parameters. For every REPORT_TEMPLATE object marked 'create' whose
 * REPORT_SYSTEM_CODE is EXCEL, execute updates the row's blob first and then calls the parameter
 * procedure, both on the caller's connection. Any SQL failure, or an update that finds no row,
 * raises BusinessActionExecuteException, which stops the loop before later templates are handled.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReportTemplateSaveAction extends GenericDaoBusinessAction {
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {

        // The generic save must run first so that the template rows exist when updateTemplateBlob
        // looks them up by code; a non-zero status skips all extra work.
        UserEventResponse response = (UserEventResponse) super.execute(conn);

        if (response.getStatusCode() == 0) {

            Document eventDoc = userEvent.getDocument(); // <data>
            // Only objects with status 'create' are selected, so updates to existing templates
            // never get a new blob or default parameters here.
            List objectElms = eventDoc.selectNodes("/data/object[@name='REPORT_TEMPLATE' and @status='create']");
            for (Iterator<Element> objectIterator = objectElms.iterator(); objectIterator.hasNext(); ) {
                Element objectElm = objectIterator.next();
                // if report template is a Excel-report template add the blob
                if (objectElm.selectSingleNode("property[@name='REPORT_SYSTEM_CODE' and @datavalue='EXCEL']") != null) {
                    Element templateCodeElm = (Element) objectElm.selectSingleNode("property[@name='TEMPLATE_CODE']");
                    // The TEMPLATE_CODE datavalue is the key that both following calls use to find
                    // the template.
                    String templateCode = templateCodeElm.attributeValue("datavalue");
                    updateTemplateBlob(conn, templateCode);
                    insertDefaultParameters(conn, templateCode);
                }
            }
        }

        return response;
    }

    private void insertDefaultParameters(Connection conn, String templateCode) throws BusinessActionExecuteException {
        String userId = ECSessionContext.getUserId();
        int count = 0;
        CallableStatement cstmt = null;
        try {
            // One callable statement is reused for both parameters, and all eight arguments are
            // bound again before each call.
            cstmt = conn.prepareCall("{ call ecbp_report.setReportTmplParam(?, ?, ?, ?, ?, ?, ?, ?) }");
            // Prepare and set parameter for spec.day of day;
            cstmt.setString(1, templateCode);
            cstmt.setString(2, "daytime");
            cstmt.setString(3, "BASIC_TYPE");
            cstmt.setString(4, "DATE");
            cstmt.setString(5, "Y");     //can enter
            cstmt.setString(6, "N");     //multi select
            // The list order comes from count: the first call binds 1, count becomes 1, and the
            // context_id call then binds 2.
            cstmt.setInt(7, (count + 1));           //list order
            cstmt.setString(8, userId);
            cstmt.execute();
            count++;
            // Prepare and set parameter for context_id
            cstmt.setString(1, templateCode);
            cstmt.setString(2, "context_id");
            cstmt.setString(3, "EC_OBJECT_TYPE");
            cstmt.setString(4, "REPT_CONTEXT");
            cstmt.setString(5, "Y");     //can enter
            cstmt.setString(6, "Y");     //multi select
            cstmt.setInt(7, (count + 1));           //list order
            cstmt.setString(8, userId);
            if (cstmt.execute()) count++;
        } catch (SQLException e) {
            log.error("Failed to insert default parameters for Excel report template with code '" + templateCode + "'.", e);
            throw new BusinessActionExecuteException("Failed to insert default parameters for Excel report template with code '" + templateCode + "'.", e);
        } finally {
            // If closing fails, the error is raised with the same message as a failed procedure
            // call.
            try {
                if (cstmt != null) {
                    cstmt.close();
                }
                cstmt = null;
            } catch (SQLException e) {
                log.error("Failed to insert default parameters for Excel report template with code '" + templateCode + "'.", e);
                throw new BusinessActionExecuteException("Failed to insert default parameters for Excel report template with code '" + templateCode + "'.", e);
            }
        }
    }

    private void updateTemplateBlob(Connection conn, String templateCode) throws BusinessActionExecuteException {
        PreparedStatement stmt = null;
        try {
            // Every Excel template gets the blob that the database function returns for these two
            // fixed arguments.
            String sql = "update report_template set template_blob = EcDp_LOB.getBlobTemplate('XLS_REPORT','DEFAULT') where template_code=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, templateCode);
            int cnt = stmt.executeUpdate();
            // Zero updated rows means no report_template row has this code, which is treated as an
            // error because the template was just created.
            if (cnt == 0) {
                log.error("No record found for template_code='" + templateCode + "'. " + sql);
                throw new BusinessActionExecuteException("No record found for template_code='" + templateCode + "'. " + sql);
            }
        } catch (SQLException e) {
            log.error("Failed to update report_template.template_blob for template_code='" + templateCode + "'. ", e);
            throw new BusinessActionExecuteException("Failed to update report_template.template_blob for template_code='" + templateCode + "'. ", e);
        } finally {
            // Only the statement is handed to cleanup; the connection belongs to execute's caller.
            ConnectionFactory.cleanUp(stmt, null);
        }
    }
}
