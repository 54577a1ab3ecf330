/*
 * Immutable description of one class attribute: the owning class name, the attribute name, a data
 * type string and a key flag. ClassMeta reads the data type to choose SQL conversions such as
 * to_char, to_date and to_number.
 */
package com.ec.frmw.report.xls;

/**
 * Class that describes a class attribute
 */
public class ClassAttributeMeta
{
    private String  className;
    private String  attributeName;
    private String  dataType;
    /**
     * Only stored and printed here; ClassMeta takes key membership from its own key list, not from
     * this flag.
     */
    private boolean isKey;

    public ClassAttributeMeta(
        String className,
        String attributeName,
        String dataType,
        boolean isKey)
    {
        this.className = className;
        this.attributeName = attributeName;
        this.dataType = dataType;
        this.isKey = isKey;
    }

    public String getClassName()
    {
        return className;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getDataType()
    {
        return dataType;
    }

    public boolean isKey()
    {
        return isKey;
    }

    @Override
    public String toString()
    {
        return "ClassName=" + className + ", AttributeName=" + attributeName
            + ", DataType=" + dataType + ", IsKey=" + isKey;
    }

}
