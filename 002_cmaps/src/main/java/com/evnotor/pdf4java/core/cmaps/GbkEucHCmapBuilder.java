/*
 * Assembles the GBK-EUC-H CMap: a one-byte and a two-byte codespace, then the rows of the four
 * GbkEucHRows tables turned into ranges, then GbkEucHCids' values as the lookup table. Type-2 rows
 * point into that table by position, so it is appended whole from index 0, as values() laid it
 * out.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapCodespace;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

class GbkEucHCmapBuilder {

	static PDFSystemCmap buildGbkEucCmap() {
		PDFSystemCmap cmap = new PDFSystemCmap();
		cmap.setName("GBK-EUC-H");
		cmap.setHorizontal(true);

		cmap.getCodespaces().add(new PDFCmapCodespace(1, 0, 128));
		// Two-byte codes run from 0x8140 to 0xFEFE.
		cmap.getCodespaces().add(new PDFCmapCodespace(2, 33088, 65278));

		// Column 1 packs a 16-bit value above the 2-bit range type.
		for (int[] row : GbkEucHRows1.ranges) {
			// For example, a column-1 value of 29 gives length 29 >> 2 = 7 and type 29 & 3 = 1.
			cmap.getRanges().add(
					new PDFCmapRange(row[0], row[1] >> 2 & 0xffff,
							PDFCmapRangeType.fromValue(row[1] & 3), row[2]));
		}
		for (int[] row : GbkEucHRows2.ranges) {
			cmap.getRanges().add(
					new PDFCmapRange(row[0], row[1] >> 2 & 0xffff,
							PDFCmapRangeType.fromValue(row[1] & 3), row[2]));
		}
		for (int[] row : GbkEucHRows3.ranges) {
			cmap.getRanges().add(
					new PDFCmapRange(row[0], row[1] >> 2 & 0xffff,
							PDFCmapRangeType.fromValue(row[1] & 3), row[2]));
		}
		for (int[] row : GbkEucHRows4.mappings) {
			cmap.getRanges().add(
					new PDFCmapRange(row[0], row[1] >> 2 & 0xffff,
							PDFCmapRangeType.fromValue(row[1] & 3), row[2]));
		}
		for (int i = 0; i < GbkEucHCids.UCS2_CODES.length; i++) {
			cmap.getTable().add(Integer.valueOf(GbkEucHCids.UCS2_CODES[i]));
		}

		return cmap;
	}
}
