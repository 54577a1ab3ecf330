/*
 * In GENERATE mode, marks the PARAMETER_VALUE_POPUP property of each /data/object element as not
 * editable, unless that object's PARAMETER_SUB_TYPE starts with DATE in any letter case. In any
 * other mode the document is returned unchanged.
 */
package com.ec.frmw.report.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Sets condition data to read only except date
 */
public class NonDateParameterReadOnlyTransformer implements IDocumentTransformer {

    public Document transform(Document data, final Map args,
            final ViewEvent viewEvent) throws TransformerException {

        if ("GENERATE".equals(viewEvent.getParameter("RetrieveArgs.MODE"))) {
            Iterator objectIterator = data.selectNodes("/data/object").iterator();
            while (objectIterator.hasNext()) {
                Element objectElement = (Element) objectIterator.next();
                // Empty when an object has no PARAMETER_SUB_TYPE datavalue attribute, so it is no date.
                String parameterSubType = objectElement.valueOf("property[@name='PARAMETER_SUB_TYPE']/@datavalue");
                // Upper-casing makes the check case-insensitive, so a sub type of "date_from"
                // counts as a date.
                if (parameterSubType==null || !parameterSubType.toUpperCase().startsWith("DATE")) {
                    Element propertyElement = (Element) objectElement.selectSingleNode("property[@name='PARAMETER_VALUE_POPUP']");
                    // Objects without the popup property are left untouched.
                    if (propertyElement != null) {
                        propertyElement.addAttribute("vieweditable", "false");
                    }
                }
            }
        }
        
        return data;
    }
}
