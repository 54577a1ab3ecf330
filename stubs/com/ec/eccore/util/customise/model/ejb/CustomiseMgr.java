// Stand-in for the EC framework's customisation manager: the customise properties, read from the settings as customise.<property path>.
package com.ec.eccore.util.customise.model.ejb;

import javax.naming.NamingException;

public final class CustomiseMgr {

    private CustomiseMgr() {
    }

    /** The view on the customise settings; NamingException is declared as the real lookup of the customisation service does (never thrown here). */
    public static CustomiseView getCustomiseView() throws NamingException {
        return new CustomiseView();
    }
}
