package com.ec.frmw.report.xls;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;

/**
 * Formats a filled report workbook before it is saved: on every report sheet (all but the EC
 * mapping sheets) a column is widened to show the values filled into it in full. A number or a
 * date that does not fit shows as ####, and a text is cut off by a filled cell to its right; a
 * text with room to its right spills over and keeps the template's width. Columns never shrink.
 */
public class WorkbookFormatter {

	/** Widest column Excel allows, in characters. */
	protected static final double MAX_COLUMN_WIDTH = 255;

	public void format(Workbook workbook) {
		WorksheetCollection worksheets = workbook.getWorksheets();
		for (int i = 0; i < worksheets.getCount(); i++) {
			Worksheet sheet = worksheets.get(i);
			// Skips sheets named EC or EC-<digits> in any case, such as "ec" or "EC-12". "EC1" and
			// "EC-x" are formatted.
			if (!sheet.getName().matches("(?i)EC(-[0-9]+)?")) {
				fitColumns(sheet.getCells());
			}
		}
	}

	private void fitColumns(Cells cells) {
		int lastColumn = cells.getMaxDataColumn();
		for (int r = 0; r <= cells.getMaxDataRow(); r++) {
			Row row = cells.checkRow(r);
			for (int c = 0; row != null && c <= lastColumn; c++) {
				Cell cell = row.get(c);
				Object value = cell == null ? null : cell.getValue();
				Cell next = row.get(c + 1);
				// Text counts as cut off only when the next cell holds a value. Numbers, dates and
				// any other non-text value always count, since they show as #### instead of
				// spilling over.
				boolean cutOff = !(value instanceof String) || (next != null && next.getValue() != null);
				if (value != null && cutOff) {
					// one character of margin, as Excel's own fitting leaves
					double width = Math.min(MAX_COLUMN_WIDTH, cell.getStringValue().length() + 1);
					if (width > cells.getColumnWidth(c)) {
						cells.setColumnWidth(c, width);
					}
				}
			}
		}
	}
}
