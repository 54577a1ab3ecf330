// Stand-in for the EC message handling module's message document helper: fills $NAME$ placeholders in a message subject.
package com.ec.frmw.mhm.model.ejb;

import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.MessageHeader;

import java.util.Map;

import org.dom4j.DocumentException;

public final class MessageDocumentHelper {

    private MessageDocumentHelper() {
    }

    /**
     * Replaces each key (such as "$REPORT_NAME$") in the subject with its value (null as empty).
     * DocumentException is declared as the real helper's message document handling does (never thrown here).
     */
    public static void subjectSubstitution(Message message, Map<String, String> substitutions) throws DocumentException {
        MessageHeader header = message.getHeader();
        String subject = header.getSubject();
        if (subject == null || substitutions == null) {
            return;
        }
        for (Map.Entry<String, String> entry : substitutions.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                subject = subject.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        header.setSubject(subject);
    }
}
