// Stand-in for the EC framework's text resource helper: message texts with $1$, $2$.. placeholders, SQL identifier checks, header-safe text and backslash-u-escaped text.
package com.ec.eccore.util.resourcebundle.model.ejb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextResourceHelper {

    // An identifier: a letter, then letters, digits, _, $ or #; at most one schema prefix "SCHEMA.".
    private static final Pattern SQL_OBJECT_NAME =
            Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,127}(\\.[A-Za-z][A-Za-z0-9_$#]{0,127})?");

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\d{1,3})\\$");

    /** The text (no translations are held here) with $1$ replaced by params[0], $2$ by params[1], and so on. */
    public String doTranslation(String text, String[] params) {
        if (text == null || params == null) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            String replacement = index >= 1 && index <= params.length ? String.valueOf(params[index - 1]) : m.group();
            m.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(result);
        return result.toString();
    }

    /** True when the text is a plain SQL object name, safe to put into SQL text. */
    public static boolean isValidSqlObjectName(String name) {
        return name != null && SQL_OBJECT_NAME.matcher(name).matches();
    }

    /** The text without carriage returns and line feeds. */
    public static String removeCRLF(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r", "").replace("\n", "");
    }

    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /** The text with every character outside ASCII written as a \\uXXXX escape. */
    public static String encodeUnicode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c > 127) {
                result.append(String.format("\\u%04x", (int) c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** The text with its \\uXXXX escapes turned back into the characters. */
    public static String decodeUnicode(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = UNICODE_ESCAPE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(result);
        return result.toString();
    }
}
