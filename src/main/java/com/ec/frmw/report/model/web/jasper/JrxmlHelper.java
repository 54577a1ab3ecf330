/*
 * Builds a JasperReports design as a dom4j document in memory. A constructor creates the document
 * with the jasperReport doctype and a root element holding the name and margins. The add and
 * create methods collect parameter, field, variable, group, section and font elements in lists and
 * track band heights as bands are made. getDocument appends those lists to the root in a fixed
 * order and returns the document. Each two-argument addParameter also makes a subreportParameter
 * element, which a master report picks up through addParametersOnMaster.
 */
package com.ec.frmw.report.model.web.jasper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.tree.DefaultDocumentType;

public class JrxmlHelper {
	Document reportDoc = null;
	/**
	 * Starts true so the first getDocument call builds; buildDoc then sets it false, so later
	 * calls return the same document without appending the lists again.
	 */
	boolean  changed   = true;

	/**
	 * Elements in these lists stay detached from the document until buildDoc appends them to the
	 * root.
	 */
	List parameters           = new ArrayList();
	List fields               = new ArrayList();
	List variables            = new ArrayList();
	List sections             = new ArrayList();
	List groups               = new ArrayList();
	List reportFonts          = new ArrayList();
	List parametersForMaster  = new ArrayList();

	/**
	 * When null, page size comes from setWidth and the band heights summed in buildDoc; when
	 * given, the second constructor sets page size and margins from it and those two steps do
	 * nothing.
	 */
	ReportPageLayout reportLayout = null;

	/**
	 * Sum of the non-detail band heights, while bandHeightMaxDetail keeps only the tallest detail
	 * or group band. Example: title 20 and pageHeader 15 with detail bands 10 and 12 give 35 and
	 * 12, so getHeight returns 47.
	 */
	int bandHeightExDetail	= 0;
	int bandHeightMaxDetail = 0;
	/**
	 * Numbers groups created without a field: group_1, group_2, and so on.
	 */
	int dummyGroupCnt = 1;

	Element jasperReport = null;

	/**
	 * With no layout the margins are zero, and pageWidth and pageHeight are left to setWidth and
	 * buildDoc.
	 */
	JrxmlHelper(String reportName) {
		commonInit(reportName);
		jasperReport.addAttribute("leftMargin", "0");
		jasperReport.addAttribute("rightMargin", "0");
		jasperReport.addAttribute("topMargin", "0");
		jasperReport.addAttribute("bottomMargin", "0");
	}

	JrxmlHelper(String reportName, ReportPageLayout reportLayout) {
		this.reportLayout = reportLayout;
		commonInit(reportName);

		jasperReport.addAttribute("leftMargin", Integer.toString(reportLayout.getLeftMargin()));
		jasperReport.addAttribute("rightMargin", Integer.toString(reportLayout.getRightMargin()));
		jasperReport.addAttribute("topMargin", Integer.toString(reportLayout.getTopMargin()));
		jasperReport.addAttribute("bottomMargin", Integer.toString(reportLayout.getBottomMargin()));
		jasperReport.addAttribute("pageHeight", Integer.toString(reportLayout.getPageHeight()));
		jasperReport.addAttribute("pageWidth", Integer.toString(reportLayout.getPageWidth()));
		jasperReport.addAttribute("columnWidth", Integer.toString(reportLayout.getColumnWidth()));
		jasperReport.addAttribute("columnSpacing", "0");
	}

	private void commonInit(String reportName) {
		reportDoc = DocumentHelper.createDocument();
		DocumentType docType = new DefaultDocumentType
				("jasperReport", "-//JasperReports//DTD Report Design//EN",
						"http://jasperreports.sourceforge.net/dtds/jasperreport.dtd");
		reportDoc.setDocType(docType);

		jasperReport = reportDoc.addElement("jasperReport");
		jasperReport.addAttribute("name", reportName);
	}

	private void addList(Element parent, List children) {
		Iterator elementIterator = children.iterator();
		while ( elementIterator.hasNext() ) {
			parent.add((Element) elementIterator.next());
		}
	}

	/**
	 * Clones give this report its own copies, so the source's elements stay in its lists. The
	 * source's subreportParameter entries are not copied.
	 */
	public void addParameters(JrxmlHelper source) {
		Iterator elementIterator = source.parameters.iterator();
		while ( elementIterator.hasNext() ) {
			parameters.add(((Element) elementIterator.next()).clone());
		}
	}

	private void buildDoc() {
		if ( ! changed) {
			return;
		}

		// The height is final only after every band is created, so it is read here at build time.
		int pageHeight = getHeight();
		if (reportLayout == null && pageHeight > 0) {
			// Unable to calculate until we are done with section creation...
			jasperReport.addAttribute("pageHeight", Integer.toString(pageHeight));
		}

		// Fill in proper order
		addList(jasperReport, reportFonts);
		// This sequence follows the element order that the jasperreport DTD set in commonInit lays
		// down.
		addList(jasperReport, parameters);
		addList(jasperReport, fields);
		addList(jasperReport, variables);
		addList(jasperReport, groups);
		addList(jasperReport, sections);

		changed = false;
	}

	public Element addVariable(String varName, String propertyName, String className, String calculation) {
		Element varElement = DocumentHelper.createElement("variable");
		varElement.addAttribute("name",  varName);
		varElement.addAttribute("class", className);
		varElement.addAttribute("calculation", calculation);

		Element variableExpression = varElement.addElement("variableExpression");
		// For example, propertyName "amount" gives $F{amount}, so a field of that name has to be
		// declared through addField.
		variableExpression.addCDATA("$F{" + propertyName + "}");

		variables.add(varElement);
		return varElement;
	}

	/**
	 * Appends the subreportParameter elements from the two-argument addParameter, so the master
	 * passes its own value of each parameter under the same name.
	 */
	public void addParametersOnMaster(Element subReportElement) {
		addList(subReportElement, parametersForMaster);
	}

	public void addParameter(String name, String className) {
		Element parameterElement = DocumentHelper.createElement("parameter");
		parameterElement.addAttribute("name",  name);
		parameterElement.addAttribute("class", className);

		parameters.add(parameterElement);

		Element subReportParameter = DocumentHelper.createElement("subreportParameter");
		subReportParameter.addAttribute("name",  name);

		Element subReportParameterExpression = subReportParameter.addElement("subreportParameterExpression");
		subReportParameterExpression.addCDATA("$P{" + name + "}");

		parametersForMaster.add(subReportParameter);
	}

	/**
	 * Unlike the two-argument overload, this adds no subreportParameter, so a master does not pass
	 * this parameter. defaultValue is used as raw expression text.
	 */
	public void addParameter(String name, String className, String defaultValue) {
		Element parameterElement = DocumentHelper.createElement("parameter");
		parameterElement.addAttribute("name",  name);
		parameterElement.addAttribute("class", className);
		parameters.add(parameterElement);

		Element defaultValueExpression = parameterElement.addElement("defaultValueExpression");
		defaultValueExpression.addCDATA(defaultValue);
	}

	public void addField(String name, String className) {
		Element fieldElement = DocumentHelper.createElement("field");
		fieldElement.addAttribute("name",  name);
		fieldElement.addAttribute("class", className);
		fields.add(fieldElement);
	}

	public void addSection(Element sectionElement) {
		if (sectionElement != null) {
			sections.add(sectionElement);
		}
	}

	public void addGroup(Element groupElement) {
		if (groupElement != null) {
			groups.add(groupElement);
		}
	}

	public void addFonts(List fonts) {
		reportFonts.addAll(fonts);
	}

	public int getHeight() {
		return bandHeightExDetail + bandHeightMaxDetail;
	}

	public Element createBand(String name, int rowHeight) {
		Element sectionElement = DocumentHelper.createElement(name);
		Element bandElement    = sectionElement.addElement("band");

		bandElement.addAttribute("height", Integer.toString(rowHeight));
		addSection(sectionElement);

		// Only bands named "detail" count toward the maximum; any other name adds to the running
		// sum.
		if ("detail".equals(name)) {
			addDetailHeight(rowHeight);
		} else {
			bandHeightExDetail += rowHeight;
		}

		return bandElement;
	}

    private void addDetailHeight(int newHeight) {
        if (newHeight > bandHeightMaxDetail) {
            bandHeightMaxDetail = newHeight;
        }
    }

	public Element createGroupBand(Element groupElement, String name, int rowHeight) {
		Element sectionElement = groupElement.addElement(name);
		Element bandElement    = sectionElement.addElement("band");

		bandElement.addAttribute("height", Integer.toString(rowHeight));
		// Group bands count like detail bands: only the tallest one affects getHeight, not their
		// total.
		addDetailHeight(rowHeight);

		return bandElement;
	}


	public Element createGroup(String field, int minRowHeight) {
		Element groupElement = DocumentHelper.createElement("group");
		// Without a field, the group expression is $V{REPORT_COUNT}, whose value changes on every
		// record.
		if (field == null) {
			groupElement.addAttribute("name", "group_" + (dummyGroupCnt++));
		} else {
			groupElement.addAttribute("name", "group_" + field);
		}
		groupElement.addAttribute("minHeightToStartNewPage", Integer.toString(minRowHeight));

		Element groupExpressionElement = groupElement.addElement("groupExpression");
		if (field == null) {
			groupExpressionElement.addCDATA("$V{REPORT_COUNT}");
		} else {
			groupExpressionElement.addCDATA("$F{" + field + "}");
		}

		addGroup(groupElement);

		return groupElement;
	}

	public void setWidth(int width) {
		// The layout constructor already set pageWidth and columnWidth, so the width is applied
		// only when no layout was given.
		if (reportLayout == null) {
			jasperReport.addAttribute("pageWidth", Integer.toString(width));
			jasperReport.addAttribute("columnWidth", Integer.toString(width));
		}
	}

	public Element getJasperReport() {
		return jasperReport;
	}

	public Document getDocument() {
		// Appends the collected elements only on the first call.
		buildDoc();
        return reportDoc;
	}
}
