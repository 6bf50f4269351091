/*
 * Builds the UniKS-UCS2-H system cmap as a horizontal map with two 2-byte codespaces. Its ranges
 * are unpacked from four row tables in a fixed order, and its lookup table is filled from
 * UniKsUcs2HCids.codeValues.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapCodespace;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

class UniKsUcs2HCmapBuilder {
    static PDFSystemCmap build() {
        PDFSystemCmap output = new PDFSystemCmap();
        output.setName("UniKS-UCS2-H");
        output.setHorizontal(true);
        // The two codespaces leave out 0xD800 to 0xDFFF, the UTF-16 surrogate block, so codes in
        // that block fall in neither codespace.
        output.getCodespaces().add(new PDFCmapCodespace(2, 0, 0xd7ff));
        output.getCodespaces().add(new PDFCmapCodespace(2, 0xe000, 0xffff));
        // Each row: start code, a packed column (bits 2-17 value, bits 0-1 range type), and the mapped value.
        for (int[] tab : UniKsUcs2HRows1.mappings) {
            // For example, a packed column of 0x1D gives (0x1D >> 2) & 0xffff = 7 as its value and
            // 0x1D & 0x3 = 1 as its range type code.
            output.getRanges().add(new PDFCmapRange(tab[0], (tab[1] >> 2) & 0xffff, PDFCmapRangeType.fromValue(tab[1] & 0x3), tab[2]));
        }
        for (int[] tab : UniKsUcs2HRows2.entries) {
            output.getRanges().add(new PDFCmapRange(tab[0], (tab[1] >> 2) & 0xffff, PDFCmapRangeType.fromValue(tab[1] & 0x3), tab[2]));
        }
        for (int[] tab : UniKsUcs2HRows3.mappings) {
            output.getRanges().add(new PDFCmapRange(tab[0], (tab[1] >> 2) & 0xffff, PDFCmapRangeType.fromValue(tab[1] & 0x3), tab[2]));
        }
        for (int[] tab : UniKsUcs2HRows4.mappings) {
            output.getRanges().add(new PDFCmapRange(tab[0], (tab[1] >> 2) & 0xffff, PDFCmapRangeType.fromValue(tab[1] & 0x3), tab[2]));
        }
        // Values are appended in index order, so the position of each value in the table matches
        // its index in codeValues.
        for (int i = 0; i < UniKsUcs2HCids.codeValues.length; i++) {
            output.getTable().add(UniKsUcs2HCids.codeValues[i]);
        }
        return output;
    }
}
