/*
 * Builds one flat array of byte rows by appending every row of twenty-four source table arrays in
 * a fixed order. The field initializer sizes the array as the sum of the source lengths, and the
 * static block then fills it using one running index shared by all the loops. Rows are stored by
 * reference, so each slot points at the same byte array as its source entry.
 */
package com.evnotor.pdf4java.render.tables;

public class MergedTables {

    /** Byte tables concatenated, in order, from every table chunk class. */
    public static byte[][] tables = new byte[
            TableChunkP.data.length +
            TableChunkN.data.length +
            GlyphOutlines.glyphPaths.length +
            GlyphPathTable.encodedRows.length +
            GlyphOutlineData.outlines.length +
            TableChunkE.data.length +
            TableChunkD.data.length +
            TableChunkC.data.length +
            TableChunkB.data.length +
            TableChunkT.data.length +
            TableChunkS.data.length +
            TableChunkR.data.length +
            TableChunkQ.data.length +
            TableChunkO.data.length +
            TableChunkM.data.length +
            ByteTables2.byteTable.length +

            RenderTables.byteTables.length +
            ByteTables.tables.length +
            LookupTables.tables.length +
            TableChunkUnderscore.data.length +
            TableChunkZ.data.length +
            TableChunkX.data.length +
            TableChunkW.data.length +
            TableChunkV.data.length
            ][];

    static {
        // i is the next free slot and is never reset, so each row's position equals the total
        // length of all sources copied before it plus its index within its own source.
        int i = 0;
        // This runs after the field initializer, because static initializers execute in textual
        // order, so the array already has its full size here.
        for (int j = 0; j < TableChunkP.data.length; j++) {
            tables[i++] = TableChunkP.data[j];
        }
        for (int j = 0; j < TableChunkN.data.length; j++) {
            tables[i++] = TableChunkN.data[j];
        }
        // Worked example: if TableChunkP.data has 3 rows and TableChunkN.data has 2, TableChunkN
        // rows land at 3 and 4, and this source starts at slot 5.
        for (int j = 0; j < GlyphOutlines.glyphPaths.length; j++) {
            tables[i++] = GlyphOutlines.glyphPaths[j];
        }
        for (int j = 0; j < GlyphPathTable.encodedRows.length; j++) {
            tables[i++] = GlyphPathTable.encodedRows[j];
        }
        for (int j = 0; j < GlyphOutlineData.outlines.length; j++) {
            tables[i++] = GlyphOutlineData.outlines[j];
        }
        for (int j = 0; j < TableChunkE.data.length; j++) {
            tables[i++] = TableChunkE.data[j];
        }
        for (int j = 0; j < TableChunkD.data.length; j++) {
            tables[i++] = TableChunkD.data[j];
        }
        for (int j = 0; j < TableChunkC.data.length; j++) {
            tables[i++] = TableChunkC.data[j];
        }
        for (int j = 0; j < TableChunkB.data.length; j++) {
            tables[i++] = TableChunkB.data[j];
        }
        for (int j = 0; j < TableChunkT.data.length; j++) {
            tables[i++] = TableChunkT.data[j];
        }
        for (int j = 0; j < TableChunkS.data.length; j++) {
            tables[i++] = TableChunkS.data[j];
        }
        for (int j = 0; j < TableChunkR.data.length; j++) {
            tables[i++] = TableChunkR.data[j];
        }
        for (int j = 0; j < TableChunkQ.data.length; j++) {
            tables[i++] = TableChunkQ.data[j];
        }
        for (int j = 0; j < TableChunkO.data.length; j++) {
            tables[i++] = TableChunkO.data[j];
        }
        for (int j = 0; j < TableChunkM.data.length; j++) {
            tables[i++] = TableChunkM.data[j];
        }
        // The sources in the loops must match the sources in the size sum. An extra loop overruns
        // the array and fails class initialization, while a missing loop leaves trailing slots
        // null.
        for (int j = 0; j < ByteTables2.byteTable.length; j++) {
            tables[i++] = ByteTables2.byteTable[j];
        }

        for (int j = 0; j < RenderTables.byteTables.length; j++) {
            tables[i++] = RenderTables.byteTables[j];
        }
        for (int j = 0; j < ByteTables.tables.length; j++) {
            tables[i++] = ByteTables.tables[j];
        }
        for (int j = 0; j < LookupTables.tables.length; j++) {
            tables[i++] = LookupTables.tables[j];
        }
        for (int j = 0; j < TableChunkUnderscore.data.length; j++) {
            tables[i++] = TableChunkUnderscore.data[j];
        }
        for (int j = 0; j < TableChunkZ.data.length; j++) {
            tables[i++] = TableChunkZ.data[j];
        }
        for (int j = 0; j < TableChunkX.data.length; j++) {
            tables[i++] = TableChunkX.data[j];
        }
        for (int j = 0; j < TableChunkW.data.length; j++) {
            tables[i++] = TableChunkW.data[j];
        }
        // After this last loop, i equals tables.length when the two lists agree.
        for (int j = 0; j < TableChunkV.data.length; j++) {
            tables[i++] = TableChunkV.data[j];
        }
    }
}
