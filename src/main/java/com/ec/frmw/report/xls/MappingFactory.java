/*
 * Turns one worksheet row into a mapping object chosen by the text in column 1, with column 0
 * acting as a disable flag. The nested classes only fix the constructor flags passed to the shared
 * base classes; ReadMapping is the one that passes true as the first flag and the only one that
 * also implements ISourceMapping. A non-empty type that matches no known name becomes an
 * InvalidMapping, so validation can report it rather than the row being dropped.
 */
package com.ec.frmw.report.xls;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.ISourceMapping;
import com.ec.frmw.bs.xls.common.MappingBase;
import com.ec.frmw.bs.xls.common.MultiKeyMappingBase;
import com.ec.frmw.bs.xls.common.ParameterMappingBase;
import com.ec.frmw.bs.xls.common.ResolvedValueMapping;
import com.ec.frmw.bs.xls.common.SetMappingBase;

public class MappingFactory implements IMappingFactory {
	
	static public class ParameterMapping extends ParameterMappingBase {
		public static final String MAPPING_TYPE = "PARAMETER";

		private ParameterMapping(Worksheet sheet, Row row) {
			super(sheet, row, false, false);
		}
	}
	
	static public class TemporaryMapping extends MultiKeyMappingBase {
		public static final String MAPPING_TYPE = "TEMPORARY";

		private TemporaryMapping(Worksheet sheet, Row row) {
			super(sheet, row, false, false);
		}
	}
	
	static public class ReadMapping extends MultiKeyMappingBase implements ISourceMapping {
		public static final String MAPPING_TYPE = "READ";

		private ReadMapping(Worksheet sheet, Row row) {
			super(sheet, row, true, false);
		}
}
	
	/**
	 * Handles mappings with an invalid MappingType.<br>
	 * This is needed for graceful handling of the validation process.
	 */
	static public class InvalidMapping extends MappingBase {
		private InvalidMapping(Worksheet sheet, Row row) {
			super(sheet, row, false, false);
		}
		/**
		 * The message names the unrecognised type and the column 1 cell that holds it.
		 */
		public String validate() {
			return "Invalid mapping type " + mappingType + " in cell " + getCellName(1);
		}
	}
	
	static public class SetMapping extends SetMappingBase {
		public static final String MAPPING_TYPE = "SET";

		private SetMapping(Worksheet sheet, Row row) {
			super(sheet, row);
		}
	}

	/**
	* Creates a mapping specification in the xls-file from the corresponding row.
	* Returns null for disabled rows and rows without a mapping type, so they are skipped.
	*/
	public IMapping createMapping(Worksheet sheet, Row row) {
		// A missing cell counts as empty and values are trimmed, so " READ " selects ReadMapping,
		// but matching is case-sensitive and "read" yields an InvalidMapping.
		String mappingType = (row.get(1) != null ? row.get(1).getStringValue().trim() : "");
		String disabled =  (row.get(0) != null ? row.get(0).getStringValue().trim() : "");
		IMapping mapping = null;
		// The disable flag is checked first, so a row with "Y" in column 0 returns null even if
		// its type is unknown.
		if ("Y".equals(disabled)) {
			mapping = null;
		}
		else if (ParameterMapping.MAPPING_TYPE.equals(mappingType)) {
			mapping = new ParameterMapping(sheet, row);
		}
		else if (ReadMapping.MAPPING_TYPE.equals(mappingType)) {
			mapping = new ReadMapping(sheet, row);
		}
		else if (TemporaryMapping.MAPPING_TYPE.equals(mappingType)) {
			mapping = new TemporaryMapping(sheet, row);
		}
		else if (SetMapping.MAPPING_TYPE.equals(mappingType)) {
			mapping = new SetMapping(sheet, row);
		}
		else if ("CONSTANT".equals(mappingType)) { 
			mapping = new ResolvedValueMapping(sheet, row);
		}
		else if (!"".equals(mappingType) && !"X".equals(mappingType)) {
			mapping = new InvalidMapping(sheet, row);
		}
		return mapping;
	}
}
