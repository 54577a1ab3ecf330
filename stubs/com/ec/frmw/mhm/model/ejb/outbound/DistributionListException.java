// Stand-in for the EC message handling module's checked exception of a distribution list that cannot be found for a message.
package com.ec.frmw.mhm.model.ejb.outbound;

public class DistributionListException extends Exception {

    private static final long serialVersionUID = 1L;

    public DistributionListException(String message) {
        super(message);
    }
}
