// Stand-in for the EC framework's text validator: tells whether a text is safe to put into SQL text as an object name or an operator.
package com.ec.eccore.util.security.validation;

import java.util.Arrays;
import java.util.List;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;

public final class TextValidator {

    private static final List<String> SQL_OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=",
            "LIKE", "NOT LIKE", "IN", "NOT IN", "IS", "IS NOT", "AND", "OR");

    private TextValidator() {
    }

    /** A plain SQL object name (optionally one schema prefix). */
    public static boolean isValidSqlObjectName(String name) {
        return TextResourceHelper.isValidSqlObjectName(name);
    }

    /** A comparison or logical SQL operator (case and surrounding blanks do not matter). */
    public static boolean isValidSqlOperator(String operator) {
        return operator != null && SQL_OPERATORS.contains(operator.trim().replaceAll("\\s+", " ").toUpperCase());
    }
}
