// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): key-list helper.
package com.ec.frmw.bs.xls.common;

import java.util.List;

public class MappingHelper {

    private MappingHelper() {
    }

    /** The values joined by the separator, e.g. concat("$", [A, 2020-01-01]) = "A$2020-01-01". */
    public static String concat(String separator, List<?> values) {
        StringBuilder b = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (b.length() > 0) {
                    b.append(separator);
                }
                b.append(value);
            }
        }
        return b.toString();
    }
}
