// Stand-in for the EC presentation framework's number format: a number shown with a view format mask (a java.text.DecimalFormat pattern).
package com.ec.pf.screenlet.common.model.web;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class ECNumberFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

    private final DecimalFormat format;

    /** A null or empty mask shows the number with all its digits and no grouping. */
    public ECNumberFormat(String mask) {
        String pattern = mask == null || mask.isEmpty() ? "0.##########" : mask;
        format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /** The number as text; "" for null (an empty report cell). */
    public String formatIt(Object number) {
        return number == null ? "" : format.format(number);
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return format.format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format.format(number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return format.parse(source, parsePosition);
    }
}
