/*
 * Resolves embedding levels and visual order for one paragraph of BidiChar objects, following the
 * rule labels of the Unicode Bidirectional Algorithm. resolveBidi sets a depth ceiling and
 * applyRules runs the passes in a fixed order: paragraph level, explicit levels, removal of
 * formatting codes, level runs, isolating run sequences, weak and neutral rules, implicit levels,
 * separator and whitespace reset, and reordering. Every pass reads and writes state held on the
 * BidiParagraph: the character array, the linked lists of runs and sequences, the modified flag
 * and the step state. Removed characters keep their slot with level -1, so indices stay stable
 * across passes. splitLevelRuns then groups the resolved characters into directional runs, and
 * containsRtl is a quick check on raw code points.
 */
package com.evnotor.pdf4java.graphics.text.bidi;

import com.evnotor.pdf4java.graphics.text.PDFTextDirection;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Every member is static, so all working state lives in the BidiParagraph passed through the calls
 * and in the shared rules table.
 */
public class BidiAlgorithm {
	/**
	 * applyRule picks an entry by the RuleStep's index, so the position of each entry decides
	 * which rule a step runs. The strings give each rule a name, a step label and a description.
	 */
	private static RuleEntry[] rules =
	{
			new RuleEntry(new BidiRules.ResolveCombiningMarks(), "ResolveCombiningMarks",  "W1", "resolving combining marks"),
			new RuleEntry(new BidiRules.ResolveEuropeanNumbers(), "ResolveEuropeanNumbers", "W2", "resolving European numbers"),
			new RuleEntry(new BidiRules.ResolveAL(), "ResolveAL", "W3", "resolving AL"),
			new RuleEntry(new BidiRules.ResolveSeparators(), "ResolveSeparators", "W4", "resolving separators"),
			new RuleEntry(new BidiRules.ResolveTerminators(), "ResolveTerminators", "W5", "resolving terminators"),
			new RuleEntry(new BidiRules.ResolveESCSET(), "ResolveESCSET", "W6", "resolving ES, CS, ET"),
			new RuleEntry(new BidiRules.ResolveEN(), "ResolveEN", "W7", "resolving EN"),
			new RuleEntry(new BidiRules.ResolvePairedBrackets(), "ResolvePairedBrackets", "N0", "resolving paired brackets"),
			new RuleEntry(new BidiRules.ResolveNeutralsByContext(), "ResolveNeutralsByContext", "N1", "resolving neutrals by context"),
			new RuleEntry(new BidiRules.ResolveNeutralsByLevel(), "ResolveNeutralsByLevel", "N2", "resolving neutrals by level"),
			new RuleEntry(new BidiRules.Dummy(), "Dummy", "ZZ", "Err"),
	};

	/**
	 * Scans raw code points without building a paragraph and returns true at the first character
	 * typed RIGHT_TO_LEFT, RIGHT_TO_LEFT_ARABIC or ARABIC_NUMBER; an empty array returns false.
	 */
	public static boolean containsRtl(int[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			// Only the low five bits of the table value select the character type; higher bits are
			// masked off before fromValue.
			BidiCharType type = BidiCharType.fromValue(BidiCharTable
					.lookup(value[i]) & 0x1f);
			// Arabic numbers count as right-to-left here, so text made only of such digits returns
			// true.
			if (type == BidiCharType.ARABIC_NUMBER
					|| type == BidiCharType.RIGHT_TO_LEFT
					|| type == BidiCharType.RIGHT_TO_LEFT_ARABIC)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads code points in array order and ignores the index fields, so the order found by
	 * reorderLine is not applied here; only run order changes, and only for a right-to-left
	 * direction.
	 */
	public static ArrayList<DirectionalRun> splitLevelRuns(BidiParagraph para, PDFTextDirection direction)
	{
		// Compacted buffer: removed characters are skipped, so charIndex counts only kept ones and
		// run.start is an offset into this buffer, not into the paragraph.
		int[] chars = new int[para.getChars().length];
		DirectionalRun run = null;
		ArrayList runs = new ArrayList();
		int charIndex = 0;
		int lastLevel = -1;

		for (int i = 0; i < para.getChars().length; i++)
		{
			// Level -1 marks a character removed as a formatting code; it never appears in any
			// run.
			if (para.getChars()[i].getLevel() == -1) continue;

			// A new run starts whenever the level changes; lastLevel starts at -1 so the first
			// kept character always opens one. Example: levels 0, 0, -1, 1 give runs {start 0,
			// length 2, LTR} and {start 2, length 1, RTL}, because the removed character is passed
			// over.
			if (lastLevel != para.getChars()[i].getLevel())
			{
				run = new DirectionalRun();
				runs.add(run);
				run.start = charIndex;
				run.length = 1;
				// Even levels read left to right, odd levels right to left.
				run.direction = (para.getChars()[i].getLevel() % 2 == 0 ?
						PDFTextDirection.LEFT_TO_RIGHT : PDFTextDirection.RIGHT_TO_LEFT);
				lastLevel = para.getChars()[i].getLevel();
			}
			else
			{
				run.length += 1;
			}
			chars[charIndex] = para.getChars()[i].getCodePoint();
			charIndex++;
		}

		// Each run gets its own copy of its slice of the compacted buffer.
		for (int i = 0; i < runs.size(); i++)
		{
			((DirectionalRun)runs.get(i)).chars = new int[((DirectionalRun)runs.get(i)).length];
			System.arraycopy(chars, ((DirectionalRun)runs.get(i)).start, ((DirectionalRun)runs.get(i)).chars, 0, ((DirectionalRun)runs.get(i)).length);
		}

		// Only the order of the run list is reversed; the characters inside each run keep their
		// order.
		if (direction == PDFTextDirection.RIGHT_TO_LEFT) {
			Collections.reverse(runs);
		}
		return runs;
	}

	/**
	 * The char literal widens to 125, the ceiling that nextOddLevel and nextEvenLevel compare new
	 * levels against.
	 */
	public static int resolveBidi(BidiParagraph para) {
		para.setMaxDepth('}');
		return applyRules(para);
	}

	/**
	 * Each pass returns 1 on success; the first other value stops the chain and -4 is returned,
	 * leaving the paragraph partly resolved. The order is required: runs need the -1 levels set by
	 * removal, sequences need the runs, and the weak and neutral rules need the sequences.
	 */
	public static int applyRules(BidiParagraph para)
	{
		if (determineParagraphLevel(para) != 1)
		{
			return -4;
		}
		if (resolveExplicitIsolates(para) != 1)
		{
			return -4;
		}
		if (removeEmbeddingCodes(para) != 1)
		{
			return -4;
		}
		if (resolveRunSequences(para) != 1)
		{
			return -4;
		}
		if (buildIsolatingRunSequences(para) != 1)
		{
			return -4;
		}
		if (applyWeakRules(para) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.N0) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.N1) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.N2) != 1)
		{
			return -4;
		}
		if (resolveImplicitLevels(para) != 1)
		{
			return -4;
		}
		if (resetWhitespaceLevels(para) != 1)
		{
			return -4;
		}
		if (reorderLine(para) != 1)
		{
			return -4;
		}
		return 1;
	}

	/**
	 * Applies one rule to every isolating run sequence in list order. A rule result of 1 marks the
	 * paragraph modified, -1 stops the loop and makes this method return 0, and any other value
	 * moves on to the next sequence. With no sequences the rule never runs and 1 is returned.
	 */
	private static int applyRule(BidiParagraph para, RuleStep index)
	{
		// One context object is reused; the five fields set in the loop are overwritten for each
		// sequence before the rule sees it.
		RuleContext context = new RuleContext();
		RuleEntry ruleEntry = rules[index.getIndex()];

		para.setModified(0);
		int result = 1;
		for (IsolatingRunSequence runSeq = para.getFirstSequence();
				runSeq != null;
				runSeq = runSeq.getNext())
		{
			context.setChars(runSeq.getChars());
			context.setLength(runSeq.getLength());
			context.setLevel(runSeq.getLevel());
			context.setSos(runSeq.getSos());
			context.setEos(runSeq.getEos());
			result = ruleEntry.getRule().apply(context);
			if (result == 1)
			{
				para.setModified(1);
			}
			else if (result == -1)
			{
				break;
			}
		}
		// The step state is recorded even when a rule stopped with -1.
		switch (index)
		{
			case W1:
				para.setState(BidiState.W1_DONE);
				break;
			case W2:
				para.setState(BidiState.W2_DONE);
				break;
			case W3:
				para.setState(BidiState.W3_DONE);
				break;
			case W4:
				para.setState(BidiState.W4_DONE);
				break;
			case W5:
				para.setState(BidiState.W5_DONE);
				break;
			case W6:
				para.setState(BidiState.W6_DONE);
				break;
			case W7:
				para.setState(BidiState.W7_DONE);
				break;
			case N0:
				para.setState(BidiState.N0_DONE);
				break;
			case N1:
				para.setState(BidiState.N1_DONE);
				break;
			case N2:
				para.setState(BidiState.N2_DONE);
		}
		return (result == -1 ? 0 : 1);
	}

	/**
	 * Each weak rule runs across all sequences before the next starts, so every rule sees the
	 * output of the one before it.
	 */
	private static int applyWeakRules(BidiParagraph para)
	{
		if (applyRule(para, RuleStep.W1) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.W2) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.W3) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.W4) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.W5) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.W6) != 1)
		{
			return -4;
		}
		if (applyRule(para, RuleStep.W7) != 1)
		{
			return -4;
		}
		return 1;
	}

	/**
	 * A right-to-left base gives level 1; in automatic mode the first strong character decides;
	 * for any other base the level is left as already set on the paragraph. Always returns 1.
	 */
	private static int determineParagraphLevel(BidiParagraph para)
	{
		int[] matchEnd = new int[1];

		if (para.getBaseDirection() == BaseDirection.RIGHT_TO_LEFT)
		{
			para.setParagraphLevel(1);
		}
		else if (para.getBaseDirection() == BaseDirection.AUTO)
		{
			// Scanning stops at the first strong character: LEFT_TO_RIGHT keeps the level, a
			// right-to-left or Arabic letter sets 1.
			for (int i = 0; i < para.getChars().length; i++)
			{
				BidiCharType type = para.getChars()[i].getType();
				if (type == BidiCharType.LEFT_TO_RIGHT)
				{
					break;
				}
				if ((type == BidiCharType.RIGHT_TO_LEFT)
						|| (type == BidiCharType.RIGHT_TO_LEFT_ARABIC))
				{
					para.setParagraphLevel(1);
					break;
				}
				// Text inside an isolate is not looked at; an isolate with no matching PDI ends
				// the scan, since everything after it lies inside the isolate, and the level stays
				// unchanged.
				if (para.getChars()[i].isIsolateInitiator())
				{
					// skip the isolated text; the loop increment moves past the matching PDI
					if (findMatchingPdi(i, para.getChars(), matchEnd))
					{
						i = matchEnd[0];
					}
					else
					{
						break;
					}
				}
			}
		}
		para.setModified(1);
		para.setState(BidiState.P3_DONE);
		return 1;
	}

	/**
	 * Same choice as determineParagraphLevel but bounded by para.getLength() and without skipping
	 * isolated text, so a strong character inside an isolate can decide the level here.
	 */
	private static int determineParagraphLevelSimple(BidiParagraph para) {
		if (para.getBaseDirection() == BaseDirection.RIGHT_TO_LEFT) {
			para.setParagraphLevel(1);
		} else if (para.getBaseDirection() == BaseDirection.AUTO) {
			BidiChar[] chars = para.getChars();
			int length = para.getLength();
			for (int i = 0; i < length; i++) {
				BidiCharType type = chars[i].getType();
				if (type == BidiCharType.LEFT_TO_RIGHT) {
					break;
				}
				if ((type == BidiCharType.RIGHT_TO_LEFT) || (type == BidiCharType.RIGHT_TO_LEFT_ARABIC)) {
					para.setParagraphLevel(1);
					break;
				}
			}
		}
		para.setModified(1);
		para.setState(BidiState.P3_DONE);
		return 1;
	}

	// Finds the PDI closing the isolate initiator at start, honouring nested isolates.
	private static boolean findMatchingPdi(int start, BidiChar[] chars, int[] matchEnd)
	{
		// matchEnd is an out parameter and stays -1 without a match. The counter starts at 1 for
		// the initiator at start; later initiators add one and each PDI subtracts one. Example:
		// initiator at 0, RLI at 1, PDI at 2, PDI at 3: the counter goes 2, 1, 0 and matchEnd[0]
		// becomes 3.
		matchEnd[0] = -1;
		int isolateCounter = 1;
		for (int i = start + 1; i < chars.length; i++)
		{
			if (chars[i].getType() == BidiCharType.POP_DIRECTIONAL_ISOLATE)
			{
				isolateCounter--;
				if (isolateCounter == 0)
				{
					matchEnd[0] = i;
					return true;
				}
			}
			else if (chars[i].isIsolateInitiator())
			{
				isolateCounter++;
			}
		}
		return false;
	}

	// Scans backwards from lastNonRemovedChar down to stackIndex for an embedding or override that a PDF there would close.
	private static boolean hasEmbeddingBefore(BidiChar[] paraChars, int lastNonRemovedChar, int stackIndex)
	{
		// The counter starts at 1 for the PDF being tested; each PDF met walking back adds one and
		// each embedding or override subtracts one. Example: RLE at 0, a letter at 1, PDF at 2,
		// called with 2 and 0: indices 1 then 0 are checked and the RLE brings the counter to 0.
		// The loop decrements first, so lastNonRemovedChar itself is never examined but stackIndex
		// is.
		int embeddingCounter = 1;
		for (int j = lastNonRemovedChar; j > stackIndex; )
		{
			j--;
			BidiCharType type = paraChars[j].getType();
			if (type == BidiCharType.POP_DIRECTIONAL_FORMAT)
			{
				embeddingCounter++;
			}
			else if ((type == BidiCharType.LEFT_TO_RIGHT_EMBEDDING) || (type == BidiCharType.RIGHT_TO_LEFT_EMBEDDING) ||
					(type == BidiCharType.LEFT_TO_RIGHT_OVERRIDE) || (type == BidiCharType.RIGHT_TO_LEFT_OVERRIDE))
			{
				embeddingCounter--;
				if (embeddingCounter == 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles embeddings and overrides only, without isolates or overflow counts: each opener
	 * saves the current level and override on a stack, and an opener whose next level exceeds the
	 * ceiling is ignored and pushes nothing.
	 */
	private static int resolveExplicitLevels(BidiParagraph para)
	{
		para.setModified(0);
		int level = para.getParagraphLevel();
		OverrideStatus override = OverrideStatus.NEUTRAL;
		DirectionalStatusStack stack = new DirectionalStatusStack();

		for (int i = 0; i < para.getChars().length; i++)
		{
			BidiChar ch = para.getChars()[i];
			BidiCharType type = ch.getType();
			switch (type)
			{
				case RIGHT_TO_LEFT_EMBEDDING:
					int newLevel = nextOddLevel(para, level);
					if (newLevel != -1)
					{
						stack.push(para, stack.createEntry(level, override));
						level = newLevel;
						override = OverrideStatus.NEUTRAL;
					}
					break;
				case LEFT_TO_RIGHT_EMBEDDING:
					newLevel = nextEvenLevel(para, level);
					if (newLevel != -1)
					{
						stack.push(para, stack.createEntry(level, override));
						level = newLevel;
						override = OverrideStatus.NEUTRAL;
					}
					break;
				case RIGHT_TO_LEFT_OVERRIDE:
					newLevel = nextOddLevel(para, level);
					if (newLevel != -1)
					{
						stack
								.push(para, stack.createEntry(level, override));
						level = newLevel;
						override = OverrideStatus.RIGHT_TO_LEFT;
					}
					break;
				case LEFT_TO_RIGHT_OVERRIDE:
					newLevel = nextEvenLevel(para, level);
					if (newLevel != -1)
					{
						stack
								.push(para, stack.createEntry(level, override));
						level = newLevel;
						override = OverrideStatus.LEFT_TO_RIGHT;
					}
					break;
				case POP_DIRECTIONAL_FORMAT:
					// A PDF restores the saved state only when an unclosed opener precedes it, so
					// an unmatched PDF never pops.
					if (hasEmbeddingBefore(para.getChars(), i, 0))
					{
						DirectionalStatus top = stack.pop();
						level = top.getLevel();
						override = top.getOverride();
					}
					break;
				case BOUNDARY_NEUTRAL:
					break;
				case PARAGRAPH_SEPARATOR:
					ch.setLevel(para.getParagraphLevel());
					para.setModified(1);
					break;
				// Other characters take the current level; an active override forces their type
				// and clears the number flag.
				default:
					ch.setLevel(level);
					if (override == OverrideStatus.RIGHT_TO_LEFT)
					{
						ch.setType(BidiCharType.RIGHT_TO_LEFT);
						ch.setNumber(false);
					}
					else if (override == OverrideStatus.LEFT_TO_RIGHT)
					{
						ch.setType(BidiCharType.LEFT_TO_RIGHT);
						ch.setNumber(false);
					}
					para.setModified(1);
			}
		}
		para.setState(BidiState.X8_DONE);
		return 1;
	}

	/**
	 * The stack is seeded with a paragraph-level entry, and each character takes the level of the
	 * top entry at the moment it is reached. Embedding, override and PDF characters get no level
	 * here; removeEmbeddingCodes marks them removed next.
	 */
	private static int resolveExplicitIsolates(BidiParagraph para)
	{
		para.setModified(0);

		DirectionalStatusStack dirStatusStack = new DirectionalStatusStack();
		dirStatusStack.push(para, dirStatusStack.createStatus(para.getParagraphLevel(), OverrideStatus.NEUTRAL, false));
		// overflowIsolateCount counts isolate initiators that could not push;
		// overflowEmbeddingCount counts embeddings and overrides that could not push while no
		// isolate had overflowed; validIsolateCount counts isolate entries on the stack.
		int overflowIsolateCount = 0;
		int overflowEmbeddingCount = 0;
		int validIsolateCount = 0;

		for (int i = 0; i < para.getChars().length; i++)
		{
			BidiCharType type = para.getChars()[i].getType();
			switch (type)
			{
				case RIGHT_TO_LEFT_EMBEDDING:
					int newLevel = nextOddLevel(para, dirStatusStack.peek().getLevel());
					// A push needs a level within the ceiling and no overflow in force; once an
					// overflow has started, later openers are only counted, so their pops stay
					// balanced. Example: from level 124 the next odd level 125 is pushed; from 125
					// the next would be 127, above 125, so -1 is returned and the embedding counts
					// as overflow.
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.NEUTRAL, false));
					}
					else if (overflowIsolateCount == 0)
					{
						overflowEmbeddingCount++;
					}
					break;
				case LEFT_TO_RIGHT_EMBEDDING:
					newLevel = nextEvenLevel(para, dirStatusStack.peek().getLevel());
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.NEUTRAL, false));
					}
					else if (overflowIsolateCount == 0)
					{
						overflowEmbeddingCount++;
					}
					break;
				case RIGHT_TO_LEFT_OVERRIDE:
					newLevel = nextOddLevel(para, dirStatusStack.peek().getLevel());
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.RIGHT_TO_LEFT, false));
					}
					else if (overflowIsolateCount == 0)
					{
						overflowEmbeddingCount++;
					}
					break;
				case LEFT_TO_RIGHT_OVERRIDE:
					newLevel = nextEvenLevel(para, dirStatusStack.peek().getLevel());
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.LEFT_TO_RIGHT, false));
					}
					else if (overflowIsolateCount == 0)
					{
						overflowEmbeddingCount++;
					}
					break;
				case POP_DIRECTIONAL_FORMAT:
					// A PDF is absorbed first by overflowed isolates, then by overflowed
					// embeddings; an isolate entry on top is never popped by a PDF, and the size
					// check keeps the seed entry.
					if (overflowIsolateCount > 0) break;
					if (overflowEmbeddingCount > 0)
					{
						overflowEmbeddingCount--;
						break;
					}
					if (dirStatusStack.peek().isIsolate()) break;
					if (dirStatusStack.size() >= 2)
					{
						dirStatusStack.pop();
					}
					break;
				// Other boundary neutrals get no level here and are marked removed by
				// removeEmbeddingCodes.
				case BOUNDARY_NEUTRAL:
					// zero width non-joiner and joiner take the level of the preceding character
					if (i > 0 && (para.getChars()[i].getCodePoint() == 8204 ||
							para.getChars()[i].getCodePoint() == 8205))
					{
						para.getChars()[i].setLevel(para.getChars()[(i - 1)].getLevel());
					}
					break;
				case PARAGRAPH_SEPARATOR:
					para.getChars()[i].setLevel(para.getParagraphLevel());
					para.setModified(1);
					break;
				// An isolate initiator takes the level outside its isolate, the top before the
				// push, and turns an outer override into a strong type; only the text after it is
				// raised.
				case RIGHT_TO_LEFT_ISOLATE:
					DirectionalStatus stackEntry = dirStatusStack.peek();
					para.getChars()[i].setLevel(stackEntry.getLevel());
					if (stackEntry.getOverride() != OverrideStatus.NEUTRAL)
					{
						para.getChars()[i].setType(stackEntry.getOverride() == OverrideStatus.LEFT_TO_RIGHT ?
								BidiCharType.LEFT_TO_RIGHT : BidiCharType.RIGHT_TO_LEFT);
					}
					para.setModified(1);
					newLevel = nextOddLevel(para, stackEntry.getLevel());
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						validIsolateCount++;
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.NEUTRAL, true));
					}
					else
					{
						overflowIsolateCount++;
					}
					break;
				case LEFT_TO_RIGHT_ISOLATE:
					stackEntry = dirStatusStack.peek();
					para.getChars()[i].setLevel(stackEntry.getLevel());
					if (stackEntry.getOverride() != OverrideStatus.NEUTRAL)
					{
						para.getChars()[i].setType(stackEntry.getOverride() == OverrideStatus.LEFT_TO_RIGHT ?
								BidiCharType.LEFT_TO_RIGHT : BidiCharType.RIGHT_TO_LEFT);
					}
					para.setModified(1);
					newLevel = nextEvenLevel(para, stackEntry.getLevel());
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						validIsolateCount++;
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.NEUTRAL, true));
					}
					else
					{
						overflowIsolateCount++;
					}
					break;
				// The direction comes from the first strong character up to the matching PDI, or
				// to the paragraph end when none matches; right-to-left selects the next odd
				// level, anything else, including no strong character, the next even level.
				case FIRST_STRONG_ISOLATE:
					int strongDirection;
					int[] matchEnd = new int[1];

					if (findMatchingPdi(i, para.getChars(), matchEnd))
					{
						strongDirection = firstStrongDirection(para.getChars(),
								i + 1, matchEnd[0]);
					}
					else
					{
						strongDirection = firstStrongDirection(para.getChars(),
								i + 1, para.getChars().length);
					}
					stackEntry = dirStatusStack.peek();
					para.getChars()[i].setLevel(stackEntry.getLevel());
					if (stackEntry.getOverride() != OverrideStatus.NEUTRAL)
					{
						para.getChars()[i].setType(stackEntry.getOverride() == OverrideStatus.LEFT_TO_RIGHT ?
								BidiCharType.LEFT_TO_RIGHT : BidiCharType.RIGHT_TO_LEFT);
					}
					para.setModified(1);

					if (strongDirection == 1)
					{
						newLevel = nextOddLevel(para, stackEntry.getLevel());
					}
					else
					{
						newLevel = nextEvenLevel(para, stackEntry.getLevel());
					}
					if ((newLevel != -1) && (overflowIsolateCount == 0) && (overflowEmbeddingCount == 0))
					{
						validIsolateCount++;
						dirStatusStack.push(para, dirStatusStack.createStatus(newLevel, OverrideStatus.NEUTRAL, true));
					}
					else
					{
						overflowIsolateCount++;
					}
					break;
				case POP_DIRECTIONAL_ISOLATE:
					// An overflowed isolate absorbs this PDI first. Otherwise, with a valid
					// isolate open, every embedding entry above the nearest isolate entry is
					// dropped, then that isolate entry, and the embedding overflow is reset
					// because those embeddings are now closed. validIsolateCount above zero
					// guarantees an isolate entry exists for the loop to stop at.
					if (overflowIsolateCount > 0)
					{
						overflowIsolateCount--;
					}
					else if (validIsolateCount != 0)
					{
						overflowEmbeddingCount = 0;
						boolean done = true;
						while (done)
						{
							if (dirStatusStack.peek().isIsolate())
							{
								done = false;
							}
							else
							{
								dirStatusStack.pop();
							}
						}
						dirStatusStack.pop();
						validIsolateCount--;
					}
					// After the pop the PDI takes the level of the enclosing entry, the same level
					// its initiator received.
					stackEntry = dirStatusStack.peek();
					para.getChars()[i].setLevel(stackEntry.getLevel());
					if (stackEntry.getOverride() != OverrideStatus.NEUTRAL)
					{
						para.getChars()[i].setType(stackEntry.getOverride() == OverrideStatus.LEFT_TO_RIGHT ?
								BidiCharType.LEFT_TO_RIGHT : BidiCharType.RIGHT_TO_LEFT);
					}
					para.setModified(1);
					break;
				default:
					stackEntry = dirStatusStack.peek();
					para.getChars()[i].setLevel(stackEntry.getLevel());
					if (stackEntry.getOverride() == OverrideStatus.RIGHT_TO_LEFT)
					{
						para.getChars()[i].setType(BidiCharType.RIGHT_TO_LEFT);
						para.getChars()[i].setNumber(false);
					}
					else if (stackEntry.getOverride() == OverrideStatus.LEFT_TO_RIGHT)
					{
						para.getChars()[i].setType(BidiCharType.LEFT_TO_RIGHT);
						para.getChars()[i].setNumber(false);
					}
					para.setModified(1);
			}
		}
		para.setState(BidiState.X8_DONE);
		return 1;
	}

	/**
	 * Formatting characters are marked with level -1 instead of being deleted, so every later pass
	 * keeps the same indices and skips -1 entries. Their index fields become -1 too, and
	 * reorderLine moves those values along when it swaps indices.
	 */
	private static int removeEmbeddingCodes(BidiParagraph para)
	{
		para.setModified(0);
		for (int i = 0; i < para.getChars().length; i++)
		{
			BidiCharType type = para.getChars()[i].getType();
			switch (type)
			{
				case RIGHT_TO_LEFT_EMBEDDING:
				case LEFT_TO_RIGHT_EMBEDDING:
				case RIGHT_TO_LEFT_OVERRIDE:
				case LEFT_TO_RIGHT_OVERRIDE:
				case POP_DIRECTIONAL_FORMAT:
					para.getChars()[i].setLevel(-1);
					para.setModified(1);
					break;
				case BOUNDARY_NEUTRAL:
					// The two joiner code points keep the level copied from the previous character
					// and stay in the text.
					if ((para.getChars()[i].getCodePoint() != 8204) &&
							(para.getChars()[i].getCodePoint() != 8205))
					{
						para.getChars()[i].setLevel(-1);
						para.setModified(1);
					}
					break;
				default:
			}
			if (para.getChars()[i].getLevel() == -1)
			{
				para.getChars()[i].setIndex(-1);
				para.getChars()[i].setReorderedIndex(-1);
			}
		}
		para.setState(BidiState.X9_DONE);
		return 1;
	}

	private static int resolveImplicitLevels(BidiParagraph para)
	{
		para.setModified(0);
		for (int i = 0; i < para.getChars().length; i++)
		{
			if (para.getChars()[i].getLevel() == -1) continue;
			// On an odd level a left-to-right character or a number rises by one, so a letter at
			// level 1 becomes 2. On an even level a right-to-left character rises by one and a
			// number by two, so a number at level 0 becomes 2.
			if ((para.getChars()[i].getLevel() % 2 == 1 ? 1 : 0) != 0)
			{
				if ((para.getChars()[i].getType() == BidiCharType.LEFT_TO_RIGHT) || (para.getChars()[i].isNumber()))
				{
					para.getChars()[i].setLevel(para.getChars()[i].getLevel() + 1);
					para.setModified(1);
				}
			}
			else if (para.getChars()[i].getType() == BidiCharType.RIGHT_TO_LEFT)
			{
				para.getChars()[i].setLevel(para.getChars()[i].getLevel() + 1);
				para.setModified(1);
			}
			else if (para.getChars()[i].isNumber())
			{
				para.getChars()[i].setLevel(para.getChars()[i].getLevel() + 2);
				para.setModified(1);
			}
		}
		para.setState(BidiState.I2_DONE);
		return 1;
	}

	/**
	 * For each sequence, sums its linked runs' lengths, then copies each run's paragraph
	 * characters from start through end inclusive into one array, so rules see the sequence as
	 * contiguous even when its runs lie apart. Returns 0 at the first sequence with no characters,
	 * without handling the rest; a null list returns 1.
	 */
	private static int flattenSequences(IsolatingRunSequence paraRunSeq)
	{
		if (paraRunSeq == null)
		{
			return 1;
		}
		for (IsolatingRunSequence runSeq = paraRunSeq;
				runSeq != null;
				runSeq = runSeq.getNext())
		{
			int charCount = 0;
			for (RunLink linkedRun = runSeq.getFirstLink();
					linkedRun != null;
					linkedRun = linkedRun.getNext())
			{
				charCount += linkedRun.getRun().getLength();
			}
			runSeq.setLength(charCount);

			if (charCount == 0)
			{
				return 0;
			}
			BidiChar[] paraChars = new BidiChar[charCount];
			BidiChar[] seqChars = paraChars;
			RunLink linkedRun = runSeq.getFirstLink();
			int j = 0;
			for (; linkedRun != null; linkedRun = linkedRun.getNext())
			{
				LevelRun run = linkedRun.getRun();
				for (int i = run.getStart(); i <= run.getEnd(); i++)
				{
					paraChars[j] = run.getParagraphChars()[i];
					j++;
				}
			}
			runSeq.setChars(paraChars);
		}
		return 1;
	}

	private static int resolveRunSequences(BidiParagraph para)
	{
		// One-element arrays serve as out parameters of findNextLevelRun: runStart receives where
		// the next run begins, runLevel the level found and runLength the span scanned.
		int[] runLevel = new int[1];
		int[] runLength = new int[1];
		int[] runStart = { 0 };

		para.setModified(0);

		int sequenceNo = 1;
		boolean done = false;
		int lastNonRemovedChar = 0;
		while (!done)
		{
			done = findNextLevelRun(para.getChars(), lastNonRemovedChar,
					para.getChars().length - 1, runStart,
					runLevel, runLength);
			// A scan that met only removed characters yields level -1 and creates no run.
			if (runLevel[0] != -1)
			{
				LevelRun run;
				if (done)
				{
					// The last run extends to the final paragraph index; others end just before
					// the next run's start, so removed characters between runs belong to the
					// earlier run.
					run = createRunSequence(sequenceNo, para.getChars(), lastNonRemovedChar, para.getChars().length - 1, runLevel[0], runLength[0]);
				}
				else
				{
					run = createRunSequence(sequenceNo, para.getChars(), lastNonRemovedChar, runStart[0] - 1, runLevel[0], runLength[0]);
				}
				if (run == null)
				{
					return 0;
				}
				linkRunSequence(para, run);
			}
			if (!done)
			{
				lastNonRemovedChar = runStart[0];
				sequenceNo++;
			}
		}
		// Runs need their own character arrays before sos and eos are assigned from neighbouring
		// run levels.
		int copyRunReturnCode = copyRunChars(para.getFirstRun());
		if (copyRunReturnCode != 1) {
			return copyRunReturnCode;
		}
		assignSosEos(para);
		para.setModified(1);
		para.setState(BidiState.RUNS_DONE);
		return 1;
	}

	/**
	 * A run with sequence number 0 is treated as not yet placed and opens a new sequence, numbered
	 * from 1 in run order.
	 */
	private static int buildIsolatingRunSequences(BidiParagraph para)
	{
		para.setModified(0);

		int runNo = 0;
		for (LevelRun run = para.getFirstRun(); run != null; run = run.getNext())
		{
			if (run.getSequenceNumber() != 0) continue;
			runNo++;
			IsolatingRunSequence currentRunSequence = new IsolatingRunSequence(runNo, run);

			if (currentRunSequence == null)
			{
				return 0;
			}
			linkLevelRun(para, currentRunSequence);
			run.setSequenceNumber(runNo);
			// findNextLevelRun cuts a run right after an isolate initiator, so such a run
			// continues with a later run at the same level whose first kept character is the
			// matching PDI. Chaining goes on while the appended run also ends in an initiator.
			if (!run.getLastChar().isIsolateInitiator()) continue;
			// a run ending with an isolate initiator continues with the run starting at its matching PDI
			int startLevel = run.getLevel();
			LevelRun currentRun = run;
			while (currentRun.getNext() != null)
			{
				currentRun = currentRun.getNext();
				// firstStrongType returns the type of the first non-removed character, so only a
				// run that opens with the PDI matches.
				if ((currentRun.getSequenceNumber() != 0) || (currentRun.getLevel() != startLevel) || (firstStrongType(currentRun) != BidiCharType.POP_DIRECTIONAL_ISOLATE)) continue;
				RunLink link = new RunLink();
				if (link == null)
				{
					return 0;
				}
				currentRun.setSequenceNumber(runNo);
				link.setRun(currentRun);
				appendRunToSequence(currentRunSequence, link);
				if (!currentRun.getLastChar().isIsolateInitiator()) {
					break;
				}
			}
		}
		// Sequence arrays must exist before rules run, and sequence sos and eos are copied from
		// the runs' values set in resolveRunSequences.
		flattenSequences(para.getFirstSequence());
		resolveSosEosLevels(para);
		para.setModified(1);
		para.setState(BidiState.X10_DONE);
		return 1;
	}

	/**
	 * Isolate initiators and PDI count as neutral alongside other neutrals, whitespace and
	 * separators.
	 */
	static boolean isNeutral(BidiCharType type)
	{
		return (type == BidiCharType.OTHER_NEUTRALS) ||
				(type == BidiCharType.WHITESPACE) || (
				type == BidiCharType.SEGMENT_SEPARATOR) || (
				type == BidiCharType.PARAGRAPH_SEPARATOR) ||
				(isIsolateType(type));
	}

	/**
	 * Walks back from the character before lastNonRemovedChar to sequenceHead: a left-to-right
	 * type returns true and any other non-neutral returns false. When only neutrals or removed
	 * characters are met, or lastNonRemovedChar is the head, sos decides.
	 */
	public static boolean isLtrBefore(BidiChar[] paraChars, int sequenceHead, int lastNonRemovedChar, BidiCharType sos) {
		if (lastNonRemovedChar == sequenceHead) {
			return sos == BidiCharType.LEFT_TO_RIGHT;
		}
		for (int i = lastNonRemovedChar - 1; i >= sequenceHead; i--) {
			if (paraChars[i].getType() == BidiCharType.LEFT_TO_RIGHT) {
				return true;
			}
			if (paraChars[i].getLevel() == -1) continue;
			if (!isNeutral(paraChars[i].getType())) {
				return false;
			}
		}
		return sos == BidiCharType.LEFT_TO_RIGHT;
	}

	/**
	 * Mirror of isLtrBefore that looks for a right-to-left type and falls back to sos.
	 */
	private static boolean isRtlBefore(BidiChar[] paraChars, int sequenceHead, int lastNonRemovedChar, BidiCharType sos) {
		if (lastNonRemovedChar == sequenceHead) {
			return sos == BidiCharType.RIGHT_TO_LEFT;
		}
		for (int i = lastNonRemovedChar - 1; i >= sequenceHead; i--) {
			if (paraChars[i].getType() == BidiCharType.RIGHT_TO_LEFT) {
				return true;
			}
			if (paraChars[i].getLevel() == -1) continue;
			if (!isNeutral(paraChars[i].getType())) {
				return false;
			}
		}
		return sos == BidiCharType.RIGHT_TO_LEFT;
	}

	/**
	 * Forward counterpart walking from the next character up to sequenceTail, falling back to eos.
	 */
	private static boolean isRtlAfter(BidiChar[] paraChars, int sequenceTail, int lastNonRemovedChar, BidiCharType eos) {
		if (lastNonRemovedChar == sequenceTail) {
			return eos == BidiCharType.RIGHT_TO_LEFT;
		}
		for (int i = lastNonRemovedChar + 1; i <= sequenceTail; i++) {
			if (paraChars[i].getType() == BidiCharType.RIGHT_TO_LEFT) {
				return true;
			}
			if (paraChars[i].getLevel() == -1) continue;
			if (!isNeutral(paraChars[i].getType())) {
				return false;
			}
		}
		return eos == BidiCharType.RIGHT_TO_LEFT;
	}

	/**
	 * Like isRtlBefore, but a character with the number flag set also counts as right-to-left.
	 */
	public static boolean isRtlOrArabicBefore(BidiChar[] paraChars, int sequenceHead, int lastNonRemovedChar, BidiCharType sos) {
		if (lastNonRemovedChar == sequenceHead) {
			return sos == BidiCharType.RIGHT_TO_LEFT;
		}
		for (int i = lastNonRemovedChar - 1; i >= sequenceHead; i--) {
			if ((paraChars[i].getType() == BidiCharType.RIGHT_TO_LEFT) || (paraChars[i].isNumber())) {
				return true;
			}
			if (paraChars[i].getLevel() == -1) continue;
			if (!isNeutral(paraChars[i].getType())) {
				return false;
			}
		}
		return sos == BidiCharType.RIGHT_TO_LEFT;
	}

	/**
	 * Forward counterpart of isRtlOrArabicBefore, ending at sequenceTail and falling back to eos.
	 */
	static boolean isRtlOrArabicAfter(BidiChar[] paraChars, int sequenceTail, int lastNonRemovedChar, BidiCharType eos) {
		if (lastNonRemovedChar == sequenceTail) {
			return eos == BidiCharType.RIGHT_TO_LEFT;
		}
		for (int i = lastNonRemovedChar + 1; i <= sequenceTail; i++) {
			if ((paraChars[i].getType() == BidiCharType.RIGHT_TO_LEFT) || (paraChars[i].isNumber())) {
				return true;
			}
			if (paraChars[i].getLevel() == -1) continue;
			if (!isNeutral(paraChars[i].getType())) {
				return false;
			}
		}
		return eos == BidiCharType.RIGHT_TO_LEFT;
	}

	/**
	 * Appends to the paragraph's singly linked run list, keeping first and last pointers; the
	 * first call sets both.
	 */
	private static void linkRunSequence(BidiParagraph para, LevelRun sequence)
	{
		if (para.getFirstRun() == null)
		{
			para.setFirstRun(sequence);
		}
		else
		{
			para.getLastRun().setNext(sequence);
		}
		para.setLastRun(sequence);
	}

	/**
	 * Same append pattern for the paragraph's list of isolating run sequences.
	 */
	private static void linkLevelRun(BidiParagraph para, IsolatingRunSequence runSequence)
	{
		if (para.getFirstSequence() == null)
		{
			para.setFirstSequence(runSequence);
		}
		else
		{
			para.getLastSequence().setNext(runSequence);
		}
		para.setLastSequence(runSequence);
	}

	/**
	 * Same append pattern for the run links inside one sequence.
	 */
	static void appendRunToSequence(IsolatingRunSequence currentRunSequence, RunLink link)
	{
		if (currentRunSequence.getFirstLink() == null)
		{
			currentRunSequence.setFirstLink(link);
		}
		else
		{
			currentRunSequence.getLastLink().setNext(link);
		}
		currentRunSequence.setLastLink(link);
	}

	// Returns true when the run reaches the end; otherwise runEnd holds the index where the next run starts.
	private static boolean findNextLevelRun(BidiChar[] paraChars, int start, int end, int[] runEnd, int[] level, int[] runLength)
	{
		// runLength counts every index scanned, removed ones included. Example: start 0 with
		// levels 0, 0, -1, 0, 1: the -1 is skipped, index 4 breaks the run, so runLength is 4,
		// runEnd[0] is 4 and false is returned.
		int paraCharIndex = start;
		int runLevel = -1;
		int rc = 0;
		while (paraCharIndex <= end)
		{
			int charLevel = paraChars[paraCharIndex].getLevel();
			if (charLevel == -1)
			{
				paraCharIndex++;
				continue;
			}
			boolean isolate = paraChars[paraCharIndex].isIsolateInitiator();
			if (runLevel == -1) {
				runLevel = charLevel;
			} else if (charLevel != runLevel) {
				break;
			}
			paraCharIndex++;
			// An isolate initiator always ends its run even when the next character shares its
			// level, so buildIsolatingRunSequences can join the text after the matching PDI.
			if (isolate)
			{
				break;
			}
		}
		level[0] = runLevel;
		runLength[0] = (paraCharIndex - start);
		// Reaching past end sets runEnd to -1 and returns true, meaning this run is the last.
		if (paraCharIndex <= end)
		{
			runEnd[0] = paraCharIndex;
		}
		else
		{
			runEnd[0] = -1;
			rc = 1;
		}
		return rc != 0;
	}

	/**
	 * Each run's sos uses the higher of its level and the previous run's level, and eos the higher
	 * of its level and the next run's, with the paragraph level past both ends. Example: paragraph
	 * level 0 and runs at 1 then 2: the first run gets sos max(0,1)=1, RTL, and eos max(2,1)=2,
	 * LTR; the second gets sos 2 and eos 2, both LTR.
	 */
	private static void assignSosEos(BidiParagraph para) {
		LevelRun run = para.getFirstRun();
		if (run == null) {
			return;
		}
		int prevLevel = para.getParagraphLevel();
		for (; run != null; run = run.getNext()) {
			int nextLevel;
			if (run.getNext() == null) {
				nextLevel = para.getParagraphLevel();
			} else {
				nextLevel = run.getNext().getLevel();
			}
			run.setSos(Math.max(prevLevel, run.getLevel()) % 2 == 1 ? BidiCharType.RIGHT_TO_LEFT : BidiCharType.LEFT_TO_RIGHT);
			run.setEos(Math.max(nextLevel, run.getLevel()) % 2 == 1 ? BidiCharType.RIGHT_TO_LEFT : BidiCharType.LEFT_TO_RIGHT);
			prevLevel = run.getLevel();
		}
	}

	/**
	 * A sequence takes sos from its first run and eos from its last. When that last run still ends
	 * in an isolate initiator, no matching PDI run was linked, so eos is computed against the
	 * paragraph level instead; with paragraph level 0 and a sequence at level 1 that gives max 1,
	 * RTL.
	 */
	private static void resolveSosEosLevels(BidiParagraph para) {
		IsolatingRunSequence runSequence = para.getFirstSequence();
		while (runSequence != null) {
			runSequence.setSos(runSequence.getFirstLink().getRun().getSos());
			runSequence.setEos(runSequence.getLastLink().getRun().getEos());
			if (runSequence.getLastLink().getRun().getLastChar().isIsolateInitiator()) {
				runSequence.setEos(Math.max(para.getParagraphLevel(), runSequence.getLevel()) % 2 == 1 ? BidiCharType.RIGHT_TO_LEFT : BidiCharType.LEFT_TO_RIGHT);
			}
			runSequence = runSequence.getNext();
		}
	}

	private static LevelRun createRunSequence(int sequenceNo, BidiChar[] paraChars, int start, int end, int runLevel, int runLength)
	{
		return new LevelRun(sequenceNo, paraChars, start, end, runLevel, runLength);
	}

	private static boolean isIsolateType(BidiCharType type)
	{
		return (type == BidiCharType.LEFT_TO_RIGHT_ISOLATE) ||
				(type == BidiCharType.RIGHT_TO_LEFT_ISOLATE) || (
				type == BidiCharType.FIRST_STRONG_ISOLATE) ||
				(type == BidiCharType.POP_DIRECTIONAL_ISOLATE);
	}

	/**
	 * Returns the type of the first non-removed character in the run's range, or NONE when every
	 * character there is removed.
	 */
	public static BidiCharType firstStrongType(LevelRun run) {
		for (int i = run.getStart(); i <= run.getEnd(); i++) {
			if (run.getParagraphChars()[i].getLevel() != -1) {
				return run.getParagraphChars()[i].getType();
			}
		}
		return BidiCharType.NONE;
	}

	/**
	 * Example: 0 gives 1, 1 gives 3, 2 gives 3; a result above the ceiling returns -1 so the
	 * caller treats it as overflow.
	 */
	private static int nextOddLevel(BidiParagraph para, int level)
	{
		int result;
		if (level % 2 == 1)
		{
			result = level + 2;
		}
		else
		{
			result = level + 1;
		}
		if (result > para.getMaxDepth()) {
			result = -1;
		}
		return result;
	}

	/**
	 * Example: 0 gives 2, 1 gives 2; the limit is one below the ceiling, so with 125 the highest
	 * even level allowed is 124.
	 */
	private static int nextEvenLevel(BidiParagraph para, int level)
	{
		int result;
		if (level % 2 == 0)
		{
			result = level + 2;
		}
		else
		{
			result = level + 1;
		}
		if (result > para.getMaxDepth() - 1) {
			result = -1;
		}
		return result;
	}

	// Returns 1 when the first strong character is right-to-left, 0 otherwise; isolated text is skipped.
	private static int firstStrongDirection(BidiChar[] paraChars, int start, int end)
	{
		// end is exclusive. Nested isolates are skipped to their matching PDI; an initiator with
		// no match returns 0 because all remaining text lies inside it.
		int[] matchEnd = { 0 };
		for (int i = start; i < end; i++)
		{
			BidiCharType type = paraChars[i].getType();
			if (type == BidiCharType.LEFT_TO_RIGHT)
			{
				return 0;
			}
			if ((type == BidiCharType.RIGHT_TO_LEFT) || (type == BidiCharType.RIGHT_TO_LEFT_ARABIC))
			{
				return 1;
			}
			if (paraChars[i].isIsolateInitiator())
			{
				if (findMatchingPdi(i, paraChars, matchEnd))
				{
					i = matchEnd[0];
				}
				else
				{
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Each array is sized by getLength, which must equal end - start + 1 for the copy to fit; the
	 * runLength from findNextLevelRun matches that span.
	 */
	private static int copyRunChars(LevelRun run) {
		if (run == null) {
			return 1;
		}
		for (; run != null; run = run.getNext()) {
			run.setChars(new BidiChar[run.getLength()]);
			for (int i = run.getStart(); i <= run.getEnd(); i++) {
				run.getChars()[(i - run.getStart())] = run.getParagraphChars()[i];
			}
		}
		return 1;
	}

	/**
	 * Decisions use original types, so type changes made by earlier rules do not affect which
	 * characters are reset to the paragraph level.
	 */
	private static int resetWhitespaceLevels(BidiParagraph para) {
		para.setModified(0);
		BidiChar[] paraChars = para.getChars();
		int numCharsInPara = para.getLength();
		for (int i = 0; i < numCharsInPara; i++) {
			if ((paraChars[i].getOriginalType() == BidiCharType.SEGMENT_SEPARATOR) || (paraChars[i].getOriginalType() == BidiCharType.PARAGRAPH_SEPARATOR)) {
				if (paraChars[i].getLevel() != para.getParagraphLevel())
				{
					paraChars[i].setLevel(para.getParagraphLevel());
					para.setModified(1);
				}

				// Whitespace and isolate marks directly before a separator also return to the
				// paragraph level; the walk passes over characters whose original level is -1 and
				// stops at the first other character.
				if (i > 0)
				{
					for (int j = i - 1; j >= 0; j--)
					{
						if (paraChars[j].getOriginalType() == BidiCharType.WHITESPACE)
						{
							paraChars[j].setLevel(para.getParagraphLevel());
						}
						else
						{
							if (isIsolateType(paraChars[j].getOriginalType()))
							{
								paraChars[j].setLevel(para.getParagraphLevel());
							}
							else {
								if (paraChars[j].getOriginalLevel() != -1) {
									break;
								}
							}
						}
					}

				}

			}

			// At the last character, trailing whitespace and isolate marks also get the paragraph
			// level; this walk stops at the first other character whose current level is not -1.
			if (i == numCharsInPara - 1)
			{
				for (int j = i; j >= 0; j--)
				{
					if (paraChars[j].getOriginalType() == BidiCharType.WHITESPACE)
					{
						paraChars[j].setLevel(para.getParagraphLevel());
						para.setModified(1);
					}
					else
					{
						if (isIsolateType(paraChars[j].getOriginalType()))
						{
							paraChars[j].setLevel(para.getParagraphLevel());
							para.setModified(1);
						}
						else
						{
							if (paraChars[j].getLevel() != -1) {
								break;
							}
						}
					}
				}
			}
		}
		para.setState(BidiState.L1_DONE);
		return 1;
	}

	/**
	 * Only index fields are swapped; the BidiChar objects stay where they are. Both bounds are
	 * inclusive, so indexes 5, 6, 7 over start..end become 7, 6, 5.
	 */
	private static void reverseRange(BidiParagraph para, int start, int end) {
		int i = start;
		for (int j = end; i <= end; j--) {
			para.getChars()[i].setReorderedIndex(para.getChars()[j].getIndex());
			i++;
		}
		for (int index = start; index <= end; index++)
			para.getChars()[index].setIndex(para.getChars()[index].getReorderedIndex());
	}

	/**
	 * For each level from the highest down to the lowest odd one, reverses every maximal stretch
	 * of characters at or above that level, so deeper stretches are reversed more often; the
	 * result lands in the index fields through reverseRange.
	 */
	private static int reorderLine(BidiParagraph para)
	{
		para.setModified(0);
		BidiChar[] paraChars = para.getChars();
		int numCharsInPara = para.getLength();
		int highestLevel = 0;
		// lowestOddLevel starts at 126 so any real odd level replaces it; with no odd level the
		// loop below runs only if highestLevel reaches 126.
		int lowestOddLevel = 126;

		boolean checkAllZeros = true;
		for (int i = 0; i < numCharsInPara; i++)
		{
			if (paraChars[i].getLevel() == -1) continue;
			checkAllZeros = false;
			if (paraChars[i].getLevel() > highestLevel)
			{
				highestLevel = paraChars[i].getLevel();
			}
			if ((paraChars[i].getLevel() % 2 == 1) && (paraChars[i].getLevel() < lowestOddLevel))
			{
				lowestOddLevel = paraChars[i].getLevel();
			}
		}
		// checkAllZeros stays true only when every character is removed or the paragraph is empty,
		// leaving nothing to reorder.
		if (checkAllZeros)
		{
			para.setState(BidiState.L2_DONE);
			return 1;
		}
		for (int level = highestLevel; level >= lowestOddLevel; level--)
		{
			int paraCharIndex = 0;
			paraChars = para.getChars();
			int line = 0;
			boolean inReversingRun = false;
			boolean reversingRange = false;
			int runStart = -1;
			int runEnd = -1;
			while (paraCharIndex < para.getLength())
			{
				// Removed characters inside a stretch extend runEnd without ending it, and a
				// stretch is reversed only once a second character at or above the level is seen,
				// so a single character stays in place. Example: levels 0, 1, 1, 0 at level 1 give
				// start 1 and end 2, reversed when index 3 is reached.
				if (paraChars[line].getLevel() >= level)
				{
					if (!inReversingRun)
					{
						inReversingRun = true;
						runStart = paraCharIndex;
					}
					else
					{
						reversingRange = true;
						runEnd = paraCharIndex;
					}
				} else {
					if (paraChars[line].getLevel() == -1) {
						if (inReversingRun)
							runEnd = paraCharIndex;
					}
					else {
						inReversingRun = false;
						if ((runEnd > runStart) && (reversingRange)) {
							reverseRange(para, runStart, runEnd);
							para.setModified(1);
						}
						runStart = -1;
						runEnd = -1;
						reversingRange = false;
					}
				}
				paraCharIndex++; line++;
			}

			// A stretch that reaches the end of the line is reversed after the loop.
			if ((inReversingRun) && (runEnd > runStart) && (reversingRange)) {
				reverseRange(para, runStart, runEnd);
				para.setModified(1);
			}
		}

		para.setState(BidiState.L2_DONE);
		return 1;
	}
}
