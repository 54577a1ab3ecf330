// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): holds the run's parameters and requires the reserved ones.
package com.ec.frmw.bs.xls.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parameter values by name. The reserved names are the parameters the engine's callers rely on
 * (for reports: daytime, time_scope_code, context_id); init refuses a parameter set lacking one.
 */
public class ParameterHandler implements IParameterHandler {

    private final Set<String> reservedNames;
    private Map<String, String> parameters = new HashMap<String, String>();

    public ParameterHandler(Set<String> reservedNames) {
        this.reservedNames = reservedNames;
    }

    public void init(Map<String, String> parameters) throws WorkbookException {
        Set<String> missing = new TreeSet<String>();
        for (String name : reservedNames) {
            String value = parameters.get(name);
            if (value == null || value.trim().length() == 0) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            throw new WorkbookException("Missing value for reserved parameter(s) " + missing + ".");
        }
        this.parameters = new HashMap<String, String>(parameters);
    }

    public String getParameterValue(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    /** The time_scope_code parameter. */
    public String getTimeScopeCode() {
        return parameters.get("time_scope_code");
    }
}
