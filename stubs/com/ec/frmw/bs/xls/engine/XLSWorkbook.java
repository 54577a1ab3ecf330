// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): fills a template's cells from its EC mapping sheets.
package com.ec.frmw.bs.xls.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.CellReference;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.IDataAccessHandler;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.IParameterHandler;
import com.ec.frmw.bs.xls.common.ISetCache;
import com.ec.frmw.bs.xls.common.MappingBase;
import com.ec.frmw.bs.xls.common.MappingHelper;
import com.ec.frmw.bs.xls.common.MultiKeyMappingBase;
import com.ec.frmw.bs.xls.common.ParameterMappingBase;
import com.ec.frmw.bs.xls.common.ResolvedValueMapping;
import com.ec.frmw.bs.xls.common.SetMappingBase;
import com.ec.frmw.bs.xls.common.WorkbookException;

/*
 * Mapping sheets are "EC", then "EC-1", "EC-2", ... up to the first missing number (names match
 * case-insensitively). Their first row is a header and is not read; every other row goes through
 * the mapping factory. Columns (A = 0):
 *   A (0) "Y" disables the row.
 *   B (1) mapping type: PARAMETER, READ, TEMPORARY, SET, CONSTANT; "" or "X" = ignored row.
 *   C (2) target cell: "B5", "Sheet1!B5" or "'My sheet'!B5"; without a sheet name, the first sheet
 *         that is not a mapping sheet.
 *   D (3) PARAMETER: parameter name; SET: set name; CONSTANT: the value.
 *   E (4) READ: source CLASS.ATTRIBUTE; PARAMETER: report parameter type (ReportParameterMapping).
 *   F (5) PARAMETER: report parameter subtype. READ/TEMPORARY: F, G, H, ... up to the first empty
 *         cell are the key specifications, in class-key order.
 *   G (6) PARAMETER/CONSTANT: data type STRING (default), NUMBER, INTEGER or DATE.
 * A key specification is "$name" (the parameter's value), "@SET" (the row is repeated for each
 * element of the named set: the first set-key of a row goes down the rows from the target cell, a
 * second one across the columns), "#B5" / "#Sheet1!B5" (the value of that cell, moved along with the
 * repeated copies as a relative reference would be; "#B$5" keeps the row, "#$B5" the column), or
 * else a literal key value. Date keys (per the
 * data access handler) are written as ISO yyyy-MM-ddTHH:mm:ss (a 20th summer-time flag is kept) and
 * truncated to the class's DAY or MTH time scope.
 * A SET row writes the set's keys down from the target cell (as dates for a DATE set). A TEMPORARY
 * row writes its resolved keys, joined by "|". A READ row writes the value the data access handler
 * finds ("Record not found." leaves the cell empty). The run's summary is also logged (as a warning
 * when rows were refused).
 */
public class XLSWorkbook {

    private static final Logger LOG = Logger.getLogger(XLSWorkbook.class);

    private final Workbook workbook;
    private final IDataAccessHandler dataAccessHandler;
    private final IMappingFactory mappingFactory;
    private final IParameterHandler parameterHandler;
    private final ISetCache setCache;
    private final OutputStream log;

    /** log: where run also writes its summary, or null. */
    public XLSWorkbook(Workbook workbook, IDataAccessHandler dataAccessHandler, IMappingFactory mappingFactory,
            IParameterHandler parameterHandler, ISetCache setCache, OutputStream log) {
        this.workbook = workbook;
        this.dataAccessHandler = dataAccessHandler;
        this.mappingFactory = mappingFactory;
        this.parameterHandler = parameterHandler;
        this.setCache = setCache;
        this.log = log;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** The mapping sheets: "EC", "EC-1", "EC-2", ... up to the first missing one. */
    static List<Worksheet> getMappingSheets(Workbook workbook) {
        List<Worksheet> sheets = new ArrayList<Worksheet>();
        Worksheet sheet = workbook.getWorksheets().get("EC");
        for (int i = 1; sheet != null; i++) {
            sheets.add(sheet);
            sheet = workbook.getWorksheets().get("EC-" + i);
        }
        return sheets;
    }

    private static boolean isMappingSheet(String name) {
        return name.matches("(?i)EC(-[0-9]+)?");
    }

    /** A mapping row, its mapping and the cells of its sheet. */
    record MappingRow(Cells cells, Row row, IMapping mapping) {

        /** The trimmed text of a cell of the row, "" when absent. */
        String text(int column) {
            Cell cell = row.get(column);
            return cell == null ? "" : cell.getStringValue().trim();
        }

        void setValue(int column, Object value) {
            cells.get(row.getIndex(), column).setValue(value);
        }
    }

    /** All mapping rows with their mappings, in sheet and row order; rows the factory skips are left out. */
    static List<MappingRow> getMappingRows(Workbook workbook, IMappingFactory mappingFactory) {
        List<MappingRow> rows = new ArrayList<MappingRow>();
        for (Worksheet sheet : getMappingSheets(workbook)) {
            for (int r = 1; r <= sheet.getCells().getMaxDataRow(); r++) {
                Row row = sheet.getCells().checkRow(r);
                IMapping mapping = row == null ? null : mappingFactory.createMapping(sheet, row);
                if (mapping != null) {
                    rows.add(new MappingRow(sheet.getCells(), row, mapping));
                }
            }
        }
        return rows;
    }

    /** The mappings of all mapping rows, in sheet and row order; rows the factory skips are left out. */
    public static List<IMapping> getMappings(Workbook workbook, IMappingFactory mappingFactory) {
        List<IMapping> mappings = new ArrayList<IMapping>();
        for (MappingRow row : getMappingRows(workbook, mappingFactory)) {
            mappings.add(row.mapping());
        }
        return mappings;
    }

    /**
     * Validates every mapping (its own validate, then the data access handler's), fills the
     * PARAMETER, CONSTANT and SET targets, expands and resolves the keys of READ/TEMPORARY rows,
     * has the data access handler look up the READ values, writes them into the target cells and
     * recalculates the formulas. Rows that fail are left out and named in the returned summary.
     * parameters: used for a parameter the parameter handler has no value for.
     */
    public String run(Map<String, String> parameters) throws WorkbookException {
        List<IMapping> mappings = getMappings(workbook, mappingFactory);
        List<String> refused = new ArrayList<String>();
        List<MultiKeyMappingBase> keyed = new ArrayList<MultiKeyMappingBase>();
        int written = 0;

        for (IMapping mapping : mappings) {
            try {
                String error = mapping.validate();
                if (error == null) {
                    error = dataAccessHandler.validate(mapping);
                }
                if (error == null && !(mapping instanceof MappingBase)) {
                    error = "Unsupported mapping " + mapping + ".";
                }
                if (error != null) {
                    refused.add(refusal(mapping, error));
                    continue;
                }
                MappingBase m = (MappingBase) mapping;
                Worksheet sheet = targetSheet(m.getTarget());
                if (sheet == null) {
                    refused.add(refusal(mapping, "Unknown sheet in target cell '" + m.getTarget() + "' in cell " + m.getCellName(MappingBase.TARGET_COLUMN) + "."));
                } else if (m instanceof ParameterMappingBase) {
                    ParameterMappingBase p = (ParameterMappingBase) m;
                    targetCell(m.getTarget(), 0, 0).setValue(p.toCellValue(parameter(p.getParameterName(), parameters)));
                    written++;
                } else if (m instanceof ResolvedValueMapping) {
                    targetCell(m.getTarget(), 0, 0).setValue(((ResolvedValueMapping) m).getResolvedValue());
                    written++;
                } else if (m instanceof SetMappingBase) {
                    String setName = ((SetMappingBase) m).getSetName();
                    List<String> keys = namedSet(setName);
                    String dataType = setCache.getDataTypeForNamedSet(setName);
                    for (int i = 0; i < keys.size(); i++) {
                        targetCell(m.getTarget(), i, 0).setValue(MappingBase.convert(keys.get(i), "DATE".equals(dataType) ? "DATE" : "STRING"));
                        written++;
                    }
                } else if (m instanceof MultiKeyMappingBase) {
                    keyed.add((MultiKeyMappingBase) m);
                } else {
                    refused.add(refusal(mapping, "Unsupported mapping type " + m.getMappingType() + " in cell " + m.getCellName(MappingBase.TYPE_COLUMN) + "."));
                }
            } catch (ParseException e) {
                refused.add(refusal(mapping, e.getMessage()));
            } catch (WorkbookException e) {
                refused.add(refusal(mapping, e.getMessage()));
            }
        }

        // Key cells may be filled above (or computed from filled cells), so keys are resolved
        // after the other rows are written and the formulas recalculated.
        workbook.calculateFormula();
        List<IMapping> reads = new ArrayList<IMapping>();
        List<IMapping> writes = new ArrayList<IMapping>();
        List<MultiKeyMappingBase> temporaries = new ArrayList<MultiKeyMappingBase>();
        for (MultiKeyMappingBase m : keyed) {
            try {
                for (MultiKeyMappingBase copy : expand(m, parameters)) {
                    if (copy.isReadMapping()) {
                        reads.add(copy);
                    } else if (copy.isWriteMapping()) {
                        copy.setTransferData(targetCell(copy.getTarget(), copy.getRowOffset(), copy.getColumnOffset()).getStringValue(), "STRING", 1, null);
                        writes.add(copy);
                    } else {
                        copy.setTransferData(MappingHelper.concat("|", copy.getKeyValues()), "STRING", 1, null);
                        temporaries.add(copy);
                    }
                }
            } catch (ParseException e) {
                refused.add(refusal(m, e.getMessage()));
            } catch (WorkbookException e) {
                refused.add(refusal(m, e.getMessage()));
            }
        }

        dataAccessHandler.processReadMappings(reads);
        dataAccessHandler.processWriteMappings(writes);

        int notFound = 0;
        List<IMapping> filled = new ArrayList<IMapping>(reads);
        filled.addAll(temporaries);
        for (IMapping mapping : filled) {
            MultiKeyMappingBase m = (MultiKeyMappingBase) mapping;
            targetCell(m.getTarget(), m.getRowOffset(), m.getColumnOffset()).setValue(m.getTransferValue());
            written++;
            if (m.getTransferMessage() != null) {
                notFound++;
            }
        }
        workbook.calculateFormula();

        StringBuilder summary = new StringBuilder();
        summary.append(mappings.size()).append(" mapping rows, ").append(refused.size()).append(" refused; ")
                .append(written).append(" cells written, ").append(notFound).append(" with no record found.");
        for (String line : refused) {
            summary.append('\n').append(line);
        }
        if (refused.isEmpty()) {
            LOG.info(summary);
        } else {
            LOG.warn(summary);
        }
        if (log != null) {
            try {
                log.write((summary + "\n").getBytes(StandardCharsets.UTF_8));
                log.flush();
            } catch (IOException e) {
                throw new WorkbookException("Failed to write the run summary.", e);
            }
        }
        return summary.toString();
    }

    private static String refusal(IMapping mapping, String error) {
        return "Refused row " + mapping.getRowNumber() + " (" + mapping.getCellName(0) + "): " + error;
    }

    private String parameter(String name, Map<String, String> parameters) {
        String value = parameterHandler == null ? null : parameterHandler.getParameterValue(name);
        return value == null && parameters != null ? parameters.get(name) : value;
    }

    private List<String> namedSet(String setName) throws WorkbookException {
        if (setCache == null) {
            throw new WorkbookException("No set cache to look up set '" + setName + "'.");
        }
        return setCache.getNamedSet(setName);
    }

    /** One copy of the mapping per target cell, with its key values resolved. */
    private List<MultiKeyMappingBase> expand(MultiKeyMappingBase m, Map<String, String> parameters) throws WorkbookException, ParseException {
        List<String> specs = m.getKeyValues();
        List<List<String>> sets = new ArrayList<List<String>>();
        for (String spec : specs) {
            if (spec.startsWith("@")) {
                sets.add(namedSet(spec.substring(1)));
            } else if (spec.startsWith("#") && !MappingBase.isCellReference(spec.substring(1))) {
                throw new WorkbookException("Invalid cell reference '" + spec + "' in key of " + m.getCellName(MappingBase.FIRST_KEY_COLUMN) + ".");
            }
        }
        if (sets.size() > 2) {
            throw new WorkbookException("More than two set keys in cells from " + m.getCellName(MappingBase.FIRST_KEY_COLUMN) + ".");
        }
        int down = sets.isEmpty() ? 1 : sets.get(0).size();
        int across = sets.size() < 2 ? 1 : sets.get(1).size();
        List<MultiKeyMappingBase> copies = new ArrayList<MultiKeyMappingBase>();
        for (int i = 0; i < down; i++) {
            for (int j = 0; j < across; j++) {
                List<String> keys = new ArrayList<String>();
                int set = 0;
                for (int k = 0; k < specs.size(); k++) {
                    String spec = specs.get(k);
                    String key;
                    if (spec.startsWith("$")) {
                        key = parameter(spec.substring(1), parameters);
                        if (key == null) {
                            throw new WorkbookException("No value for parameter '" + spec.substring(1) + "' in key cell " + m.getCellName(MappingBase.FIRST_KEY_COLUMN + k) + ".");
                        }
                    } else if (spec.startsWith("@")) {
                        key = sets.get(set).get(set == 0 ? i : j);
                        set++;
                    } else if (spec.startsWith("#")) {
                        key = cellKey(spec.substring(1), i, j);
                    } else {
                        key = spec;
                    }
                    keys.add(key);
                }
                MultiKeyMappingBase copy = m.copy(i, j, keys);
                int count = Math.min(dataAccessHandler.getKeyCount(copy), keys.size());
                for (int k = 0; k < count; k++) {
                    if (dataAccessHandler.isDateKey(copy, k)) {
                        copy.getKeyValues().set(k, dateKey(keys.get(k), dataAccessHandler.getTimeScopeCode(copy, k)));
                    }
                }
                copies.add(copy);
            }
        }
        return copies;
    }

    /** A date key as ISO yyyy-MM-ddTHH:mm:ss (plus a 20th flag character if it had one), truncated to DAY or MTH. */
    private static String dateKey(String key, String timeScopeCode) throws ParseException {
        Calendar c = Calendar.getInstance();
        c.setTime(MappingBase.parseIsoDate(key.trim()));
        if ("DAY".equals(timeScopeCode) || "MTH".equals(timeScopeCode)) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            if ("MTH".equals(timeScopeCode)) {
                c.set(Calendar.DAY_OF_MONTH, 1);
            }
        }
        String flag = key.trim().length() == 20 ? key.trim().substring(19) : "";
        return iso(c.getTime()) + flag;
    }

    private static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    /** The key held by a cell: dates as ISO text, whole numbers without decimals, else the text. */
    private String cellKey(String reference, int rows, int columns) {
        CellReference ref = new CellReference(reference);
        Worksheet sheet = ref.getSheetName() == null ? defaultSheet() : workbook.getWorksheets().get(ref.getSheetName());
        Row row = sheet == null ? null : sheet.getCells().checkRow(ref.getRow() + (ref.isRowAbsolute() ? 0 : rows));
        Cell cell = row == null ? null : row.get(ref.getCol() + (ref.isColAbsolute() ? 0 : columns));
        Object value = cell == null ? null : cell.getValue();
        if (value instanceof Date) {
            return iso((Date) value);
        }
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return Long.toString(((Double) value).longValue());
        }
        return value == null ? "" : value.toString().trim();
    }

    /** The first sheet that is not a mapping sheet, else the first sheet. */
    private Worksheet defaultSheet() {
        for (int i = 0; i < workbook.getWorksheets().getCount(); i++) {
            if (!isMappingSheet(workbook.getWorksheets().get(i).getName())) {
                return workbook.getWorksheets().get(i);
            }
        }
        return workbook.getWorksheets().get(0);
    }

    private Worksheet targetSheet(String target) {
        String sheetName = new CellReference(target).getSheetName();
        return sheetName == null ? defaultSheet() : workbook.getWorksheets().get(sheetName);
    }

    private Cell targetCell(String target, int rows, int columns) {
        CellReference ref = new CellReference(target);
        return targetSheet(target).getCells().get(ref.getRow() + rows, ref.getCol() + columns);
    }
}
