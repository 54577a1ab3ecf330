package com.ec.frmw.report.xls;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.ParameterMappingBase;

import java.util.Arrays;

/**
 * Parameter mapping for reporting.
 *  
 * Adds a report parameter type and subtype to the parameter.
 */
public class ReportParameterMapping extends ParameterMappingBase {
	
	@Override
	public String toString()
	{
		return "ReportParameterMapping: ReportParameterType='" + reportParameterType + "', " +
				"ReportParameterSubType='" + reportParameterSubType + "', " + super.toString();
	}
	
	// Columns holding the report parameter type and subtype
	protected static final int REPORT_PARAM_TYPE_COLUMN = 4;
	protected static final int REPORT_PARAM_SUBTYPE_COLUMN = 5;
	
	protected String reportParameterType = null;
	protected String reportParameterSubType = null;
	
	public ReportParameterMapping(Worksheet sheet, Row row) {
		super(sheet, row, false, false);
		// Load report parameter type/subtype
		if (row.get(REPORT_PARAM_TYPE_COLUMN)!=null) {
			reportParameterType = row.get(REPORT_PARAM_TYPE_COLUMN).getStringValue();
		}
		if (row.get(REPORT_PARAM_SUBTYPE_COLUMN)!=null) {
			reportParameterSubType = row.get(REPORT_PARAM_SUBTYPE_COLUMN).getStringValue();
		}
		// If parameter report type is "" or 0, then it is BASIC_TYPE
		if ((reportParameterType==null) || "".equals(reportParameterType) || "0".equals(reportParameterType)) {
			reportParameterType = "BASIC_TYPE";
		}
		// If type is BASIC_TYPE, subtype should be parameter type
		if ("BASIC_TYPE".equals(reportParameterType)) { 
			reportParameterSubType = parameterDataType;
		}
		
	}

	public String getReportParameterType() {
		return reportParameterType;
	}
	
	public String getReportParameterSubType() {
		return reportParameterSubType;
	}
	
	@Override
	public String validate() {
		// Base validation errors take precedence; the report-specific checks run only when it
		// passes.
		String errMsg = super.validate();
		if (errMsg != null) return errMsg;
		
		String validReportParameterTypes = "BASIC_TYPE, EC_CODE_TYPE, EC_OBJECT_TYPE, EC_TABLE_TYPE, USER_EXIT";
		// Spaces are stripped before splitting so the list can be written readably and reused
		// verbatim in the error message; matching is exact and case-sensitive.
		if (!Arrays.asList(validReportParameterTypes.replace(" ", "").split(",")).contains(reportParameterType)) {
			return "Invalid report parameter type " + reportParameterType + " in cell " + getCellName(REPORT_PARAM_TYPE_COLUMN) + " (valid data types are " + validReportParameterTypes + ")";
		}

		// If report parameter type is not BASIC_TYPE, then subtype must be provided
		if (!"BASIC_TYPE".equals(reportParameterType) && 
				((reportParameterSubType == null) || "".equals(reportParameterSubType) || "0".equals(reportParameterSubType))) {
			return "Missing report parameter sub type in cell " + getCellName(REPORT_PARAM_SUBTYPE_COLUMN) + ".";
		}
		
		return null;
	}
}
