// Stand-in for the EC framework's customise property: one customised value (the stand-in keeps one value, valid at every date).
package com.ec.eccore.util.customise.model.ejb;

import java.sql.Date;

public class CustomiseProperty {

    private final String value;

    public CustomiseProperty(String value) {
        this.value = value;
    }

    public String getValueString() {
        return value;
    }

    /** The value valid at the given date. */
    public String getValueString(Date daytime) {
        return value;
    }

    /** The value valid at the given date as a number; null when the value is blank. */
    public Double getValueDouble(java.util.Date daytime) {
        return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim());
    }
}
