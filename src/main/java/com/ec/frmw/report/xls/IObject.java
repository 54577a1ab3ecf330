package com.ec.frmw.report.xls;

/**
 * Read-only view of a backend entity used by the xls report mapping; all attribute values and
 * types are exposed as strings.
 */
public interface IObject {
	
	/**
	 * 
	 * @return a unique key that can be used to compare if two instances of object are essentially
	 * pointing to the same backend entity
	 */
	String getKey();
	
	/**
	 * 
	 * @return the type of the object
	 */
	String getDataType();

	/**
	 * 
	 * @return ECObjectTypeCode
	 */
	String getObjectTypeCode();
	
	/**
	 * 
	 * @param attrName
	 * @return value of the attribute, represented as a String
	 */
	String getAttributeValue(String attrName);
	
	/**
	 * 
	 * @param attrName
	 * @return true if the attribute is defined on the object 
	 */
	boolean isAttributeDefined(String attrName);
	
	/**
	 * 
	 * @param attrName
	 * @return the datatype of the attribute, as a String
	 */
	String getAttributeType(String attrName);
	
	/**
	 * 
	 * @return a string representation of the current object instance
	 */
    String asString();

}
