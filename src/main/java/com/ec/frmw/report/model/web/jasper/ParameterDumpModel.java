package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.controller.event.ViewEventImpl;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XSLTHelper;
import com.ec.eccore.util.xml.XSLTItem;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ParameterDumpModel
	extends AbstractWebModel
	implements DocumentModel 
{
	
	private static final Logger log = Logger.getLogger(ParameterDumpModel.class);
	
	private static final String RESULT_CLASS_NAME = "params";
	private static final String NAME_PROPERTY = "NAME";
	private static final String VALUE_PROPERTY = "VALUE";
	
	private static final String NAME = "name";
	private static final String DATAVALUE = "datavalue";
	
	Document doc = null;
	
	/**
	 * Declares one column of the params class as a STRING property with a display label; rows
	 * refer to it through the same name in addObjectProperty.
	 */
	private void addClassProperty(Element classElement, String name, String desc)
	{
		Element propertyElement = classElement.addElement("property");
		propertyElement.addAttribute("name",name);
		propertyElement.addAttribute("datatype","STRING");
		propertyElement.addAttribute("viewlabel",desc);		
	}
	
	private void addObjectProperty(Element objectElement, String name, String value)
	{
		Element propertyElement = objectElement.addElement("property");
		propertyElement.addAttribute("name",name);
		propertyElement.addAttribute("datavalue", value);
	}
	
	private void createClassElement (Element dataElement) {		
		Element classElement = dataElement.addElement("class");
		classElement.addAttribute("name", RESULT_CLASS_NAME);
		
		addClassProperty(classElement, NAME_PROPERTY, "Parameter Name");
		addClassProperty(classElement, VALUE_PROPERTY, "Value");
	}
	
	/**
	 * Logs the content of a document in xml format at debug level.
	 * @param doc
	 * @param description
	 */
	private void printDocumentAsXml(Document doc, String description)
	{
		try {
			// The serialization runs only when debug logging is on, so the IOException and the
			// warning below can only occur then.
			if (log.isDebugEnabled()) log.debug(description + ": " + XMLFormatHelper.toXml(doc));
		} catch (IOException ioe) {
			log.warn("Not able to print " + description + ".", ioe);
		}
	}	
		
	@Override	
	public void init(ViewEvent viewEvent) throws WebModelInitException
	{
		// The document is taken by casting the event to ViewEventImpl, so any other ViewEvent
		// implementation throws ClassCastException before the transform runs.
		if (log.isDebugEnabled()) log.debug("Initialising " + getClass().getName());
		
		// Get the document (object) from the viewEvent
    
    // Transforming doc document
        
    doc = ((ViewEventImpl)viewEvent).getDocument();
    
    printDocumentAsXml(doc,"Request document");
    
    try {
      
      // stylesheet path file
      String formaterXslt = "/com.ec.frmw.report/static/graph-formater.xslt";
      XSLTHelper xsltHelper = new XSLTHelper();
      List xsltList = new ArrayList();
      XSLTItem xsltItem = null;      
      xsltItem = new XSLTItem(formaterXslt);
      xsltList.add(xsltItem);
      // The transformed result replaces doc, so the request as received is not kept after this
      // point.
      doc = xsltHelper.transformAsDocument(xsltList, doc).getDocument();

      printDocumentAsXml(doc,"Result after transforming");
      
    } catch (Exception ex) {
      log.error("Error running xslt transform", ex);
      // The cause is logged above but not attached to the thrown exception, so callers see only
      // the message.
      throw new WebModelInitException ("Error running xslt transform");      
    }
    
	}
		
	public Document toDocument() throws ViewEventException{
		Document resultDoc = DocumentHelper.createDocument();
		Element dataElement = resultDoc.addElement("data");
		
		// Create the class element.
		createClassElement(dataElement);
		
		// Only the first object child of the root is read; the transformed document must contain
		// one, and every property under it needs a datavalue attribute, since neither is checked
		// for null before use.
		Element objectElement = (Element)doc.getRootElement().selectSingleNode("object");
		Iterator it = objectElement.selectNodes("property").iterator();
		// Ids count only the rows actually emitted: for properties A=true, B=5, COLUMNS=x and C=7,
		// the rows get id 1 for B and id 2 for C.
		int count=0;
		while(it.hasNext()){
			Element propertyElement = (Element) it.next();
			String attributeName = propertyElement.attributeValue(NAME);
			String value = propertyElement.attributeValue(DATAVALUE);
			/**
			 * Attributes whose value is true or Y are selected columns and are not
			 * added to the dump.
			 */	
			if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("Y")){
				if(log.isDebugEnabled())
					log.debug("Attribute: "+attributeName+ " is one of the select columns, and does not have to be added " +
							"in the parameter dump, hence skipping it.");
			}
			else if("DATE_COLUMN".equals(attributeName)||"VALUES".equals(attributeName)||"COLUMNS".equals(attributeName)
					||"DATERANGECOLUMN".equals(attributeName)||"REPORTCOLUMNS".equals(attributeName)){
				if(log.isDebugEnabled())
					log.debug("Attribute: "+attributeName+ " is one of the date column which is referenced in the report data " +
							"table, not necessary to print it in the parameter dump.");				
			}			
			else{
				Element objElement = dataElement.addElement("object");
				objElement.addAttribute("name", RESULT_CLASS_NAME);
	
				Element idElement = objElement.addElement("id");
				count++;
				idElement.addText(Integer.toString(count));
				// Three known parameter codes get readable labels; any other name is shown as it
				// appears in the document.
				if(attributeName.equals("FROMDATE")){
					attributeName = "From Date";
				}else if(attributeName.equals("TODATE")){
					attributeName = "To Date";
				}else if(attributeName.equals("COMP_CLASS")){
					attributeName = "Class Name";
				}	 	
				addObjectProperty(objElement, NAME_PROPERTY, attributeName);
				addObjectProperty(objElement, VALUE_PROPERTY, value);	
			}
		}
		
		
		
		return resultDoc;
	}
	
	public String toXml() throws ViewEventException {	
		try {
			// A fresh document is built on every call, so the XML reflects the current doc and
			// nothing is cached.
			return XMLFormatHelper.toXml(toDocument());
		} catch (IOException ioe) {
			throw new ViewEventException("toXml failed",ioe);			
		}
	}

}
