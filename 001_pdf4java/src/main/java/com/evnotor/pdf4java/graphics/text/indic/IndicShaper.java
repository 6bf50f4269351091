/*
 * Performs the initial reordering of Indic text. reorder first reclassifies base-position glyphs
 * against the font's below, post and pre-base form lookups. It then inserts dotted circles and
 * walks the buffer syllable by syllable. For the syllable types it handles, it finds the base
 * consonant, gives each glyph a position, sorts by position, merges clusters and ORs in feature
 * masks. The IndicPlan, read from the ShapePlan's shaper data, drives all of this, so the plan
 * must carry one. Each glyph's syllable byte is borrowed as scratch storage for its pre-sort index
 * and is restored before masks are set.
 */
package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphBuffer;
import com.evnotor.pdf4java.graphics.text.layout.shaping.GlyphInfo;
import com.evnotor.pdf4java.graphics.text.layout.shaping.Script;
import com.evnotor.pdf4java.graphics.text.layout.shaping.ShapingUtils;
import com.evnotor.pdf4java.graphics.text.layout.shaping.engine.ComplexShaper;
import com.evnotor.pdf4java.graphics.text.layout.shaping.engine.ShapePlan;
import com.evnotor.pdf4java.graphics.text.layout.shaping.engine.complex.SyllabicShaping;

/**
 * Initial reordering of Indic syllables and assignment of their feature masks.
 */
class IndicShaper implements ComplexShaper {

	/**
	 * Returns true only when insertDottedCircles reports that it inserted glyphs; the per-syllable
	 * work does not affect the result.
	 */
	@Override
	public boolean reorder(ShapePlan substitution, OtfFont ttf, GlyphBuffer glyphs) {
		boolean featureProcessed = false;
		substituteRephs(substitution, ttf, glyphs);
		if (SyllabicShaping.insertDottedCircles(ttf, glyphs, 4, 11, 14, 14)) {
			featureProcessed = true;
		}
		int len = glyphs.getLength();
		int syllStartIndex = 0;
		// The length guard keeps nextSyllable from being called on an empty buffer. Each pass
		// handles [start, end) and then advances, so every syllable is visited once.
		int syllEndIndex = (len != 0) ? glyphs.nextSyllable(0) : 0;
		while (syllStartIndex < len) {
			applyCategory(substitution, ttf, glyphs, syllStartIndex, syllEndIndex);
			syllStartIndex = syllEndIndex;
			syllEndIndex = glyphs.nextSyllable(syllEndIndex);
		}
		return featureProcessed;
	}

	/**
	 * Runs only when the plan yields a positive virama glyph for this font. Only glyphs currently
	 * at position 4 are reclassified; all other positions are left as they are.
	 */
	private void substituteRephs(ShapePlan substitution, OtfFont ttf, GlyphBuffer glyphs) {
		IndicPlan scriptInfo = (IndicPlan) substitution.getShaperData();
		int glyph = scriptInfo.getViramaGlyph(ttf);
		if (glyph > 0) {
			int len = glyphs.getLength();
			GlyphInfo[] glyphInfos = glyphs.getInfos();
			for (int i = 0; i < len; i++) {
				if (glyphInfos[i].getPosition() == 4) {
					int currentGlyph = glyphInfos[i].getGlyph();
					glyphInfos[i].setPosition((byte)classifyGlyph(scriptInfo, currentGlyph, glyph, ttf));
				}
			}
		}
	}

	// Derives the position of a base consonant from the forms the font offers for it together with the virama.
	private int classifyGlyph(IndicPlan scriptInfo, int currentGlyph, int rephGlyph, OtfFont ttf) {
		// The probe is virama, consonant, virama, so offsets 0 and 1 with length 2 test
		// virama+consonant and consonant+virama. blwf and vatu are checked before pstf and pref,
		// so a consonant the font can render both below and post-base gets 8, not 11. With no
		// match it stays 4.
		int[] glyphs = { rephGlyph, currentGlyph, rephGlyph };
		if (scriptInfo.getBlwfLookup().wouldSubstitute(glyphs, 0, 2, ttf)) {
			return 8;
		}
		if (scriptInfo.getBlwfLookup().wouldSubstitute(glyphs, 1, 2, ttf)) {
			return 8;
		}
		if (scriptInfo.getVatuLookup().wouldSubstitute(glyphs, 0, 2, ttf)) {
			return 8;
		}
		if (scriptInfo.getVatuLookup().wouldSubstitute(glyphs, 1, 2, ttf)) {
			return 8;
		}
		if (scriptInfo.getPstfLookup().wouldSubstitute(glyphs, 0, 2, ttf) || scriptInfo.getPstfLookup().wouldSubstitute(glyphs, 1, 2, ttf)) {
			return 11;
		}
		if (scriptInfo.getPrefLookup().wouldSubstitute(glyphs, 0, 2, ttf) || scriptInfo.getPrefLookup().wouldSubstitute(glyphs, 1, 2, ttf)) {
			return 11;
		}
		return 4;
	}

	// Dispatches on the syllable type kept in the low four bits of the syllable byte.
	private void applyCategory(ShapePlan substitution, OtfFont ttf, GlyphBuffer glyphs, int start, int end) {
		// Types 0 and 1 are always reordered and types 2 and 4 conditionally; every other type is
		// left unchanged.
		int gc = glyphs.getInfos()[start].getSyllable() & 0xf;
		switch (gc) {
		case 0:
		case 1:
			reorderSyllable(substitution, ttf, glyphs, start, end);
			break;
		case 2:
		case 4:
			applyConditional(substitution, ttf, glyphs, start, end);
			break;
		}
	}

	private void applyConditional(ShapePlan substitution, OtfFont ttf, GlyphBuffer glyphs, int start, int end) {
		IndicPlan scriptInfo = (IndicPlan) substitution.getShaperData();
		// In Uniscribe-compatible mode, a syllable whose last glyph has category 11 is skipped
		// entirely.
		if (scriptInfo.isUniscribeBugCompatible()) {
			GlyphInfo lastKHinfo = glyphs.getInfos()[end - 1];
			if (lastKHinfo.getCategory() == 11) {
				return;
			}
		}
		reorderSyllable(substitution, ttf, glyphs, start, end);
	}

	static void reorderSyllable(ShapePlan substitution, OtfFont ttf, GlyphBuffer glyphs, int start, int end) {
		IndicPlan scriptInfo = (IndicPlan) substitution.getShaperData();
		GlyphInfo[] glyphInfos = glyphs.getInfos();
		// For a Kannada syllable starting with categories 15, 4, 6, the second and third glyphs
		// are merged into one cluster and swapped, so [15,4,6,...] becomes [15,6,4,...].
		if (glyphs.getProperties().getScript() == Script.KANNADA) {
			if (start + 3 <= end) {
				if (IndicGlyphs.isOneOf(glyphInfos[start], ShapingUtils.flag(15))) {
					if (IndicGlyphs.isOneOf(glyphInfos[start + 1], ShapingUtils.flag(4))) {
						if (IndicGlyphs.isOneOf(glyphInfos[start + 2], ShapingUtils.flag(6))) {
							glyphs.mergeClusters(start + 1, start + 3);
							GlyphInfo tmp = glyphInfos[start + 1];
							glyphInfos[start + 1] = glyphInfos[start + 2];
							glyphInfos[start + 2] = tmp;
						}
					}
				}
			}
		}
		int firstConsonant = end;
		boolean hasReph = false;

		int limit = start;
		// Reph detection needs a nonzero rphf mask and at least three glyphs. IMPLICIT mode also
		// requires the third glyph not to be a joiner, and EXPLICIT mode requires it to have
		// category 6.
		if (scriptInfo.getMaskArray()[2] != 0 && start + 3 <= end && ((scriptInfo.getScriptInfo().getRephMode() == RephMode.IMPLICIT
				&& !IndicGlyphs.isJoiner(glyphInfos[start + 2]))
				|| (scriptInfo.getScriptInfo().getRephMode() == RephMode.EXPLICIT && glyphInfos[start + 2].getCategory() == 6))) {
			// The third slot stays 0 unless the mode is EXPLICIT, the only mode that also tests
			// the three-glyph sequence.
			int[] glyphs1 = { glyphInfos[start].getGlyph(), glyphInfos[start + 1].getGlyph(), 0 };
			if (scriptInfo.getScriptInfo().getRephMode() == RephMode.EXPLICIT) {
				glyphs1[2] = glyphInfos[start + 2].getGlyph();
			}
			if (scriptInfo.getRphfLookup().wouldSubstitute(glyphs1, 0, 2, ttf) || (scriptInfo.getScriptInfo().getRephMode() == RephMode.EXPLICIT && scriptInfo.getRphfLookup()
					.wouldSubstitute(glyphs1, 0, 3, ttf))) {
				// E.g. ra + halant
				limit += 2;
				// limit moves past the reph glyphs and any joiners after them, so the backward
				// base search below can never pick them.
				while (limit < end && IndicGlyphs.isJoiner(glyphInfos[limit])) {
					limit++;
				}
				firstConsonant = start;
				hasReph = true;
			}
		} else if (scriptInfo.getScriptInfo().getRephMode() == RephMode.LOG_REPH_A && glyphInfos[start]
				.getCategory() == 14) {
			// In LOG_REPH_A mode a single leading category-14 glyph forms the reph.
			limit++;
			while (limit < end && IndicGlyphs.isJoiner(glyphInfos[limit])) {
				limit++;
			}
			firstConsonant = start;
			hasReph = true;
		}
		// Search the base consonant backwards from the end of the syllable
		boolean belowBaseFound = false;
		// Scanning back from the last glyph, a below-base consonant (8), or a post-base one (11)
		// before any below-base is seen, is recorded and passed over. The first other consonant
		// becomes the base. Example: [C4, C8, C11] gives index 2 at 11, then index 1 at 8, then
		// index 0 as base. A category-6 glyph right after a category-4 ends the search.
		int index = end;
		do {
			index--;
			if (IndicGlyphs.isConsonant(glyphInfos[index])) {
				if (glyphInfos[index].getPosition() == 8 || (glyphInfos[index].getPosition() == 11 && !belowBaseFound)) {
					firstConsonant = index;
					if (glyphInfos[index].getPosition() == 8) {
						belowBaseFound = true;
					}
				} else { // Save base
					firstConsonant = index;
					break;
				}
			} else if (start < index && glyphInfos[index].getCategory() == 6 && glyphInfos[index - 1].getCategory() == 4) {
				break;
			}
		} while (index > limit);
		// A reph whose span is at most two glyphs is cancelled when the base search settled on the
		// syllable's first glyph, since that glyph is then the base.
		if (hasReph && (firstConsonant == start) && (limit - firstConsonant <= 2)) {
			hasReph = false;
		}
		// Glyphs before the base are clamped to at most position 3. The base gets 4 only if one
		// was found, and the reph is marked 1 afterwards so the clamp does not override it.
		for (int i = start; i < firstConsonant; i++) {
			glyphInfos[i].setPosition((byte)Math.min(3, glyphInfos[i].getPosition()));
		}
		if (firstConsonant < end) {
			glyphInfos[firstConsonant].setPosition((byte)4);
		}
		if (hasReph) {
			glyphInfos[start].setPosition((byte)1);
		}
		if (scriptInfo.isOldSpec()) {
			// Move the first category-4 glyph after the base to the end of the syllable
			boolean seenBelow = glyphs.getProperties().getScript() == Script.KANNADA;
			// The backward search for a target slot stops at a consonant, and in Kannada also at
			// another category-4 glyph. The move happens only when the slot lies after i and is
			// not category 4; the glyphs between shift left by one. Only the first category-4
			// glyph after the base is considered.
			for (int i = firstConsonant + 1; i < end; i++) {
				if (glyphInfos[i].getCategory() == 4) {
					int j;
					for (j = end - 1; j > i && !IndicGlyphs.isConsonant(glyphInfos[j])
							&& (!seenBelow || glyphInfos[j].getCategory() != 4); j--) {
					}
					if (glyphInfos[j].getCategory() != 4 && j > i) {
						GlyphInfo tmp = glyphInfos[i];
						for (int k = 0; k < j - i; k++) {
							glyphInfos[i + k] = glyphInfos[i + k + 1];
						}
						glyphInfos[j] = tmp;
					}
					break;
				}
			}
		}
		// Attach the remaining glyphs to the position of the glyph before them
		byte newPos = 0;
		// Glyphs in categories 3, 4, 5, 6, 12 and 16 take newPos, which is the position of the
		// last other glyph not at 13 and starts at 0. A category-4 glyph landing at 2 instead
		// takes the nearest earlier position that is not 2. A category-13 glyph after a category-8
		// glyph hands its own position to that glyph.
		for (int i = start; i < end; i++) {
			int mask = ShapingUtils.flag(6) | ShapingUtils.flag(5) | ShapingUtils.flag(3) | ShapingUtils.flag(12) | ShapingUtils.flag(16) | ShapingUtils.flag(4);
			if ((ShapingUtils.flagUnsafe(glyphInfos[i].getCategory()) & mask) != 0) {
				glyphInfos[i].setPosition(newPos);
				if (glyphInfos[i].getCategory() == 4 && glyphInfos[i].getPosition() == 2) {
					for (int j = i; j > start; j--) {
						if (glyphInfos[j - 1].getPosition() != 2) {
							glyphInfos[i].setPosition(glyphInfos[j - 1].getPosition());
							break;
						}
					}
				}
			} else {
				if (glyphInfos[i].getPosition() != 13) {
					if (glyphInfos[i].getCategory() == 13 && i > start
							&& glyphInfos[i - 1].getCategory() == 8) {
						glyphInfos[i - 1].setPosition(glyphInfos[i].getPosition());
					}
					newPos = glyphInfos[i].getPosition();
				}
			}
		}
		int lastMainConsonant = firstConsonant;
		// Glyphs between consecutive consonants after the base take the later consonant's position
		// unless they sit at 13 or beyond. A category-7 or 13 glyph also restarts the run, so
		// glyphs before it are not pulled forward.
		for (int i = firstConsonant + 1; i < end; i++) {
			if (IndicGlyphs.isConsonant(glyphInfos[i])) {
				for (int j = lastMainConsonant + 1; j < i; j++) {
					if (glyphInfos[j].getPosition() < 13) {
						glyphInfos[j].setPosition(glyphInfos[i].getPosition());
					}
				}
				lastMainConsonant = i;
			} else {
				if ((ShapingUtils.flagUnsafe(glyphInfos[i].getCategory()) & 
							(ShapingUtils.flag(7) | ShapingUtils.flag(13))) != 0) {
					lastMainConsonant = i;
				}
			}
		}
		// The syllable byte temporarily holds each glyph's original index while sorting
		byte firstCharPos = glyphInfos[start].getSyllable();
		for (int i = start; i < end; i++) {
			glyphInfos[i].setSyllable((byte)(i - start));
		}
		ShapingUtils.sort(glyphInfos, start, end - start, new IndicGlyphs.PositionComparator());
		int left = end;
		int right = end;
		int basePos = end;

		// basePos is the first glyph at position 4 after sorting, or end if there is none. left
		// and right record the first and last pre-base glyphs at position 2.
		for (int i = start; i < end; i++) {
			if (glyphInfos[i].getPosition() == 4) {
				basePos = i;
				break;
			}
			if (glyphInfos[i].getPosition() == 2) {
				if (left == end) {
					left = i;
				}
				right = i;
			}
		}

		// This step runs only with two or more such glyphs. Example: [a, b7, c] reverses to [c,
		// b7, a]; b7 closes a run, so [c, b7] flips back, giving [b7, c, a].
		if (left < right) {
			glyphs.mergeOutClusters(left, right + 1);
			reverseRange(glyphInfos, left, right + 1);
			int offset = left;
			// The pre-base span is merged and reversed, then each run ending in a category-7 or
			// category-13 glyph is reversed back.
			for (int i = offset; i <= right; i++) {
				if ((ShapingUtils.flagUnsafe(glyphInfos[i].getCategory()) & 
							(ShapingUtils.flag(7) | ShapingUtils.flag(13))) != 0) {
					reverseRange(glyphInfos, offset, i + 1);
					offset = i + 1;
				}
			}
		}
		// In old-spec mode or for long syllables, everything from the base to the end is merged
		// into one cluster. Otherwise each permutation cycle is followed through the stored
		// indices and marked -1 once visited, and only its span from basePos onward is merged. If
		// positions i and i+1 swapped, [i, i+2) is merged; an unmoved glyph merges only itself.
		boolean mergeMovedGlyphs = !scriptInfo.isOldSpec() && (end - start) <= 127;
		if (!mergeMovedGlyphs) {
			glyphs.mergeClusters(basePos, end);
		} else {
			// Merge only the clusters spanned by glyphs that moved
			for (int i = basePos; i < end; i++) {
				if (glyphInfos[i].getSyllable() != -1) {
					int j = i;
					int k = i;
					int m = start + glyphInfos[i].getSyllable();
					while (m != i) {
						j = Math.min(j, m);
						k = Math.max(k, m);
						int l = start + glyphInfos[m].getSyllable();
						glyphInfos[m].setSyllable((byte)-1);
						m = l;
					}
					j = Math.max(basePos, j);
					glyphs.mergeClusters(j, k + 1);
				}
			}
		}
		for (int i = start; i < end; i++) {
			glyphInfos[i].setSyllable(firstCharPos);
		}
		// Only the leading run of position-1 (reph) glyphs gets the rphf mask.
		for (int i = start; i < end; i++) {
			if (glyphInfos[i].getPosition() == 1) {
				glyphInfos[i].setMask(glyphInfos[i].getMask() | scriptInfo.getMaskArray()[2]);
			} else {
				break;
			}
		}
		// Pre-base glyphs always get mask 7; in the new spec, PRE_AND_POST scripts add mask 5.
		// Post-base glyphs get masks 5, 6 and 8.
		int mask = scriptInfo.getMaskArray()[7];
		if (!scriptInfo.isOldSpec() && scriptInfo.getScriptInfo().getPresentationMode() == PresentationMode.PRE_AND_POST) {
			mask |= scriptInfo.getMaskArray()[5];
		}
		for (int i = start; i < basePos; i++) {
			glyphInfos[i].setMask(glyphInfos[i].getMask() | mask);
		}
		mask = 0;
		if (basePos < end) {
			glyphInfos[basePos].setMask(glyphInfos[basePos].getMask() | mask);
		}
		mask = scriptInfo.getMaskArray()[5] | scriptInfo.getMaskArray()[6] | scriptInfo.getMaskArray()[8];
		for (int i = basePos + 1; i < end; i++) {
			glyphInfos[i].setMask(glyphInfos[i].getMask() | mask);
		}
		if (scriptInfo.isOldSpec() && glyphs.getProperties().getScript() == Script.DEVANAGARI) {
			// In old-spec Devanagari, a category-15 and category-4 pair before the base gets mask
			// 5 on both glyphs, unless a category-6 glyph follows the pair.
			for (int i = start; i + 1 < basePos; i++) {
				if (glyphInfos[i].getCategory() == 15 && glyphInfos[i + 1].getCategory() == 4) {
					if (i + 2 == basePos || glyphInfos[i + 2].getCategory() != 6) {
						// Not a half Ra
						glyphInfos[i].setMask(glyphInfos[i].getMask() | scriptInfo.getMaskArray()[5]);
						glyphInfos[i + 1].setMask(glyphInfos[i + 1].getMask() | scriptInfo.getMaskArray()[5]);
					}
				}
			}
		}
		int halfPresFlagsLength = 2;
		// Runs when mask 4 is set and at least two glyphs follow the base. The first post-base
		// pair the pref lookup would substitute gets mask 4 on both glyphs, because the inner loop
		// advances i, and the scan then stops.
		if (scriptInfo.getMaskArray()[4] != 0 && basePos + halfPresFlagsLength < end) {
			for (int i = basePos + 1; i + halfPresFlagsLength - 1 < end; i++) {
				int[] glyphs1 = { 0, 0 };
				for (int j = 0; j < halfPresFlagsLength; j++) {
					glyphs1[j] = glyphInfos[i + j].getGlyph();
				}
				if (scriptInfo.getPrefLookup().wouldSubstitute(glyphs1, 0, halfPresFlagsLength, ttf)) {
					for (int j = 0; j < halfPresFlagsLength; j++) {
						glyphInfos[i].setMask(glyphInfos[i].getMask() | scriptInfo.getMaskArray()[4]);
						i++;
					}
					break;
				}
			}
		}
		// A category-5 joiner clears the half-form mask back to the preceding consonant
		for (int i = start + 1; i < end; i++) {
			// The do-while clears the mask on each glyph from the one before the joiner back to
			// and including the previous consonant. Joiners of other categories walk the same span
			// but change nothing.
			if (IndicGlyphs.isJoiner(glyphInfos[i])) {
				boolean ok = glyphInfos[i].getCategory() == 5;
				int j = i;
				do {
					j--;
					if (ok) {
						glyphInfos[j].setMask(glyphInfos[j].getMask() & ~scriptInfo.getMaskArray()[7]);
					}
				} while (j > start && !IndicGlyphs.isConsonant(glyphInfos[j]));
			}
		}
	}

	/**
	 * Reverses [from, to) in place; empty and one-element ranges stay as they are.
	 */
	private static void reverseRange(GlyphInfo[] infos, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			GlyphInfo tmp = infos[i];
			infos[i] = infos[j];
			infos[j] = tmp;
		}
	}

}
