/*
 * A ReportParameter subtype built from name, type, subtype and value, with no behaviour of its
 * own.
 */
package com.ec.frmw.report.screens.model.ejb;

public class JobParameter extends ReportParameter{

	public JobParameter(String name, String type, String subType, String value) {
		super(name,type,subType,value);
	}
	  
	
}
