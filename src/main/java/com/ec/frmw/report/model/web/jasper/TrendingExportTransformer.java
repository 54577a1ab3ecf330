package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.HttpHelper;
import com.ec.eccore.util.URLEncoder;
import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IBinaryTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLDateFormatter;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.report.util.ReportProgress;
import com.ec.pf.screenlet.common.model.web.DateFormatEmitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.compilers.JRGroovyCompiler;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.SimpleFileResolver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Binary transformer that converts a data document into a report
 * (PDF by default) generated from the jasper-report format.
 */
public class TrendingExportTransformer implements IBinaryTransformer {
	
	private final static Logger log = Logger.getLogger(TrendingExportTransformer.class);

	public static final String KEY_TEMPLATE_PATH = "/com/ec/frmw/report/jasper/default_template";
	public static final String KEY_TIME_FORMAT = "/com/ec/frmw/report/jasper/time_format_mask";
	public static final String KEY_OUTPUT = "/com/ec/frmw/report/jasper/output";
	public static final String KEY_PAGE_SIZE = "/com/ec/frmw/report/jasper/paper_size";
	public static final String KEY_PAGE_WIDTH = "/com/ec/frmw/report/jasper/paper_width";
	public static final String KEY_PAGE_HEIGHT = "/com/ec/frmw/report/jasper/paper_height";
	public static final String KEY_ORIENTATION = "/com/ec/frmw/report/jasper/orientation";

	CustomiseView customiseView = null;
	
	String lastContentType = "text/plain";
	String lastContentDisposition = null;
	XPath transformerXPath = DocumentHelper.createXPath("renderer/transformer[class='com.ec.frmw.report.model.web.jasper.JasperReportsTransformer']");

	int leftMargin = 20;
	
	int textFieldCount = 0;
	
	String contentType;

	
	boolean  isDebug = false;   // set to true if logger is enabled for debug

	ReportLayout rLayout = null;


	/**
	 * Compile report and return the compiled report object
	 * 
	 * @param doc - jrxml document describing the report
	 * @return the compiled report
	 */
	private JasperReport getReportFromDocument(Document doc) throws IOException, JRException {
		String jrxml = XMLFormatHelper.toXml(doc, "UTF-8");
		log.debug("Compiling jrxml-doc:\n\n"+ jrxml);
		JasperDesign jasperDesign = JRXmlLoader.load(new ByteArrayInputStream(jrxml.getBytes("UTF-8")));
		return compileReport(jasperDesign);
	}
	
	/**
	 * @return A data source with one record, used for main report with subreports inside
	 */
	private JRDataSource getDummyDataSource() {
		// One record is enough because the master report's content sits in group headers holding
		// subreports; an empty source would print nothing.
		GeneratedDataField[] fields = { new GeneratedDataField("groupfield","dum") };
		return new GeneratedDataSource(fields, 1);
	}

	/**
	 * Add header parameter(s).
	 * @param bandElement - XML element to the band
	 * @param reportLayout - needed to keep track of current y and page-boundaries
	 * @param headers - the list of headers (title + cssclass)
	 */
	private void addHeaders(Element bandElement, ReportGroupLayout reportLayout, Iterator headers) {
		while(headers.hasNext()) {
			int layout = ReportLayout.LAYOUT_COMPONENTHEADER;
			Element headerElement = (Element) headers.next();
			String cssClass = headerElement.attributeValue("cssclass");
			// Any cssclass containing "large" switches to layout 17 instead of 18; a missing
			// attribute keeps 18.
			if (cssClass != null && cssClass.indexOf("large") >= 0) {
				layout = ReportLayout.LAYOUT_COMPONENTHEADERBIG;    // large font for model header
			}
			String titleText = headerElement.getTextTrim();
			// Header text goes into a report expression, not static text, so it must be quoted and
			// escaped before it is compiled.
			String escapedTitleText = toStringLiteral(titleText);
			Element textFieldElement = bandElement.addElement("textField");
			textFieldElement.addAttribute("isStretchWithOverflow", "true");
			Element reportElement = rLayout.createReportElement(layout, textFieldElement);
			// The counter is never reset, so keys stay unique across every header added by this
			// instance.
			reportElement.addAttribute("key", "textField" + textFieldCount++);
			rLayout.createBoxElement(layout, textFieldElement, -1);
			Element textElement = rLayout.createTextElement(layout, textFieldElement, "Left");
			rLayout.createFont(layout, textElement);
			int height = rLayout.getLineHeight(layout);
			rLayout.createTextFieldExpression(textFieldElement, "java.lang.String", escapedTitleText);
			// Each header starts a new row; the row height comes from the line height of the
			// chosen layout.
			reportLayout.addReportElementNewRow(reportElement, 2, -1, height);
		}
	}
	
	/**
	 * Build a string literal expression for the given text, usable in
	 * Java, BeanShell and Groovy report expressions.
	 * @param text - plain text to quote
	 * @return quoted string literal expression
	 */
	private String toStringLiteral(String text) {
		// Capacity is only a starting size: quotes add two chars and escapes grow the buffer
		// further as needed.
		StringBuffer literal = new StringBuffer(text.length() + 2);
		literal.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': literal.append("\\\\"); break;
			case '"': literal.append("\\\""); break;
			case '\n': literal.append("\\n"); break;
			case '\r': literal.append("\\r"); break;
			case '\t': literal.append("\\t"); break;
			// '$' is emitted as a separate char literal joined by '+', so the result never holds a
			// "$" run inside one string that the report expression parser could read as a
			// $P{}/$F{}/$V{} reference.
			case '$': literal.append("\" + '$' + \""); break;
			default: literal.append(c);
			}
		}
		literal.append('"');
		return literal.toString();
	}

	long eventStartTime;
	StringBuffer eventTimes = null;
	
	void recordTimeStart() {
		eventStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Get time of event, calculate time since previous event, and keep all event times
	 * in a StringBuffer.
	 * @param name - name of event to time
	 */
	void recordTimeEnd(String name, String param) {
		long eventEndTime = System.currentTimeMillis();
		if (eventTimes == null) {
			eventTimes = new StringBuffer(1000);
		}
		eventTimes.append(name);
		if (param != null) {
			eventTimes.append('[').append(param).append(']');
		}
		// Each time is measured from the previous event, not from the start, because
		// eventStartTime moves forward on every call.
		eventTimes.append(" took ").append(eventEndTime - eventStartTime).append('\n');
		eventStartTime = eventEndTime;
	}

	/**
	 * Look up the given customise key, return key value, or null if not found
	 * @param keyName - customise key to look up
	 * @return customise key's value, or null if not found
	 */
	private String getCustomizeValue(String keyName) {
		try {
			if (customiseView==null) {
				customiseView = CustomiseMgr.getCustomiseView();
			}
			// A key that is missing is assumed to show up as FinderException, which gives null
			// here; only the three listed exception types are caught.
			CustomiseProperty customiseProperty = customiseView.getProperty(keyName);
			return customiseProperty.getValueString();
		} catch (FinderException e) {
			// Ignore exception - we will use the default property instead
			log.warn("Unable to look up customize key: " + keyName, e);
		} catch (NamingException e) {
			// Ignore exception - we will use the default property instead
			log.warn("Unable to look up customize key: " + keyName, e);
		} catch (EJBException e) {
			// Ignore exception - we will use the default property instead
			log.warn("Unable to look up customize key: " + keyName, e);
		} 
		return null;
	}
	
	/**
	 * Look up the given customise key, return key value (or default if not found)
	 * @param keyName - customise key to look up
	 * @param defaultValue - default value (if key not found)
	 * @return customise key's value, or default if key not found or error
	 */

	private String getCustomizeValue(String keyName, String defaultValue) {
		String value = getCustomizeValue(keyName);
		if (value==null) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Look up the given customise key, return key value (or default if not found)
	 * @param keyName - customise key to look up
	 * @param defaultValue - default value (if key not found)
	 * @return customise key's value, or default if key not found or empty
	 */

	private String getCustomizeValueNoEmpty(String keyName, String defaultValue) {
		String value = getCustomizeValue(keyName);
		if (value==null || value.length() == 0) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * A value already supplied, even empty, is kept and the customise table is not read.
	 */
	private String getCustomizeValueIfNoValue(String keyName, String origValue) {
		if (origValue!=null) {
			return origValue;
		}
		return getCustomizeValue(keyName);
	}

	/**
	 * Null stays null.
	 */
	private String emptyIsNull(String input) {
		if (input!=null && input.length() == 0) {
			return null;
		}
		return input;
	}	
	
	private InputStream buildJasperJrxmlFile(Document data, Map args, ViewEvent viewEvent) throws SQLException, NamingException, IOException, JRException, DocumentException, ReportException {
		long startTime = System.currentTimeMillis();
	    HttpHelper httpHelper = new HttpHelper(viewEvent);

	    Connection conn = null;
		try {
			rLayout = new ReportLayout(false);

			String outputFormat = null;
			String customPageSize = null;
			String customPageWidth = null;
			String customPageHeight = null;
			String orientation = null;

			// Determine which template to use
			String defaultTemplate = getCustomizeValue(KEY_TEMPLATE_PATH, "/com.ec.frmw.report/defaultreport.jrxml");
			rLayout.loadDesignFromUrl(defaultTemplate);

			String defaultLogo = "/com.ec.frmw.report/report_logo.gif";
						
			String reportLogoPath = WebServerHelper.getWebServerURL() + defaultLogo;

			Iterator argIterator = args.keySet().iterator();

			while (argIterator.hasNext()) {
				
				String argName = (String) argIterator.next();
				Object val = args.get(argName);
				if(val instanceof String ) {
				  String argValue = (String)val;
				  if ( isDebug ) {
					log.debug("argName= " + argName + " value=" + argValue); 
				  }
                  // A template argument replaces the design loaded from the customise default; a
                  // later resettemplate argument restores the default design. HashMap order
                  // decides which comes first.
                  if ("template".equals(argName)) {
					// Load the given template document
					try {
						rLayout.loadDesignFromUrl(argValue);
						continue;
					} catch (DocumentException e) {
						throw new ReportException("Was not able to load template document: " + e.getMessage(), e);
					}
				}
				else if ("output".equals(argName)) {
					outputFormat = argValue;
				} 
				else if ("page_size".equals(argName)) {
					customPageSize = argValue;
				}
				else if ("page_width".equals(argName)) {
					customPageWidth = argValue;
				}
				else if ("page_height".equals(argName)) {
					customPageHeight = argValue;
				}
				else if ("orientation".equals(argName)) {
					orientation = argValue;
				} 
				else if ("resettemplate".equals(argName)) {
					// reset the design to the default
					rLayout.resetDesign(false);
				}
				}
				
			}
			
			
			// If the arguments were not supplied for output kind or page specifications
			// the customise-table is checked.
			outputFormat = getCustomizeValueIfNoValue(KEY_OUTPUT, outputFormat);
			customPageSize = getCustomizeValueIfNoValue(KEY_PAGE_SIZE, customPageSize);
			customPageWidth = getCustomizeValueIfNoValue(KEY_PAGE_WIDTH, customPageWidth);
			customPageHeight = getCustomizeValueIfNoValue(KEY_PAGE_HEIGHT, customPageHeight);
			orientation = getCustomizeValueIfNoValue(KEY_ORIENTATION, orientation);

			// Override from request parameters
			outputFormat = getOverridenParameter(viewEvent, "output", outputFormat);
			customPageSize = getOverridenParameter(viewEvent, "page_size", customPageSize);
			customPageWidth = getOverridenParameter(viewEvent, "page_width", customPageWidth);
			customPageHeight = getOverridenParameter(viewEvent, "page_height", customPageHeight);
			orientation = getOverridenParameter(viewEvent, "orientation", orientation);
			
			// Empty strings are turned to null only for width, height and orientation; an empty
			// page size still counts as given.
			customPageWidth = emptyIsNull(customPageWidth);
			customPageHeight = emptyIsNull(customPageHeight);
			orientation = emptyIsNull(orientation);
			
			if ( outputFormat == null || outputFormat.equals("") ) {
				outputFormat="pdf";
			}

			Map parameters = new HashMap();
			
			// Forward any request parameters (named "RetrieveArg*") to any subreports
			String queryString = getQueryString(viewEvent, parameters); 

			// The result is not used further in this method.
			String forwardedParameters = queryString.length()>0 ? ('?' + queryString).toString() : ""; 
			// Handle document per model
			
			Element screenElement = data.getRootElement();
			String reportTitle = screenElement.attributeValue("id");
			
			Map masterParameters = new HashMap();
			int subReportCount = 0;
			int imageCount = 0;
			int topPadding = 1;
 
			ReportPageLayout mainReportLayout = null;
			// Custom width and height win over size and orientation. Both must be given;
			// non-numeric text throws NumberFormatException, zero or negative values are logged
			// and ignored.
			if (customPageWidth!=null && customPageHeight!=null) {
				// apply custom page width and height (note, orientation and size will be ignored)
				//
				int pageWidth = Integer.parseInt(customPageWidth);
				int pageHeight = Integer.parseInt(customPageHeight);
				if (pageWidth>0 && pageHeight>0) {
					mainReportLayout = new ReportPageLayout(pageWidth, pageHeight);
				}
				else {
					log.warn("Illegal page width[" + pageWidth + "]/height[" + pageHeight + "] - ignoring");
				}
			}
			if (mainReportLayout==null && (customPageSize!=null || orientation!=null)) {
				// either custom page size or orientation is specified
				//
				mainReportLayout = new ReportPageLayout(customPageSize, orientation); 
			}
			if (mainReportLayout==null) {
				// neither is specified - use default 
				//
				mainReportLayout = new ReportPageLayout();
			}

			mainReportLayout.setDefaultMargins();
			
			Element titleElement = mainReportLayout.cloneAndResizeBand(rLayout.getSection("title"));
			Element pageHeaderElement = mainReportLayout.cloneAndResizeBand(rLayout.getSection("pageHeader"));
			Element pageFooterElement = mainReportLayout.cloneAndResizeBand(rLayout.getSection("pageFooter"));
			Element lastPageFooterElement = mainReportLayout.cloneAndResizeBand(rLayout.getSection("lastPageFooter"));
			Element summaryElement = mainReportLayout.cloneAndResizeBand(rLayout.getSection("summary"));
			Element backgroundElement = mainReportLayout.cloneAndResizeBand(rLayout.getSection("background"));

			JrxmlHelper mainOuterReport = new JrxmlHelper("GeneratedMainReport", mainReportLayout);

			// Add formatting parameter for subreports
			mainOuterReport.addParameter("format", "java.lang.String");
			masterParameters.put("format", outputFormat);

			addGlobalParameters(masterParameters, viewEvent);
			
			mainOuterReport.addParameter("EC_REPORT_LOGO", "java.lang.String");
			masterParameters.put("EC_REPORT_LOGO", reportLogoPath);
			
			mainOuterReport.addParameter("EC_DATABASE_NAME", "java.lang.String");
			mainOuterReport.addParameter("EC_DATABASE_DESC", "java.lang.String");
			mainOuterReport.addParameter("EC_USER_NAME", "java.lang.String");
			mainOuterReport.addParameter("EC_REPORT_NAME", "java.lang.String");
			
		    // Add formatted time		
			String viewFormatMask = getCustomizeValueNoEmpty(KEY_TIME_FORMAT, "yyyy-MM-dd HH:mm:ss UTC");
			String isoDate = XMLDateFormatter.dateToXmlFormat(new Date()); 
			
			mainOuterReport.addParameter("time", "java.lang.String");
			masterParameters.put("time", DateFormatEmitter.format(isoDate, viewFormatMask));

			int componentCount = 0;
			int totalComponents = 0;
			Element mainDetailElement = DocumentHelper.createElement("detail");
			Element detailBandElement = mainDetailElement.addElement("band");

			// report name may be overridden by a request parameter
			String reportName = screenElement.attributeValue("name");
			// A request parameter, even an empty one, replaces the screen's name attribute.
			String tmpName = viewEvent.getParameter("EC_REPORT_NAME");
			if(tmpName != null) {
				reportName = tmpName;
			}
						
			// initialise progress
			//
			ReportProgress progress = new ReportProgress(viewEvent, 2);
			
			progress.updateProgress("Starting report generation");

			List<Element> datamodels = data.selectNodes("multimodeldoc/data");
			for(Element datamodel: datamodels) {
				componentCount++;
				
				progress.updateProgress("Load report part " + componentCount + " from database");
				
				// create group header for each component group
				//
				Element dummyGroup = mainOuterReport.createGroup(null, 50);
				Element groupBandElement = mainOuterReport.createGroupBand(dummyGroup, "groupHeader", 1);
				ReportGroupLayout groupLayout = new ReportGroupLayout(mainReportLayout);

				// Finally add document to main report as a subdocument
				//
				Document doc;
				recordTimeStart();

				// detach() removes the data element from the input document, so the input data is
				// changed by this loop and cannot be rebuilt from afterwards.
				DataXmlDataSource dataSource = new DataXmlDataSource(DocumentHelper.createDocument((Element) datamodel.detach()),
						null,viewEvent);
				doc = dataSource.getReportDocument();
				 
				
				// For spreadsheet-like outputs pagination is turned off on the main report so rows
				// are not broken into pages; it is set again on each pass, which is harmless.
				if ("xls".equals(outputFormat) || "csv".equals(outputFormat)) {
					Element jasperReportElem = mainOuterReport.getJasperReport();
					jasperReportElem.addAttribute("isIgnorePagination","true");
				}

				log.debug("immediate doc generated: \n\n" + XMLFormatHelper.toXml(doc, "UTF-8"));
				
				recordTimeEnd("create subreport    ", datamodel.getName());

				JasperReport jasperReport = getReportFromDocument(doc);

				// Add subreport elements
				//
				int width = dataSource.getWidth();
				JRDataSource subDataSource = dataSource.getDataSource();
				String dsParamName;
				String reportParamName;
				subReportCount++;
				dsParamName = "DataSource" + subReportCount;
				reportParamName = "JasperReport" + subReportCount;
				// A subreport with its own data source gets it as a JRDataSource parameter;
				// otherwise it shares one database connection, opened lazily on first need and
				// closed in the finally block.
				if (subDataSource != null) {
					// Subreport get its own datasource (data enclosed in the report)
					// 
					masterParameters.put(dsParamName, dataSource);
					mainOuterReport.addParameter(dsParamName, "net.sf.jasperreports.engine.JRDataSource");
				}
				else {
					// Subreport get the common outer connection (all data in database)
					// 
					if (conn==null) {
						conn = ConnectionFactory.getConnection(viewEvent.getUserPrincipal());
					}
					masterParameters.put(dsParamName, conn);
					mainOuterReport.addParameter(dsParamName, "java.sql.Connection");
				}
				
				// Add compiled subreport to master report parameters
				//
				masterParameters.put(reportParamName, jasperReport);
				// Define master report parameter to correspond to subreport parameters		
				mainOuterReport.addParameter(reportParamName, "net.sf.jasperreports.engine.JasperReport");
				
				// Create the actual subreport element
				Element subReportElement = groupBandElement.addElement("subreport");
				Element reportElement = subReportElement.addElement("reportElement");
				groupLayout.addReportElementNewRow(reportElement, topPadding, width, 2);

				if (subDataSource != null) {
					Element dataSourceExpression = subReportElement.addElement("dataSourceExpression");
					dataSourceExpression.addCDATA("$P{" + dsParamName + "}");
				}
				else {
					Element connectionExpression = subReportElement.addElement("connectionExpression");
					connectionExpression.addCDATA("$P{" + dsParamName + "}");
				}
				Element subreportExpression = subReportElement.addElement("subreportExpression");
				subreportExpression.addAttribute("class", "net.sf.jasperreports.engine.JasperReport");
				subreportExpression.addCDATA("$P{" + reportParamName + "}");
				
				// Pass any subreport parameters to master report
				//
				Map externalParameters = dataSource.getExternalParameters();
				for (Iterator extParamIter = externalParameters.keySet().iterator(); extParamIter.hasNext();) {
					String paramName =  (String)extParamIter.next();
					Object paramValue = externalParameters.get(paramName);
					// The parameter class is taken from the runtime value, so a null value in the
					// external map throws NullPointerException here.
					String paramClass = paramValue.getClass().getName();
					// Parameters with the same name from several models overwrite one another in
					// the master map; the last model's value wins.
					masterParameters.put(paramName, paramValue);
					mainOuterReport.addParameter(paramName, paramClass);
					Element subreportParameter = subReportElement.addElement("subreportParameter");
					subreportParameter.addAttribute("name", paramName);
					Element subreportExprParam = subreportParameter.addElement("subreportParameterExpression");
					subreportExprParam.addCDATA("$P{" + paramName + "}");
				}


				recordTimeEnd("fininished prep model", datamodel.getName());
				// Band height is set after all rows are placed, since groupLayout only knows its
				// full height once the subreport row is added.
				groupBandElement.addAttribute("height", Integer.toString(groupLayout.getBandHeight()));
				
			}
			// The detail band is kept at height 1; all real content is in the group header bands.
			detailBandElement.addAttribute("height", "1");
			
			// build report layout
			//
			progress.updateProgress("Build main report");
			mainOuterReport.addFonts(rLayout.getReportFontList());

			// Sections are added in the order the jrxml schema expects them, so this order must
			// not change.
			mainOuterReport.addSection(backgroundElement);
			mainOuterReport.addSection(titleElement);
			mainOuterReport.addSection(pageHeaderElement);
			mainOuterReport.addSection(mainDetailElement);
			mainOuterReport.addSection(pageFooterElement);
			mainOuterReport.addSection(lastPageFooterElement);
			mainOuterReport.addSection(summaryElement);
			
			// Compile master report
			JasperReport jasperReportMaster = getReportFromDocument(mainOuterReport.getDocument());
			// The name is set after compile but before fill, which is all the fill needs; the
			// parameter was declared earlier.
			masterParameters.put("EC_REPORT_NAME", reportName);
			recordTimeEnd("Main report compiled", null);
			
			// Fill master report with data
			//
			progress.updateProgress("Fill main report");
			JRDataSource masterDs = getDummyDataSource();
			if ( isDebug) {
				log.debug("Fill report");
			}
			recordTimeStart();
			// Fill runs against the one-record dummy source so each group header, and thus each
			// subreport, prints once.
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReportMaster, masterParameters, masterDs);
			recordTimeEnd("Fill report", null);
			
			if ( isDebug) {
				log.debug("PrintToByte");
			}
			
			// Export to document
			//
			progress.updateProgress("Export report");
			InputStream stream = printToStream(jasperPrint,parameters, outputFormat, session.getId());
			recordTimeEnd("create " + outputFormat + " file", null);
			
			log.info("Report generation took " + (System.currentTimeMillis() - startTime));
			
			// log time spent during generation of report (incl. time between events)
			log.info(eventTimes.toString());
			return stream;
		}
	    finally {
	        // Runs on success and failure alike, so a connection opened for any subreport is
	        // always released; conn may still be null here.
	        ConnectionFactory.cleanUp(conn);
	    }
	}

	private String getReportPath(String jasperUrl, ViewEvent viewEvent) throws FileNotFoundException {
		// jasperUrl is known to start with a '/'
		int secondSlash = jasperUrl.indexOf('/', 1);
		String module = jasperUrl.substring(0, secondSlash);
		String subPath = jasperUrl.substring(secondSlash);
		log.debug("module=" + module + " subPath:" + subPath);
		
		String path = null;
		
		ServletContext context = viewEvent.getSession().getServletContext().getContext(module);
		if (context != null) {
			path = context.getRealPath(subPath);
		}
		
		if ( path == null ) {
			// Fallback to "absolute path" in deploy-folder(no check for existence is made)
			// 
			path = System.getProperty("jboss.home.dir") + jasperUrl;
		}
		
		return path;
		
	}
	
	
	private void addFileResolver(String reportFilePath, Map parameters) throws FileNotFoundException {
		int last;
		// Determine the directory containing the jasper report file
		if (reportFilePath.lastIndexOf("\\") > reportFilePath.lastIndexOf("/")) {
			last = reportFilePath.lastIndexOf("\\");
		} else {
			last = reportFilePath.lastIndexOf("/");
		}
		String reportDirPath = reportFilePath.substring(0, last);
		File reportDir = new File(reportDirPath);
		if (!reportDir.exists()) {
			throw new FileNotFoundException(reportDir + "");
		}
		parameters.put("REPORT_FILE_RESOLVER", new SimpleFileResolver(reportDir));
	}
	

	private InputStream printToStream(JasperPrint jasperPrint, Map args, String outputFormat, String sessionId) throws JRException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		JasperExportUtil jasperHelper = new JasperExportUtil(args);

		if ("pdf".equals(outputFormat)) {
			lastContentType = "application/pdf";
			lastContentDisposition = "ec_report.pdf";
			jasperHelper.exportToPdfStream(jasperPrint, out);
		} else if ("xls".equals(outputFormat)) {
			lastContentType = "application/vnd.ms-excel";
			lastContentDisposition = "ec_report.xls";
			jasperHelper.exportToXlsStream(jasperPrint, out);
		} else if ("txt".equals(outputFormat)) {
			lastContentType = "text/plain";
			lastContentDisposition = "ec_report.txt";
			jasperHelper.exportToTextStream(jasperPrint, out);
		} 
		else if ("csv".equals(outputFormat)) {
			lastContentType = "text/csv";
			lastContentDisposition = "ec_report.csv";
			jasperHelper.exportToCsvStream(jasperPrint, out);
		} 
		else if ("rtf".equals(outputFormat)) {
			lastContentType = "application/rtf";
			lastContentDisposition = "ec_report.rtf";
			jasperHelper.exportToRTFStream(jasperPrint, out);
		} else if ("html".equals(outputFormat)) {
			lastContentType = "text/html";
			lastContentDisposition = "ec_report.html";
			jasperHelper.exportToHtmlStream(jasperPrint, out, sessionId);
		}
		else if ("xml".equals(outputFormat)) {
			lastContentType = "application/xml";
			lastContentDisposition = "ec_report.xml";
			jasperHelper.exportToXmlStream(jasperPrint, out, sessionId);
		} else if ("printer".equals(outputFormat)) {
			lastContentType = "text/plain";
			// With no disposition the caller can only show the response inline.
			lastContentDisposition = null;	// will force it to be inline
			// Print directly to printer
			jasperHelper.exportToPrinter(jasperPrint);
			// Just supply a message as the response content
			PrintWriter writer = new PrintWriter(out);
			writer.print("Sent to printer");
			writer.flush();
		} else {
			/*
			 *  For now print out in XML format if the output is unrecognized
			 */
			lastContentType = "application/xml";
			jasperHelper.exportToXmlStream(jasperPrint, out, sessionId);
		}
		
		if(isDebug) {
			log.debug("Size of file: " + out.size()  
			     + " outputFormat=" + outputFormat 
			     + " Content-Type: " + lastContentType);
		}

		// The whole report is held in memory and then returned as a new stream.
		return new ByteArrayInputStream(out.toByteArray());
	}

	private InputStream addParametersAndRun(JasperReport jasperReport, Map parameters, 
			Connection conn, String output, ViewEvent viewEvent) throws JRException,
			IOException {
		
		addGlobalParameters(parameters, viewEvent);

		JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, conn);

		return printToStream(jasperPrint, parameters, output, session.getId());
	}

    private InputStream compileAndRun(String jasperClassFileName,
    		Map parameters, Connection conn, String output, ViewEvent viewEvent) throws JRException, IOException {
        // Loads an already compiled report object from the given file; nothing is compiled here
        // despite the method name.
        JasperReport jasperReport = (JasperReport) JRLoader.loadObject(jasperClassFileName);
		return addParametersAndRun(jasperReport, parameters, conn, output, viewEvent);
    }

    private InputStream compileAndRun(JasperDesign jasperDesign,
    		Map parameters, Connection conn, String output, ViewEvent viewEvent) throws JRException, IOException {
		JasperReport jasperReport = compileReport(jasperDesign);
		return addParametersAndRun(jasperReport, parameters, conn, output, viewEvent);
    }


    HttpSession session = null; 
    
	/**
	 * Main method for transforming data documents into a jasper report
	 */
	public InputStream transformBinary(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		// The debug flag is read again on each call so a change to the logger level takes effect
		// on the next report.
		isDebug = log.isDebugEnabled();
		// session is kept in a field for printToStream; this makes an instance unsafe to share
		// between concurrent requests, as are rLayout and the content type fields.
		session = viewEvent.getSession();
		
		String xml    = (String)args.get("jrxml");
		String jasper = (String)args.get("jasper");
		String stdErrorMessage = "Report generation failed. ";

		try {
			return buildJasperJrxmlFile(data, args, viewEvent);
		} catch (SQLException e) {
			throw new TransformerException(stdErrorMessage + e.getMessage() + "\n", e);
		} catch (NamingException e) {
			throw new TransformerException(stdErrorMessage + e.getMessage() + "\n", e);
		} catch (IOException e) {
			throw new TransformerException(stdErrorMessage + e.getMessage() + "\n", e);
		} catch (JRException e) {
			throw new TransformerException(stdErrorMessage + e.getMessage() + "\n", e);
		} catch (DocumentException e) {
			throw new TransformerException(stdErrorMessage + e.getMessage() + "\n", e);
		} catch (ReportException e) {
			throw new TransformerException(stdErrorMessage + e.getMessage() + "\n", e);
		}
	}

	/** 
	 * Adds global parameters to report
	 * 
	 * @param masterParameters Map with parameters to add into. Will be altered.
	 * @param viewEvent
	 */
	private void addGlobalParameters(Map masterParameters, ViewEvent viewEvent) {
		// Find user
		Principal user = viewEvent.getUserPrincipal();
		
		// Add database info
		masterParameters.put("EC_DATABASE_NAME", ECSessionContext.getSystemName(user));
		masterParameters.put("EC_DATABASE_DESC", ECSessionContext.getDatabaseDescription(user));
		masterParameters.put("EC_USER_NAME", ECSessionContext.getUserId(user));
	}

	private String getOverridenParameter(ViewEvent viewEvent,
			String argName, String origValue) {
		String paramValue = viewEvent.getParameter(argName);
		// A parameter present in the request wins even when empty; for output the empty value
		// later falls back to pdf.
		if ( paramValue!=null ) {
			origValue = paramValue;
			if ( isDebug ) {
			log.debug("argName= " + argName+  " Parameter-override-value=" + origValue); 
			}
		}
		return origValue;
	}
	
	/**
	 * Get query string otherwise forwarded to module screenlet
	 * 
	 * @param viewEvent
	 * @param args Map receiving all request parameters
	 * @return query string built from the RetrieveArg* parameters
	 */
	private String getQueryString(ViewEvent viewEvent, Map args) {

		// Every request property is copied into args, while only names starting with "RetrieveArg"
		// go into the query string, URL-encoded and joined by '&'.
		Properties parmProps = (Properties) viewEvent.getDataValueObjects().get("REQUEST_PROPERTIES");
		StringBuffer forwardedParams = new StringBuffer();
		// Look in parameters for any named RetrieveArg*
		for (Iterator parmIterator = parmProps.keySet().iterator(); parmIterator.hasNext();) {
			String paramName = (String) parmIterator.next();
			String paramValue = parmProps.getProperty(paramName);
			args.put(paramName, paramValue);
			if (paramName.indexOf("RetrieveArg") == 0) {
				if (forwardedParams.length() > 0)
					forwardedParams.append('&');
				forwardedParams.append(paramName + "=" + URLEncoder.encode(paramValue));
			}
		}

		return forwardedParams.toString();
	
	}

	public String getContentType() {
		return lastContentType;
	}

	public String getContentDisposition() {
		return lastContentDisposition;
	}

	public String  transformToString(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		try {
			return TextResourceHelper.encodeUnicode(XMLFormatHelper.toXml(data, "UTF-8"));
		} catch (IOException e) {
			throw new TransformerException("xml-formatting failed", e);
		}
	}
	
	private JasperReport compileReport(JasperDesign jasperDesign) throws JRException {

		JRCompiler compiler = null;
		// Only "groovy", in any case, picks the Groovy compiler; every other language, including
		// null, is compiled with BeanShell.
		if ("groovy".equalsIgnoreCase(jasperDesign.getLanguage())) {
			compiler = new JRGroovyCompiler();
		}
		else {
			compiler = new JRBshCompiler();
		}

		return compiler.compileReport(jasperDesign);
	}
}
