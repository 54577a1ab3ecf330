package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.frmw.report.screens.exception.ReportException;

import java.sql.Connection;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Creates a new report set generation and stores the generated sequence number in the user event.
 * <p>
 * The following arguments are resolved from the screens.xml file for the business action:
 * <ul>
 * <li>REPORT_SET_NO: The number of the report set for which reports are to be generated.</li>
 * <li>VERSION_DAYTIME: The daytime version of the runables for which the report set is to be generated.</li>
 * <li>SCHEDULED_TIME: The time the report set generation is scheduled for.</li>
 * </ul>
 */
public class CreateReportSetGenerationAction extends AbstractBusinessAction {
    private Logger log = Logger.getLogger(this.getClass());
    private UserEvent userEvent;

    // The following are populated with argument values from the screens.xml.
    private String reportSetNoStr;
    private String versionDaytime;
    private String scheduledTime;

    /**
     * Unlike the single report action, a non-numeric REPORT_SET_NO is not thrown to the caller; it
     * comes back as status 2 with the message.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        userEvent = getUserEvent();
        UserEventResponse response = new UserEventResponse();

        // Resolve screen args
        resolveScreenArgs();
        try {
            // A null or non-numeric value raises NumberFormatException, which the catch below
            // turns into a status 2 response.
            long reportSetNo = Long.parseLong(reportSetNoStr);
            ReportSetServiceBean serviceBean = ReportSetServiceBean.getReportSetServiceBean();
            long reportGenerationSeqNo = serviceBean.createReportSetGeneration(reportSetNo, 
                                                                               versionDaytime, 
                                                                               scheduledTime,
                                                                               userEvent,
                                                                               conn);
            // The sequence number is stored only on success, for later actions in the same event.
            userEvent.setParameter("RetrieveArgs.REPORT_SET_GEN_SEQ_NO", String.valueOf(reportGenerationSeqNo));
            response.setStatusCode(0);
            response.setText("Report set generation with seq no = " + reportGenerationSeqNo + " is initiated."); 
        } catch (ReportException | NamingException | NumberFormatException e) {
            String msg = "Report set generation has not been initiated. " + e.getMessage();
            log.error(msg, e);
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
            // Argument names are uppercased before matching; other names are skipped, and the last
            // value wins if a name repeats.
            String name = arg.attributeValue("name").toUpperCase();
            String value = null;
            if(objectElm!=null){
                value = (String) xmlResolveArgs.resolveArgumentValue(arg, userEvent, objectElm);
            }else{
                value = (String) xmlResolveArgs.resolveArgumentValue(arg, userEvent);
            }

            switch (name) {
                case "REPORT_SET_NO":
                    reportSetNoStr = value;
                    break;
                case "VERSION_DAYTIME":
                    versionDaytime = value;
                    break;
                case "SCHEDULED_TIME":
                    scheduledTime = value;
                    break;
            }
        }
    }
}
