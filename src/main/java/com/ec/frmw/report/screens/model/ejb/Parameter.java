/*
 * A plain ReportParameter subtype taking name, type, subtype and value, adding nothing to its
 * parent.
 */
package com.ec.frmw.report.screens.model.ejb;

public class Parameter extends ReportParameter{

	
	public Parameter(String name, String type, String subType, String value) {
		super(name,type,subType,value);
	}

}
