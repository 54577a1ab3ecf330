// Stand-in for the EC message handling module's outbound message: a header (subject, recipients, period) and attachments.
package com.ec.frmw.mhm.model.ejb.outbound;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Message {

    private final MessageHeader header = new MessageHeader();
    private final List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();

    public MessageHeader getHeader() {
        return header;
    }

    public void addAttachments(Set<MessageAttachment> newAttachments) {
        attachments.addAll(newAttachments);
    }

    public List<MessageAttachment> getAttachments() {
        return attachments;
    }
}
