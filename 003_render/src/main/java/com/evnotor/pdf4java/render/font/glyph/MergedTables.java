/*
 * Builds one combined jagged array by appending, row by row, every row of a series of byte tables
 * held in static fields of other classes. All the work happens once, in the static initializer,
 * when this class is first initialized. Each source's rows take a contiguous index range, so a
 * row's combined index is its own index plus the row counts of every source placed before it.
 */
package com.evnotor.pdf4java.render.font.glyph;

public class MergedTables {

    // All byte tables concatenated in a fixed order
    public static byte[][] tables; 

    static {
        // The length is the sum of the sources' row counts, listed in the same order as the copy
        // loops below. A new source must be added in both places, or a write runs past the end or
        // slots stay null.
        tables = new byte[
            GlyphOutlines.glyphPaths.length+
            GlyphOutlineTable2.outlines.length + 
            ByteTableI.data.length +
            ByteTableH.data.length+
            ByteTableG.data.length +
            ByteTableF.data.length +
            GlyphOutlineTable.outlines.length + 
            ByteTableC.data.length+
            ByteTableB.data.length+
            ByteTableA.data.length +
            ByteTableSpare.data.length+
            ByteTableZ.data.length +
            ByteTableY.data.length +
            ByteTableX.data.length +
            ByteTableW.data.length +
            ByteTableV.data.length +
            ByteTableT.data.length +
            ByteTableS.data.length +
            ByteTableR.data.length +
            ByteTableP.data.length +
            ByteTableO.data.length +
            ByteTableN.data.length +
            GlyphOutlineTable3.outlines.length + 
            StrokeFontData.strokeData.length][];
        // Running write position shared by all loops. It only moves forward, so each loop
        // continues where the previous one stopped.
        int count = 0;
        for (int i = 0; i < GlyphOutlines.glyphPaths.length; i++) {
            // Only the row reference is stored, not a copy of its bytes, so a row reached through
            // the combined array is the same object as in its source table.
            tables[count++] = GlyphOutlines.glyphPaths[i];
        }
        for (int i = 0; i < GlyphOutlineTable2.outlines.length; i++) {
            tables[count++] = GlyphOutlineTable2.outlines[i];
        }
        for (int i = 0; i < ByteTableI.data.length; i++) {
            tables[count++] = ByteTableI.data[i];
        }
        for (int i = 0; i < ByteTableH.data.length; i++) {
            tables[count++] = ByteTableH.data[i];
        }
        for (int i = 0; i < ByteTableG.data.length; i++) {
            tables[count++] = ByteTableG.data[i];
        }
        for (int i = 0; i < ByteTableF.data.length; i++) {
            tables[count++] = ByteTableF.data[i];
        }
        // The order is not alphabetical, and moving a block changes every later index. For
        // example, if the seven sources before this one held 10 rows in total, this source's row 0
        // lands at index 10.
        for (int i = 0; i < GlyphOutlineTable.outlines.length; i++) {
            tables[count++] = GlyphOutlineTable.outlines[i];
        }
        for (int i = 0; i < ByteTableC.data.length; i++) {
            tables[count++] = ByteTableC.data[i];
        }
        for (int i = 0; i < ByteTableB.data.length; i++) {
            tables[count++] = ByteTableB.data[i];
        }
        for (int i = 0; i < ByteTableA.data.length; i++) {
            tables[count++] = ByteTableA.data[i];
        }
        for (int i = 0; i < ByteTableSpare.data.length; i++) {
            tables[count++] = ByteTableSpare.data[i];
        }
        for (int i = 0; i < ByteTableZ.data.length; i++) {
            tables[count++] = ByteTableZ.data[i];
        }
        for (int i = 0; i < ByteTableY.data.length; i++) {
            tables[count++] = ByteTableY.data[i];
        }
        for (int i = 0; i < ByteTableX.data.length; i++) {
            tables[count++] = ByteTableX.data[i];
        }
        for (int i = 0; i < ByteTableW.data.length; i++) {
            tables[count++] = ByteTableW.data[i];
        }
        for (int i = 0; i < ByteTableV.data.length; i++) {
            tables[count++] = ByteTableV.data[i];
        }
        for (int i = 0; i < ByteTableT.data.length; i++) {
            tables[count++] = ByteTableT.data[i];
        }
        for (int i = 0; i < ByteTableS.data.length; i++) {
            tables[count++] = ByteTableS.data[i];
        }
        for (int i = 0; i < ByteTableR.data.length; i++) {
            tables[count++] = ByteTableR.data[i];
        }
        for (int i = 0; i < ByteTableP.data.length; i++) {
            tables[count++] = ByteTableP.data[i];
        }
        for (int i = 0; i < ByteTableO.data.length; i++) {
            tables[count++] = ByteTableO.data[i];
        }
        for (int i = 0; i < ByteTableN.data.length; i++) {
            tables[count++] = ByteTableN.data[i];
        }
        for (int i = 0; i < GlyphOutlineTable3.outlines.length; i++) {
            tables[count++] = GlyphOutlineTable3.outlines[i];
        }

        // Final block: after it, count equals tables.length and every slot has been filled.
        for (int i = 0; i < StrokeFontData.strokeData.length; i++) {
            tables[count++] = StrokeFontData.strokeData[i];
        }
       
    }
}
