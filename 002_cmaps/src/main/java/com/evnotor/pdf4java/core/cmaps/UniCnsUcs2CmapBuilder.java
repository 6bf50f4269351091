/*
 * Builds the horizontal UniCNS-UCS2-H system cmap: it declares two 2-byte codespaces, turns four
 * packed row tables into ranges, then appends four value arrays to the cmap's table in a fixed
 * order. Each call returns a new PDFSystemCmap.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmapCodespace;
import com.evnotor.pdf4java.core.encodings.PDFCmapRange;
import com.evnotor.pdf4java.core.encodings.PDFCmapRangeType;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;

class UniCnsUcs2CmapBuilder {

	static PDFSystemCmap createUniCnsUcs2HCmap() {
		PDFSystemCmap cmap = new PDFSystemCmap();

		cmap.setName("UniCNS-UCS2-H");
		cmap.setHorizontal(true);

		// Two-byte codes from 0 to 0xFFFF, with 0xD800 to 0xDFFF left out.
		cmap.getCodespaces().add(new PDFCmapCodespace(2, 0, 0xD7FF));
		cmap.getCodespaces().add(new PDFCmapCodespace(2, 0xE000, 0xFFFF));

		// The second column packs a 16-bit value above the range type, which sits in the low two bits.
		for (int[] range : UniCnsUcs2HRows1.ranges) {
			// A second column of 0x48D1 (0x1234 shifted left by 2, plus 1) gives the value 0x1234
			// and range type 1; the & 0xFFFF drops anything packed above the 16-bit value.
			cmap.getRanges().add(new PDFCmapRange(range[0],
					(range[1] >> 2) & 0xFFFF, PDFCmapRangeType.fromValue(range[1] & 3), range[2]));
		}

		for (int[] range : UniCnsUcs2HRows2.ranges) {
			cmap.getRanges().add(new PDFCmapRange(range[0],
					(range[1] >> 2) & 0xFFFF, PDFCmapRangeType.fromValue(range[1] & 3), range[2]));
		}

		for (int[] entry : UniCnsUcs2HRows3.entries) {
			cmap.getRanges().add(new PDFCmapRange(entry[0],
					(entry[1] >> 2) & 0xFFFF, PDFCmapRangeType.fromValue(entry[1] & 3), entry[2]));
		}

		for (int[] range : UniCnsUcs2HRows4.codeRanges) {

			cmap.getRanges().add(new PDFCmapRange(range[0],
					(range[1] >> 2) & 0xFFFF, PDFCmapRangeType.fromValue(range[1] & 3), range[2]));

		}

		// The four arrays are appended one after another, so the table holds their entries in this
		// order.
		for (int i = 0; i < UniCnsUcs2HCids1.cidValues.length; i++) {
			cmap.getTable().add(UniCnsUcs2HCids1.cidValues[i]);
		}

		for (int i = 0; i < UniCnsUcs2HCids2.codes.length; i++) {
			cmap.getTable().add(UniCnsUcs2HCids2.codes[i]);
		}

		for (int i = 0; i < UniCnsUcs2HCids3.cidValues.length; i++) {
			cmap.getTable().add(UniCnsUcs2HCids3.cidValues[i]);
		}

		for (int i = 0; i < UniCnsUcs2HCids4.values.length; i++) {
			cmap.getTable().add(UniCnsUcs2HCids4.values[i]);
		}

		return cmap;
	}

}
