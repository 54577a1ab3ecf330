/*
 * Holds one entity's key, type codes, validity window and string-valued attributes with their
 * types. The constructor copies both attribute maps into new HashMaps and builds the string form
 * once, and no method changes any field afterwards. Equality and hashing use the key alone, so two
 * instances with the same primary key but different attributes compare equal.
 */
package com.ec.frmw.report.xls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ECObject implements IObject {
	
	private String key;
	private String primaryKey;
	private String objectTypeId;
	private String dataType;
	private String className;
	private String validFrom;
	private String validTo;
	private String stringRepr;
	
	private Map<String, String> attrValueByAttrName;
	private Map<String, String> attrTypeByAttrName;

	public ECObject(String dataType, String primaryKey, String objectTypeId, 
								String className, String validFrom, String validTo,
								Map<String, String> attrValueByAttrName, Map<String, String> attrTypeByAttrName) {
		// A null bound becomes a fixed earliest or latest timestamp, so neither field nor the
		// string form ever holds null for the validity window.
		this.validFrom = (validFrom == null ? "0000-01-01T00:00:00" : validFrom);
		this.validTo = (validTo == null ? "9999-12-31T00:00:00" : validTo);
		this.objectTypeId = objectTypeId;
		this.dataType = dataType;
		this.className = className;
		
		this.primaryKey = primaryKey;
		this.attrValueByAttrName = new HashMap<String, String>(attrValueByAttrName);
		this.attrTypeByAttrName = new HashMap<String, String>(attrTypeByAttrName);
		
		// The key is the primary key, which must be non-null because hashCode and equals call
		// methods on it.
		this.key = primaryKey;

		StringBuilder buf = new StringBuilder();
		buf.append("CalculationObject[key=" + this.key);
		buf.append(", validFrom=" + this.validFrom);
		buf.append(", validTo=" + this.validTo);
		buf.append(", objectTypeId=" + this.objectTypeId);
		buf.append(", className=" + this.className);
		buf.append(", primaryKey=" + this.primaryKey);
		
		buf.append(", Attributes{primaryKey=" + this.primaryKey);
		// Attributes follow HashMap iteration order, which is unspecified; for {a=1, b=2} the text
		// may read ", a=1, b=2" or ", b=2, a=1".
		Iterator<String> iter = this.attrValueByAttrName.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			String value = this.attrValueByAttrName.get(name);
			buf.append(", " + name + "=" + value);
		}
		buf.append("}]");
		this.stringRepr = buf.toString();
	}
	
	public String getAttributeValue(String attrName) {
		return attrValueByAttrName.get(attrName);
	}
	
	public String getKey() {
		return key;
	}

	public String getDataType() {
		return this.dataType;
	}

	public int hashCode() {
		return key.hashCode();
	}

	/**
	 * Only the key is compared, matching hashCode, so these objects behave consistently as HashMap
	 * keys or HashSet members.
	 */
	public boolean equals(Object that) {
		if (that instanceof ECObject) {
			return this.key.equals(((ECObject) that).key);
		}
		return false;
	}
	
	/**
	 * Returns true even when the attribute is mapped to null, whereas getAttributeValue returns
	 * null both for that case and for an absent name.
	 */
	public boolean isAttributeDefined(String attrName)
	{
		return attrValueByAttrName.containsKey(attrName);
	}

	public String getObjectTypeCode() {
		return this.objectTypeId;
	}
	
	public String asString() {
		return stringRepr;
	}
	
	public String getAttributeType(String attrName)
	{
		return attrTypeByAttrName.get(attrName);
	}

}
