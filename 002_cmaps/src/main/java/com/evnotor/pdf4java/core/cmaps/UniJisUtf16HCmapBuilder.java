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
        uniJisUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(4,0xD800DC00,0xDBFFDFFF));
        uniJisUtf16HCmap.getCodespaces().add(new PDFCmapCodespace(2,0xE000,0xFFFF));

        // FILL CODE TO CID TABLE
        for(int[] range : UnicodeCidTable.entries) {
            // Ranges from the four arrays are appended in this loop order. As an example of the
            // packing, 373 unpacks to length 93, type 1.
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : CidLookupTable.entries) {
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : CodeToCidTable.entries) {
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CODE TO CID TABLE
        for(int[] range : CMapRangeTable3.rangeTable) {
            uniJisUtf16HCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CID TABLE
        for(int i=0; i<CharacterCodeTable.codes.length; i++) {
            // The four CID arrays are concatenated. Each array's first entry lands right after the
            // last entry of the previous array, so reordering these loops shifts every later
            // position.
            uniJisUtf16HCmap.getTable().add(CharacterCodeTable.codes[i]);
        }

        // FILL CID TABLE
        for(int i=0; i<CidCodeTable3.cidTable.length; i++) {
            uniJisUtf16HCmap.getTable().add(CidCodeTable3.cidTable[i]);
        }

        // FILL CID TABLE
        for(int i=0; i<CidMapTable.cidTable.length; i++) {
            uniJisUtf16HCmap.getTable().add(CidMapTable.cidTable[i]);
        }

        // FILL CID TABLE
        for(int i=0; i<CmapCodeTable.codes.length; i++) {
            uniJisUtf16HCmap.getTable().add(CmapCodeTable.codes[i]);
        }

        return uniJisUtf16HCmap;
    }

}
