/*
 * Builds the horizontal system CMap named 83pv-RKSJ-H. It registers five codespaces, turns each
 * row of Rksj83pvHRows into a PDFCmapRange, then copies Rksj83pvHCids.codePoints into the CID
 * table. Each call returns a new object.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapCodespace;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

class MacRksjCmapBuilder {
    static PDFSystemCmap buildCmap() {
        PDFSystemCmap macRksjCmap = new PDFSystemCmap();

        macRksjCmap.setName("83pv-RKSJ-H");
        macRksjCmap.setHorizontal(true);

        // CODESPACE RANGES
        macRksjCmap.getCodespaces().add(new PDFCmapCodespace(1,0x00,0x80));
        // The codespaces switch between one-byte and two-byte bounds, and the first argument
        // matches the width of each pair of bounds.
        macRksjCmap.getCodespaces().add(new PDFCmapCodespace(2,0x8140,0x9FFC));
        macRksjCmap.getCodespaces().add(new PDFCmapCodespace(1,0xA0,0xDF));
        macRksjCmap.getCodespaces().add(new PDFCmapCodespace(2,0xE040,0xFCFC));
        macRksjCmap.getCodespaces().add(new PDFCmapCodespace(1,0xFD,0xFF));

        // FILL CODE TO CID TABLE
        for(int[] range : Rksj83pvHRows.ranges) {
            // range[1] holds two fields. The low two bits choose the range type, and the bits
            // above them give a 16-bit value. For example, 0x15 gives value 5 and type 1.
            macRksjCmap.getRanges().add(new PDFCmapRange(
                    range[0],
                    (range[1] >> 2) & 0xffff,
                    PDFCmapRangeType.fromValue(range[1] & 3),
                    range[2]
            ));
        }

        // FILL CID TABLE
        for(int i=0; i<Rksj83pvHCids.codePoints.length; i++) {
            // Entries are added in array order, so their positions in the table follow the array.
            macRksjCmap.getTable().add(Rksj83pvHCids.codePoints[i]);
        }

        return macRksjCmap;
    }
}
