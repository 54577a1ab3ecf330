package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.frmw.report.screens.exception.ReportException;

import java.sql.Connection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Creates a new report generation and stores the generated report number in the user event.
 * <p>
 * The following arguments are resolved from the screen.xml file for the business action:
 * <ul>
 * <li>REPORT_RUNABLE: The number of the report runable for which a report is to be generated.</li>
 * <li>REP_GROUP_CODE: The report group code used to find the report version.</li>
 * <li>NAV_DATE: The navigator date used to find the report version.</li>
 * </ul>
 */
public class CreateReportGenerationAction extends AbstractBusinessAction {
    private Logger log = Logger.getLogger(this.getClass());
    private UserEvent userEvent;

    // The following are populated with argument values from the screens.xml.
    private String reportRunable;
    private String repGroupCode;
    private String navDate;

    /**
     * The returned report number is also written into the user event as RetrieveArgs.report_no, so
     * later actions in the same event can read it.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        userEvent = getUserEvent();
        UserEventResponse response = new UserEventResponse();

        // Resolve screen args
        resolveScreenArgs();
        // Throws before the version lookup when REPORT_RUNABLE is missing or not numeric.
        long reportRunable = getReportRunableFromUserEvent();
        String versionDaytime = getVersionDaytimeFromUserEvent(conn);
        try {
            ReportGenerator reportGenerator = new ReportGenerator();
            long reportNo = reportGenerator.createReportMetaData(reportRunable, 
                                                                 versionDaytime,
                                                                 userEvent, 
                                                                 null, 
                                                                 false, 
                                                                 null, 
                                                                 null, 
                                                                 null, 
                                                                 conn);
            // Written only on success; a ReportException leaves the user event unchanged and
            // returns status 2.
            userEvent.setParameter("RetrieveArgs.report_no", String.valueOf(reportNo));
            response.setAttribute("reportNo", reportNo);
            response.setStatusCode(0);
            response.setText("Report generation is initiated."); 
        } catch (ReportException e) {
            String msg = "Report generation has not been initiated. " + e.getMessage();
            response.setStatusCode(2);
            response.setText(msg);
        }
        return response;
    }

    /**
     * Resolves screen arguments specified in the screen.xml file for the business action.
     * Only valid names will be resolved, and others will be skipped.
     */
    private void resolveScreenArgs() {
        // Arguments are resolved against the first /data/object element when the event has one,
        // and against the event alone otherwise.
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        Iterator<Element> iter = getScreenArgXML().elementIterator("arg");
        Document eventXmlDoc = userEvent.getDocument();
        Iterator<Element> eventXmlIterator = eventXmlDoc.getRootElement()
                                                        .selectNodes("/data/object")
                                                        .iterator();
        Element objectElm = null;
        if(eventXmlIterator.hasNext()){
            objectElm = eventXmlIterator.next(); // use the first object element, if any
        }
        while (iter.hasNext()) {
            Element arg = iter.next();
            // Names are matched case-insensitively. Unknown names are ignored, and if a name
            // repeats, the last value wins.
            String name = arg.attributeValue("name").toUpperCase();
            String value = null;
            if(objectElm!=null){
                value = (String) xmlResolveArgs.resolveArgumentValue(arg, userEvent, objectElm);
            }else{
                value = (String) xmlResolveArgs.resolveArgumentValue(arg, userEvent);
            }

            switch (name) {
                case "REPORT_RUNABLE":
                    reportRunable = value;
                    break;
                case "REP_GROUP_CODE":
                    repGroupCode = value;
                    break;
                case "NAV_DATE":
                    navDate = value;
                    break;
            }
        }
    }

    /**
     * Retrieves the value of the REPORT_RUNABLE argument which was specified in the screen.xml file 
     * and resolved by resolveScreenArgs.
     * @return the report runable number
     */
    private long getReportRunableFromUserEvent() throws BusinessActionExecuteException {
        try {
            // parseLong throws NumberFormatException on null or non-numeric text, which is
            // rethrown as BusinessActionExecuteException.
            return Long.parseLong(reportRunable);
        } catch(NumberFormatException e) {
            throw new BusinessActionExecuteException("REPORT_RUNABLE parameter was not a number.", e);
        }
    }

    /**
     * Retrieves the report version daytime based on the REP_GROUP_CODE and NAV_DATE arguments
     * that were specified in the screen.xml file and resolved by resolveScreenArgs.
     * @param conn - a connection used to resolve report version date.
     * @return the report version daytime
     */
    private String getVersionDaytimeFromUserEvent(Connection conn) {
        // Either argument may be null here if screens.xml does not supply it.
        String version = CheckReportDateParameterAction.getReportVersion(repGroupCode, navDate, conn);

        log.debug("Found report version: " + version);
        return version;
    }
}
