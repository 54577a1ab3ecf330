// Stand-in for the EC message handling module's message header: subject, recipients and the period the message is about.
package com.ec.frmw.mhm.model.ejb.outbound;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageHeader {

    private String subject;
    private Date periodFromDate;
    private final List<String> recipients = new ArrayList<String>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getPeriodFromDate() {
        return periodFromDate;
    }

    public void setPeriodFromDate(Date periodFromDate) {
        this.periodFromDate = periodFromDate;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void addRecipient(String recipient) {
        if (!recipients.contains(recipient)) {
            recipients.add(recipient);
        }
    }
}
