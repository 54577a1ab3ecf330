/*
 * Sends every GENERATED report that belongs to one report-set generation. execute copies the
 * property pairs from the event XML into a map and takes SEQ_NO. It then reads the matching report
 * numbers on a connection of its own and sends each one through a single ReportService, using the
 * caller's connection. A checked failure in lookup, creation or sending ends the work and returns
 * status 2 with the message; otherwise it returns status 0.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.report.screens.exception.ReportException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SendReportSetAction extends AbstractBusinessAction {

    protected Logger log = Logger.getLogger(this.getClass());

    private Document eventXmlDoc = null;
    private Map<String, String> parameters = new HashMap<>();

    /**
     * The response is an instance field, so every execute call on this instance returns the same
     * object.
     */
    private UserEventResponse response = new UserEventResponse();

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        eventXmlDoc = userEvent.getDocument();
        if (log.isDebugEnabled()) {
            try {
                log.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventXmlDoc));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {

        try {
            resolveParams();

            String seqNo = parameters.get("SEQ_NO");
            // A missing SEQ_NO is turned into a ReportException so it takes the same status 2 path
            // as the other failures instead of being thrown.
            if (seqNo == null) {
                throw new ReportException("Error occured when resolving sequence number for report set generation.");
            }

            ReportService reportService = ReportServiceFactory.create();
            List<Long> reports = getListOfReportsToSend(seqNo);

            // Reports are sent in query order; a failure stops the loop, so reports already sent
            // stay sent and later ones are skipped. An empty list sends nothing and still gives
            // status 0.
            for (Long reportNo : reports) {
                reportService.send(ReportFactory.getInstance().create(reportNo, conn), conn);
            }

        } catch (RemoteException | CreateException | NamingException | ReportException e) {
            response.setStatusCode(2);
            response.setText(e.getMessage());
            log.error(e.getMessage(), e);
            return response;
        }

        response.setStatusCode(0);
        return response;
    }

    private List<Long> getListOfReportsToSend(String seqNo) throws ReportException {
        // The join keeps only reports whose report_set_seq_no equals the given generation's seq_no
        // and whose status is GENERATED.
        final String sql = "select report_no " +
                " from report_set_generation rsg, report r " +
                " where rsg.seq_no = ? " +
                "    and r.report_set_seq_no = rsg.seq_no" +
                "    and r.status = 'GENERATED' ";

        List<Long> list = new ArrayList<Long>();
        // This query opens its own connection from ConnectionFactory instead of using execute's,
        // and try-with-resources closes it together with the statement and result set.
        try (Connection conn = ConnectionFactory.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);) {
            pstmt.setString(1, seqNo);
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    list.add(rs.getLong("report_no"));
                }
            }
        } catch (SQLException | NamingException e) {
            // Only the message of the SQL or naming error is carried into the ReportException; the
            // cause itself is not attached.
            throw new ReportException("Not able to fetch list of reports to send. " + e.getMessage());
        }
        return list;
    }

    private void resolveParams() {
        Iterator<Element> it = eventXmlDoc.selectNodes("/data/object/property").iterator();

        while (it.hasNext()) {
            Element propertyElement = it.next();
            String name = propertyElement.attributeValue("name");
            String value = propertyElement.attributeValue("datavalue");
            log.debug("Found parameter: " + name + " with value " + value);
            parameters.put(name, value);
        }
    }
}
