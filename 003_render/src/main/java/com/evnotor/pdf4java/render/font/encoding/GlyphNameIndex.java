/*
 * Builds one shared lookup table from glyph names to integer indices, running from 0 to 222. A
 * static initializer fills the map with a fixed run of put calls the first time the class is
 * loaded, so the table is full before any other code can read it. Callers read the public map
 * directly. A name with no entry gives null from get, and unboxing that null into an int throws
 * NullPointerException. Keys are case-sensitive, so "A" and "a" reach different indices.
 */
package com.evnotor.pdf4java.render.font.encoding;

import java.util.HashMap;

/**
 * Holds only static state and has no methods; because the map is public and mutable, a put made
 * anywhere changes what every later lookup sees.
 */
public class GlyphNameIndex {
	// Maps a glyph name to its index; names entered more than once keep the last index.
	public static HashMap<String, Integer> glyphCodes = new HashMap<String, Integer>();
	
	static {
		// For the printable ASCII names from here through asciitilde, the index equals the
		// character code minus 32: space has code 32 and maps to 0, and tilde has code 126 and
		// maps to 94.
		glyphCodes.put("space",0);	
		glyphCodes.put("exclam",1);
		glyphCodes.put("quotedbl",2);
		glyphCodes.put("numbersign",3);
		glyphCodes.put("dollar",4);
		glyphCodes.put("percent",5);
		glyphCodes.put("ampersand",6);
		glyphCodes.put("quotesingle",7);
		glyphCodes.put("parenleft",8);
		glyphCodes.put("parenright",9);
		glyphCodes.put("asterisk",10);
		glyphCodes.put("plus",11);
		glyphCodes.put("comma",12);
		glyphCodes.put("hyphen",13);
		glyphCodes.put("period",14);
		glyphCodes.put("slash",15);
		glyphCodes.put("zero",16);
		glyphCodes.put("one",17);
		glyphCodes.put("two",18);
		glyphCodes.put("three",19);
		glyphCodes.put("four",20);
		glyphCodes.put("five",21);
		glyphCodes.put("six",22);
		glyphCodes.put("seven",23);
		glyphCodes.put("eight",24);
		glyphCodes.put("nine",25);
		glyphCodes.put("colon",26);
		glyphCodes.put("semicolon",27);
		glyphCodes.put("less",28);
		glyphCodes.put("equal",29);
		glyphCodes.put("greater",30);
		glyphCodes.put("question",31);
		glyphCodes.put("at",32);

		// Uppercase letters keep the same offset, so "A" with code 65 lands on 65 − 32 = 33, and
		// "Z" with code 90 lands on 58.
		glyphCodes.put("A",33);
		glyphCodes.put("B",34);
		glyphCodes.put("C",35);
		glyphCodes.put("D",36);
		glyphCodes.put("E",37);
		glyphCodes.put("F",38);
		glyphCodes.put("G",39);
		glyphCodes.put("H",40);
		glyphCodes.put("I",41);
		glyphCodes.put("J",42);
		glyphCodes.put("K",43);
		glyphCodes.put("L",44);
		glyphCodes.put("M",45);
		glyphCodes.put("N",46);
		glyphCodes.put("O",47);
		glyphCodes.put("P",48);
		glyphCodes.put("Q",49);
		glyphCodes.put("R",50);
		glyphCodes.put("S",51);
		glyphCodes.put("T",52);
		glyphCodes.put("U",53);
		glyphCodes.put("V",54);
		glyphCodes.put("W",55);
		glyphCodes.put("X",56);
		glyphCodes.put("Y",57);
		glyphCodes.put("Z",58);
		glyphCodes.put("bracketleft",59);
		glyphCodes.put("backslash",60);
		glyphCodes.put("bracketright",61);
		glyphCodes.put("asciicircum",62);
		glyphCodes.put("underscore",63);
		glyphCodes.put("grave",64);

		// Lowercase letters continue the offset: "a" with code 97 lands on 65, and "z" with code
		// 122 lands on 90.
		glyphCodes.put("a",65);
		glyphCodes.put("b",66);
		glyphCodes.put("c",67);
		glyphCodes.put("d",68);
		glyphCodes.put("e",69);
		glyphCodes.put("f",70);
		glyphCodes.put("g",71);
		glyphCodes.put("h",72);
		glyphCodes.put("i",73);
		glyphCodes.put("j",74);
		glyphCodes.put("k",75);
		glyphCodes.put("l",76);
		glyphCodes.put("m",77);
		glyphCodes.put("n",78);
		glyphCodes.put("o",79);
		glyphCodes.put("p",80);
		glyphCodes.put("q",81);
		glyphCodes.put("r",82);
		glyphCodes.put("s",83);
		glyphCodes.put("t",84);
		glyphCodes.put("u",85);
		glyphCodes.put("v",86);
		glyphCodes.put("w",87);
		glyphCodes.put("x",88);
		glyphCodes.put("y",89);
		glyphCodes.put("z",90);
		glyphCodes.put("braceleft",91);
		glyphCodes.put("bar",92);
		glyphCodes.put("braceright",93);
		glyphCodes.put("asciitilde",94);
		glyphCodes.put("bullet",95);
		
		// From here on the indices no longer follow character codes; they rise by one per entry,
		// so each value depends only on its place in this sequence.
		glyphCodes.put("Euro", 96);

		// "bullet" is put again here and at several later lines; HashMap.put replaces the old
		// value, so only the final put survives and get("bullet") returns 125.
		glyphCodes.put("bullet", 97);
		
		glyphCodes.put("quotesinglbase", 98);
		glyphCodes.put("florin", 99);
		glyphCodes.put("quotedblbase", 100);
		glyphCodes.put("ellipsis", 101);
		glyphCodes.put("dagger", 102);
		glyphCodes.put("daggerdbl", 103);
		// "circumflex" is a separate key from "asciicircum" at 62, so the two names resolve to
		// different indices.
		glyphCodes.put("circumflex", 104);
		glyphCodes.put("perthousand", 105);
		glyphCodes.put("Scaron", 106);
		glyphCodes.put("guilsinglleft", 107);
		glyphCodes.put("OE", 108);
		
		// This repeated put leaves index 109 with no name mapping to it, just as the earlier
		// bullet puts did for 95 and 97.
		glyphCodes.put("bullet", 109);
		
		glyphCodes.put("Zcaron", 110);
		
		glyphCodes.put("bullet", 111);
		
		// The two puts in a row here overwrite each other at once, so neither 111 nor 112 stays
		// reachable by any name.
		glyphCodes.put("bullet", 112);
		glyphCodes.put("quoteleft", 113);
		glyphCodes.put("quoteright", 114);
		glyphCodes.put("quotedblleft", 115);
		glyphCodes.put("quotedblright", 116);
		glyphCodes.put("bullet", 117);
		glyphCodes.put("endash", 118);
		glyphCodes.put("emdash", 119);
		// "tilde" at 120 and "asciitilde" at 94 are different keys, so a lookup must use the exact
		// spelling to get the intended index.
		glyphCodes.put("tilde", 120);
		glyphCodes.put("trademark", 121);
		glyphCodes.put("scaron", 122);
		glyphCodes.put("guilsinglright", 123);
		glyphCodes.put("oe", 124);

		// This last put of "bullet" fixes its value at 125; removing or moving it would leave the
		// earlier value 117 in place instead.
		glyphCodes.put("bullet", 125);

		glyphCodes.put("zcaron", 126);
		glyphCodes.put("Ydieresis", 127);
		glyphCodes.put("exclamdown", 128);
		glyphCodes.put("cent", 129);
		glyphCodes.put("sterling", 130);
		glyphCodes.put("currency", 131);
		glyphCodes.put("yen", 132);
		glyphCodes.put("brokenbar", 133);
		glyphCodes.put("section", 134);
		glyphCodes.put("dieresis", 135);
		glyphCodes.put("copyright", 136);
		glyphCodes.put("ordfeminine", 137);
		glyphCodes.put("guillemotleft", 138);
		glyphCodes.put("logicalnot", 139);
		// "minus" at 140 is a different key from "hyphen" at 13, so these names never share an
		// index.
		glyphCodes.put("minus", 140);
		glyphCodes.put("registered", 141);
		glyphCodes.put("macron", 142);
		glyphCodes.put("degree", 143);
		glyphCodes.put("plusminus", 144);
		glyphCodes.put("twosuperior", 145);
		glyphCodes.put("threesuperior", 146);
		glyphCodes.put("acute", 147);
		glyphCodes.put("mu", 148);
		glyphCodes.put("paragraph", 149);
		glyphCodes.put("periodcentered", 150);
		glyphCodes.put("cedilla", 151);
		glyphCodes.put("onesuperior", 152);
		glyphCodes.put("ordmasculine", 153);
		glyphCodes.put("guillemotright", 154);
		glyphCodes.put("onequarter", 155);
		glyphCodes.put("onehalf", 156);
		glyphCodes.put("threequarters", 157);
		glyphCodes.put("questiondown", 158);
		glyphCodes.put("Agrave", 159);
		glyphCodes.put("Aacute", 160);
		glyphCodes.put("Acircumflex", 161);
		glyphCodes.put("Atilde", 162);
		glyphCodes.put("Adieresis", 163);
		glyphCodes.put("Aring", 164);
		glyphCodes.put("AE", 165);
		glyphCodes.put("Ccedilla", 166);
		glyphCodes.put("Egrave", 167);
		glyphCodes.put("Eacute", 168);
		glyphCodes.put("Ecircumflex", 169);
		glyphCodes.put("Edieresis", 170);
		glyphCodes.put("Igrave", 171);
		glyphCodes.put("Iacute", 172);
		glyphCodes.put("Icircumflex", 173);
		glyphCodes.put("Idieresis", 174);
		glyphCodes.put("Eth", 175);
		glyphCodes.put("Ntilde", 176);
		glyphCodes.put("Ograve", 177);
		glyphCodes.put("Oacute", 178);
		glyphCodes.put("Ocircumflex", 179);
		glyphCodes.put("Otilde", 180);
		glyphCodes.put("Odieresis", 181);
		glyphCodes.put("multiply", 182);
		glyphCodes.put("Oslash", 183);
		glyphCodes.put("Ugrave", 184);
		glyphCodes.put("Uacute", 185);
		glyphCodes.put("Ucircumflex", 186);
		glyphCodes.put("Udieresis", 187);
		glyphCodes.put("Yacute", 188);
		glyphCodes.put("Thorn", 189);
		glyphCodes.put("germandbls", 190);
		glyphCodes.put("agrave", 191);
		glyphCodes.put("aacute", 192);
		glyphCodes.put("acircumflex", 193);
		glyphCodes.put("atilde", 194);
		glyphCodes.put("adieresis", 195);
		glyphCodes.put("aring", 196);
		glyphCodes.put("ae", 197);
		glyphCodes.put("ccedilla", 198);
		glyphCodes.put("egrave", 199);
		glyphCodes.put("eacute", 200);
		glyphCodes.put("ecircumflex", 201);
		glyphCodes.put("edieresis", 202);
		glyphCodes.put("igrave", 203);
		glyphCodes.put("iacute", 204);
		glyphCodes.put("icircumflex", 205);
		glyphCodes.put("idieresis", 206);
		glyphCodes.put("eth", 207);
		glyphCodes.put("ntilde", 208);
		glyphCodes.put("ograve", 209);
		glyphCodes.put("oacute", 210);
		glyphCodes.put("ocircumflex", 211);
		glyphCodes.put("otilde", 212);
		glyphCodes.put("odieresis", 213);
		glyphCodes.put("divide",214);
		glyphCodes.put("oslash", 215);
		glyphCodes.put("ugrave", 216);
		glyphCodes.put("uacute", 217);
		glyphCodes.put("ucircumflex", 218);
		glyphCodes.put("udieresis", 219);
		glyphCodes.put("yacute", 220);
		glyphCodes.put("thorn", 221);
		// The highest index, 222. Indices 0 through 222 take 223 puts, but the six overwritten
		// bullet entries leave 217 distinct keys in the map.
		glyphCodes.put("ydieresis", 222);
	}
}
