/*
 * Keeps a table of style properties (borders, padding, pen lines, fonts, colours) for each of the
 * 22 layout slots, and uses them to write JasperReports design XML through dom4j. A slot with no
 * value of its own takes the value of its parent slot, and the chain ends at LAYOUT_DEFAULT.
 * Defaults come from customisation keys and can be overridden by keyed reportElements in a
 * template loaded by URL; that template also supplies the non-empty report sections. The create*
 * methods then write box, textElement, reportFont, reportElement and line elements.
 * createBoxElement and createFont keep state between calls, so cells must be created in row and
 * column order, and the font list is read after all cells are built.
 */
package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ReportLayout {
	/**
	 * Compiled once and shared by all instances; it matches every reportElement at any depth,
	 * including those nested inside sections.
	 */
	private static final XPath keyXPath = DocumentHelper.createXPath("//reportElement");
	private Logger log = Logger.getLogger(ReportLayout.class.getName());
    // ----------------------- Layout types ---------------------------------
	final public static  int
        LAYOUT_DEFAULT                                  = 0,
        LAYOUT_DEFAULT_FIELD                            = 1,
        LAYOUT_DEFAULT_TABLE                            = 2,
        LAYOUT_LABEL_HEAD                               = 3,
        LAYOUT_LABEL                                    = 4,
        LAYOUT_LABEL_UOM                                = 5,
        LAYOUT_FIRST_FIELD                              = 6,
        LAYOUT_NORMAL_FIELD                             = 7,
        LAYOUT_SUMMARY_FIELD                            = 8,
        LAYOUT_SUMMARY_FIRST_FIELD                      = 9,
        LAYOUT_GROUP_DEFAULT                            = 10,
        LAYOUT_GROUP_HEADER                             = 11,
        LAYOUT_GROUP_FOOTER_FIELD                       = 12,
        LAYOUT_GROUP_FOOTER_FIRST_FIELD                 = 19,
        LAYOUT_TABLEHEADER                              = 13,
        LAYOUT_TABLEDATA                                = 14,
        LAYOUT_TABLEGROUP_DEFAULT                       = 15,
        LAYOUT_TABLEGROUP_HEADER                        = 20,
        LAYOUT_TABLEGROUP_FOOTER                        = 21,
        LAYOUT_TABLESUMMARY                             = 16,
        LAYOUT_COMPONENTHEADERBIG                       = 17,
        LAYOUT_COMPONENTHEADER                          = 18,
        LAYOUT_COUNT                                    = 22;

    /**
     * These strings are both the keys of the per-layout maps and the XML attribute names that
     * setAttribute writes. drawLine also builds "topBorder" and "topBorderColor" by appending to
     * "top", so the border names must keep that pattern.
     */
    final public static String
        BORDER_TOP_SIZE         = "topBorder",
        BORDER_LEFT_SIZE        = "leftBorder",
        BORDER_RIGHT_SIZE       = "rightBorder",
        BORDER_BOTTOM_SIZE      = "bottomBorder",
        TOP_PEN                 = "topPen",
        LEFT_PEN                = "leftPen",
        BOTTOM_PEN              = "bottomPen",
        RIGHT_PEN               = "rightPen",
        LINE_WIDTH              = "lineWidth",
        LINE_STYLE              = "lineStyle",
        LINE_COLOR              = "lineColor",
        BORDER_TOP_COLOR        = "topBorderColor",
        BORDER_LEFT_COLOR       = "leftBorderColor",
        BORDER_RIGHT_COLOR      = "rightBorderColor",
        BORDER_BOTTOM_COLOR     = "bottomBorderColor",
        BORDER_TOP_PADDING      = "topPadding",
        BORDER_LEFT_PADDING     = "leftPadding",
        BORDER_RIGHT_PADDING    = "rightPadding",
        BORDER_BOTTOM_PADDING   = "bottomPadding",
        FONT_NAME               = "fontName",
        FONT_PDF_NAME           = "pdfFontName",
        FONT_PDF_NAME_BOLD      = "pdfFontNameBold",
        FONT_PDF_NAME_ITALIC    = "pdfFontNameItalic",
        FONT_PDF_NAME_BOLD_ITALIC= "pdfFontNameBoldItalic",
        FONT_PDF_ENCODING       = "pdfEncoding",
        FONT_PDF_EMBEDDED       = "isPdfEmbedded",
        FONT_SIZE               = "size",
        FONT_BOLD               = "isBold",
        FONT_ITALIC             = "isItalic",
        FONT_UNDERLINE          = "isUnderline",
        FONT_STRIKE_THROUGH     = "isStrikeThrough",
        TEXT_FORECOLOR          = "forecolor",
        TEXT_BACKCOLOR          = "backcolor",
        TEXT_VERTICALALIGNMENT  = "verticalAlignment";

	// PDF font names: Times Helvetica Courier
	private final String supportedPdfFonts[] = {
		"Times-Roman", "Times-Italic", "Times-Bold", "Times-BoldItalic",
		"Helvetica", "Helvetica-Oblique", "Helvetica-Bold", "Helvetica-BoldOblique",
		"Courier", "Courier-Oblique", "Courier-Bold", "Courier-BoldOblique" };

	/**
	 * Holds only template children whose band has child elements and a height other than "0". The
	 * key is the child's element name, so a later child with the same name replaces an earlier
	 * one.
	 */
	private Map allSections = new HashMap(); // String->Element
	/**
	 * Maps the XML text of a resolved reportFont (written before its name attribute is added) to
	 * its assigned name, so identical font settings share one name.
	 */
	private Map allReportFonts = new HashMap(); // String -> name string ("font...")
	/**
	 * The distinct reportFont elements in the order they were created; the first is font0, which
	 * is flagged isDefault.
	 */
	private List allReportFontsList = new ArrayList(); // List of Element
	/**
	 * Border sizes are left out here, so a plain box only carries padding; border sizes reach the
	 * output only as lines or pens.
	 */
	private String boxAttributes[] = {
        BORDER_TOP_PADDING,
        BORDER_LEFT_PADDING,
        BORDER_RIGHT_PADDING,
        BORDER_BOTTOM_PADDING };
	/**
	 * Written onto a table-column box after its four pen children have been added.
	 */
	private String boxAttributesNoSize[] = {
	    BORDER_TOP_PADDING,
	    BORDER_LEFT_PADDING,
	    BORDER_RIGHT_PADDING,
	    BORDER_BOTTOM_PADDING };
	/**
	 * Copied from the cell's layout onto each of the four pen elements, so every pen of one cell
	 * has the same width, style and colour.
	 */
	private String penTagAttributes[] = {
		LINE_WIDTH,
		LINE_STYLE,
		LINE_COLOR };
	/**
	 * The bold and italic PDF font variants are not listed here; createFont picks one of them
	 * itself from the resolved isBold and isItalic values.
	 */
	private String fontAttributes[] = {
		FONT_NAME,
		FONT_PDF_NAME,
		FONT_PDF_EMBEDDED,
		FONT_PDF_ENCODING,
		FONT_SIZE,
		FONT_BOLD,
		FONT_ITALIC,
		FONT_UNDERLINE,
		FONT_STRIKE_THROUGH };
	/**
	 * If backcolor resolves to a non-empty value, createReportElement also switches the element to
	 * Opaque mode.
	 */
	private String reportElementAttributes[] = {
		TEXT_FORECOLOR,
		TEXT_BACKCOLOR };
	private String textElementAttributes[] = {
	    TEXT_VERTICALALIGNMENT};
	/**
	 * Indexed by layout number; a null entry means the layout defines nothing itself and
	 * getProperty defers everything to its parent.
	 */
	private Map borderSettings[] = new HashMap[LAYOUT_COUNT];
	private String fontNameNative = "Times New Roman";
	private String fontNamePdfNormal = "Times-Roman";
	/**
	 * Each entry is filled on first use by getFontMetrics and never refreshed, so font changes
	 * made to a layout after it has been measured do not affect later measurements.
	 */
	private FontMetrics fontMetrics[] = new FontMetrics[LAYOUT_COUNT];
	/**
	 * Created only once it is needed, from a 10x10 image, just to obtain font metrics for
	 * measuring text widths.
	 */
	private Graphics2D g2d = null;
	/**
	 * Numbers the key of each drawn line as "line-N" and keeps counting across resetDesign.
	 */
	int lineCnt = 0;
	/**
	 * Key is "<layout>_<column>" and the value is the right border size last recorded for that
	 * cell; createBoxElement reads it from the next column to decide whether to draw a left pen.
	 */
	private Map previousRightBorder = new HashMap(); // section  -> String
	/**
	 * Same key scheme, holding bottom border sizes; a cell in a later row reads it to decide
	 * whether it needs a top pen.
	 */
	private Map previousBottomBorder = new HashMap(); // section  -> String
	// Parent layout used when a property is not set on a layout
	private static int parentLayout[] = new int[LAYOUT_COUNT];
	// From a previous line cell
	private static int layoutAbove[] = new int[LAYOUT_COUNT];
    // Created cell above
    private boolean layoutAboveSeen[] = new boolean[LAYOUT_COUNT];

	/**
	 * Uses 0 (LAYOUT_DEFAULT) as the "above" layout, which is where createBoxElement's walk up the
	 * above chain stops.
	 */
	private static void setLayout(String name, int layoutNo, int parent) { setLayout(name, layoutNo, parent, 0); }
	/**
	 * Registers the template key name and sets the parent and above links. It runs only from the
	 * static block below, which depends on parentLayout, layoutAbove and layoutNames having been
	 * initialised first.
	 */
	private static void setLayout(String name, int layoutNo, int parent, int above) {
		layoutNames.put(name, new Integer(layoutNo));
		parentLayout[layoutNo] = parent;
		layoutAbove[layoutNo] = above;
	}

	/**
	 * Translation map of name to layoutNo
	 *
	 */
	private static final Map layoutNames = new HashMap();
	static {
		// Static fields initialise in textual order, so this block must stay after the layoutNames
		// declaration or put() would hit a null map. LAYOUT_DEFAULT is its own parent, and
		// getProperty stops there explicitly; every other parent chain reaches it without a cycle,
		// and a cycle would make getProperty recurse without end.
		setLayout("LAYOUT_DEFAULT",                 LAYOUT_DEFAULT,                 LAYOUT_DEFAULT);
		setLayout("LAYOUT_DEFAULT_FIELD",           LAYOUT_DEFAULT_FIELD,           LAYOUT_DEFAULT);
		setLayout("LAYOUT_DEFAULT_TABLE",           LAYOUT_DEFAULT_TABLE,           LAYOUT_DEFAULT);
        // Example: LABEL_HEAD has nothing of its own for isItalic, so it inherits "true" from
        // LAYOUT_LABEL, which initDefaultDesign sets.
        setLayout("LAYOUT_LABEL_HEAD",              LAYOUT_LABEL_HEAD,              LAYOUT_LABEL);
		// Labels inherit from the field chain (FIRST_FIELD, then NORMAL_FIELD, DEFAULT_FIELD,
		// DEFAULT). For top borders, the cell above a label is LABEL_HEAD.
		setLayout("LAYOUT_LABEL",                   LAYOUT_LABEL,                   LAYOUT_FIRST_FIELD,        LAYOUT_LABEL_HEAD);
		setLayout("LAYOUT_LABEL_UOM",               LAYOUT_LABEL_UOM,               LAYOUT_LABEL,              LAYOUT_LABEL);
		// Above chain for a first field: LABEL_UOM, then LABEL, then LABEL_HEAD, then 0.
		// createBoxElement takes the first of these that has already produced a cell.
		setLayout("LAYOUT_FIRST_FIELD",             LAYOUT_FIRST_FIELD,             LAYOUT_NORMAL_FIELD,       LAYOUT_LABEL_UOM);
		setLayout("LAYOUT_NORMAL_FIELD",            LAYOUT_NORMAL_FIELD,            LAYOUT_DEFAULT_FIELD,      LAYOUT_LABEL_UOM);
		setLayout("LAYOUT_SUMMARY_FIELD",           LAYOUT_SUMMARY_FIELD,           LAYOUT_FIRST_FIELD,        LAYOUT_NORMAL_FIELD);
		setLayout("LAYOUT_SUMMARY_FIRST_FIELD",     LAYOUT_SUMMARY_FIRST_FIELD,     LAYOUT_FIRST_FIELD,        LAYOUT_NORMAL_FIELD);
		setLayout("LAYOUT_GROUP_DEFAULT",           LAYOUT_GROUP_DEFAULT,           LAYOUT_FIRST_FIELD);
		setLayout("LAYOUT_GROUP_HEADER",            LAYOUT_GROUP_HEADER,            LAYOUT_GROUP_DEFAULT);
		setLayout("LAYOUT_GROUP_FOOTER_FIELD",      LAYOUT_GROUP_FOOTER_FIELD,      LAYOUT_GROUP_DEFAULT);
		setLayout("LAYOUT_GROUP_FOOTER_FIRST_FIELD",LAYOUT_GROUP_FOOTER_FIRST_FIELD,LAYOUT_GROUP_FOOTER_FIELD);
		// Table header cells inherit from TABLEDATA and only add their own thin bottom border.
		setLayout("LAYOUT_TABLEHEADER",             LAYOUT_TABLEHEADER,             LAYOUT_TABLEDATA);
		setLayout("LAYOUT_TABLEDATA",               LAYOUT_TABLEDATA,               LAYOUT_DEFAULT_TABLE);
		setLayout("LAYOUT_TABLEGROUP_DEFAULT",      LAYOUT_TABLEGROUP_DEFAULT,      LAYOUT_TABLEDATA);
		setLayout("LAYOUT_TABLEGROUP_HEADER",       LAYOUT_TABLEGROUP_HEADER,       LAYOUT_TABLEGROUP_DEFAULT);
		setLayout("LAYOUT_TABLEGROUP_FOOTER",       LAYOUT_TABLEGROUP_FOOTER,       LAYOUT_TABLEGROUP_DEFAULT);
		setLayout("LAYOUT_TABLESUMMARY",            LAYOUT_TABLESUMMARY,            LAYOUT_TABLEDATA);
		setLayout("LAYOUT_COMPONENTHEADERBIG",      LAYOUT_COMPONENTHEADERBIG,      LAYOUT_DEFAULT);
		setLayout("LAYOUT_COMPONENTHEADER",         LAYOUT_COMPONENTHEADER,         LAYOUT_COMPONENTHEADERBIG);
	}

    // ----------------  Customize Keys ----------
	public static final String
        KEY_FONT_NAME = "/com/ec/frmw/report/jasper/font_name",
        KEY_FONT_SIZE = "/com/ec/frmw/report/jasper/font_size",
        KEY_PDF_FONT_NAME = "/com/ec/frmw/report/jasper/pdf_font_name",
        KEY_PDF_FONT_NAME_BOLD = "/com/ec/frmw/report/jasper/pdf_font_name_bold",
        KEY_PDF_FONT_NAME_ITALIC = "/com/ec/frmw/report/jasper/pdf_font_name_italic",
        KEY_PDF_FONT_NAME_BOLD_ITALIC = "/com/ec/frmw/report/jasper/pdf_font_name_bold_italic",
        KEY_PDF_FONT_ENCODING = "/com/ec/frmw/report/jasper/pdf_encoding",
        KEY_PDF_FONT_EMBEDDED = "/com/ec/frmw/report/jasper/pdf_font_embedded";
    /**
     * Looked up on the first getCustomizeValue call and reused for later keys.
     */
    CustomiseView customiseView = null;
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Copy a ReportLayout structure and add changes as needed.
	 */
	public ReportLayout(ReportLayout defaultLayout) {
		// Copy border settings
		for (int i = 0; i < LAYOUT_COUNT; ++i) {
			// Each map is cloned so that setProperty on the copy does not change the source
			// layout. The String values are immutable, so a shallow clone is enough.
			Map defaultMap = defaultLayout.borderSettings[i];
			if (defaultMap != null)
				defaultMap = (Map) ((HashMap) defaultMap).clone();
			borderSettings[i] =  defaultMap;
		}
		// A new map, but it holds the same section Element objects as the source. Fonts, border
		// memory and metrics are not copied and start empty.
		allSections = new HashMap(defaultLayout.allSections);
	}
	/////////////////////////////////////////////////////////////////////////
	/**
	 * If not copying, set the default formatting for certain nice types of document.
	 */
	public ReportLayout(boolean hasGroups) {
		// Building the defaults queries the customisation service once per font key, so
		// construction depends on that lookup (failures only produce null values).
		initDefaultDesign(hasGroups);
	}
	/////////////////////////////////////////////////////////////////////////
	/**
	 * @param hasGroups When true set layout for header/body/footer designs.. otherwise for single section designs
	 */
	public void resetDesign(boolean hasGroups) {
		// Every per-layout map is dropped before the defaults are rebuilt, so no value loaded from
		// a template survives. The report font registry, border memory and line counter are kept.
		for (int i = 0; i < LAYOUT_COUNT; ++i) borderSettings[i] = null;
		initDefaultDesign(hasGroups);
		allSections.clear();
	}
	/////////////////////////////////////////////////////////////////////////
	private void initDefaultDesign(boolean hasGroups) {
		// LAYOUT_DEFAULT gets a value for each property, so parent lookups for these keys normally
		// end with a real value rather than "".
		Map defaultBorderSettings = new HashMap();

		setCommonBorderSize(defaultBorderSettings, "None");
		setCommonBorderColor(defaultBorderSettings, "#000000");
		setCommonBorderPadding(defaultBorderSettings, 1);
		setCommonLineWidth(defaultBorderSettings, "0.0");
		setCommonLineStyle(defaultBorderSettings, "Solid");
		setCommonLineColor(defaultBorderSettings, "#000000");
		// If a customisation lookup fails, null is stored; getProperty treats null as unset and
		// returns "" at LAYOUT_DEFAULT, so getPropertyNo then falls back to its own default (for
		// example font size 10).
		defaultBorderSettings.put(FONT_NAME, getCustomizeValue(KEY_FONT_NAME));
		defaultBorderSettings.put(FONT_SIZE, getCustomizeValue(KEY_FONT_SIZE));
		defaultBorderSettings.put(FONT_PDF_NAME, getCustomizeValue(KEY_PDF_FONT_NAME));
		defaultBorderSettings.put(FONT_PDF_NAME_BOLD, getCustomizeValue(KEY_PDF_FONT_NAME_BOLD));
		defaultBorderSettings.put(FONT_PDF_NAME_ITALIC, getCustomizeValue(KEY_PDF_FONT_NAME_ITALIC));
		defaultBorderSettings.put(FONT_PDF_NAME_BOLD_ITALIC, getCustomizeValue(KEY_PDF_FONT_NAME_BOLD_ITALIC));
		defaultBorderSettings.put(FONT_PDF_ENCODING, getCustomizeValue(KEY_PDF_FONT_ENCODING));
		defaultBorderSettings.put(FONT_PDF_EMBEDDED, getCustomizeValue(KEY_PDF_FONT_EMBEDDED));
		defaultBorderSettings.put(TEXT_VERTICALALIGNMENT,"Top");
		borderSettings[LAYOUT_DEFAULT] = defaultBorderSettings;

        // Only italic is set here; LABEL_HEAD and LABEL_UOM inherit it through their parent links.
        Map headerSettings = new HashMap();
        headerSettings.put(FONT_ITALIC, "true");
        borderSettings[LAYOUT_LABEL] = headerSettings;

		Map headerTableSettings = new HashMap();
		headerTableSettings.put(BORDER_BOTTOM_SIZE, "Thin");
		borderSettings[LAYOUT_TABLEHEADER] = headerTableSettings;

		Map summaryTableSettings = new HashMap();
		summaryTableSettings.put(BORDER_TOP_SIZE, "Thin");
		borderSettings[LAYOUT_TABLESUMMARY] = summaryTableSettings;

		// Gives the big component header a size-11 font; LAYOUT_COMPONENTHEADER inherits it.
		Map componentSettings = new HashMap();
		componentSettings.put(FONT_SIZE, "11");
		borderSettings[LAYOUT_COMPONENTHEADERBIG] = componentSettings;

		// Used only for grouped designs. Example: getTableHorizontalPadding(LAYOUT_TABLEDATA) goes
		// to DEFAULT_TABLE and gives left 20 + right 1 = 21.
		if (hasGroups) {
		    Map defaultLayout = new HashMap();
		    setCommonBorderPadding(defaultLayout, 1);
		    defaultLayout.put(BORDER_LEFT_PADDING, "20");
		    borderSettings[LAYOUT_DEFAULT_TABLE] = defaultLayout;

		    Map groupHeaderLayout = new HashMap();
		    setCommonBorderPadding(groupHeaderLayout, 1);
		    borderSettings[LAYOUT_GROUP_DEFAULT] = groupHeaderLayout;

		    Map groupFooterLayout = new HashMap();
		    // A table group footer gets a thin top line and 6 points of space below it;
		    // TABLEGROUP_FOOTER is read directly, without going through its parents.
		    groupFooterLayout.put(BORDER_TOP_SIZE, "Thin");
		    groupFooterLayout.put(BORDER_BOTTOM_PADDING, "6");
		    borderSettings[LAYOUT_TABLEGROUP_FOOTER] = groupFooterLayout;
		}
	}
	/////////////////////////////////////////////////////////////////////////
	private void readLayoutFromElement(int layout, Element element, String property) {
		// Only attributes present on the element override the layout; absent ones keep the
		// defaults already set.
		String value = element.attributeValue(property);
		if (value != null) setProperty(layout, property, value);
	}
	/////////////////////////////////////////////////////////////////////////
	private void readLayoutFromElement(int layout, Element element, String properties[]) {
		for (int i = 0, n = properties.length; i < n; ++i) readLayoutFromElement(layout, element, properties[i]);
	}
	/**
	 * Load an existing document by URL and pull out relevant information to fill the maps.
	 * @param url path appended to the web server URL
	 * @throws org.dom4j.DocumentException
	 */
	public void loadDesignFromUrl(String url) throws DocumentException {
	    XMLFormatHelper xmlHelper = new XMLFormatHelper();
		// The URL is the web server base URL followed directly by the given path, so the path must
		// supply its own leading separator if one is needed.
		xmlHelper.getDocumentFromUrl(WebServerHelper.getWebServerURL() + url, true);
		Document doc = xmlHelper.getDocument();
		boolean isDebug = log.isDebugEnabled();


		// Get sections: title, pageHeader, pageFooter, columnHeader, columnFooter, lastPageFooter, summary, background, detail 0,detail 1,detail 2,etc
		// Get groups: each "group" tag does have a band section: groupHeader 0, groupFooter 0
		Element templateRootElement = doc.getRootElement();
		String templateRootName = templateRootElement.getName();

		// Accepts either root name; anything else stops the load before any section or property is
		// changed.
		if (!"report".equals(templateRootName) && !"jasperReport".equals(templateRootName)) throw new DocumentException("Not a <report> document");
		for (Iterator reportIterator = templateRootElement.elementIterator(); reportIterator.hasNext();) {
			Element element = (Element) reportIterator.next();
			String elementName = element.getName();
			Element bandElement = element.element("band");
			// A band without a height attribute counts as visible; only a literal "0" is skipped.
			if (bandElement != null && !"0".equals(bandElement.attributeValue("height"))) {
				log.debug("Found section: "+elementName+ " content: " +bandElement.elementIterator().hasNext());
				if (bandElement.elementIterator().hasNext())
					allSections.put(elementName, element);
			}
		}

		// Selection runs over the whole document, so keyed elements inside any section contribute.
		List reportElements = keyXPath.selectNodes(doc);
		int count = reportElements.size();
		if (count == 0) log.warn("Did not find any <reportElement> in "+url);
		if (isDebug) log.debug("Loaded "+url+" found "+count+" definitions");
		for (int i = 0; i < count; ++i) {
			Element reportElement = (Element) reportElements.get(i);
			String key = reportElement.attributeValue("key");
			// Only keys that exactly match a registered name such as "LAYOUT_LABEL" are used. If
			// several elements share a key, the last one in document order wins for each attribute
			// it carries.
			if (key != null) {
				// Look up layout number
				Integer layoutInt = (Integer) layoutNames.get(key);
				if (layoutInt == null) {
					log.debug("Unknown <reportElement key "+key);
				} else {
					int layout = layoutInt.intValue();
					if (isDebug) log.debug("Found definition for "+key);
					readLayoutFromElement(layout, reportElement, reportElementAttributes); // From reportElement attributes
					// box and textElement are siblings of the reportElement, under the same parent
					// (the text field or static text). They supply padding and font attributes for
					// the layout named by the key.
					Element parentElement = reportElement.getParent();
					Element boxElement = parentElement.element("box");
					if (boxElement != null)
						readLayoutFromElement(layout, boxElement, boxAttributes); // From box attributes
					Element textElement = parentElement.element("textElement");
					if (textElement != null) {
						Element fontElement = textElement.element("font");
						if (fontElement != null)
							readLayoutFromElement(layout, fontElement, fontAttributes); // From font attributes
					}
				}
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////
	/**
	 *
	 * @param name One of "detail 0" "title" "pageHeader" "pageFooter" "columnHeader" "columnFooter" "summary" "lastPageFooter" "detail 1" "groupHeader 0" "groupFooter 0"
	 * @return section element holding a non-empty &lt;band&gt;, or null if not found
	 */
	public Element getSection(String name) {
		// Returns null for sections that were never loaded, or that were skipped because of a zero
		// height or an empty band.
		if (log.isDebugEnabled()) log.debug("return section for name "+name+"="+allSections.containsKey(name));
		return (Element) allSections.get(name);
	}
	// ------------------------------------------------------------------
	public void setCommonBorderSize(Map settings, String size) {
		settings.put(BORDER_TOP_SIZE, size);
		settings.put(BORDER_LEFT_SIZE, size);
		settings.put(BORDER_RIGHT_SIZE, size);
		settings.put(BORDER_BOTTOM_SIZE, size);
	}
	public void setCommonBorderColor(Map settings, String color) {
		settings.put(BORDER_TOP_COLOR, color);
		settings.put(BORDER_LEFT_COLOR, color);
		settings.put(BORDER_RIGHT_COLOR, color);
		settings.put(BORDER_BOTTOM_COLOR, color);
	}
	public void setCommonLineWidth(Map settings, String width) {
		settings.put(LINE_WIDTH, width);
	}
	public void setCommonLineStyle(Map settings, String style) {
		settings.put(LINE_STYLE, style);
	}
	public void setCommonLineColor(Map settings, String color) {
		settings.put(LINE_COLOR, color);
	}
	/**
	 * Padding is stored as a decimal string, like every other value, and read back with
	 * Integer.parseInt by getPropertyNo.
	 */
	public void setCommonBorderPadding(Map settings, int padding) {
		String paddingSize = Integer.toString(padding);
		settings.put(BORDER_TOP_PADDING, paddingSize);
		settings.put(BORDER_LEFT_PADDING, paddingSize);
		settings.put(BORDER_RIGHT_PADDING, paddingSize);
		settings.put(BORDER_BOTTOM_PADDING, paddingSize);
	}
	// --------------------------------------------------------------------
	public void setProperty(int layout, String property, String value) {
		// Creates the map on the first write, so a layout that only inherited until now starts
		// holding values of its own.
		Map borderMap = borderSettings[layout];
		if (borderMap == null) {
			borderMap = new HashMap();
			borderSettings[layout] = borderMap;
		}
		borderMap.put(property, value);
	}
	/**
	 * Removing a local value makes the layout inherit that property from its parent again; if the
	 * layout has no map, nothing happens.
	 */
	public void setProperty(int layout, String property) {
		Map borderMap = borderSettings[layout];
		if (borderMap == null) return;
		borderMap.remove(property);
	}
	/**
	 * Walks parent links until a non-null value is found and returns "" at LAYOUT_DEFAULT, so the
	 * result is never null. Example: getProperty(LAYOUT_TABLEHEADER, "leftPadding") looks at
	 * TABLEHEADER, then TABLEDATA, then DEFAULT_TABLE.
	 */
	public String getProperty(int layout, String property) {
		Map borderMap = borderSettings[layout];
		String value;
		if (borderMap != null) {
			value = (String) borderMap.get(property);
			if (value != null) return value;
		}
		if (layout == LAYOUT_DEFAULT) return "";
		return getProperty(parentLayout[layout], property);
	}
    /** Returns a property. If not defined returns defaultValue
     */
    public String getProperty(int layout, String property, String defaultValue) {
        String value = getProperty(layout, property);
        // An empty string counts as undefined, the same as a property found nowhere.
        if (value != null && value.length() > 0) return value;
        return defaultValue;
    }

    /** Returns a property as a number. If not defined returns defaultValue
     */
    public int getPropertyNo(int layout, String property, int defaultValue) {
        String value = getProperty(layout, property);
        // The resolved text must be a plain integer; a value such as "0.5" throws
        // NumberFormatException.
        if (value != null && value.length() > 0) return Integer.parseInt(value);
        return defaultValue;
    }

	/**
	 * Writes the attribute only when the resolved value is non-empty, so unset properties leave it
	 * off the element.
	 */
	private void setAttribute(int layout, String borderName, Element element) {
		String value = getProperty(layout, borderName);

		if (value == null || value.length() == 0)
			return;

		element.addAttribute(borderName, value);
	}
	private void setAttribute(int layout, String borderNames[], Element element) {
		for (int i = 0, n = borderNames.length; i < n; ++i)
			setAttribute(layout, borderNames[i], element);
	}
	/////////////////////////////////////////////////////////////////////////
	// Add a <textFieldExpression> holding the expression.
	public Element createTextFieldExpression(Element textFieldElement, String className, String expression) {
		Element textFieldExpression = textFieldElement.addElement("textFieldExpression");
		textFieldExpression.addAttribute("class", className);
		// CDATA lets the expression contain characters such as < and & without XML escaping.
		textFieldExpression.addCDATA(expression);
		return textFieldExpression;
	}
	/////////////////////////////////////////////////////////////////////////
	// Add a <text> holding the decoded text.
	public Element createText(Element staticTextElement, String text) {
		Element textElement = staticTextElement.addElement("text");
		textElement.addCDATA(TextResourceHelper.decodeUnicode(text));
		return textElement;
	}
	/////////////////////////////////////////////////////////////////////////
	// Add a <box> with padding and, for a table column, the border pens.
	public Element createBoxElement(int layout, Element topElement, int column) {
		Element boxElement = topElement.addElement("box");
		// A negative column marks a cell outside a table: it gets padding only, with no pens and
		// no border memory.
		if (column < 0) {
			setAttribute(layout, boxAttributes, boxElement);
		} else {
		    // Marks this layout as having produced a cell, so later cells whose above chain passes
		    // through it stop here.
		    layoutAboveSeen[layout] = true;
            // save area above
			int keyLayout = layout; // Summary same as field
			// Summary and first-field cells store and look up their borders under the normal-field
			// key, so they share neighbour memory with normal cells.
			if (keyLayout == LAYOUT_SUMMARY_FIRST_FIELD)
				keyLayout = LAYOUT_SUMMARY_FIELD;
		    if (keyLayout == LAYOUT_FIRST_FIELD)
		        keyLayout = LAYOUT_NORMAL_FIELD; // First has similar rules as normal
			// The left neighbour's key. For column 0 this is "<layout>_-1", which is never stored,
			// so the first column always gets a left pen.
			String key = keyLayout+"_"+(column-1);
			// Existing right border and current top border
			boolean leftBorder;
			String value = (String) previousRightBorder.get(key);
			// A left pen is drawn only when the neighbour on the left recorded no right border, so
			// two adjacent cells do not both draw the shared edge.
			leftBorder = value == null || value.equals("None");
			int prevLayout;
			// Skips above-layouts that have not produced a cell yet. Example: for FIRST_FIELD, if
			// no LABEL_UOM cell exists but a LABEL cell does, the walk stops at LABEL (4). If none
			// exists, it ends at 0.
			for (prevLayout = layoutAbove[layout];
			     prevLayout > 0 && !layoutAboveSeen[prevLayout];
			     prevLayout = layoutAbove[prevLayout])
			    ;
			// The top pen is added unless the cell found above recorded a real bottom border for
			// this column.
			key = prevLayout + "_" + column;
			value = (String) previousBottomBorder.get(key);
			if (value == null || value.equals("None")) {
				Element topPen = boxElement.addElement(TOP_PEN);
				setAttribute(layout, penTagAttributes, topPen);
			}
			if (leftBorder) {
				Element leftPen = boxElement.addElement(LEFT_PEN);
				setAttribute(layout, penTagAttributes, leftPen);
			}
			// Records this cell's right and bottom border sizes, using "None" when unset, for the
			// next column and the next row to read.
			key = keyLayout + "_" + column;
			value = getProperty(layout, BORDER_RIGHT_SIZE);
			if (value == null || value.length() == 0) value = "None";
			previousRightBorder.put(key, value);
			value = getProperty(layout, BORDER_BOTTOM_SIZE);
			if (value == null || value.length() == 0) value = "None";
			// Bottom and right pens are always added, with the layout's line width, style and
			// colour.
			Element bottomPen = boxElement.addElement(BOTTOM_PEN);
			setAttribute(layout, penTagAttributes, bottomPen);
			previousBottomBorder.put(key, value);
			Element rightPen = boxElement.addElement(RIGHT_PEN);
			setAttribute(layout, penTagAttributes, rightPen);

			setAttribute(layout, boxAttributesNoSize, boxElement);
		}
		return boxElement;
	}
	///////////////////////////////////////////////////////////////////////
	public Element createTextElement(int layout, Element textFieldElement, String justify) {
		Element textElement = textFieldElement.addElement("textElement");
		// Horizontal alignment comes from the caller; vertical alignment comes from the layout,
		// which defaults to "Top".
		textElement.addAttribute("textAlignment", justify);
		setAttribute(layout, textElementAttributes , textElement);
		return textElement;
	}
	///////////////////////////////////////////////////////////////////////
	/**
	 * Return list of final report fonts to add to <jasperReport>
	 * @see #createFont
	 */
	public List getReportFontList() {
		// Returns the internal list itself, which keeps growing as later createFont calls register
		// new fonts.
		return allReportFontsList;
	}
	///////////////////////////////////////////////////////////////////////
	/**
	 * Creates final font definitions for a document
	 * <br>&lt;reportFont/>
	 * <br>&lt;font reportFont="font0"/
	 * <br>
	 * Note: "font0" is the default report font; no &lt;font> element
	 * is added to the text element for it.
	 */
	public Element createFont(int layout, Element textElement) {
		// Built outside any document. A new font is added to allReportFontsList, and the caller is
		// expected to attach the list's elements to the report root.
		Element fontElement = DocumentHelper.createElement("reportFont");

		setAttribute(layout, fontAttributes, fontElement);

		// Read back from the element after setAttribute, so the flags reflect resolved layout
		// values; a missing attribute counts as false.
		final boolean isItalic = "true".equals(fontElement.attributeValue("isItalic"));
		final boolean isBold = "true".equals(fontElement.attributeValue("isBold"));

		String pdfFontName = null;

		// Example: bold but not italic resolves pdfFontNameBold through the parent chain, which is
		// normally the customised default on LAYOUT_DEFAULT.
		if (isBold && isItalic)
			pdfFontName = getProperty(layout, FONT_PDF_NAME_BOLD_ITALIC);
		else if (isBold)
			pdfFontName = getProperty(layout, FONT_PDF_NAME_BOLD);
		else if (isItalic)
			pdfFontName = getProperty(layout, FONT_PDF_NAME_ITALIC);
		else
			pdfFontName = getProperty(layout, FONT_PDF_NAME);

        // --- Add Pdf name
		fontElement.addAttribute(FONT_PDF_NAME, pdfFontName);
		// --- Add encoding and embedded flag
		fontElement.addAttribute(FONT_PDF_ENCODING, getProperty(layout, FONT_PDF_ENCODING));
		// dom4j replaces an existing attribute of the same name, so these values override the ones
		// setAttribute copied earlier.
		fontElement.addAttribute(FONT_PDF_EMBEDDED, getProperty(layout, FONT_PDF_EMBEDDED));

		// See if we already have this font
		String fontXml = fontElement.asXML();

		String reportFontName = (String) allReportFonts.get(fontXml);
		if (reportFontName == null) {
			// unique in the map... add to list now
			reportFontName = "font"+allReportFonts.size();
			allReportFonts.put(fontXml, reportFontName);
			fontElement.addAttribute("name", reportFontName);
			if ("font0".equals(reportFontName))
				fontElement.addAttribute("isDefault", "true");
			allReportFontsList.add(fontElement);
		}

		// Text using the default font0 gets no font child, and the reportFont definition is
		// returned instead. Any other font adds a font child that refers to the font by name, and
		// that child is returned.
		if (!"font0".equals(reportFontName)) {
			fontElement  = textElement.addElement("font");
			fontElement.addAttribute("reportFont", reportFontName);
		}

		return fontElement;
	}
	///////////////////////////////////////////////////////////////////////
	public Element createReportElement(int layout, Element topElement) {
		Element reportElement = topElement.addElement("reportElement");
		// Float positioning lets the element move down when content above it stretches.
		reportElement.addAttribute("positionType", "Float");

		setAttribute(layout, reportElementAttributes, reportElement);

		if (reportElement.attributeValue(TEXT_BACKCOLOR) != null)
			reportElement.addAttribute("mode","Opaque");
		reportElement.addAttribute("isPrintWhenDetailOverflows", "true"); // For stretch
		return reportElement;
	}
	///////////////////////////////////////////////////////////////////////
	public void setTableLayout(int layout, Element bandElement, int x, int y, int width, int height) {
		// The bottom and right lines sit at y+height-1 and x+width-1, inside the rectangle.
		// Example: x=0, y=0, width=100, height=20 puts the bottom line at y=19 and the right line
		// at x=99.
		drawLine(layout, "top", bandElement, x, y, width, 0);
		drawLine(layout, "bottom", bandElement, x, y+height-1, width, 0);
		drawLine(layout, "left", bandElement, x, y, 0, height);
		drawLine(layout, "right", bandElement, x+width-1, y, 0, height);
	}
	// -------------------------------------------------------------------
	public FontMetrics getFontMetrics(int layout) {
		// An unset font name falls back to "Times" and an unset size to 10; the style bits
		// combine, so bold plus italic gives Font.BOLD|Font.ITALIC.
		if (fontMetrics[layout] == null) {
			if (g2d == null) {
				BufferedImage dummyImg = new BufferedImage(10,10, BufferedImage.TYPE_4BYTE_ABGR);
				g2d = dummyImg.createGraphics();
			}
			String fontName = getProperty(layout, FONT_NAME, "Times");
			int fontType = 0;
			if ("true".equals(getProperty(layout, FONT_ITALIC))) fontType |= Font.ITALIC;
			if ("true".equals(getProperty(layout, FONT_BOLD))) fontType |= Font.BOLD;
			// The size must be an integer string, otherwise NumberFormatException is thrown.
			int fontHeight = Integer.parseInt(getProperty(layout, FONT_SIZE, "10"));
			g2d.setFont(new Font(fontName, fontType, fontHeight));
			fontMetrics[layout] = g2d.getFontMetrics();
		}
		return fontMetrics[layout];
	}
	/////////////////////////////////////////////////////////////////////////
	public int getStringWidth(int layout, String text) {
		FontMetrics fm = getFontMetrics(layout);

		// Width is in AWT font units for the text after decodeUnicode, measured with this layout's
		// cached metrics.
		int w = fm.stringWidth (TextResourceHelper.decodeUnicode(text));
		log.debug("Width of " + text + " is " + w);
		return w;
	}
	public int getLineHeight(int layout) {
		int topPadding = getPropertyNo(layout, BORDER_TOP_PADDING, 0);
        int bottomPadding = getPropertyNo(layout, BORDER_BOTTOM_PADDING, 0);
		int fontSize = getPropertyNo(layout, FONT_SIZE, 10);
		// Line height is 1.2 times the font size in integer arithmetic, plus padding and 1.
		// Example: size 10 with padding 1 and 1 gives 12+2+1=15; size 11 gives 66/5=13, then
		// 13+2+1=16.
		return fontSize * 6 / 5 + topPadding + bottomPadding + 1;
	}
	/** Get the horizontal size used for padding (left plus right)
	 */
	public int getTableHorizontalPadding(int layout) {
		return getTableLeftPadding(layout) + getTableRightPadding(layout);
	}

	public int getTableLeftPadding(int layout) {
		return getPropertyNo(layout, BORDER_LEFT_PADDING, 0);
	}

	public int getTableTopPadding(int layout) {
		return getPropertyNo(layout, BORDER_TOP_PADDING, 0);
	}

	public int getTableRightPadding(int layout) {
		return getPropertyNo(layout, BORDER_RIGHT_PADDING, 0);
	}

	public int getTableBottomPadding(int layout) {
		return getPropertyNo(layout, BORDER_BOTTOM_PADDING, 0);
	}

	//	 ---------------------------------------------------------------------
	/**
	 * Add line element in topDown direction
	 * @param bandElement <band> XML element
	 * @param x start left x value (0 is startof body)
	 * @param y start top value (0 is startof band)
	 * @param width Pixel width
	 * @param height Pixel height
	 * @param borderSize border size
	 * @param borderColor CSS color (sRGB)
	 */
	public void drawLine(Element bandElement, int x, int y, int width, int height, String borderSize, String borderColor) {
		// The counter is incremented first, so keys start at line-1 and stay unique within this
		// instance.
		lineCnt++;
		Element lineElement = bandElement.addElement("line");
		lineElement.addAttribute("direction", "TopDown");
		Element reportElement = lineElement.addElement("reportElement");
		reportElement.addAttribute("mode", "Opaque");
		reportElement.addAttribute("x", Integer.toString(x));
		reportElement.addAttribute("y", Integer.toString(y));
		reportElement.addAttribute("width", Integer.toString(width));
		reportElement.addAttribute("height", Integer.toString(height));
		reportElement.addAttribute("forecolor", borderColor);
		reportElement.addAttribute("backcolor", "#FFFFFF");
		reportElement.addAttribute("key", "line-"+lineCnt);
		reportElement.addAttribute("stretchType", "NoStretch");
		reportElement.addAttribute("positionType", "Float");
		reportElement.addAttribute("isPrintRepeatedValues", "true");
		reportElement.addAttribute("isRemoveLineWhenBlank", "false");
		reportElement.addAttribute("isPrintInFirstWholeBand", "false");
		reportElement.addAttribute("isPrintWhenDetailOverflows", "false");
		Element graphicElement = lineElement.addElement("graphicElement");
		graphicElement.addAttribute("stretchType", "NoStretch");
		graphicElement.addAttribute("fill", "Solid");
		Element penElement = graphicElement.addElement("pen");
		// Width and style are fixed here; only the colour comes from the caller.
		penElement.addAttribute("lineWidth", "0.5");
		penElement.addAttribute("lineStyle", "Solid");
		penElement.addAttribute("lineColor", borderColor);
	}
	private void drawLine(int layout, String name, Element bandElement, int x, int y, int width, int height) {
		// Builds "topBorder", "bottomBorder" and so on from the side name; a side whose size
		// resolves to "None" draws nothing.
		final String borderSize = getProperty(layout, name+"Border");
		if ("None".equals(borderSize)) return;
		final String borderColor = getProperty(layout, name+"BorderColor");
		drawLine(bandElement, x, y, width, height, borderSize, borderColor);
	}
	// ----------------------------------------------------------------------
	private String getCustomizeValue(String keyName) {
		try {
			// The view is fetched once and then reused. Each failure type is logged with its key,
			// and the method returns null, which the defaults treat as unset.
			if (customiseView == null) customiseView = CustomiseMgr.getCustomiseView();
			CustomiseProperty customiseProperty = customiseView.getProperty(keyName);
			return customiseProperty.getValueString();
		} // try
		catch (FinderException e) {
			log.warn("Unable to look up customize key: "+keyName, e);
		} catch (NamingException e) {
			log.warn("Unable to look up customize key: "+keyName, e);
		} catch (EJBException e) {
			log.warn("Unable to look up customize key: "+keyName, e);
		}
		return null;
	}
}
