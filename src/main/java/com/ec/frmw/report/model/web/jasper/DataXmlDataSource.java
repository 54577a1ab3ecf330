/*
 * Turns an XML data document into both a JasperReports design and the JRDataSource that feeds it,
 * or passes a ready jasperReport design through with a single dummy row. For a data root, the
 * constructor reads the configuration args and the class properties, sorts the columns and builds
 * one FieldInfo per column. It then measures every matching object's values to size the columns.
 * getReportDocument later lays those columns out into header, detail, summary and group bands.
 * During filling, next and getFieldValue walk the same filtered object list and convert each value
 * to its declared type.
 */
package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.pf.screenlet.common.model.web.DateFormatEmitter;
import com.ec.pf.screenlet.common.model.web.ECNumberFormat;

import java.awt.FontMetrics;
import java.io.File;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataXmlDataSource implements JRDataSource {
	/**
	 * Set to true only at the end of a data-root initDoc; next and getFieldValue throw JRException
	 * while it is false.
	 */
	boolean isValid = false;
	
	private Logger log = Logger.getLogger(DataXmlDataSource.class.getName());

	/**
	 * Per-column state built by makeFieldInfo, widened by the measuring pass in initDoc, and read
	 * by getReportDocument and the fill methods.
	 */
	class FieldInfo {
		int xPosition;
		int width;
		String justify;
		String propertyName;
		String label;
		String labelUom;
		String labelHead;
		int labelHeadStart;
		/**
		 * A run of columns sharing one head is described by the index of its first column and the
		 * number of columns it covers, e.g. start 2, span 3 for columns 2 to 4.
		 */
		int labelHeadSpan = 1;
		/**
		 * First non-empty datavalue seen for this column; together with allEqual it lets a summary
		 * cell repeat a value that is the same in every object.
		 */
		String prevValue = null;
		boolean allEqual = true;
		String viewType;
		boolean isPassword = false;
		/**
		 * Total of all parsed numeric values, kept only when some summary uses "Sum"; it is used
		 * to check that the column is wide enough for the total.
		 */
		double sum = 0;
		NumberFormat numberFormatter = null;
		String formatParameterName;
		boolean isNumber;
		String dataType;
		int columnNo;
		/**
		 * Counts the group copies made from this column's summary so each copy gets a distinct
		 * variable prefix.
		 */
		int copyCount = 0;
		/**
		 * Calculation names this column shows in group footers and in the table summary; these may
		 * be the shared global sets or an empty set for "None".
		 */
		Set groupCalculations = null;
		Set totalCalculations = null;
		String viewFormatMask;
		boolean isDate;
	}

	/**
	 * Ties one column to one summary band; the table summary uses an empty prefix, and group
	 * copies use prefixes such as "d1_" and "d2_".
	 */
	class FieldSummary {
		FieldInfo field;
		String variablePrefix = "";
		String resetGroup;
		/**
		 * Chosen by the caller so the first column can use a different report layout from the
		 * others.
		 */
		int fieldLayout;
		Summary summary;
		public FieldSummary(Summary parent) {
			this.summary = parent;
		}
		
		/**
		 * Shares the same FieldInfo and bumps its copyCount, so the first group copy of column
		 * "amount" produces variables named "d1_amount_Sum" and the second "d2_amount_Sum";
		 * fieldLayout and resetGroup are left for the caller to fill in.
		 */
		public FieldSummary makeCopy(Summary parent) {
			field.copyCount++;
			FieldSummary copy = new FieldSummary(parent);
			copy.field = this.field;
			copy.variablePrefix = "d"+field.copyCount+"_";
			return copy;
		}
	}

	/**
	 * Geometry of one summary band, with one row per calculation name; calculationPrinted makes
	 * sure the row labels are written in only one column.
	 */
	class Summary {
		boolean calculationPrinted = false;
		int topPadding = 0;
		int bottomPadding = 0;
		int summaryRowHeight;
		int summaryHeight;
		int summaryRows;
		List summaryCalculations;
		Element summaryBand;
		boolean isGroupSummary;
		
		/**
		 * The height is the number of rows times the row height plus both paddings. For example, 2
		 * calculations at 12 units with paddings 2 and 3 give 24 + 5 = 29. With no calculations
		 * the height is bottomPadding + 1.
		 */
		Summary(int tableLayout, int fieldLayout, List summaryCalculations, boolean isGroupSummary) {
			this.isGroupSummary = isGroupSummary;
			this.topPadding = rLayout.getTableTopPadding(tableLayout);
			this.bottomPadding = rLayout.getTableBottomPadding(tableLayout);
			this.summaryRowHeight = rLayout.getLineHeight(fieldLayout);
			this.summaryCalculations = summaryCalculations;
			this.summaryRows = summaryCalculations.size();
			this.summaryHeight = this.summaryRowHeight*summaryRows;
			if (summaryHeight == 0) {
				// Even if we have no calculations, use
				// a minimal height
				summaryHeight = this.bottomPadding+1;
			}
			else {
				summaryHeight += topPadding+bottomPadding;
			}
		}
		
		/**
		 * Keeps the created band so printSummaryColumn can add its cells to it.
		 */
		Element createBand(JrxmlHelper xmlHelper, String bandName) {
			this.summaryBand = xmlHelper.createBand(bandName, summaryHeight);
			return summaryBand;
		}

		/**
		 * Same as createBand, but the band becomes the groupFooter of the given group element.
		 */
		Element createGroupBand(JrxmlHelper xmlHelper, Element groupElement) {
			this.summaryBand = xmlHelper.createGroupBand(groupElement, "groupFooter", summaryHeight);
			return summaryBand;
		}
	}

	/**
	 * One grouping level, or the implicit "top" level for the table summary, with its ordered list
	 * of calculation names.
	 */
	class GroupInfo {
		String groupName;
		List summaryCalculations = new ArrayList();
		GroupInfo(String name) {
			this.groupName = name;
		}

		/**
		 * Appends names not yet present while keeping their first-seen order, so a name listed by
		 * several columns still makes one summary row.
		 */
		void addCalculations(Set calcs) {
			Iterator i = calcs.iterator();
			while(i.hasNext()) {
				String calcOp = (String)i.next();
				if (!summaryCalculations.contains(calcOp)) {
					summaryCalculations.add(calcOp);
				}
			}
		}
	}

	/**
	 * Orders property elements by column number: reportcol wins over viewcol, and an element with
	 * neither sorts as column 0.
	 */
	class ElementComparator implements Comparator {
		public ElementComparator() {
		}
		/**
		 * return -1 if first should be before second,
		 *         0 first == second,
		 *         1 if first should be after second
		 */
		public int compare(Object first, Object second) {
			Element nodeA = (Element) first;
			Element nodeB = (Element) second;
			String colA = nodeA.attributeValue("reportcol");
			String colB = nodeB.attributeValue("reportcol");
			// An empty reportcol falls back to viewcol the same way a missing one does; a
			// non-numeric value makes parseInt throw NumberFormatException.
			if (colA == null || colA.length() == 0) {
				colA= nodeA.attributeValue("viewcol");
			}
			if (colB == null || colB.length() == 0) {
				colB= nodeB.attributeValue("viewcol");
			}
			int viewColA = 0;
			int viewColB = 0;
			if (colA != null && colA.length() > 0) {
				viewColA = Integer.parseInt(colA);
			}
			if (colB != null && colB.length() > 0) {
				viewColB = Integer.parseInt(colB);
			}
			// Equal columns compare as 0, and because Collections.sort is stable they keep their
			// document order.
			if (viewColA == viewColB)
				return 0;
			if (viewColA < viewColB)
				return -1;
			return 1;
		}
	}

	/**
	 * Builds the jrxml design; it is created in initDoc with the name "subreport_" plus the class
	 * name and receives fields, parameters and variables from the makeFieldInfo pass onward.
	 */
	JrxmlHelper xmlHelper = null;
	/**
	 * Columns in sorted order; the index in this array is also the column number passed to the
	 * layout box methods.
	 */
	FieldInfo[] fields = null;
	/**
	 * Maps a format mask, which may be null, to its report parameter name, so columns with the
	 * same mask share one parameter such as "mask1".
	 */
	Map usedFormatMasks = new HashMap();
	/**
	 * Maps a format mask to the number formatter used for width measuring; its keys match
	 * usedFormatMasks.
	 */
	Map usedFormatters = new HashMap();
	/**
	 * Collects the table-summary calculations from top-level "summary" args and from every
	 * column's reportsummary attribute.
	 */
	GroupInfo topGroup = null;
	Document directJrXmlDocument = null;
	/**
	 * Starts at 2 so that next returns true once (2 becomes 1) and then false (1 becomes 0),
	 * giving a direct design exactly one record.
	 */
	int directJrXmlDocumentRowCount = 2;
	/**
	 * Property name to FieldInfo; getFieldValue and the measuring pass look columns up here.
	 */
	private Map classFieldsInfo = new HashMap();
	/**
	 * Visible property elements of the class, sorted by ElementComparator before the columns are
	 * built.
	 */
	private List classFieldsList = new ArrayList();
	/**
	 * Property name to property element for the object that next last moved to.
	 */
	private Map objectFields = new HashMap();
	/**
	 * Every group declared by "group" args, nested ones included, in declaration order as one flat
	 * list.
	 */
	private List groupFields = new ArrayList();
	private Set calculationsUsed = new HashSet();
	/**
	 * Default calculation sets used by columns with no reportgroupsummary or reportsummary
	 * attribute; they are filled by processArgs before makeFieldInfo reads them.
	 */
	private Set globalGroupCalculations = new HashSet();
	private Set globalTotalCalculations = new HashSet();
	private Map parameterValues = new HashMap();
	/**
	 * Values from "parameter.*" args with the prefix removed, e.g. "parameter.title" is stored
	 * under "title".
	 */
	private Map externalParameters = new HashMap();
	Iterator objectIterator = null;
	String objectName = null;
	/**
	 * Both are 0 until set: from the root attributes for a direct design, and by getReportDocument
	 * for a data root.
	 */
	int pageWidth = 0;
	int pageHeight = 0;
	ReportLayout rLayout = null;
	ReportLayout parentLayout = null;

	/**
	 * All set-up happens in initDoc, so a ReportException from there means no usable instance is
	 * created.
	 */
	public DataXmlDataSource(Document doc, Element dsConfig, ViewEvent event) throws ReportException {
		initDoc(doc, dsConfig, event);
	}

	/**
	 * Loads the document through XMLFormatHelper and wraps its loading errors in ReportException.
	 */
	public DataXmlDataSource(File fileName, Element dsConfig, ViewEvent event) throws ReportException {
		try {
			XMLFormatHelper xmlHelper = new XMLFormatHelper(fileName);
			Document doc = xmlHelper.getDocument();
			initDoc(doc, dsConfig, event);
		} catch (MalformedURLException e) {
			throw new ReportException("Failure initializing XML-document from file", e);
		} catch (DocumentException e) {
			throw new ReportException("Failure initializing XML-document from file", e);
		}
	}

	public void setParentLayout(ReportLayout parentLayout) {
		this.parentLayout = parentLayout;
	}

	/**
	 * Writes the four geometry attributes onto an element made by
	 * ReportLayout.createReportElement.
	 */
	private void setSize(Element element, int x, int y, int width, int height) {
		element.addAttribute("x", Integer.toString(x));
		element.addAttribute("y", Integer.toString(y));
		element.addAttribute("width", Integer.toString(width));
		element.addAttribute("height", Integer.toString(height));
	}

	/**
	 * Builds a staticText with its report element, box, text style, font and label in that order,
	 * and returns the report element so the caller can size it.
	 */
	private Element addHeaderField(int layout, Element columnBand, String propertyLabel, String textAlignment, int column) {
		Element staticText = columnBand.addElement ("staticText");
		Element reportElement = rLayout.createReportElement(layout, staticText);
		rLayout.createBoxElement(layout, staticText, column);
		Element textElement = rLayout.createTextElement(layout, staticText, textAlignment);
		rLayout.createFont(layout, textElement);
		rLayout.createText(staticText, propertyLabel);
		return reportElement;
	}

	/**
	 * Lays columns out left to right from xPos after widening each one. For example, a measured
	 * width of 80 becomes 80*17/16 + 3 = 85 + 3 = 88, and the next column starts 88 units further
	 * right.
	 */
	private void layoutFieldInfo(FieldInfo[] fields, int xPos) {
		int n = fields.length;
		int fixLong = 3;
		for (int i = 0; i < n; i++) {
			FieldInfo field = fields[i];
			int width = field.width;
			width = (width*17)/16 + fixLong;
			field.xPosition = xPos;
			field.width = width;
			log.debug("Field "+i+"  pos: "+xPos +" width: "+width);
			xPos += field.width;
		}
	}


	/**
	 * Lets a report-specific attribute override the view attribute; an empty primary value falls
	 * through to the secondary one, which may be null.
	 */
	private String getAttributeValueOverridden(Element element, String primary, String secondary) {
		String value = element.attributeValue(primary);
		if (value != null && value.length() > 0) return value;
		return element.attributeValue(secondary);
	}

	/**
	 * Builds the fields array from the sorted property elements, declares each field and any
	 * number-format parameter in the design, and resolves the shared label heads. The returned map
	 * is the same classFieldsInfo instance.
	 */
	private Map makeFieldInfo() {
		int n = classFieldsList.size();
		fields = new FieldInfo[n];
		for (int i=0; i < n; i++) {
			FieldInfo field = new FieldInfo();
			fields[i] = field;
			Element propertyElement = (Element)classFieldsList.get(i);
			String propertyName = propertyElement.attributeValue("name");
			String propertyType = propertyElement.attributeValue("datatype");
			// Datatypes other than NUMBER, FLOAT and INTEGER stay String and left-aligned, DATE
			// included.
			String dataType = "java.lang.String";
			String justify = "Left";
			boolean isNumber = false;
			if ("NUMBER".equals(propertyType) || "FLOAT".equals(propertyType)) {
				dataType = "java.lang.Double";
				justify = "Right";
				isNumber = true;
			}
			else {
				if ("INTEGER".equals(propertyType)) {
					dataType = "java.lang.Long";
					justify = "Right";
					isNumber = true;
				}
			}
			xmlHelper.addField(propertyName, dataType);
			String formatParameterName = null;
			// For dates the mask is a date pattern, and for numbers it selects or creates the
			// shared format parameter.
			String formatMask = getAttributeValueOverridden(propertyElement, "reportformatmask", "viewformatmask");

			if (isNumber) {
				// HashMap accepts a null key, so every numeric column without a mask shares one
				// parameter whose default expression passes null to ECNumberFormat.
				formatParameterName = (String)usedFormatMasks.get(formatMask);
				if (formatParameterName == null) {
					// Names are numbered by how many distinct masks have been seen: the first new
					// mask becomes "mask1" and the second "mask2".
					formatParameterName = "mask"+(usedFormatMasks.size()+1);
					usedFormatMasks.put(formatMask, formatParameterName);
					String quotedFormatMask = null;
					if (formatMask != null) {
						quotedFormatMask = '\"'+formatMask+'\"';
					}
					String defVal = "new com.ec.pf.screenlet.common.model.web.ECNumberFormat("+quotedFormatMask+")";
					xmlHelper.addParameter(formatParameterName, "com.ec.pf.screenlet.common.model.web.ECNumberFormat", defVal);
					// The formatter gets the mask that the quoted string literal in the parameter's
					// default expression stands for. Widths measured here therefore use the same
					// formatting the report applies.
					field.numberFormatter = new ECNumberFormat(formatMask);
					usedFormatters.put(formatMask, field.numberFormatter);
				}
				else {
					// A reused mask also reuses the same formatter instance created for the first
					// column with that mask.
					field.numberFormatter = (NumberFormat)usedFormatters.get(formatMask);
				}
			}
			boolean isDate = "DATE".equals(propertyType);
			field.isDate = isDate;
			if (isDate) {
				// Date columns without a mask get the pattern "yyyy-MM-dd HH:mm:ss", and
				// getFieldValue uses the same pattern.
				if (formatMask == null || formatMask.length() == 0) {
					formatMask = "yyyy-MM-dd HH:mm:ss";
				}
				field.viewFormatMask = formatMask;
			}
			// The label falls back to the property name, so every column has a non-empty header
			// unless the name itself is missing.
			String propertyLabel = getAttributeValueOverridden(propertyElement, "reportlabel", "viewlabel");
			if (propertyLabel == null || propertyLabel.length() == 0) {
				propertyLabel = propertyElement.attributeValue("name");
			}
			String viewLabelUom = getAttributeValueOverridden(propertyElement, "reportlabeluom", "viewlabeluom");
			String viewLabelHead = getAttributeValueOverridden(propertyElement, "reportlabelhead", "viewlabelhead");
			String viewType = getAttributeValueOverridden(propertyElement, "reporttype", "viewtype");
			field.label = propertyLabel;
			field.labelHead = viewLabelHead;
			field.labelUom = viewLabelUom;
			// Each column starts as a head of its own with span 1; the second pass below merges
			// adjacent equal heads.
			field.labelHeadStart = i;
			field.labelHeadSpan = 1;
			field.viewType = viewType;
			if ("password".equals(viewType)) field.isPassword = true;
			field.dataType = dataType;
			field.columnNo = i;
			field.formatParameterName = formatParameterName;
			field.isNumber = isNumber;
			field.justify = justify;
			field.propertyName = propertyName;
			// Explicit group calculations are added to every declared group, while the column's
			// own set decides whether it shows them.
			field.groupCalculations = getFieldCalculations(propertyElement, "reportgroupsummary", this.globalGroupCalculations, null, this.groupFields);
			// Explicit total calculations are added to the top group, which drives the table
			// summary rows.
			field.totalCalculations = getFieldCalculations(propertyElement, "reportsummary", this.globalTotalCalculations, this.topGroup, null);
			classFieldsInfo.put(propertyName, field);
		}
		// Second pass to resolve shared heads. The first field of a run of equal labelHead values
		// counts the adjacent fields after it with the same head. Each
		// following field in the run copies the start and span of its predecessor, so all members
		// agree on where the shared header begins and how wide it is.
		for (int i=0; i < n; i++) {
			FieldInfo field = fields[i];
			if (field.labelHead != null) {
				if(i > 0 && field.labelHead.equals(fields[i-1].labelHead)) {
					field.labelHeadStart = fields[i-1].labelHeadStart;
					field.labelHeadSpan = fields[i-1].labelHeadSpan;
				}
				else {
					for (int j=i+1; j < n; j++) {
						FieldInfo otherField = fields[j];
						if (field.labelHead.equals(otherField.labelHead)) {
							field.labelHeadSpan++;
						}
						else break;
					}
				}
			}
		}
		return classFieldsInfo;
	}

	/**
	 * Resolves a column's calculation set from a comma list attribute. A missing attribute returns
	 * the given default set, and "None" or an empty value returns an empty set. Any other value is
	 * split into a new set whose names are also registered with the given group or groups.
	 */
	private Set getFieldCalculations(Element propertyElement, String attributeName, Set defaultSet, GroupInfo singleGroup, List multiGroup) {
		String value = propertyElement.attributeValue(attributeName);
		if (value == null) return defaultSet;
		if ("None".equals(value) || value.length() == 0) {
			return new HashSet(1);
		}
		Set set = new HashSet();
		addCommaListToSet(set, value);
		if (singleGroup != null) {
			singleGroup.addCalculations(set);
		}
		if (multiGroup != null) {
			Iterator i = multiGroup.iterator();
			while(i.hasNext()) {
				GroupInfo group = (GroupInfo)i.next();
				group.addCalculations(set);
			}
		}
		return set;
	}

	/**
	 * Returns null for a direct design, so the report fills without this source; otherwise the
	 * caller fills with this object.
	 */
	public JRDataSource getDataSource() {
		if (directJrXmlDocument == null) {
			return this;
		}
		return null;
	}

	/**
	 * A direct design is returned as loaded. Otherwise it builds the bands from the measured
	 * columns, and it must run only once per instance because fields, variables and bands are
	 * added to xmlHelper each time.
	 */
	public Document getReportDocument() {
		if(directJrXmlDocument != null) return directJrXmlDocument;
		
		boolean hasLabelUom = false;
		boolean hasLabelHead = false;
		
		// Table layout 13 (column header) supplies the left and top padding, and its right padding
		// is added after the columns.
		int startXPos = rLayout.getTableLeftPadding(ReportLayout.LAYOUT_TABLEHEADER);
		// From here on, the y positions are top-down offsets inside the column header band.
		int startYPos = rLayout.getTableTopPadding(ReportLayout.LAYOUT_TABLEHEADER);
		log.debug("Startposition: "+startXPos+","+startYPos);
		int n = fields.length;
		for(int i=0; i < n; i++) {
			hasLabelUom = hasLabelUom || fields[i].labelUom != null;
			hasLabelHead = hasLabelHead || fields[i].labelHead != null;
		}
		// For example, with start 2 and head and label rows of 14, the labels start at 16 and the
		// unit row at 30; a unit row of 12 then gives a header height of 30 + 12 + 5 = 47.
		int headerHeadingRowHeight = rLayout.getLineHeight(ReportLayout.LAYOUT_LABEL_HEAD);
		int headerRowHeight = rLayout.getLineHeight(ReportLayout.LAYOUT_LABEL);
		int headerUomRowHeight = rLayout.getLineHeight(ReportLayout.LAYOUT_LABEL_UOM);
		int detailRowHeight = rLayout.getLineHeight(ReportLayout.LAYOUT_NORMAL_FIELD);
		int headingHeadYPos = startYPos;
		// With a head row the main labels start below it; otherwise they start at the table's top
		// padding.
		int headingMainYPos = hasLabelHead? headingHeadYPos+headerHeadingRowHeight : startYPos;
		int headingUomYPos = headingMainYPos+headerRowHeight;
		int headingUomYBuf = 5;
		// Without a unit row the band ends one unit below the label row.
		int headingHeight = headingUomYPos +  (hasLabelUom ? (headerUomRowHeight+headingUomYBuf):1);
		Element columnBand = xmlHelper.createBand("columnHeader", headingHeight);
		Element detailBand = xmlHelper.createBand("detail", detailRowHeight);
		// The table summary has a row for each top-group calculation; its band is created before
		// the columns so printSummaryColumn can add cells to it.
		Summary tableSummary = new Summary(ReportLayout.LAYOUT_TABLESUMMARY, ReportLayout.LAYOUT_SUMMARY_FIELD, topGroup.summaryCalculations, false);
		Element summaryBand = tableSummary.createBand(xmlHelper, "summary");

		FieldSummary[] summaryFields = new FieldSummary[this.classFieldsList.size()];
		
		// Column positions must be fixed here, before any element is sized, because header, detail
		// and summary cells all use xPosition and width.
		layoutFieldInfo(fields, startXPos);
		int n1 = this.classFieldsList.size();
		pageWidth = 0;
		// pageWidth starts at the first column's x, which is the header's left padding, and then
		// grows by each column's width.
		if (n1 > 0) {
			pageWidth = fields[0].xPosition;
		}
		
		for (int i = 0; i < n1; i++) {
			FieldInfo field = fields[i];
			String propertyLabel = field.label;
			String viewLabelUom = field.labelUom;
			if (viewLabelUom == null) viewLabelUom = "";
			String viewLabelHead = field.labelHead;
			if (viewLabelHead == null) viewLabelHead = "";
			// The head row is built for every column once any column has a head; columns without
			// one get an empty head cell.
			if (hasLabelHead) {
				int layout = ReportLayout.LAYOUT_LABEL_HEAD;
				// Only the first column of a run draws the head, so a shared head is drawn once
				// across the whole run.
				if (field.labelHeadStart == i) {
					if (field.labelHeadSpan == 1) {
						Element reportElement = addHeaderField(layout, columnBand, viewLabelHead, field.justify, i);
						setSize(reportElement, field.xPosition, headingHeadYPos, field.width, headerHeadingRowHeight);
					}
					else {
						// The width of a shared head is the sum of the widths of the columns in
						// the run, e.g. 88 + 60 + 72 = 220 for a run of three.
						int headerWidth = 0;
						for (int j=0; j < field.labelHeadSpan; j++) {
							headerWidth += fields[i+j].width;
						}
						Element reportElement = addHeaderField(layout, columnBand, viewLabelHead, "Center", i);
						setSize(reportElement, field.xPosition, headingHeadYPos, headerWidth, headerHeadingRowHeight);
						// When the layout has no bottom border, a thin line is drawn under the
						// shared head, starting 10 units in from its left edge.
						String bottomBorder = rLayout.getProperty(layout, "bottomBorder", "None");
						if ("None".equals(bottomBorder)) {
							String borderColor = rLayout.getProperty(layout, "bottomBorderColor", "None");
							rLayout.drawLine(columnBand, field.xPosition+10, headingHeadYPos+headerHeadingRowHeight, headerWidth-10, 0, "Thin", borderColor);
						}
					}
				}
				else {
					// Header element is built on a detached element and discarded
					Element dummyBand = DocumentHelper.createElement("dummy");
					addHeaderField(layout, dummyBand, viewLabelHead, field.justify, i);
				}
			}

			int layout = ReportLayout.LAYOUT_LABEL;
			Element reportElement =	addHeaderField(layout, columnBand, propertyLabel, field.justify, i);
			setSize(reportElement, field.xPosition, headingMainYPos, field.width, headerRowHeight);
			
			if (hasLabelUom) {
				layout = ReportLayout.LAYOUT_LABEL_UOM;
				reportElement =	addHeaderField(layout, columnBand, viewLabelUom, field.justify, i);
				setSize(reportElement, field.xPosition, headingUomYPos, field.width, headerUomRowHeight);
			}
			// The first column may use its own layouts for detail and summary cells.
			layout = (i == 0 ? ReportLayout.LAYOUT_FIRST_FIELD : ReportLayout.LAYOUT_NORMAL_FIELD);
			Element textField = detailBand.addElement ("textField");
			reportElement = rLayout.createReportElement(layout, textField);
			setSize(reportElement, field.xPosition, 0, field.width, detailRowHeight);
			rLayout.createBoxElement(layout, textField, i);
			Element textElement = rLayout.createTextElement(layout, textField, field.justify);
			rLayout.createFont(layout, textElement);
			// Numeric columns show the value formatted by their mask parameter as a String, and
			// the other columns show the field value directly.
			if (field.formatParameterName == null) {
				rLayout.createTextFieldExpression(textField, field.dataType, "$F{"+field.propertyName+"}");
			}
			else {
				String exp = "$P{"+field.formatParameterName+"}.formatIt($F{" + field.propertyName + "})";
				rLayout.createTextFieldExpression(textField, "java.lang.String", exp);
			}

			layout = (i == 0 ? ReportLayout.LAYOUT_SUMMARY_FIRST_FIELD : ReportLayout.LAYOUT_SUMMARY_FIELD);
			FieldSummary fieldSummary = new FieldSummary(tableSummary);
			fieldSummary.field = field;
			fieldSummary.fieldLayout = layout;
			summaryFields[i] = fieldSummary;
			// Adds this column's cells to every table-summary row, using the top-group calculation
			// order as the row order.
			printSummaryColumn(fieldSummary, topGroup.summaryCalculations, xmlHelper);
			pageWidth += field.width;
		}
		// The page width ends up as left padding plus the column widths plus the right padding.
		pageWidth += rLayout.getTableRightPadding(ReportLayout.LAYOUT_TABLEHEADER);
		xmlHelper.setWidth(pageWidth);
		// Add grouping
		int groupCount = groupFields.size();
		for (int group = 0; group < groupCount; group++) {
			GroupInfo groupInfo = (GroupInfo)groupFields.get(group);
			String groupField = groupInfo.groupName;
			int layout = ReportLayout.LAYOUT_GROUP_HEADER;
			int groupHeaderHeight = rLayout.getLineHeight(layout);
			// The group's minimum height is the group header row plus one detail row.
			Element groupElement = xmlHelper.createGroup(groupField, groupHeaderHeight+detailRowHeight);
			String groupJasperName = groupElement.attributeValue("name");
			Element groupBand = xmlHelper.createGroupBand(groupElement, "groupHeader", groupHeaderHeight);
			Element textField = groupBand.addElement("textField");
			Element reportElement = rLayout.createReportElement(layout, textField);
			setSize(reportElement, 0, 0, pageWidth, groupHeaderHeight);
			rLayout.createBoxElement(layout, textField, group);
			Element textElement = rLayout.createTextElement(layout, textField, "Left");
			rLayout.createFont(layout, textElement);
			rLayout.createTextFieldExpression(textField, "java.lang.String", "$F{"+groupField+"}");
			rLayout.setTableLayout(ReportLayout.LAYOUT_TABLEGROUP_HEADER, groupBand, 0, 0, pageWidth, groupHeaderHeight);

			// Add group summary calculations
			layout = ReportLayout.LAYOUT_GROUP_FOOTER_FIELD;
			Summary groupSummary = new Summary(ReportLayout.LAYOUT_TABLEGROUP_FOOTER, layout, groupInfo.summaryCalculations, true);
			// Groups without summary calculations get no footer band.
			if (groupSummary.summaryRows > 0) {
				Element summaryGroupBand = groupSummary.createGroupBand(xmlHelper, groupElement);
				int footerXPos = 0;
				int footerWidth = pageWidth;
				// The footer table starts at the first column rather than at x 0, and its width
				// shrinks by the same amount.
				if (classFieldsList.isEmpty() == false) {
					footerXPos = summaryFields[0].field.xPosition;
					footerWidth -= footerXPos;
				}
				rLayout.setTableLayout(ReportLayout.LAYOUT_TABLEGROUP_FOOTER, summaryGroupBand, footerXPos, 0, footerWidth, groupSummary.summaryHeight);
				for (int i = 0; i < n1; i++) {
					FieldSummary parentSummary = summaryFields[i];
					// Each copy gets a fresh variable prefix and resets its variables at this
					// group's Jasper name, so totals restart for every group value.
					FieldSummary groupFieldSummary = parentSummary.makeCopy(groupSummary);
					layout = (i == 0 ? ReportLayout.LAYOUT_GROUP_FOOTER_FIRST_FIELD : ReportLayout.LAYOUT_GROUP_FOOTER_FIELD);
					groupFieldSummary.fieldLayout = layout;
					groupFieldSummary.resetGroup = groupJasperName;
					printSummaryColumn(groupFieldSummary, groupInfo.summaryCalculations, xmlHelper);
				}
			}
		}
		// Table layouts for the header, detail and summary are applied after the columns and
		// groups have been added.
		rLayout.setTableLayout(ReportLayout.LAYOUT_TABLEHEADER, columnBand, 0, 0, pageWidth, headingHeight);
		rLayout.setTableLayout(ReportLayout.LAYOUT_TABLEDATA, detailBand, 0, 0, pageWidth, detailRowHeight);
		rLayout.setTableLayout(ReportLayout.LAYOUT_TABLESUMMARY, summaryBand, 0, 0, pageWidth, tableSummary.summaryHeight);
		xmlHelper.addFonts(rLayout.getReportFontList());
		// pageHeight is read only after getJasperReport, so getHeight returns 0 for a data root
		// until this method has run.
		xmlHelper.getJasperReport();
		this.pageHeight = xmlHelper.getHeight();
		return xmlHelper.getDocument();
	}

	public Map getParameterValues() {
		return parameterValues;
	}

	public int getWidth() {
		return pageWidth;
	}

	public int getHeight() {
		return pageHeight;
	}


	/**
	 * Writes one column's cells into each row of its summary band. A numeric column that shows the
	 * row's calculation gets a Jasper variable and a formatted textField. Every other cell becomes
	 * a staticText holding either the calculation name, the column's common value or nothing.
	 */
	private void printSummaryColumn(FieldSummary fieldSummary, List calculations, JrxmlHelper xmlHelper) {
		FieldInfo field = fieldSummary.field;
		Summary summary = fieldSummary.summary;
		Element summaryBand = summary.summaryBand;
		// Read once before the loop, so the first column that reaches the static branch labels all
		// its static rows even after calculationPrinted turns true.
		boolean shouldPrintLabel = !summary.calculationPrinted;
		int layout = fieldSummary.fieldLayout;
		for (int sumRow = 0; sumRow < summary.summaryRows; sumRow++) {
			String calculation = (String)calculations.get(sumRow);
			// Row y is the top padding plus the row index times the row height, e.g. 2 + 12*1 = 14
			// for the second row.
			int yPos = summary.topPadding + summary.summaryRowHeight * sumRow;
			boolean showField;
			// Group footers check the column's group set and the table summary its total set, so
			// one column can show different calculations in each.
			if (summary.isGroupSummary) {
				showField = field.groupCalculations.contains(calculation);
			}
			else {
				showField = field.totalCalculations.contains(calculation);
			}
			log.debug("group: "+summary.isGroupSummary+" summary: "+field.propertyName + " - "+calculation+"="+showField);
			if (field.isNumber && showField) {
				// The variable name combines the prefix, the property and the calculation, e.g.
				// "amount_Sum" in the table summary and "d1_amount_Sum" in a group footer.
				String varName = fieldSummary.variablePrefix+field.propertyName+'_'+calculation;
				Element varElement = xmlHelper.addVariable(varName, field.propertyName, "java.lang.Double", calculation);
				// Variables are declared as Double, so Long fields get an expression that converts
				// them and keeps null as null.
				if (field.dataType == "java.lang.Long") {
					varElement.element("variableExpression").setText("$F{"+field.propertyName+"} == null ? null : new Double($F{"+field.propertyName+"}.doubleValue())");
				}
				// Only group copies set resetGroup; table-summary variables keep the helper's
				// default reset.
				if (fieldSummary.resetGroup != null) {
					varElement.addAttribute("resetType", "Group");
					varElement.addAttribute("resetGroup", fieldSummary.resetGroup);
				}
				Element textField = summaryBand.addElement ("textField");
				Element reportElement = rLayout.createReportElement(layout, textField);
				setSize(reportElement, field.xPosition, yPos, field.width, summary.summaryRowHeight);
				rLayout.createBoxElement(layout, textField, field.columnNo);
				Element textElement = rLayout.createTextElement(layout, textField, field.justify);
				rLayout.createFont(layout, textElement);
				
				if (field.formatParameterName == null) {
					rLayout.createTextFieldExpression(textField, field.dataType, "$V{"+varName+"}.toString()");
				}
				else {
					String exp = "$P{"+field.formatParameterName+"}.formatIt($V{" + varName + "})";
					rLayout.createTextFieldExpression(textField, "java.lang.String", exp);
				}
			}
			else {
				Element staticText = summaryBand.addElement("staticText");
				Element reportElement = rLayout.createReportElement(layout, staticText);
				setSize(reportElement, field.xPosition, yPos, field.width, summary.summaryRowHeight);
				rLayout.createBoxElement(layout, staticText, field.columnNo);
				Element textElement = rLayout.createTextElement(layout, staticText, field.justify);
				rLayout.createFont(layout, textElement);

				// Label takes precedence; otherwise a non-numeric column that shows this
				// calculation repeats its value when every non-empty object value was the same.
				if (shouldPrintLabel) {
					rLayout.createText(staticText, calculation);
					summary.calculationPrinted = true;
				}
				else if (field.allEqual && field.prevValue != null && showField) {
					rLayout.createText(staticText, field.prevValue);
				}
				else rLayout.createText(staticText, "");
			}
		}
	}


	/**
	 * Splits on commas without trimming and adds each piece, recursing on the rest: "Sum,Average"
	 * adds "Sum" and "Average", and "Sum," also adds an empty string. A null list adds nothing.
	 */
	void addCommaListToSet(Set set, String fields) {
		if (fields == null) return;
		int i = fields.indexOf(',');
		if (i >= 0) {
			set.add(fields.substring(0, i));
			addCommaListToSet(set, fields.substring(i+1));
		}
		else {
			set.add(fields);
		}
	}

	/**
	 * Reads the arg children of one config element. "summary" adds calculations, "template" and
	 * "resettemplate" set up the layout, "group" recurses into a nested group level, and a
	 * top-level "enable" lists hidden properties to show. Nested group args are added to the same
	 * flat groupFields list.
	 */
	private void processArgs(XMLResolveArgs resolveArgs, ViewEvent viewEvent, Element startElement, GroupInfo groupInfo, Set enabledFields, boolean topLevel) throws ReportException {
		Iterator argIterator = startElement.elementIterator("arg");
		while(argIterator.hasNext()) {
			Element argElement = (Element)argIterator.next();
			String argName = argElement.attributeValue("name");
			Object argVal = resolveArgs.resolveArgumentValue(argElement, viewEvent);
			// Strips the 10 characters of "parameter." from the name; the arg is still checked
			// against the names below.
			if(topLevel && argName.indexOf("parameter.") == 0 ) {
				argName = argName.substring(10);
				externalParameters.put(argName, argVal);
			}
			if (argVal instanceof String) {
				String argValue = (String)argVal;
				// Each occurrence adds a row without a duplicate check, and the name also goes
				// into the global default set for its level.
				if ("summary".equals(argName)) {
					groupInfo.summaryCalculations.add(argValue);
					calculationsUsed.add(argValue);
					if (topLevel) {
						globalTotalCalculations.add(argValue);
					}
					else {
						globalGroupCalculations.add(argValue);
					}
				}
				else if ("template".equals(argName)) {
					if (!topLevel) {
						throw new ReportException("template is only allowed on the top level, not under groups");
					}
					try {
						// The grouping flag passed here reflects only the group args already
						// processed before this template arg.
						if (rLayout == null) {
							rLayout = new ReportLayout(this.groupFields.isEmpty() == false);
						}
						rLayout.loadDesignFromUrl(argValue);
					} catch (DocumentException e) {
						throw new ReportException("Was not able to load template document: "+e.getMessage(), e);
					}
				}
				else if ("resettemplate".equals(argName)) {
					if (!topLevel) {
						throw new ReportException("template is only allowed on the top level, not under groups");
					}
					if (rLayout != null) {
						rLayout.resetDesign(this.groupFields.isEmpty() == false);
					}
				}
				else if ("group".equals(argName)) {
					GroupInfo subGroupInfo = new GroupInfo(argValue);
					groupFields.add(subGroupInfo);
					processArgs(resolveArgs, viewEvent, argElement, subGroupInfo, enabledFields, false);
				}
				else if (topLevel) {
					if ("enable".equals(argName)) {
						addCommaListToSet(enabledFields, argValue);
					}
				}
			}
		}
	}

	public Map getExternalParameters() {
		return externalParameters;
	}

	/**
	 * Handles two root kinds. A jasperReport root is kept as a direct design: its page size and
	 * parameter args are read and nothing else is built. A data root goes through the whole
	 * set-up. The config args are read first, then the visible class properties are sorted into
	 * columns, and finally every matching object is measured to size the columns.
	 */
	private void initDoc(Document doc, Element dsConfig, ViewEvent viewEvent) throws ReportException {
		Element dataElement = doc.getRootElement();
		XMLResolveArgs resolveArgs = null;
		if (dataElement == null) {
			throw new ReportException("XML-document is empty");
		}
		if (dsConfig != null) {
			resolveArgs = new XMLResolveArgs();
		}
		String  topElementName = dataElement.getName();
		// For a direct design no layout or fields are built, so isValid stays false.
		if ("jasperReport".equals(topElementName)) {
			this.directJrXmlDocument = doc;
			this.pageWidth = Integer.parseInt(dataElement.attributeValue("pageWidth"));
			this.pageHeight = Integer.parseInt(dataElement.attributeValue("pageHeight"));
			// Only "parameter.*" args are resolved here; resolveArgs exists because dsConfig is
			// non-null.
			if (dsConfig != null) {
				Iterator argIterator = dsConfig.elementIterator("arg");
				while(argIterator.hasNext()) {
					Element argElement = (Element)argIterator.next();
					String argName = argElement.attributeValue("name");
					if( argName.indexOf("parameter.") == 0) {
						Object argVal = resolveArgs.resolveArgumentValue(argElement, viewEvent);
						argName = argName.substring(10);
						externalParameters.put(argName, argVal);
						if (log.isDebugEnabled()) {
							log.debug("Add external parameter: "+argName+"="+argVal);
						}
					}
				}
			}
			return;
		}
		else if (!"data".equals(topElementName)) {
			throw new ReportException("XML-document does not contain a top <data> element");
		}
		Set enabledFields = new HashSet();

		// Any earlier layout is dropped so each data initialisation starts from the parent layout
		// or a fresh one.
		this.rLayout = null;
		if (this.parentLayout != null) {
			this.rLayout = new ReportLayout(this.parentLayout);
		}
		if (log.isDebugEnabled()) {
			log.debug(dsConfig != null ? dsConfig.asXML() : "No dsConfig");
		}
		// The top group must exist before processArgs, which adds top-level summaries to it.
		topGroup = new GroupInfo("top");
		if (dsConfig != null) {
			processArgs(resolveArgs, viewEvent, dsConfig, topGroup, enabledFields, true);
		}
		// Without a template arg a default layout is created, with the grouping flag taken after
		// all groups are known.
		if (rLayout == null) {
			rLayout = new ReportLayout(this.groupFields.isEmpty() == false);
		}

		// Properties named in the event's "enable" parameter are also shown even when hidden.
		addCommaListToSet(enabledFields, viewEvent.getParameter("enable"));

		Element classElement = dataElement.element("class");
		if (classElement != null) {
			objectName = classElement.attributeValue("name");
			if (objectName == null || objectName.length() == 0) {
				throw new ReportException("<class> must contain a name='...'");
			}
			Iterator propertyIterator =	classElement.elementIterator("property");
			while(propertyIterator.hasNext()) {
				Element propertyElement = (Element)propertyIterator.next();
				String propertyName = propertyElement.attributeValue("name");
				String propertyHidden = getAttributeValueOverridden(propertyElement, "reporthidden", "viewhidden");

				// A hidden property is skipped unless its name was enabled by an arg or by the
				// event parameter.
				if ("true".equals(propertyHidden)) {
					if (!enabledFields.contains(propertyName)) {
						continue;
					}
				}
				classFieldsList.add(propertyElement);
			}
		}

		// Sorting before makeFieldInfo fixes the column order and the column numbers used
		// everywhere after.
		Collections.sort(classFieldsList, new ElementComparator());

		xmlHelper = new JrxmlHelper("subreport_"+objectName);
		makeFieldInfo();

		// Each column starts as wide as its label or its unit label, whichever is wider, padding
		// included.
		int labelPadding = rLayout.getTableHorizontalPadding(ReportLayout.LAYOUT_LABEL);
		int labelUomPadding = rLayout.getTableHorizontalPadding(ReportLayout.LAYOUT_LABEL_UOM);
		int n = fields.length;
		for(int i=0; i < n; i++) {
			FieldInfo field = fields[i];
			int labelWidth = rLayout.getStringWidth(ReportLayout.LAYOUT_LABEL,	field.label)+labelPadding;
			if (field.labelUom != null) {
				int labelUomWidth = rLayout.getStringWidth(ReportLayout.LAYOUT_LABEL_UOM,	field.labelUom)+labelUomPadding;
				if (labelUomWidth > labelWidth) labelWidth = labelUomWidth;

			}
			field.width = labelWidth;
		}
		// Column sums are collected only if some group or top-level summary arg asked for "Sum".
		boolean hasSum = calculationsUsed.contains("Sum");

		FontMetrics fm = rLayout.getFontMetrics(ReportLayout.LAYOUT_NORMAL_FIELD);
		int fieldPadding = rLayout.getTableHorizontalPadding(ReportLayout.LAYOUT_NORMAL_FIELD);
		List objectList = new ArrayList();

		// Objects are measured here once and collected into objectList, which next later walks.
		objectIterator = dataElement.elementIterator("object");
		while(objectIterator.hasNext()) {
			Element objectElement = (Element)objectIterator.next();
			if (objectName.equals(objectElement.attributeValue("name"))) {
				objectList.add(objectElement);
				Iterator propertyIterator =	objectElement.elementIterator("property");
				while(propertyIterator.hasNext()) {
					Element propertyElement = (Element)propertyIterator.next();
					String propertyName = propertyElement.attributeValue("name");
					FieldInfo field = (FieldInfo)classFieldsInfo.get(propertyName);
					if (field != null) {
						String propertyValue = propertyElement.attributeValue("datavalue");
						// A column whose value is missing or empty is still at least 20 units
						// wide.
						int newWidth = 20;
						if (propertyValue != null && propertyValue.length() > 0) {
							// Numbers and dates are measured as displayed, using the same
							// formatter or mask as the report output.
							if (field.isNumber) {
								double val = Double.parseDouble(propertyValue);
								String dispValue = field.numberFormatter.format(val);
								newWidth = fm.stringWidth(dispValue)+fieldPadding;

								if (hasSum) {
									field.sum += val;
								}
							}
							else if(field.isDate) {
								String dispValue = DateFormatEmitter.format(propertyValue,field.viewFormatMask);
								newWidth = fm.stringWidth(dispValue)+fieldPadding;
							}
							else {
								newWidth = fm.stringWidth(propertyValue)+fieldPadding;
							}
							// Empty and missing values neither set prevValue nor clear allEqual.
							if (field.allEqual) {
								if (field.prevValue == null) {
									field.prevValue = propertyValue;
								}
								else if (!field.prevValue.equals(propertyValue)) {
									field.allEqual = false;
								}
							}
							log.debug("Width of "+propertyValue+" is "+newWidth);
						}
						if (newWidth > field.width)
							field.width = newWidth;

					}
				}
			}
		}
		// Ensures each numeric column can hold its grand total as formatted, measured with the
		// group footer font and no padding.
		if (hasSum) {
			for(int i=0; i < n; i++) {
				FieldInfo field = fields[i];
				if (field.isNumber) {
					String dispValue = field.numberFormatter.format(field.sum);
					int layout = (i == 0 ? ReportLayout.LAYOUT_GROUP_FOOTER_FIRST_FIELD : ReportLayout.LAYOUT_GROUP_FOOTER_FIELD);
					int newWidth = rLayout.getStringWidth(layout, dispValue);
					if (newWidth > field.width) {
						if (log.isDebugEnabled()) {
							log.debug("Sum field["+i+"] need extra space: "+field.width+ " -> "+newWidth);
						}
						field.width = newWidth;
					}
				}
			}
		}

		// Widens columns under a shared head until the head fits. For example, a head of 100 over
		// widths summing to 85 with span 3: the first column gets (15+2)/3 = 5, the second
		// (10+1)/2 = 5 and the third 5, giving 100.
		labelPadding = rLayout.getTableHorizontalPadding(ReportLayout.LAYOUT_LABEL_HEAD);
		for(int i=0; i < n; i++) {
			FieldInfo field = fields[i];
			if (field.labelHead != null) {
				int labelHeadWidth = rLayout.getStringWidth(ReportLayout.LAYOUT_LABEL_HEAD,	field.labelHead)+labelPadding;
				int propertiesWidth = 0;
				for (int j=0; j < field.labelHeadSpan; j++) {
					propertiesWidth += fields[field.labelHeadStart + j].width;
				}
				if (labelHeadWidth > propertiesWidth) {
					// What is still missing is shared by this field and the ones after it in the run.
					int remaining = field.labelHeadStart + field.labelHeadSpan - i;
					int addWidth = (labelHeadWidth - propertiesWidth + remaining - 1)
							/ remaining;
					if (log.isDebugEnabled()) {
						log.debug("Must expand column "+i+" to make room for labelhead: "+field.width+" + "+addWidth);
					}
					field.width += addWidth;
				}
			}

		}
		// The fill pass iterates only the objects collected above.
		objectIterator = objectList.iterator();
		isValid = true;
	}

	/**
	 * A direct design yields one row, and a data source returns true for each remaining object of
	 * the class, replacing objectFields with its properties.
	 */
	public boolean next() throws JRException {
		if(directJrXmlDocument != null) {
			 directJrXmlDocumentRowCount--;
			 return directJrXmlDocumentRowCount > 0;
		}
		if (!isValid) {
			throw new JRException("Invalid document");
		}
		// Iteration continues from where the last call stopped, so rows come in document order.
		while(objectIterator.hasNext()) {
			Element objectElement = (Element)objectIterator.next();
			if (objectName.equals(objectElement.attributeValue("name"))) {
				this.objectFields.clear();
				Iterator propertyIterator =	objectElement.elementIterator("property");
				while(propertyIterator.hasNext()) {
					Element propertyElement = (Element)propertyIterator.next();
					String propertyName = propertyElement.attributeValue("name");
					this.objectFields.put(propertyName, propertyElement);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the field up among the current object's properties. Missing properties and values
	 * return null, password columns return a mask, and numbers are parsed with empty text as null.
	 * Dates come back as text formatted with the column mask, and plain strings go through
	 * decodeUnicode.
	 */
	public Object getFieldValue(JRField jrField) throws JRException {
		if (!isValid) {
			throw new JRException("Invalid document");
		}
		String propertyName = jrField.getName();
		Element propertyElement = (Element)this.objectFields.get(propertyName);
		if (propertyElement == null) {
			return null;
		}
		String dataValue = propertyElement.attributeValue("datavalue");
		if (dataValue == null) {
			return null;
		}
		// classFieldsInfo holds every declared field, so a jrField declared by makeFieldInfo
		// always finds its FieldInfo here.
		FieldInfo field = (FieldInfo)classFieldsInfo.get(propertyName);
		if (field.isPassword) {
			return "******";
		}
		if (field.dataType == "java.lang.Double") {
			if (dataValue.length() == 0) return null;
			return new Double(dataValue);
		}
		if (field.dataType == "java.lang.Long") {
			if (dataValue.length() == 0) return null;
			return new Long(dataValue);
		}
		// Date columns are declared as String fields, so they return formatted text rather than a
		// Date.
		if(field.isDate && dataValue.length() >0 ) {
			String viewFormatMask = field.viewFormatMask;
			if(viewFormatMask != null && viewFormatMask.length() > 0 ) {
				return DateFormatEmitter.format(dataValue,viewFormatMask);
			}
			else {
				return DateFormatEmitter.format(dataValue,"yyyy-MM-dd HH:mm:ss");
			}
		}
		if ("java.lang.String".equals(field.dataType)) {
			return TextResourceHelper.decodeUnicode(dataValue);
		}
		return dataValue;
	}
}
