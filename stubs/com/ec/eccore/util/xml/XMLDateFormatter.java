// Stand-in for the EC framework's XML date formatter: a date as the XML date text yyyy-MM-dd'T'HH:mm:ss.
package com.ec.eccore.util.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class XMLDateFormatter {

    private XMLDateFormatter() {
    }

    public static String dateToXmlFormat(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }
}
