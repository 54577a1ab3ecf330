// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): the run's parameter values.
package com.ec.frmw.bs.xls.common;

import java.util.Map;

public interface IParameterHandler {

    String getParameterValue(String name);

    Map<String, String> getParameters();

    String getTimeScopeCode();
}
