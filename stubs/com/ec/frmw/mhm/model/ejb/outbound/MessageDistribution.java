// Stand-in for the EC message handling module's message distribution service (EJB business interface, looked up in JNDI under JNDI_APP_NAME).
package com.ec.frmw.mhm.model.ejb.outbound;

import java.util.Map;

public interface MessageDistribution {

    String JNDI_APP_NAME = "java:app/frmw-mhm/MessageDistributionBean";

    /** Adds to the message the recipients of every distribution whose parameters match all the given name/value pairs. */
    void addDistributionList(Message message, Map<String, String> distributionParameters) throws DistributionListException;

    /** Sends the message and returns its message number. */
    int sendMessage(Message message) throws MalformedMessageException;
}
