/*
 * Sets up the base parameter handler with a fixed set of three names: daytime, time_scope_code and
 * context_id.
 */
package com.ec.frmw.report.xls;

import com.ec.frmw.bs.xls.common.ParameterHandler;

import java.util.Arrays;
import java.util.HashSet;

public class ReportParameterHandler extends ParameterHandler {
	
	public final static String CONTEXT_ID_PARAM_NAME = "context_id";

	public ReportParameterHandler() {
		super(new HashSet<String>(Arrays.asList(new String[] { "daytime", "time_scope_code", CONTEXT_ID_PARAM_NAME })));
	}
}
