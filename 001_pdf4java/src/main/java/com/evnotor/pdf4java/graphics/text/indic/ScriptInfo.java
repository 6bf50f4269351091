/*
 * Holds one script's Indic shaping settings: support flag, virama code, reph position, reph mode
 * and presentation mode, all set only in the constructor. The static table gives one entry per
 * script, starting with an unsupported INVALID entry. IndicShaper reads the reph mode to pick how
 * a leading reph is detected and the presentation mode to decide whether pre-base glyphs also get
 * mask 5.
 */
package com.evnotor.pdf4java.graphics.text.indic;

import com.evnotor.pdf4java.graphics.text.layout.shaping.Script;

class ScriptInfo {
	private Script script;
	private boolean supported;
	private int virama;
	private RephPosition rephPosition;
	private RephMode rephMode;
	private PresentationMode presentation;
	
	/**
	 * Only Telugu uses EXPLICIT reph mode and only Malayalam uses LOG_REPH_A. Telugu and Kannada
	 * are the only POST_ONLY entries. The INVALID entry has virama 0 and is marked unsupported.
	 */
	protected static ScriptInfo[] scripts = new ScriptInfo[] { 
			new ScriptInfo(Script.INVALID, false, 0, RephPosition.BEFORE_POST,
					RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.DEVANAGARI, true, 2381,
					RephPosition.BEFORE_POST, RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.BENGALI, true, 2509,
					RephPosition.AFTER_SUB, RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.GURMUKHI, true, 2637,
					RephPosition.BEFORE_SUB, RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.GUJARATI, true, 2765,
					RephPosition.BEFORE_POST, RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.ORIYA, true, 2893,
					RephPosition.AFTER_MAIN, RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.TAMIL, true, 3021,
					RephPosition.AFTER_POST, RephMode.IMPLICIT, PresentationMode.PRE_AND_POST),
			new ScriptInfo(Script.TELUGU, true, 3149,
					RephPosition.AFTER_POST, RephMode.EXPLICIT, PresentationMode.POST_ONLY),
			new ScriptInfo(Script.KANNADA, true, 3277,
					RephPosition.AFTER_POST, RephMode.IMPLICIT, PresentationMode.POST_ONLY),
			new ScriptInfo(Script.MALAYALAM, true, 3405,
					RephPosition.AFTER_MAIN, RephMode.LOG_REPH_A, PresentationMode.PRE_AND_POST), 
			};

	/**
	 * Stores each argument as given; no value is checked, so null enums are kept as null.
	 */
	public ScriptInfo(Script script, boolean supported, int virama,
			RephPosition rephPosition, RephMode rephMode, PresentationMode presentation) {
		super();
		this.script = script;
		this.supported = supported;
		this.virama = virama;
		this.rephPosition = rephPosition;
		this.rephMode = rephMode;
		this.presentation = presentation;
	}
	
	public Script getScript() {
		return script;
	}
	public boolean isSupported() {
		return supported;
	}
	public int getVirama() {
		return virama;
	}
	public RephPosition getRephPosition() {
		return rephPosition;
	}
	public RephMode getRephMode() {
		return rephMode;
	}

	public PresentationMode getPresentationMode() {
		return presentation;
	}
}
