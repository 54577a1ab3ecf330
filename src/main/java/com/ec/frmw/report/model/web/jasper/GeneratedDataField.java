/*
 * Produces sample values for one named field. A text field returns its prefix followed by a count
 * that rises on each call. A numeric field returns a random value between its bounds, rounded to
 * two decimals.
 */
package com.ec.frmw.report.model.web.jasper;

public class GeneratedDataField {
	String fieldName;
	String textPrefix = null;
	int counter = 0;
	boolean isText = false;
	int minVal = 0;
	int maxVal = 10;

	public GeneratedDataField(String fieldName, String textPrefix) {
		this.fieldName = fieldName;
		this.textPrefix = textPrefix;
		isText = true;
	}

	public GeneratedDataField(String fieldName, int minVal, int maxVal) {
		this.fieldName = fieldName;
		this.minVal = minVal;
		this.maxVal = maxVal;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getNextValue() {
		if (isText) {
			counter++;
			return textPrefix + counter;
		}
		// With min 0 and max 10, random times 10 is scaled by 100, rounded and divided by 100.0,
		// giving a value such as "7.35".
		return Double.toString(Math.round((Math.random() * (maxVal - minVal) + minVal) * 100) / 100.);
	}

}
