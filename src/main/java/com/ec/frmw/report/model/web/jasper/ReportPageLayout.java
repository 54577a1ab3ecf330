/*
 * Holds a page's size and margins in points and derives the usable inner width and height from
 * them. It uses that width to place or resize report elements. Named sizes come from a shared
 * table filled on first construction, and every size or margin setter recomputes the inner size
 * and throws ReportException when no space is left. addReportElementNewRow stacks elements down
 * the page through the running y fields. cloneAndResizeBand copies a band from another report and
 * shifts or stretches its elements to fit this page's inner width.
 */
package com.ec.frmw.report.model.web.jasper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class contains information about the report page and its layout.
 * Pagewidth includes Left- and Rightmargin. 
 * It includes functions to add report elements to the page in new rows 
 * and to resize cloned bands to the page width after adjusting margins.
 */
public class ReportPageLayout
{	
	private static final Logger log = Logger.getLogger(ReportPageLayout.class);

  static class PageSize
  {
    int width, height;
    PageSize (int width, int height)
    {
      this.width = width;
      this.height = height;      
    }
  }
	
	private int pageWidth = 0;
	private int pageHeight = 0;
	private int innerWidth = 0;
	private int innerHeight = 0;

	private int leftMargin;
	private int rightMargin;
	private int topMargin;
	private int bottomMargin;	
	
	/**
	 * Running cursor for addReportElementNewRow: the next row starts below bandYPosition plus the
	 * height of the last element placed.
	 */
	private int bandXPosition = 0;
	private int bandYPosition = 0;
	private int bandPreviousMaxHeight = 0;

  
  // Page sizes, in points (1pt = 1/72 inch, 1cm = 28,3465pt) 
  private static Map pageSizes = new HashMap();

  /**
   * Fills the shared table once; the isEmpty check inside the method, synchronized on the class,
   * keeps concurrent callers from filling it twice or reading it half filled.
   */
  private static synchronized void initalizePageSizes()
  {
    if (!pageSizes.isEmpty()) return;    
    
    // ISO A sizes
    pageSizes.put("a0", new PageSize(2380,3368));
    pageSizes.put("a2", new PageSize(1190,1684));
    pageSizes.put("a4", new PageSize(595,842));
    pageSizes.put("a6", new PageSize(297,421));

    pageSizes.put("a1", new PageSize(1684,2380));
    pageSizes.put("a3", new PageSize(842,1190));
    pageSizes.put("a5", new PageSize(421,595));

    // US sizes
    pageSizes.put("letter", new PageSize(612,792));
    pageSizes.put("legal", new PageSize(612,1008));
    pageSizes.put("ledger", new PageSize(792,1224));
    pageSizes.put("tabloid", new PageSize(792,1224));
    pageSizes.put("executive", new PageSize(522,759));
  }
  
	public ReportPageLayout() throws ReportException 
	{	
		this("A4", "Portrait");
	}
  
  /**
   * Size names match case-insensitively and an empty name means a4; any orientation other than
   * landscape counts as portrait. Margins stay at zero here, so a landscape a4 gets pageWidth 842,
   * pageHeight 595 and innerWidth 841.
   */
  public ReportPageLayout(String pageSize, String orientation) throws ReportException
  {
    initalizePageSizes();    
    
    if ( pageSize==null || pageSize.length()==0) pageSize = "a4";
    if ( orientation==null) orientation = "portrait";

    PageSize size = (PageSize)pageSizes.get(pageSize.toLowerCase());
    // An unknown name fails here rather than falling back to a default size.
    if  (size==null) throw new ReportException("No page size defined");
    
    if ("landscape".equals(orientation.toLowerCase())) {
      initializeSize(size.height, size.width);
    } else {
      initializeSize(size.width, size.height);
    }
    recalculateInnerSize();
  } 
	
	public ReportPageLayout(int width, int height) throws ReportException 
	{
		// Unlike the named-size constructor, this one applies default margins: a 600x800 page gets
		// 34pt margins and innerWidth 600-68-1=531.
		initializeSize(width,height);    
		setDefaultMargins();		
	}


	/**
	 * Sets all margins to a default derived from the page size, at most 72pt.
	 * @throws ReportException
	 */
	public void setDefaultMargins() throws ReportException
	{
    // The margin grows by 1pt per 36pt of the shorter side: A4 (595 wide) gives 18+16=34, while a0
    // (2380) gives 18+66=84, capped to 72.
    int defMargin = Math.min(72,18+Math.min(pageWidth,pageHeight)/36);
		leftMargin = defMargin;
		rightMargin = defMargin;
		topMargin = defMargin;
		bottomMargin = defMargin;
		
		recalculateInnerSize();
	}

  public void resetMargins() throws ReportException
  {
    leftMargin = 0;
    rightMargin = 0;
    topMargin = 0;
    bottomMargin = 0;
    
    recalculateInnerSize();
  }
  
	public void setMargins(int leftMargin, int rightMargin, int topMargin, int bottomMargin) throws ReportException
	{
		this.leftMargin = leftMargin;
		this.rightMargin = rightMargin;
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		recalculateInnerSize();
	}

	/**
	 * Overrides the computed width without validation; any later size or margin setter recomputes
	 * it and discards this value.
	 */
	public void setInnerWidth(int innerWidth)
	{	
		this.innerWidth = innerWidth;
	}
	
	private void recalculateInnerSize() throws ReportException
	{
		// One point is subtracted beyond the margins, so A4 with 34pt margins gives
		// 595-34-34-1=526 wide and 842-34-34=774 high.
		innerWidth = pageWidth-leftMargin-rightMargin-1;
		innerHeight = pageHeight-topMargin-bottomMargin;
		
		// Callers assign the new field before calling this, so when it throws, the object keeps
		// the size or margin that caused the failure.
		if  (innerWidth<=0) throw new ReportException("Left/Right Margins too big, no space left on page");
		if  (innerHeight<=0) throw new ReportException("Top/Bottom Margins too big, no space left on page");
		
	}
	
	public void addReportElementNewRow(Element reportElement, int topPadding, int width, int height)
	{

		// A width of -1 means the full inner width; wider elements are clamped and logged, never
		// wrapped.
		if (width == -1) width = innerWidth;
		if (width > innerWidth) {
			log.warn("This element does not fit within the pageWidth: "+width+">"+innerWidth);
			width = innerWidth;
		}

		bandXPosition = width;
		
		// The new y is the previous y plus the last element's height plus this row's padding, so
		// each row starts below the one before.
		bandYPosition += bandPreviousMaxHeight;
		bandYPosition += topPadding;
		
		reportElement.addAttribute("mode","Opaque");
		reportElement.addAttribute("positionType","Float");
		reportElement.addAttribute("x","0");
		reportElement.addAttribute("y",Integer.toString(bandYPosition));
		reportElement.addAttribute("width",Integer.toString(width));
		reportElement.addAttribute("height",Integer.toString(height));

		bandPreviousMaxHeight = height;
		
	}

	int getBandHeight()
	{
		return bandYPosition+bandPreviousMaxHeight;
	}

	private void initializeSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(int bottomMargin) throws ReportException {
		this.bottomMargin = bottomMargin;
		recalculateInnerSize();
	}
	
	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int leftMargin) throws ReportException {
		this.leftMargin = leftMargin;
		recalculateInnerSize();
	}
	
	public int getColumnWidth() {
		return innerWidth;
	}
	
	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) throws ReportException {
		this.pageHeight = pageHeight;
		recalculateInnerSize();
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) throws ReportException {
		this.pageWidth = pageWidth;
		recalculateInnerSize();
	}
	
	public int getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(int rightMargin) throws ReportException {
		this.rightMargin = rightMargin;
		recalculateInnerSize();
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(int topMargin) throws ReportException {
		this.topMargin = topMargin;
		recalculateInnerSize();
	}	
	
	private int getElementAttribute(Element element, String name, int defaultValue)
	{
		String value = element.attributeValue(name);
		if (value==null || value.length()==0) return defaultValue;
		// Non-numeric text throws NumberFormatException, which cloneAndResizeBand does not catch.
		return Integer.parseInt(value);
	}
	
	public Element cloneAndResizeBand(Element originalBand)
	{
		if (originalBand==null) return null;
		
		// The band's parent supplies the original page geometry; the dom4j clone is a detached
		// deep copy, so edits below leave the source report unchanged.
		Element originalReport = originalBand.getParent();
				
		Element band = (Element)originalBand.clone();
		
		int origLeft = getElementAttribute(originalReport,"leftMargin",0);
		int origRight = getElementAttribute(originalReport,"rightMargin",0);
		int origWidth = getElementAttribute(originalReport,"pageWidth",0);
		int origColumnWidth = getElementAttribute(originalReport,"columnWidth",0);
		int origColumns = getElementAttribute(originalReport,"columnCount",1);
		int origColSpacing = getElementAttribute(originalReport,"columnSpacing",0);
		
		// This is the width the columns actually take: for example, 2 columns of 250 with spacing
		// 10 need 510. If that plus the margins exceeds pageWidth, the wider value is used as the
		// original page width.
		int origTotalColWidth = (origColumnWidth*origColumns)+(origColSpacing*(origColumns-1));
		
		int origPageWithCol = origTotalColWidth+origLeft+origRight;
		
		if (origPageWithCol>origWidth) {
			log.warn("Column width ["+origPageWithCol+"] is wider than page width ["+origWidth+"]");
			origWidth = origPageWithCol;
		}
		int origEndPos = origWidth-origRight;
		int origInnerWidth = origEndPos-origLeft;

		// Elements starting in the left third count as left-aligned and those ending in the right
		// third as right-aligned; both thresholds are offset from the margins by a third of the
		// full page width.
		int origPosLeft3rd = origLeft+(origWidth/3);
		int origPosRight3rd = origEndPos-(origWidth/3);
		
		log.debug("origRight: "+origRight+" origLeft: "+origLeft+" OrigWidth: "+origEndPos);
		log.debug("OrigLeft3d: "+origPosLeft3rd+"   origPosRight3rd="+origPosRight3rd);

		// Example: an original page of 595 with 20pt margins has inner width 555 and thresholds
		// 218 and 377; on a 526-wide target, diff is -29.
		int diffWidth = innerWidth-origInnerWidth;
		
		log.debug("InnerWidth: "+innerWidth+" origInnerWidth="+origInnerWidth+" diff="+diffWidth);
		
		Iterator bandElementsIterator = band.elementIterator("band");
		while (bandElementsIterator.hasNext())
		{
			Element bandElement = (Element)bandElementsIterator.next();

			Iterator subBandIterator = bandElement.elementIterator();
			while (subBandIterator.hasNext()) {
				
				Element subBandElement = (Element)subBandIterator.next();
								
				String elementName = subBandElement.getName();
				
				Element reportElement = subBandElement.element("reportElement");
				if (reportElement!=null) {
					
					int x = getElementAttribute(reportElement,"x",0);
					int y = getElementAttribute(reportElement,"y",0);
					int w = getElementAttribute(reportElement,"width",0);
					int h = getElementAttribute(reportElement,"height",0);
					
					log.info("Found element "+elementName+" at "+x+","+y+" - "+(x+w)+","+(y+h)+" ("+w+","+h+")");

					
					boolean alignLeft = false;
					boolean alignRight = false;

					alignLeft = x<=origPosLeft3rd;
					alignRight = (x+w)>=origPosRight3rd;
					log.info("Align: "+alignLeft+" - "+alignRight);
					
					// Elements reaching both thirds stretch by diff, right-only ones shift by
					// diff, and the rest keep x and width: with diff -29, x=0 w=555 becomes w=526,
					// x=400 w=100 becomes x=371, and x=10 w=50 is unchanged.
					if (alignRight) {
						if (alignLeft) {
							w+=diffWidth;
							log.info("Set new width:"+w);
						} else {
							x+=diffWidth;
							log.info("Set new left pos:"+x);
						}
					}

					// The clamps run in order: a negative x goes to 0, then the right edge is
					// pulled back to innerWidth, and an element starting beyond innerWidth ends up
					// with width 1.
					if (x<0) {
						x=0;
						log.warn("Must move element right due to small paper size and/or large margins");
					}
					
					// If we exceed innerWidth, then shrink this element
					if ((x+w)>innerWidth) {						
						w=innerWidth-x;
						log.warn("Must resize width due to small paper size and/or large margins");
					}
					
					if (w<0) {
						log.warn("Element will only be width 1 due to small paper size and/or large margins");
						w=1;
					}
					
					// Only x and width are rewritten; y and height keep the source report's
					// values.
					reportElement.addAttribute("width",Integer.toString(w));
					reportElement.addAttribute("x",Integer.toString(x));

				}				
			}
		}	

		return band;		
	}
	
}
