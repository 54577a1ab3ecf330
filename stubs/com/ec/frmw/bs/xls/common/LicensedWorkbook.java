// Stand-in for the product's LicensedWorkbook (com.ec.frmw.bs.xls, not served): a plain Workbook; no licence key is made, checked or passed.
package com.ec.frmw.bs.xls.common;

import java.io.IOException;
import java.io.InputStream;

import com.aspose.cells.Workbook;

public class LicensedWorkbook extends Workbook {

    public LicensedWorkbook() {
        super();
    }

    public LicensedWorkbook(InputStream in) throws IOException {
        super(in);
    }
}
