// Stand-in for Aspose Cells (commercial, not served): the font settings of a Style.
package com.aspose.cells;

public class Font {

    /** null keeps the base style's weight. */
    Boolean bold;

    Font() {
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
