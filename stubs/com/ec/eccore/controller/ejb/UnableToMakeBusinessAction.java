// Stand-in for the EC framework's checked exception of a business action that cannot be initialised.
package com.ec.eccore.controller.ejb;

public class UnableToMakeBusinessAction extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToMakeBusinessAction(String message) {
        super(message);
    }
}
