/*
 * Holds one report parameter as name, type, sub type, string value and sort order; the factory
 * creates these from database rows, macro values and command options.
 */
package com.ec.frmw.report.screens.model.ejb;

/**
 * Simple help class to maintain a parameter from a report definition or report run
 * 
 */
public class ReportParameter {

    private String name;
    private String type;
    private String subType;
    private String value;
    private double sortOrder;

    /**
     * Parameters made with this constructor keep the default sort order 0.0.
     */
    public ReportParameter(String name, String type, String subType, String value){
        this.name = name;
        this.type = type;
        this.subType = subType;
        this.value = value;
    }

    public ReportParameter(String name, String type, String subType, String value, double sortOrder){
        this.name = name;
        this.type = type;
        this.subType = subType;
        this.value = value;
        this.sortOrder = sortOrder;
    }

    public String getName() { return name; }
    
    public String getSubType() { return subType; }
    
	public String getType() {
		return type;
	}
    
	@Override
	public String toString() {
		return "Name: " + getName() + ", Type: " + getType() + ", Sub Type: " + getSubType() 
			   + ", Sort Order: "+sortOrder+", Value: "+ value;
	}
	
	public String getValue() {
		// An empty stored value is reported as null, so "" and null look the same to callers: ""
		// gives null, "X" gives "X".
		return (!"".equals(value)) ? value : null; 
	}
	
	public void setValue(String value) {
		this.value=value;
	}

	public double getSortOrder() {
		return sortOrder;
	}
	
}
