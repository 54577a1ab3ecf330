// Stand-in for Aspose Cells (commercial, not served): the workbook, over an Apache POI 3.2 HSSF workbook; saves xls (5), csv (1), tab-delimited (11) and pdf (13, drawn with pdfbox 1.8).
package com.aspose.cells;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

/**
 * A workbook. A new one has one sheet, "Sheet1"; one read from a stream must be an .xls (BIFF8)
 * file. Text and pdf output take the active sheet only.
 */
public class Workbook {

    final HSSFWorkbook poi;
    final HSSFDataFormatter formatter = new HSSFDataFormatter();
    private final WorksheetCollection worksheets;
    /** POI styles are workbook-global and limited in number, so equal Style values share one. */
    private final Map<String, HSSFCellStyle> styleCache = new HashMap<String, HSSFCellStyle>();

    public Workbook() {
        poi = new HSSFWorkbook();
        poi.createSheet("Sheet1").setFitToPage(false); // POI turns fit-to-page on for new sheets, Excel does not
        worksheets = new WorksheetCollection(this);
    }

    /**
     * This stub reads only .xls (BIFF8) files, unlike Aspose Cells, which also detects and reads
     * other formats such as .xlsx.
     */
    public Workbook(InputStream in) throws IOException {
        poi = new HSSFWorkbook(in);
        worksheets = new WorksheetCollection(this);
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }

    /** A style with the workbook's default formatting; apply it with Cell.setStyle. */
    public Style createStyle() {
        return new Style(null);
    }

    /** Recomputes every formula cell's stored result; formulas POI cannot evaluate keep theirs. */
    public void calculateFormula() {
        HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(poi);
        for (int s = 0; s < poi.getNumberOfSheets(); s++) {
            for (HSSFRow row : rows(poi.getSheetAt(s))) {
                for (Iterator<?> cells = row.cellIterator(); cells.hasNext();) {
                    HSSFCell cell = (HSSFCell) cells.next();
                    if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
                        try {
                            evaluator.evaluateFormulaCell(cell);
                        } catch (RuntimeException e) {
                            // unsupported function or bad reference: keep the stored result
                        }
                    }
                }
            }
        }
    }

    /** saveFormat: 5 = Excel 97-2003 (.xls), 1 = CSV, 11 = tab-delimited, 13 = PDF. */
    public void save(OutputStream out, int saveFormat) throws Exception {
        switch (saveFormat) {
        case 5:
            poi.write(out);
            break;
        case 1:
            calculateFormula();
            saveText(activeSheet(), ',', out);
            break;
        case 11:
            calculateFormula();
            saveText(activeSheet(), '\t', out);
            break;
        // This stub draws only the text in Helvetica, without borders, fills or the cells' fonts,
        // unlike Aspose Cells, which renders the sheet's formatting.
        case 13:
            calculateFormula();
            savePdf(activeSheet(), out);
            break;
        // Any other format code throws in this stub, while Aspose Cells also saves formats such as
        // .xlsx.
        default:
            throw new IllegalArgumentException("Unsupported save format " + saveFormat + ".");
        }
        out.flush();
    }

    HSSFCellStyle toPoiStyle(Style style) {
        if (style.custom == null && style.font.bold == null && style.base != null) {
            return style.base;
        }
        String key = (style.base == null ? -1 : style.base.getIndex()) + "|" + style.custom + "|" + style.font.bold;
        HSSFCellStyle poiStyle = styleCache.get(key);
        if (poiStyle == null) {
            poiStyle = poi.createCellStyle();
            if (style.base != null) {
                poiStyle.cloneStyleFrom(style.base);
            }
            if (style.custom != null) {
                poiStyle.setDataFormat(poi.createDataFormat().getFormat(style.custom));
            }
            if (style.font.bold != null) {
                HSSFFont f = poiStyle.getFont(poi);
                HSSFFont font = poi.findFont(style.font.bold ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL, f.getColor(), f.getFontHeight(), f.getFontName(),
                        f.getItalic(), f.getStrikeout(), f.getTypeOffset(), f.getUnderline());
                if (font == null) {
                    font = poi.createFont();
                    font.setBoldweight(style.font.bold ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL);
                    font.setColor(f.getColor());
                    font.setFontHeight(f.getFontHeight());
                    font.setFontName(f.getFontName());
                    font.setItalic(f.getItalic());
                    font.setStrikeout(f.getStrikeout());
                    font.setTypeOffset(f.getTypeOffset());
                    font.setUnderline(f.getUnderline());
                }
                poiStyle.setFont(font);
            }
            styleCache.put(key, poiStyle);
        }
        return poiStyle;
    }

    private HSSFSheet activeSheet() {
        return poi.getSheetAt(poi.getActiveSheetIndex());
    }

    private static int columnCount(HSSFSheet sheet) {
        int n = 0;
        for (HSSFRow row : rows(sheet)) {
            n = Math.max(n, row.getLastCellNum());
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    static Iterable<HSSFRow> rows(HSSFSheet sheet) {
        return () -> (Iterator<HSSFRow>) sheet.rowIterator();
    }

    private String text(HSSFRow row, int col) {
        HSSFCell cell = row == null ? null : row.getCell(col);
        return cell == null ? "" : new Cell(this, cell).getStringValue();
    }

    /** One line per row up to the last used row, as many fields as the widest row. */
    private void saveText(HSSFSheet sheet, char separator, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        int cols = columnCount(sheet);
        int lastRow = sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
        for (int r = 0; r <= lastRow; r++) {
            HSSFRow row = sheet.getRow(r);
            for (int c = 0; c < cols; c++) {
                if (c > 0) {
                    w.write(separator);
                }
                String t = text(row, c);
                if (t.indexOf(separator) >= 0 || t.indexOf('"') >= 0 || t.indexOf('\n') >= 0 || t.indexOf('\r') >= 0) {
                    t = "\"" + t.replace("\"", "\"\"") + "\"";
                }
                w.write(t);
            }
            w.write("\r\n");
        }
        w.flush();
    }

    /**
     * Draws the cells' text in a grid on Letter (or A4, paper size 9) pages in the sheet's
     * orientation; hidden rows and columns are left out. With fit-to-pages-wide set, the grid is
     * scaled down to the page width; otherwise text past the right margin is cut off. A text spills over
     * the empty cells to its right.
     */
    private void savePdf(HSSFSheet sheet, OutputStream out) throws Exception {
        HSSFPrintSetup ps = sheet.getPrintSetup();
        PDRectangle paper = ps.getPaperSize() == 9 ? PDPage.PAGE_SIZE_A4 : PDPage.PAGE_SIZE_LETTER;
        if (ps.getLandscape()) {
            paper = new PDRectangle(paper.getHeight(), paper.getWidth());
        }
        float margin = 36f;
        float pageWidth = paper.getWidth() - 2 * margin;
        int cols = columnCount(sheet);
        float[] width = new float[cols];
        float total = 0;
        for (int c = 0; c < cols; c++) {
            // a column width unit is 1/256 of a character, taken as 6 points (text is drawn at 8 points)
            width[c] = sheet.isColumnHidden(c) ? 0 : sheet.getColumnWidth(c) / 256f * 6f;
            total += width[c];
        }
        float scale = 1f;
        if (sheet.getFitToPage() && ps.getFitWidth() > 0 && total > pageWidth) {
            scale = pageWidth / total;
        }
        PDFont font = PDType1Font.HELVETICA;
        float size = 8f * scale;
        float lineHeight = 11f * scale;

        PDDocument doc = new PDDocument();
        try {
            PDPageContentStream cs = null;
            float y = 0;
            int lastRow = sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
            for (int r = 0; r <= lastRow || cs == null; r++) {
                HSSFRow row = r <= lastRow ? sheet.getRow(r) : null;
                if (row != null && row.getZeroHeight()) {
                    continue;
                }
                if (cs == null || y - lineHeight < margin) {
                    if (cs != null) {
                        cs.close();
                    }
                    PDPage page = new PDPage(paper);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = paper.getHeight() - margin;
                }
                y -= lineHeight;
                float x = margin;
                for (int c = 0; c < cols && x < margin + pageWidth; c++) {
                    float w = Math.min(width[c] * scale, margin + pageWidth - x);
                    HSSFCell cell = row == null ? null : row.getCell(c);
                    boolean number = cell != null && (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
                            || (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA && cell.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_NUMERIC));
                    float room = w;
                    for (int n = c + 1; !number && n < cols && text(row, n).isEmpty(); n++) {
                        room += width[n] * scale; // text spills over empty cells to its right, as in Excel
                    }
                    room = Math.min(room, margin + pageWidth - x);
                    String t = w <= 0 || cell == null ? "" : fit(printable(new Cell(this, cell).getStringValue()), font, size, room - 2);
                    if (t.length() > 0) {
                        float tx = number ? x + w - 1 - font.getStringWidth(t) / 1000f * size : x + 1;
                        cs.beginText();
                        cs.setFont(font, size);
                        cs.moveTextPositionByAmount(tx, y);
                        cs.drawString(t);
                        cs.endText();
                    }
                    x += w;
                }
            }
            cs.close();
            doc.save(out);
        } finally {
            doc.close();
        }
    }

    /** The standard Helvetica font covers Latin-1 only; other characters print as '?'. */
    private static String printable(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            b.append(ch == '\n' || ch == '\r' || ch == '\t' ? ' ' : (ch < 32 || ch > 255 ? '?' : ch));
        }
        return b.toString();
    }

    private static String fit(String s, PDFont font, float size, float width) throws IOException {
        while (s.length() > 0 && font.getStringWidth(s) / 1000f * size > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
