/*
 * Stacks report elements vertically inside one group band, each on its own row at x=0, and reports
 * the resulting band height. The width is capped to the parent's column width, read once in the
 * constructor, so later margin changes on the parent are not seen here.
 */
package com.ec.frmw.report.model.web.jasper;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ReportGroupLayout
{
	private static final Logger log = Logger.getLogger(ReportGroupLayout.class);

	ReportPageLayout parentLayout;
	int innerWidth = 0;
	int bandXPosition = 0;
	int bandYPosition = 0;
	int bandPreviousMaxHeight = 0;
	
	ReportGroupLayout(ReportPageLayout parentLayout) 
	{
		this.parentLayout = parentLayout;
		innerWidth = parentLayout.getColumnWidth();
	}

	public void addReportElementNewRow(Element reportElement, int topPadding, int width, int height)
	{

		if (width == -1) width = innerWidth;
		if (width > innerWidth) {
			log.warn("This element does not fit within the pageWidth: "+width+">"+innerWidth);
			width = innerWidth;
		}

		bandXPosition = width;
		
		// Example: padding 5 and height 20 put the first element at y=5; padding 2 and height 10
		// then give y=5+20+2=27 and a band height of 37.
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

	
}
