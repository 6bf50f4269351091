/*
 * Builds the horizontal system CMap named UniJIS-UTF16-H. It has three codespaces: two-byte codes
 * on either side of the surrogate block, and four-byte surrogate pairs. The ranges come from four
 * row arrays (UniJisUtf16HRows1 to 4), and the CID table comes from four CID arrays. Each array is
 * appended whole, in numbered order, to one shared list, and each call returns a new object.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapCodespace;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

class UniJisUtf16HCmapBuilder {
    static PDFSystemCmap buildCmap() {
        PDFSystemCmap uniJisUtf16HCmap = new PDFSystemCmap();

        uniJisUtf16HCmap.setName("UniJIS-UTF16-H");
        uniJisUtf16HCmap.setHorizontal(true);

        // CODESPACE RANGES
        uniJisUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(2,0x0000,0xD7FF));
        // Both four-byte bounds are above Integer.MAX_VALUE, so Java stores them as negative ints.
        // They still keep their order, since both have the same sign.
        uniJisUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(4,0xD800DC00,0xDBFFDFFF));
        uniJisUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(2,0xE000,0xFFFF));

        // FILL CODE TO CID TABLE
        for(int[] range : UniJisUtf16HRows1.entries) {
            // The low two bits of range[1] select the PDFCmapRangeType, and the next 16 bits give
            // the value. For example, 0x15 gives value 5 and type 1.
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : UniJisUtf16HRows2.entries) {
            // These rows are appended after the Rows1 entries in the same range list, so the loop
            // order sets their positions.
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : UniJisUtf16HRows3.entries) {
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : UniJisUtf16HRows4.rangeTable) {
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CID TABLE
        for(int i=0; i<UniJisUtf16HCids1.codes.length; i++) {
            // The four CID arrays are joined into one table. An entry's position there is its
            // index plus the lengths of all the arrays added before it, so swapping these loops
            // moves every later entry.
            uniJisUtf16HCmap.getTable().add(UniJisUtf16HCids1.codes[i]);
        }

        // FILL CID TABLE
        for(int i=0; i<UniJisUtf16HCids2.cidTable.length; i++) {
            uniJisUtf16HCmap.getTable().add(UniJisUtf16HCids2.cidTable[i]);
        }

        // FILL CID TABLE
        for(int i=0; i<UniJisUtf16HCids3.cidTable.length; i++) {
            uniJisUtf16HCmap.getTable().add(UniJisUtf16HCids3.cidTable[i]);
        }

        // FILL CID TABLE
        for(int i=0; i<UniJisUtf16HCids4.codes.length; i++) {
            uniJisUtf16HCmap.getTable().add(UniJisUtf16HCids4.codes[i]);
        }

        // The ranges and table are filled on every call, and nothing here caches the result.
        return uniJisUtf16HCmap;
    }

}
