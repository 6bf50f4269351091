/*
 * Builds the horizontal system CMap named UniKS-UTF16-H. It uses the same three UTF-16 codespaces,
 * with four-byte surrogate pairs between two-byte blocks. Four row arrays are appended in order to
 * the range list, and the single UniKsUtf16HCids array fills the CID table.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapCodespace;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

class UniKsUtf16HCmapBuilder {
    static PDFSystemCmap buildCmap() {
        PDFSystemCmap uniKsUtf16HCmap = new PDFSystemCmap();

        uniKsUtf16HCmap.setName("UniKS-UTF16-H");
        uniKsUtf16HCmap.setHorizontal(true);

        // CODESPACE RANGES
        uniKsUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(2,0x0000,0xD7FF));
        // The first argument is the code length in bytes. Surrogate pairs take four bytes.
        uniKsUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(4,0xD800DC00,0xDBFFDFFF));
        uniKsUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(2,0xE000,0xFFFF));

        // FILL CODE TO CID TABLE
        for(int[] range : UniKsUtf16HRows1.ranges) {
            // range[1] is unpacked by shifting right two bits and masking to 16 bits for the
            // value, and the low two bits become the range type. For example, 0x15 gives value 5
            // and type 1.
            uniKsUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : UniKsUtf16HRows2.entries) {
            // Rows from each later array go after the earlier ones, so the loop order fixes where
            // they sit in the list.
            uniKsUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }


        // FILL CODE TO CID TABLE
        for(int[] range : UniKsUtf16HRows3.entries) {
            uniKsUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : UniKsUtf16HRows4.mappings) {
            uniKsUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }


        // FILL CID TABLE
        for(int i=0; i<UniKsUtf16HCids.cids.length; i++) {
            // Only one CID array feeds this table, so each entry's position equals its index in
            // UniKsUtf16HCids.cids.
            uniKsUtf16HCmap.getTable().add(UniKsUtf16HCids.cids[i]);
        }

        // Every call builds a new object.
        return uniKsUtf16HCmap;
    }
}
