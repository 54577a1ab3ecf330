// Stand-in for the EC presentation framework's date format emitter: an XML date text shown with a view format mask.
package com.ec.pf.screenlet.common.model.web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatEmitter {

    private static final String[] XML_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    private static final String PATTERN_LETTERS = "GyYMLwWDdFEuaHkKhmsSzZX";

    private DateFormatEmitter() {
    }

    /**
     * The XML date (yyyy-MM-dd'T'HH:mm:ss, or a prefix of it) in the mask's form; a run of letters that are not all
     * date pattern letters (as "UTC") is shown as it is. Text that is no XML date is returned unchanged.
     */
    public static String format(String xmlDate, String mask) {
        if (xmlDate == null || xmlDate.isEmpty()) {
            return xmlDate;
        }
        Date date = null;
        for (String xmlFormat : XML_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(xmlFormat);
                parser.setLenient(false);
                date = parser.parse(xmlDate.length() > 19 ? xmlDate.substring(0, 19) : xmlDate);
                break;
            } catch (ParseException e) {
                // try the next form
            }
        }
        return date == null ? xmlDate : new SimpleDateFormat(toPattern(mask)).format(date);
    }

    private static String toPattern(String mask) {
        StringBuilder pattern = new StringBuilder();
        int i = 0;
        while (i < mask.length()) {
            int end = i;
            while (end < mask.length() && Character.isLetter(mask.charAt(end))) {
                end++;
            }
            if (end == i) {
                pattern.append(mask.charAt(i) == '\'' ? "''" : String.valueOf(mask.charAt(i)));
                i++;
                continue;
            }
            String run = mask.substring(i, end);
            boolean dateLetters = true;
            for (char c : run.toCharArray()) {
                dateLetters &= PATTERN_LETTERS.indexOf(c) >= 0;
            }
            pattern.append(dateLetters ? run : "'" + run + "'");
            i = end;
        }
        return pattern.toString();
    }
}
