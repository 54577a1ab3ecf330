// Stand-in for the EC framework's request value validation: returns the value when it is safe for its use, else throws ValidationException; null passes through.
package com.ec.eccore.util.security.validation;

import java.util.regex.Pattern;

public final class ValidationHelper {

    private static final Pattern INTEGER = Pattern.compile("-?[0-9]{1,18}");

    private ValidationHelper() {
    }

    /** A whole number in digits (optional leading minus, at most 18 digits). */
    public static String getValidatedInteger(String context, String value) throws ValidationException {
        if (value != null && !INTEGER.matcher(value).matches()) {
            throw new ValidationException(context + ": not an integer: " + value);
        }
        return value;
    }

    /** Text that can go into an HTTP header: no CR, LF or other control characters. */
    public static String getValidatedHttpHeaderValue(String context, String value) throws ValidationException {
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c < 0x20 || c == 0x7f) {
                    throw new ValidationException(context + ": control character at position " + i + " in header value");
                }
            }
        }
        return value;
    }
}
