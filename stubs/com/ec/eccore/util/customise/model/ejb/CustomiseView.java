// Stand-in for the EC framework's customise view: looks up one customise property by its path.
package com.ec.eccore.util.customise.model.ejb;

import com.ec.eccore.util.Settings;

import javax.ejb.FinderException;

public class CustomiseView {

    public static final String SETTING_PREFIX = "customise.";

    /** The property of the setting customise.&lt;path&gt;; FinderException when that setting does not exist. */
    public CustomiseProperty getProperty(String path) throws FinderException {
        String value = Settings.get(SETTING_PREFIX + path);
        if (value == null) {
            throw new FinderException("No customise property " + path);
        }
        return new CustomiseProperty(value);
    }
}
