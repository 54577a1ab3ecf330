/*
 * Feeds JasperReports a fixed number of rows of generated values. The constructor maps each field
 * name to its array index. next counts the rows down. getFieldValue finds the field by its name,
 * with underscores turned into dots, and asks that GeneratedDataField for a new value on every
 * call. An unknown name raises JRException.
 */
package com.ec.frmw.report.model.web.jasper;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;

public class GeneratedDataSource implements JRDataSource {
	private final static transient Logger logger = Logger.getLogger(GeneratedDataSource.class);

	protected HashMap fieldsToIdxMap = new HashMap();

	protected Iterator iterator;

	protected Object currentValue;

	private GeneratedDataField[] fields;
	private int counter = 0;
	private int rowsLeft;

	public GeneratedDataSource(GeneratedDataField[] fields, int rowCount) {

		this.fields = fields;
		// offset by one because next() decrements before checking
		rowsLeft = rowCount + 1;

		for (int idx = 0; idx < fields.length; idx++) {
			fieldsToIdxMap.put(fields[idx].getFieldName(), new Integer(idx));
		}
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// convert _ to . to cast DATAOBJECT_FIELD into DATAOBJECT.FIELD
		String fieldName = field.getName().replace('_', '.');
		// Look up the field index
		Integer idxInt = (Integer) fieldsToIdxMap.get(fieldName);
		if (idxInt == null) {
			throw new JRException("No field named " + fieldName);
		}
		// counter counts every field fetch across all rows, not rows. The "groupfield" label
		// therefore changes every ten fetches: fetches 1 to 9 give "group 0" and fetches 10 to 19
		// give "group 1".
		counter++;
		String value = fields[idxInt.intValue()].getNextValue();
		if (fieldName.equals("groupfield")) {
			value = "group " + counter / 10;
		}
		if (logger.isDebugEnabled())
			logger.debug("fetched value " + value + " from field " + fieldName);
		return value;
	}

	@Override
	public boolean next() throws JRException {
		// With rowCount 3, rowsLeft starts at 4, so next returns true three times and then false.
		// With rowCount 0, the first call already returns false.
		rowsLeft--;
		return rowsLeft > 0;
	}
}
