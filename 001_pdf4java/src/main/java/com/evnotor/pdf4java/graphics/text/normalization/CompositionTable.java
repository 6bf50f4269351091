/*
 * Maps a base character plus one combining mark to the single precomposed character they form, for
 * Latin, Greek and Cyrillic letters and a few symbols. The mappings sit in one static int array,
 * built once when the class is initialised. Each array slot is the value KeyPacker.pack returns
 * for a base code point, a mark code point and a result code point, so whatever reads the table
 * must unpack entries through the same KeyPacker scheme. Entries run in ascending order of base
 * code point, and within one base in ascending order of mark. Every code point listed lies in the
 * Basic Multilingual Plane.
 */
package com.evnotor.pdf4java.graphics.text.normalization;

/**
 * Package-private holder whose only member is the static compositions array, read as
 * CompositionTable.compositions. Some bases are themselves results of other entries, so a letter
 * followed by two marks reaches its fully composed form in two lookups. For example, 0x41 with
 * 0x302 gives 0xC2, and 0xC2 with 0x300 then gives 0x1EA6. Multi-mark forms are reached only
 * through such chains, because no entry combines more than one mark at once. One entry uses the
 * mark 0x308 as its base and has a result of 0x0. A new entry placed in the array keeps the
 * existing base-then-mark ordering only if it is inserted at its sorted position.
 */
class CompositionTable {
	
	// Each entry packs a base character, a combining mark and the precomposed character they form
	
	static int [] compositions = {
		KeyPacker.pack(0x3C,0x338,0x226E), // < U+0338 => U+226E
		KeyPacker.pack(0x3D,0x338,0x2260), // = U+0338 => U+2260
		KeyPacker.pack(0x3E,0x338,0x226F), // > U+0338 => U+226F
		KeyPacker.pack(0x41,0x300,0xC0), // A U+0300 => U+00C0
		KeyPacker.pack(0x41,0x301,0xC1), // A U+0301 => U+00C1
		KeyPacker.pack(0x41,0x302,0xC2), // A U+0302 => U+00C2
		KeyPacker.pack(0x41,0x303,0xC3), // A U+0303 => U+00C3
		KeyPacker.pack(0x41,0x304,0x100), // A U+0304 => U+0100
		KeyPacker.pack(0x41,0x306,0x102), // A U+0306 => U+0102
		KeyPacker.pack(0x41,0x307,0x226), // A U+0307 => U+0226
		KeyPacker.pack(0x41,0x308,0xC4), // A U+0308 => U+00C4
		KeyPacker.pack(0x41,0x309,0x1EA2), // A U+0309 => U+1EA2
		KeyPacker.pack(0x41,0x30A,0xC5), // A U+030A => U+00C5
		KeyPacker.pack(0x41,0x30C,0x1CD), // A U+030C => U+01CD
		KeyPacker.pack(0x41,0x30F,0x200), // A U+030F => U+0200
		KeyPacker.pack(0x41,0x311,0x202), // A U+0311 => U+0202
		KeyPacker.pack(0x41,0x323,0x1EA0), // A U+0323 => U+1EA0
		KeyPacker.pack(0x41,0x325,0x1E00), // A U+0325 => U+1E00
		KeyPacker.pack(0x41,0x328,0x104), // A U+0328 => U+0104
		KeyPacker.pack(0x42,0x307,0x1E02), // B U+0307 => U+1E02
		KeyPacker.pack(0x42,0x323,0x1E04), // B U+0323 => U+1E04
		KeyPacker.pack(0x42,0x331,0x1E06), // B U+0331 => U+1E06
		KeyPacker.pack(0x43,0x301,0x106), // C U+0301 => U+0106
		KeyPacker.pack(0x43,0x302,0x108), // C U+0302 => U+0108
		KeyPacker.pack(0x43,0x307,0x10A), // C U+0307 => U+010A
		KeyPacker.pack(0x43,0x30C,0x10C), // C U+030C => U+010C
		KeyPacker.pack(0x43,0x327,0xC7), // C U+0327 => U+00C7
		KeyPacker.pack(0x44,0x307,0x1E0A), // D U+0307 => U+1E0A
		KeyPacker.pack(0x44,0x30C,0x10E), // D U+030C => U+010E
		KeyPacker.pack(0x44,0x323,0x1E0C), // D U+0323 => U+1E0C
		KeyPacker.pack(0x44,0x327,0x1E10), // D U+0327 => U+1E10
		KeyPacker.pack(0x44,0x32D,0x1E12), // D U+032D => U+1E12
		KeyPacker.pack(0x44,0x331,0x1E0E), // D U+0331 => U+1E0E
		KeyPacker.pack(0x45,0x300,0xC8), // E U+0300 => U+00C8
		KeyPacker.pack(0x45,0x301,0xC9), // E U+0301 => U+00C9
		KeyPacker.pack(0x45,0x302,0xCA), // E U+0302 => U+00CA
		KeyPacker.pack(0x45,0x303,0x1EBC), // E U+0303 => U+1EBC
		KeyPacker.pack(0x45,0x304,0x112), // E U+0304 => U+0112
		KeyPacker.pack(0x45,0x306,0x114), // E U+0306 => U+0114
		KeyPacker.pack(0x45,0x307,0x116), // E U+0307 => U+0116
		KeyPacker.pack(0x45,0x308,0xCB), // E U+0308 => U+00CB
		KeyPacker.pack(0x45,0x309,0x1EBA), // E U+0309 => U+1EBA
		KeyPacker.pack(0x45,0x30C,0x11A), // E U+030C => U+011A
		KeyPacker.pack(0x45,0x30F,0x204), // E U+030F => U+0204
		KeyPacker.pack(0x45,0x311,0x206), // E U+0311 => U+0206
		KeyPacker.pack(0x45,0x323,0x1EB8), // E U+0323 => U+1EB8
		KeyPacker.pack(0x45,0x327,0x228), // E U+0327 => U+0228
		KeyPacker.pack(0x45,0x328,0x118), // E U+0328 => U+0118
		KeyPacker.pack(0x45,0x32D,0x1E18), // E U+032D => U+1E18
		KeyPacker.pack(0x45,0x330,0x1E1A), // E U+0330 => U+1E1A
		KeyPacker.pack(0x46,0x307,0x1E1E), // F U+0307 => U+1E1E
		KeyPacker.pack(0x47,0x301,0x1F4), // G U+0301 => U+01F4
		KeyPacker.pack(0x47,0x302,0x11C), // G U+0302 => U+011C
		KeyPacker.pack(0x47,0x304,0x1E20), // G U+0304 => U+1E20
		KeyPacker.pack(0x47,0x306,0x11E), // G U+0306 => U+011E
		KeyPacker.pack(0x47,0x307,0x120), // G U+0307 => U+0120
		KeyPacker.pack(0x47,0x30C,0x1E6), // G U+030C => U+01E6
		KeyPacker.pack(0x47,0x327,0x122), // G U+0327 => U+0122
		KeyPacker.pack(0x48,0x302,0x124), // H U+0302 => U+0124
		KeyPacker.pack(0x48,0x307,0x1E22), // H U+0307 => U+1E22
		KeyPacker.pack(0x48,0x308,0x1E26), // H U+0308 => U+1E26
		KeyPacker.pack(0x48,0x30C,0x21E), // H U+030C => U+021E
		KeyPacker.pack(0x48,0x323,0x1E24), // H U+0323 => U+1E24
		KeyPacker.pack(0x48,0x327,0x1E28), // H U+0327 => U+1E28
		KeyPacker.pack(0x48,0x32E,0x1E2A), // H U+032E => U+1E2A
		KeyPacker.pack(0x49,0x300,0xCC), // I U+0300 => U+00CC
		KeyPacker.pack(0x49,0x301,0xCD), // I U+0301 => U+00CD
		KeyPacker.pack(0x49,0x302,0xCE), // I U+0302 => U+00CE
		KeyPacker.pack(0x49,0x303,0x128), // I U+0303 => U+0128
		KeyPacker.pack(0x49,0x304,0x12A), // I U+0304 => U+012A
		KeyPacker.pack(0x49,0x306,0x12C), // I U+0306 => U+012C
		KeyPacker.pack(0x49,0x307,0x130), // I U+0307 => U+0130
		KeyPacker.pack(0x49,0x308,0xCF), // I U+0308 => U+00CF
		KeyPacker.pack(0x49,0x309,0x1EC8), // I U+0309 => U+1EC8
		KeyPacker.pack(0x49,0x30C,0x1CF), // I U+030C => U+01CF
		KeyPacker.pack(0x49,0x30F,0x208), // I U+030F => U+0208
		KeyPacker.pack(0x49,0x311,0x20A), // I U+0311 => U+020A
		KeyPacker.pack(0x49,0x323,0x1ECA), // I U+0323 => U+1ECA
		KeyPacker.pack(0x49,0x328,0x12E), // I U+0328 => U+012E
		KeyPacker.pack(0x49,0x330,0x1E2C), // I U+0330 => U+1E2C
		KeyPacker.pack(0x4A,0x302,0x134), // J U+0302 => U+0134
		KeyPacker.pack(0x4B,0x301,0x1E30), // K U+0301 => U+1E30
		KeyPacker.pack(0x4B,0x30C,0x1E8), // K U+030C => U+01E8
		KeyPacker.pack(0x4B,0x323,0x1E32), // K U+0323 => U+1E32
		KeyPacker.pack(0x4B,0x327,0x136), // K U+0327 => U+0136
		KeyPacker.pack(0x4B,0x331,0x1E34), // K U+0331 => U+1E34
		KeyPacker.pack(0x4C,0x301,0x139), // L U+0301 => U+0139
		KeyPacker.pack(0x4C,0x30C,0x13D), // L U+030C => U+013D
		KeyPacker.pack(0x4C,0x323,0x1E36), // L U+0323 => U+1E36
		KeyPacker.pack(0x4C,0x327,0x13B), // L U+0327 => U+013B
		KeyPacker.pack(0x4C,0x32D,0x1E3C), // L U+032D => U+1E3C
		KeyPacker.pack(0x4C,0x331,0x1E3A), // L U+0331 => U+1E3A
		KeyPacker.pack(0x4D,0x301,0x1E3E), // M U+0301 => U+1E3E
		KeyPacker.pack(0x4D,0x307,0x1E40), // M U+0307 => U+1E40
		KeyPacker.pack(0x4D,0x323,0x1E42), // M U+0323 => U+1E42
		KeyPacker.pack(0x4E,0x300,0x1F8), // N U+0300 => U+01F8
		KeyPacker.pack(0x4E,0x301,0x143), // N U+0301 => U+0143
		KeyPacker.pack(0x4E,0x303,0xD1), // N U+0303 => U+00D1
		KeyPacker.pack(0x4E,0x307,0x1E44), // N U+0307 => U+1E44
		KeyPacker.pack(0x4E,0x30C,0x147), // N U+030C => U+0147
		KeyPacker.pack(0x4E,0x323,0x1E46), // N U+0323 => U+1E46
		KeyPacker.pack(0x4E,0x327,0x145), // N U+0327 => U+0145
		KeyPacker.pack(0x4E,0x32D,0x1E4A), // N U+032D => U+1E4A
		KeyPacker.pack(0x4E,0x331,0x1E48), // N U+0331 => U+1E48
		KeyPacker.pack(0x4F,0x300,0xD2), // O U+0300 => U+00D2
		KeyPacker.pack(0x4F,0x301,0xD3), // O U+0301 => U+00D3
		KeyPacker.pack(0x4F,0x302,0xD4), // O U+0302 => U+00D4
		KeyPacker.pack(0x4F,0x303,0xD5), // O U+0303 => U+00D5
		KeyPacker.pack(0x4F,0x304,0x14C), // O U+0304 => U+014C
		KeyPacker.pack(0x4F,0x306,0x14E), // O U+0306 => U+014E
		KeyPacker.pack(0x4F,0x307,0x22E), // O U+0307 => U+022E
		KeyPacker.pack(0x4F,0x308,0xD6), // O U+0308 => U+00D6
		KeyPacker.pack(0x4F,0x309,0x1ECE), // O U+0309 => U+1ECE
		KeyPacker.pack(0x4F,0x30B,0x150), // O U+030B => U+0150
		KeyPacker.pack(0x4F,0x30C,0x1D1), // O U+030C => U+01D1
		KeyPacker.pack(0x4F,0x30F,0x20C), // O U+030F => U+020C
		KeyPacker.pack(0x4F,0x311,0x20E), // O U+0311 => U+020E
		KeyPacker.pack(0x4F,0x31B,0x1A0), // O U+031B => U+01A0
		KeyPacker.pack(0x4F,0x323,0x1ECC), // O U+0323 => U+1ECC
		KeyPacker.pack(0x4F,0x328,0x1EA), // O U+0328 => U+01EA
		KeyPacker.pack(0x50,0x301,0x1E54), // P U+0301 => U+1E54
		KeyPacker.pack(0x50,0x307,0x1E56), // P U+0307 => U+1E56
		KeyPacker.pack(0x52,0x301,0x154), // R U+0301 => U+0154
		KeyPacker.pack(0x52,0x307,0x1E58), // R U+0307 => U+1E58
		KeyPacker.pack(0x52,0x30C,0x158), // R U+030C => U+0158
		KeyPacker.pack(0x52,0x30F,0x210), // R U+030F => U+0210
		KeyPacker.pack(0x52,0x311,0x212), // R U+0311 => U+0212
		KeyPacker.pack(0x52,0x323,0x1E5A), // R U+0323 => U+1E5A
		KeyPacker.pack(0x52,0x327,0x156), // R U+0327 => U+0156
		KeyPacker.pack(0x52,0x331,0x1E5E), // R U+0331 => U+1E5E
		KeyPacker.pack(0x53,0x301,0x15A), // S U+0301 => U+015A
		KeyPacker.pack(0x53,0x302,0x15C), // S U+0302 => U+015C
		KeyPacker.pack(0x53,0x307,0x1E60), // S U+0307 => U+1E60
		KeyPacker.pack(0x53,0x30C,0x160), // S U+030C => U+0160
		KeyPacker.pack(0x53,0x323,0x1E62), // S U+0323 => U+1E62
		KeyPacker.pack(0x53,0x326,0x218), // S U+0326 => U+0218
		KeyPacker.pack(0x53,0x327,0x15E), // S U+0327 => U+015E
		KeyPacker.pack(0x54,0x307,0x1E6A), // T U+0307 => U+1E6A
		KeyPacker.pack(0x54,0x30C,0x164), // T U+030C => U+0164
		KeyPacker.pack(0x54,0x323,0x1E6C), // T U+0323 => U+1E6C
		KeyPacker.pack(0x54,0x326,0x21A), // T U+0326 => U+021A
		KeyPacker.pack(0x54,0x327,0x162), // T U+0327 => U+0162
		KeyPacker.pack(0x54,0x32D,0x1E70), // T U+032D => U+1E70
		KeyPacker.pack(0x54,0x331,0x1E6E), // T U+0331 => U+1E6E
		KeyPacker.pack(0x55,0x300,0xD9), // U+300 => U+00D9
		KeyPacker.pack(0x55,0x301,0xDA), // U+301 => U+00DA
		KeyPacker.pack(0x55,0x302,0xDB), // U+302 => U+00DB
		KeyPacker.pack(0x55,0x303,0x168), // U+303 => U+0168
		KeyPacker.pack(0x55,0x304,0x16A), // U+304 => U+016A
		KeyPacker.pack(0x55,0x306,0x16C), // U+306 => U+016C
		KeyPacker.pack(0x55,0x308,0xDC), // U+308 => U+00DC
		KeyPacker.pack(0x55,0x309,0x1EE6), // U+309 => U+1EE6
		KeyPacker.pack(0x55,0x30A,0x16E), // U+30A => U+016E
		KeyPacker.pack(0x55,0x30B,0x170), // U+30B => U+0170
		KeyPacker.pack(0x55,0x30C,0x1D3), // U+30C => U+01D3
		KeyPacker.pack(0x55,0x30F,0x214), // U+30F => U+0214
		KeyPacker.pack(0x55,0x311,0x216), // U+311 => U+0216
		KeyPacker.pack(0x55,0x31B,0x1AF), // U+31B => U+01AF
		KeyPacker.pack(0x55,0x323,0x1EE4), // U+323 => U+1EE4
		KeyPacker.pack(0x55,0x324,0x1E72), // U+324 => U+1E72
		KeyPacker.pack(0x55,0x328,0x172), // U+328 => U+0172
		KeyPacker.pack(0x55,0x32D,0x1E76), // U+32D => U+1E76
		KeyPacker.pack(0x55,0x330,0x1E74), // U+330 => U+1E74
		KeyPacker.pack(0x56,0x303,0x1E7C), // V + U+0303 => U+1E7C
		KeyPacker.pack(0x56,0x323,0x1E7E), // V + U+0323 => U+1E7E
		KeyPacker.pack(0x57,0x300,0x1E80), // W + U+0300 => U+1E80
		KeyPacker.pack(0x57,0x301,0x1E82), // W + U+0301 => U+1E82
		KeyPacker.pack(0x57,0x302,0x174), // W + U+0302 => U+0174
		KeyPacker.pack(0x57,0x307,0x1E86), // W + U+0307 => U+1E86
		KeyPacker.pack(0x57,0x308,0x1E84), // W + U+0308 => U+1E84
		KeyPacker.pack(0x57,0x323,0x1E88), // W + U+0323 => U+1E88
		KeyPacker.pack(0x58,0x307,0x1E8A), // X + U+0307 => U+1E8A
		KeyPacker.pack(0x58,0x308,0x1E8C), // X + U+0308 => U+1E8C
		KeyPacker.pack(0x59,0x300,0x1EF2), // Y + U+0300 => U+1EF2
		KeyPacker.pack(0x59,0x301,0xDD), // Y + U+0301 => U+00DD
		KeyPacker.pack(0x59,0x302,0x176), // Y + U+0302 => U+0176
		KeyPacker.pack(0x59,0x303,0x1EF8), // Y + U+0303 => U+1EF8
		KeyPacker.pack(0x59,0x304,0x232), // Y + U+0304 => U+0232
		KeyPacker.pack(0x59,0x307,0x1E8E), // Y + U+0307 => U+1E8E
		KeyPacker.pack(0x59,0x308,0x178), // Y + U+0308 => U+0178
		KeyPacker.pack(0x59,0x309,0x1EF6), // Y + U+0309 => U+1EF6
		KeyPacker.pack(0x59,0x323,0x1EF4), // Y + U+0323 => U+1EF4
		KeyPacker.pack(0x5A,0x301,0x179), // Z + U+0301 => U+0179
		KeyPacker.pack(0x5A,0x302,0x1E90), // Z + U+0302 => U+1E90
		KeyPacker.pack(0x5A,0x307,0x17B), // Z + U+0307 => U+017B
		KeyPacker.pack(0x5A,0x30C,0x17D), // Z + U+030C => U+017D
		KeyPacker.pack(0x5A,0x323,0x1E92), // Z + U+0323 => U+1E92
		KeyPacker.pack(0x5A,0x331,0x1E94), // Z + U+0331 => U+1E94
		KeyPacker.pack(0x61,0x300,0xE0), // a + U+0300 => U+00E0
		KeyPacker.pack(0x61,0x301,0xE1), // a + U+0301 => U+00E1
		KeyPacker.pack(0x61,0x302,0xE2), // a + U+0302 => U+00E2
		KeyPacker.pack(0x61,0x303,0xE3), // a + U+0303 => U+00E3
		KeyPacker.pack(0x61,0x304,0x101), // a + U+0304 => U+0101
		KeyPacker.pack(0x61,0x306,0x103), // a + U+0306 => U+0103
		KeyPacker.pack(0x61,0x307,0x227), // a + U+0307 => U+0227
		KeyPacker.pack(0x61,0x308,0xE4), // a + U+0308 => U+00E4
		KeyPacker.pack(0x61,0x309,0x1EA3), // a + U+0309 => U+1EA3
		KeyPacker.pack(0x61,0x30A,0xE5), // a + U+030A => U+00E5
		KeyPacker.pack(0x61,0x30C,0x1CE), // a + U+030C => U+01CE
		KeyPacker.pack(0x61,0x30F,0x201), // a + U+030F => U+0201
		KeyPacker.pack(0x61,0x311,0x203), // a + U+0311 => U+0203
		KeyPacker.pack(0x61,0x323,0x1EA1), // a + U+0323 => U+1EA1
		KeyPacker.pack(0x61,0x325,0x1E01), // a + U+0325 => U+1E01
		KeyPacker.pack(0x61,0x328,0x105), // a + U+0328 => U+0105
		KeyPacker.pack(0x62,0x307,0x1E03), // b + U+0307 => U+1E03
		KeyPacker.pack(0x62,0x323,0x1E05), // b + U+0323 => U+1E05
		KeyPacker.pack(0x62,0x331,0x1E07), // b + U+0331 => U+1E07
		KeyPacker.pack(0x63,0x301,0x107), // c + U+0301 => U+0107
		KeyPacker.pack(0x63,0x302,0x109), // c + U+0302 => U+0109
		KeyPacker.pack(0x63,0x307,0x10B), // c + U+0307 => U+010B
		KeyPacker.pack(0x63,0x30C,0x10D), // c + U+030C => U+010D
		KeyPacker.pack(0x63,0x327,0xE7), // c + U+0327 => U+00E7
		KeyPacker.pack(0x64,0x307,0x1E0B), // d + U+0307 => U+1E0B
		KeyPacker.pack(0x64,0x30C,0x10F), // d + U+030C => U+010F
		KeyPacker.pack(0x64,0x323,0x1E0D), // d + U+0323 => U+1E0D
		KeyPacker.pack(0x64,0x327,0x1E11), // d + U+0327 => U+1E11
		KeyPacker.pack(0x64,0x32D,0x1E13), // d + U+032D => U+1E13
		KeyPacker.pack(0x64,0x331,0x1E0F), // d + U+0331 => U+1E0F
		KeyPacker.pack(0x65,0x300,0xE8), // e + U+0300 => U+00E8
		KeyPacker.pack(0x65,0x301,0xE9), // e + U+0301 => U+00E9
		KeyPacker.pack(0x65,0x302,0xEA), // e + U+0302 => U+00EA
		KeyPacker.pack(0x65,0x303,0x1EBD), // e + U+0303 => U+1EBD
		KeyPacker.pack(0x65,0x304,0x113), // e + U+0304 => U+0113
		KeyPacker.pack(0x65,0x306,0x115), // e + U+0306 => U+0115
		KeyPacker.pack(0x65,0x307,0x117), // e + U+0307 => U+0117
		KeyPacker.pack(0x65,0x308,0xEB), // e + U+0308 => U+00EB
		KeyPacker.pack(0x65,0x309,0x1EBB), // e + U+0309 => U+1EBB
		KeyPacker.pack(0x65,0x30C,0x11B), // e + U+030C => U+011B
		KeyPacker.pack(0x65,0x30F,0x205), // e + U+030F => U+0205
		KeyPacker.pack(0x65,0x311,0x207), // e + U+0311 => U+0207
		KeyPacker.pack(0x65,0x323,0x1EB9), // e + U+0323 => U+1EB9
		KeyPacker.pack(0x65,0x327,0x229), // e + U+0327 => U+0229
		KeyPacker.pack(0x65,0x328,0x119), // e + U+0328 => U+0119
		KeyPacker.pack(0x65,0x32D,0x1E19), // e + U+032D => U+1E19
		KeyPacker.pack(0x65,0x330,0x1E1B), // e + U+0330 => U+1E1B
		KeyPacker.pack(0x66,0x307,0x1E1F), // f + U+0307 => U+1E1F
		KeyPacker.pack(0x67,0x301,0x1F5), // g + U+0301 => U+01F5
		KeyPacker.pack(0x67,0x302,0x11D), // g + U+0302 => U+011D
		KeyPacker.pack(0x67,0x304,0x1E21), // g + U+0304 => U+1E21
		KeyPacker.pack(0x67,0x306,0x11F), // g + U+0306 => U+011F
		KeyPacker.pack(0x67,0x307,0x121), // g + U+0307 => U+0121
		KeyPacker.pack(0x67,0x30C,0x1E7), // g + U+030C => U+01E7
		KeyPacker.pack(0x67,0x327,0x123), // g + U+0327 => U+0123
		KeyPacker.pack(0x68,0x302,0x125), // h + U+0302 => U+0125
		KeyPacker.pack(0x68,0x307,0x1E23), // h + U+0307 => U+1E23
		KeyPacker.pack(0x68,0x308,0x1E27), // h + U+0308 => U+1E27
		KeyPacker.pack(0x68,0x30C,0x21F), // h + U+030C => U+021F
		KeyPacker.pack(0x68,0x323,0x1E25), // h + U+0323 => U+1E25
		KeyPacker.pack(0x68,0x327,0x1E29), // h + U+0327 => U+1E29
		KeyPacker.pack(0x68,0x32E,0x1E2B), // h + U+032E => U+1E2B
		KeyPacker.pack(0x68,0x331,0x1E96), // h + U+0331 => U+1E96
		KeyPacker.pack(0x69,0x300,0xEC), // i + U+0300 => U+00EC
		KeyPacker.pack(0x69,0x301,0xED), // i + U+0301 => U+00ED
		KeyPacker.pack(0x69,0x302,0xEE), // i + U+0302 => U+00EE
		KeyPacker.pack(0x69,0x303,0x129), // i + U+0303 => U+0129
		KeyPacker.pack(0x69,0x304,0x12B), // i + U+0304 => U+012B
		KeyPacker.pack(0x69,0x306,0x12D), // i + U+0306 => U+012D
		KeyPacker.pack(0x69,0x308,0xEF), // i + U+0308 => U+00EF
		KeyPacker.pack(0x69,0x309,0x1EC9), // i + U+0309 => U+1EC9
		KeyPacker.pack(0x69,0x30C,0x1D0), // i + U+030C => U+01D0
		KeyPacker.pack(0x69,0x30F,0x209), // i + U+030F => U+0209
		KeyPacker.pack(0x69,0x311,0x20B), // i + U+0311 => U+020B
		KeyPacker.pack(0x69,0x323,0x1ECB), // i + U+0323 => U+1ECB
		KeyPacker.pack(0x69,0x328,0x12F), // i + U+0328 => U+012F
		KeyPacker.pack(0x69,0x330,0x1E2D), // i + U+0330 => U+1E2D
		KeyPacker.pack(0x6A,0x302,0x135), // j + U+0302 => U+0135
		KeyPacker.pack(0x6A,0x30C,0x1F0), // j + U+030C => U+01F0
		KeyPacker.pack(0x6B,0x301,0x1E31), // k + U+0301 => U+1E31
		KeyPacker.pack(0x6B,0x30C,0x1E9), // k + U+030C => U+01E9
		KeyPacker.pack(0x6B,0x323,0x1E33), // k + U+0323 => U+1E33
		KeyPacker.pack(0x6B,0x327,0x137), // k + U+0327 => U+0137
		KeyPacker.pack(0x6B,0x331,0x1E35), // k + U+0331 => U+1E35
		KeyPacker.pack(0x6C,0x301,0x13A), // l + U+0301 => U+013A
		KeyPacker.pack(0x6C,0x30C,0x13E), // l + U+030C => U+013E
		KeyPacker.pack(0x6C,0x323,0x1E37), // l + U+0323 => U+1E37
		KeyPacker.pack(0x6C,0x327,0x13C), // l + U+0327 => U+013C
		KeyPacker.pack(0x6C,0x32D,0x1E3D), // l + U+032D => U+1E3D
		KeyPacker.pack(0x6C,0x331,0x1E3B), // l + U+0331 => U+1E3B
		KeyPacker.pack(0x6D,0x301,0x1E3F), // m + U+0301 => U+1E3F
		KeyPacker.pack(0x6D,0x307,0x1E41), // m + U+0307 => U+1E41
		KeyPacker.pack(0x6D,0x323,0x1E43), // m + U+0323 => U+1E43
		KeyPacker.pack(0x6E,0x300,0x1F9), // n + U+0300 => U+01F9
		KeyPacker.pack(0x6E,0x301,0x144), // n + U+0301 => U+0144
		KeyPacker.pack(0x6E,0x303,0xF1), // n + U+0303 => U+00F1
		KeyPacker.pack(0x6E,0x307,0x1E45), // n + U+0307 => U+1E45
		KeyPacker.pack(0x6E,0x30C,0x148), // n + U+030C => U+0148
		KeyPacker.pack(0x6E,0x323,0x1E47), // n + U+0323 => U+1E47
		KeyPacker.pack(0x6E,0x327,0x146), // n + U+0327 => U+0146
		KeyPacker.pack(0x6E,0x32D,0x1E4B), // n + U+032D => U+1E4B
		KeyPacker.pack(0x6E,0x331,0x1E49), // n + U+0331 => U+1E49
		KeyPacker.pack(0x6F,0x300,0xF2), // o + U+0300 => U+00F2
		KeyPacker.pack(0x6F,0x301,0xF3), // o + U+0301 => U+00F3
		KeyPacker.pack(0x6F,0x302,0xF4), // o + U+0302 => U+00F4
		KeyPacker.pack(0x6F,0x303,0xF5), // o + U+0303 => U+00F5
		KeyPacker.pack(0x6F,0x304,0x14D), // o + U+0304 => U+014D
		KeyPacker.pack(0x6F,0x306,0x14F), // o + U+0306 => U+014F
		KeyPacker.pack(0x6F,0x307,0x22F), // o + U+0307 => U+022F
		KeyPacker.pack(0x6F,0x308,0xF6), // o + U+0308 => U+00F6
		KeyPacker.pack(0x6F,0x309,0x1ECF), // o + U+0309 => U+1ECF
		KeyPacker.pack(0x6F,0x30B,0x151), // o + U+030B => U+0151
		KeyPacker.pack(0x6F,0x30C,0x1D2), // o + U+030C => U+01D2
		KeyPacker.pack(0x6F,0x30F,0x20D), // o + U+030F => U+020D
		KeyPacker.pack(0x6F,0x311,0x20F), // o + U+0311 => U+020F
		KeyPacker.pack(0x6F,0x31B,0x1A1), // o + U+031B => U+01A1
		KeyPacker.pack(0x6F,0x323,0x1ECD), // o + U+0323 => U+1ECD
		KeyPacker.pack(0x6F,0x328,0x1EB), // o + U+0328 => U+01EB
		KeyPacker.pack(0x70,0x301,0x1E55), // p + U+0301 => U+1E55
		KeyPacker.pack(0x70,0x307,0x1E57), // p + U+0307 => U+1E57
		KeyPacker.pack(0x72,0x301,0x155), // r + U+0301 => U+0155
		KeyPacker.pack(0x72,0x307,0x1E59), // r + U+0307 => U+1E59
		KeyPacker.pack(0x72,0x30C,0x159), // r + U+030C => U+0159
		KeyPacker.pack(0x72,0x30F,0x211), // r + U+030F => U+0211
		KeyPacker.pack(0x72,0x311,0x213), // r + U+0311 => U+0213
		KeyPacker.pack(0x72,0x323,0x1E5B), // r + U+0323 => U+1E5B
		KeyPacker.pack(0x72,0x327,0x157), // r + U+0327 => U+0157
		KeyPacker.pack(0x72,0x331,0x1E5F), // r + U+0331 => U+1E5F
		KeyPacker.pack(0x73,0x301,0x15B), // s + U+0301 => U+015B
		KeyPacker.pack(0x73,0x302,0x15D), // s + U+0302 => U+015D
		KeyPacker.pack(0x73,0x307,0x1E61), // s + U+0307 => U+1E61
		KeyPacker.pack(0x73,0x30C,0x161), // s + U+030C => U+0161
		KeyPacker.pack(0x73,0x323,0x1E63), // s + U+0323 => U+1E63
		KeyPacker.pack(0x73,0x326,0x219), // s + U+0326 => U+0219
		KeyPacker.pack(0x73,0x327,0x15F), // s + U+0327 => U+015F
		KeyPacker.pack(0x74,0x307,0x1E6B), // t + U+0307 => U+1E6B
		KeyPacker.pack(0x74,0x308,0x1E97), // t + U+0308 => U+1E97
		KeyPacker.pack(0x74,0x30C,0x165), // t + U+030C => U+0165
		KeyPacker.pack(0x74,0x323,0x1E6D), // t + U+0323 => U+1E6D
		KeyPacker.pack(0x74,0x326,0x21B), // t + U+0326 => U+021B
		KeyPacker.pack(0x74,0x327,0x163), // t + U+0327 => U+0163
		KeyPacker.pack(0x74,0x32D,0x1E71), // t + U+032D => U+1E71
		KeyPacker.pack(0x74,0x331,0x1E6F), // t + U+0331 => U+1E6F
		KeyPacker.pack(0x75,0x300,0xF9), // u + U+0300 => U+00F9
		KeyPacker.pack(0x75,0x301,0xFA), // u + U+0301 => U+00FA
		KeyPacker.pack(0x75,0x302,0xFB), // u + U+0302 => U+00FB
		KeyPacker.pack(0x75,0x303,0x169), // u + U+0303 => U+0169
		KeyPacker.pack(0x75,0x304,0x16B), // u + U+0304 => U+016B
		KeyPacker.pack(0x75,0x306,0x16D), // u + U+0306 => U+016D
		KeyPacker.pack(0x75,0x308,0xFC), // u + U+0308 => U+00FC
		KeyPacker.pack(0x75,0x309,0x1EE7), // u + U+0309 => U+1EE7
		KeyPacker.pack(0x75,0x30A,0x16F), // u + U+030A => U+016F
		KeyPacker.pack(0x75,0x30B,0x171), // u + U+030B => U+0171
		KeyPacker.pack(0x75,0x30C,0x1D4), // u + U+030C => U+01D4
		KeyPacker.pack(0x75,0x30F,0x215), // u + U+030F => U+0215
		KeyPacker.pack(0x75,0x311,0x217), // u + U+0311 => U+0217
		KeyPacker.pack(0x75,0x31B,0x1B0), // u + U+031B => U+01B0
		KeyPacker.pack(0x75,0x323,0x1EE5), // u + U+0323 => U+1EE5
		KeyPacker.pack(0x75,0x324,0x1E73), // u + U+0324 => U+1E73
		KeyPacker.pack(0x75,0x328,0x173), // u + U+0328 => U+0173
		KeyPacker.pack(0x75,0x32D,0x1E77), // u + U+032D => U+1E77
		KeyPacker.pack(0x75,0x330,0x1E75), // u + U+0330 => U+1E75
		KeyPacker.pack(0x76,0x303,0x1E7D), // v + U+0303 => U+1E7D
		KeyPacker.pack(0x76,0x323,0x1E7F), // v + U+0323 => U+1E7F
		KeyPacker.pack(0x77,0x300,0x1E81), // w + U+0300 => U+1E81
		KeyPacker.pack(0x77,0x301,0x1E83), // w + U+0301 => U+1E83
		KeyPacker.pack(0x77,0x302,0x175), // w + U+0302 => U+0175
		KeyPacker.pack(0x77,0x307,0x1E87), // w + U+0307 => U+1E87
		KeyPacker.pack(0x77,0x308,0x1E85), // w + U+0308 => U+1E85
		KeyPacker.pack(0x77,0x30A,0x1E98), // w + U+030A => U+1E98
		KeyPacker.pack(0x77,0x323,0x1E89), // w + U+0323 => U+1E89
		KeyPacker.pack(0x78,0x307,0x1E8B), // x + U+0307 => U+1E8B
		KeyPacker.pack(0x78,0x308,0x1E8D), // x + U+0308 => U+1E8D
		KeyPacker.pack(0x79,0x300,0x1EF3), // y + U+0300 => U+1EF3
		KeyPacker.pack(0x79,0x301,0xFD), // y + U+0301 => U+00FD
		KeyPacker.pack(0x79,0x302,0x177), // y + U+0302 => U+0177
		KeyPacker.pack(0x79,0x303,0x1EF9), // y + U+0303 => U+1EF9
		KeyPacker.pack(0x79,0x304,0x233), // y + U+0304 => U+0233
		KeyPacker.pack(0x79,0x307,0x1E8F), // y + U+0307 => U+1E8F
		KeyPacker.pack(0x79,0x308,0xFF), // y + U+0308 => U+00FF
		KeyPacker.pack(0x79,0x309,0x1EF7), // y + U+0309 => U+1EF7
		KeyPacker.pack(0x79,0x30A,0x1E99), // y + U+030A => U+1E99
		KeyPacker.pack(0x79,0x323,0x1EF5), // y + U+0323 => U+1EF5
		KeyPacker.pack(0x7A,0x301,0x17A), // z + U+0301 => U+017A
		KeyPacker.pack(0x7A,0x302,0x1E91), // z + U+0302 => U+1E91
		KeyPacker.pack(0x7A,0x307,0x17C), // z + U+0307 => U+017C
		KeyPacker.pack(0x7A,0x30C,0x17E), // z + U+030C => U+017E
		KeyPacker.pack(0x7A,0x323,0x1E93), // z + U+0323 => U+1E93
		KeyPacker.pack(0x7A,0x331,0x1E95), // z + U+0331 => U+1E95
		KeyPacker.pack(0xA8,0x300,0x1FED), // +diaeresis,+grave => U+1FED 
		KeyPacker.pack(0xA8,0x301,0x385), // Greek diaeresis tonos => Greek dieresis, Greek tonos
		KeyPacker.pack(0xA8,0x342,0x1FC1), // Greek diaeresis + Greek periispomeni  => Greek diaeresis, Greek perispomeni
		KeyPacker.pack(0xC2,0x300,0x1EA6), // +circumflex + grave => U+1EA6 
		KeyPacker.pack(0xC2,0x301,0x1EA4), // +circumflex + acute => U+1EA4 
		KeyPacker.pack(0xC2,0x303,0x1EAA), // +circumflex, +tilde => U+1EAA 
		KeyPacker.pack(0xC2,0x309,0x1EA8), // +circumflex + hook => U+1EA8
		KeyPacker.pack(0xC4,0x304,0x1DE), // +diaeresis,+macron => U+1DE 
		KeyPacker.pack(0xC5,0x301,0x1FA), // A + ring above + U+0301 => U+01FA
		KeyPacker.pack(0xC6,0x301,0x1FC), // Latin capital ligature AE + acute => U+01FC 
		KeyPacker.pack(0xC6,0x304,0x1E2),  // Æ + U+0304 => U+01E2
		KeyPacker.pack(0xC7,0x301,0x1E08), // C + cedilla + U+0301 => U+1E08
		KeyPacker.pack(0xCA,0x300,0x1EC0), // +circumflex + grave =>  U+1EC0 
		KeyPacker.pack(0xCA,0x301,0x1EBE), // +circumflex + acute => U+1EBE 
		KeyPacker.pack(0xCA,0x303,0x1EC4), // +circumflex + tilde => U+1EC4 
		KeyPacker.pack(0xCA,0x309,0x1EC2), // +circumflex + hook => U+1EC2
		KeyPacker.pack(0xCF,0x301,0x1E2E), // I with U+0308 and U+0301 => U+1E2E
		KeyPacker.pack(0xD4,0x300,0x1ED2), // O + U+0302 + U+0300 => U+1ED2
		KeyPacker.pack(0xD4,0x301,0x1ED0), // O + U+0302 + U+0301 => U+1ED0
		KeyPacker.pack(0xD4,0x303,0x1ED6), // O + U+0302 + U+0303 => U+1ED6
		KeyPacker.pack(0xD4,0x309,0x1ED4), // O + U+0302 + U+0309 => U+1ED4
		KeyPacker.pack(0xD5,0x301,0x1E4C), // O + U+0303 + U+0301 => U+1E4C
		KeyPacker.pack(0xD5,0x304,0x22C), // O + U+0303 + U+0304 => U+022C	
		KeyPacker.pack(0xD5,0x308,0x1E4E), // O + U+0303 + U+0308 => U+1E4E	
		KeyPacker.pack(0xD6,0x304,0x22A), // O + U+0308 + U+0304 => U+022A	
		KeyPacker.pack(0xD8,0x301,0x1FE), // Ø + U+0301 => U+01FE	
		KeyPacker.pack(0xDC,0x300,0x1DB), // U + U+0308 + U+0300 => U+01DB	
		KeyPacker.pack(0xDC,0x301,0x1D7), // U + U+0308 + U+0301 => U+01D7
		KeyPacker.pack(0xDC,0x304,0x1D5), // U + U+0308 + U+0304 => U+01D5
		KeyPacker.pack(0xDC,0x30C,0x1D9), // U + U+0308 + U+030C => U+01D9
		KeyPacker.pack(0xE2,0x300,0x1EA7), // a + U+0302 + U+0300 => U+1EA7
		KeyPacker.pack(0xE2,0x301,0x1EA5), // a + U+0302 + U+0301 => U+1EA5
		KeyPacker.pack(0xE2,0x303,0x1EAB), // a + U+0302 + U+0303 => U+1EAB
		KeyPacker.pack(0xE2,0x309,0x1EA9), // a + U+0302 + U+0309 => U+1EA9
		KeyPacker.pack(0xE4,0x304,0x1DF), // a + U+0308 + U+0304 => U+01DF
		KeyPacker.pack(0xE5,0x301,0x1FB), // a + U+030A + U+0301 => U+01FB
		KeyPacker.pack(0xE6,0x301,0x1FD), // æ + U+0301 => U+01FD
		KeyPacker.pack(0xE6,0x304,0x1E3), // æ + U+0304 => U+01E3 
		KeyPacker.pack(0xE7,0x301,0x1E09), // c + U+0327 + U+0301 => U+1E09
		KeyPacker.pack(0xEA,0x300,0x1EC1), // e + U+0302 + U+0300 => U+1EC1
		KeyPacker.pack(0xEA,0x301,0x1EBF), // e + U+0302 + U+0301 = U+1EBF
		KeyPacker.pack(0xEA,0x303,0x1EC5), // e + U+0302 + U+0303 => U+1EC5
		KeyPacker.pack(0xEA,0x309,0x1EC3), // e + U+0302 + U+0309 => U+1EC3
		KeyPacker.pack(0xEF,0x301,0x1E2F), // i + U+0308 + U+0301 => U+1E2F
		KeyPacker.pack(0xF4,0x300,0x1ED3), // o + U+0302 + U+0300 => U+1ED3
		KeyPacker.pack(0xF4,0x301,0x1ED1), // o + U+0302 + U+0301 => U+1ED1
		KeyPacker.pack(0xF4,0x303,0x1ED7), // o + U+0302 + U+0303 => U+1ED7
		KeyPacker.pack(0xF4,0x309,0x1ED5), // o + U+0302 + U+0309 => U+1ED5
		KeyPacker.pack(0xF5,0x301,0x1E4D), // o + U+0303 + U+0301 => U+1E4D
		KeyPacker.pack(0xF5,0x304,0x22D), // o + U+0303 + U+0304 => U+022D	
		KeyPacker.pack(0xF5,0x308,0x1E4F), // o + U+0303 + U+0308 => U+1E4F	
		KeyPacker.pack(0xF6,0x304,0x22B), // o + U+0308 + U+0304 => U+022B	
		KeyPacker.pack(0xF8,0x301,0x1FF), // ø + U+0301 => U+01FF
		KeyPacker.pack(0xFC,0x300,0x1DC), // ü + U+0300 => U+01DC
		KeyPacker.pack(0xFC,0x301,0x1D8), // ü + U+0301 => U+01D8
		KeyPacker.pack(0xFC,0x304,0x1D6), // ü + U+0304 => U+01D6
		KeyPacker.pack(0xFC,0x30C,0x1DA), // ü + U+030C => U+01DA
		KeyPacker.pack(0x102,0x300,0x1EB0), // U+0300 => U+1EB0
		KeyPacker.pack(0x102,0x301,0x1EAE), // U+0102 + U+0301 => U+1EAE
		KeyPacker.pack(0x102,0x303,0x1EB4), // U+0102 + U+0303 => U+1EB4
		KeyPacker.pack(0x102,0x309,0x1EB2), // U+0102 + U+0309 => U+1EB2
		KeyPacker.pack(0x103,0x300,0x1EB1), // U+0300 => U+1EB1
		KeyPacker.pack(0x103,0x301,0x1EAF), // U+0103 + U+0301 => U+1EAF
		KeyPacker.pack(0x103,0x303,0x1EB5), // U+0103 + U+0303 => U+1EB5
		KeyPacker.pack(0x103,0x309,0x1EB3), // U+0103 + U+0309 => U+1EB3
		KeyPacker.pack(0x112,0x300,0x1E14), // U+0300 => U+1E14
		KeyPacker.pack(0x112,0x301,0x1E16), // U+0112 + U+0301 => U+1E16
		KeyPacker.pack(0x113,0x300,0x1E15), // U+0300 => U+1E15
		KeyPacker.pack(0x113,0x301,0x1E17), // U+0301 => U+1E17
		KeyPacker.pack(0x14C,0x300,0x1E50), // U+0300 => U+1E50
		KeyPacker.pack(0x14C,0x301,0x1E52), // U+0301 => U+1E52
		KeyPacker.pack(0x14D,0x300,0x1E51), // U+0300 => U+1E51
		KeyPacker.pack(0x14D,0x301,0x1E53), // U+0301 => U+1E53
		KeyPacker.pack(0x15A,0x307,0x1E64), // U+015A + U+0307 => U+1E64
		KeyPacker.pack(0x15B,0x307,0x1E65), // U+015B + U+0307 => U+1E65
		KeyPacker.pack(0x160,0x307,0x1E66), // U+0160, U+0307 => U+1E66
		KeyPacker.pack(0x161,0x307,0x1E67), // U+0161 + U+0307 => U+1E67
		KeyPacker.pack(0x168,0x301,0x1E78), // U+0168 + U+0301 => U+1E78
		KeyPacker.pack(0x169,0x301,0x1E79), // U+0169 + U+0301 => U+1E79
		KeyPacker.pack(0x16A,0x308,0x1E7A), // U+0308 => U+1E7A
		KeyPacker.pack(0x16B,0x308,0x1E7B), // U+016B + U+0308 => U+1E7B
		KeyPacker.pack(0x17F,0x307,0x1E9B), // U+017F + U+0307 => U+1E9B
		KeyPacker.pack(0x1A0,0x300,0x1EDC), // U+0300 => U+1EDC
		KeyPacker.pack(0x1A0,0x301,0x1EDA), // U+0301 => U+1EDA
		KeyPacker.pack(0x1A0,0x303,0x1EE0), // U+0303 => U+1EE0
		KeyPacker.pack(0x1A0,0x309,0x1EDE), // U+0309 => U+1EDE
		KeyPacker.pack(0x1A0,0x323,0x1EE2), // U+0323 => U+1EE2
		KeyPacker.pack(0x1A1,0x300,0x1EDD), // U+0300 => U+1EDD
		KeyPacker.pack(0x1A1,0x301,0x1EDB), // U+0301 => U+1EDB
		KeyPacker.pack(0x1A1,0x303,0x1EE1), // U+0303 => U+1EE1
		KeyPacker.pack(0x1A1,0x309,0x1EDF), // U+0309 => U+1EDF
		KeyPacker.pack(0x1A1,0x323,0x1EE3), // U+0323 => U+1EE3
		KeyPacker.pack(0x1AF,0x300,0x1EEA), // U+0300 => U+1EEA
		KeyPacker.pack(0x1AF,0x301,0x1EE8), // U+0301 => U+1EE8
		KeyPacker.pack(0x1AF,0x303,0x1EEE), // U+0303 => U+1EEE
		KeyPacker.pack(0x1AF,0x309,0x1EEC), // U+0309 => U+1EEC
		KeyPacker.pack(0x1AF,0x323,0x1EF0), // U+0323 => U+1EF0
		KeyPacker.pack(0x1B0,0x300,0x1EEB), // U+0300 => U+1EEB
		KeyPacker.pack(0x1B0,0x301,0x1EE9), // U+0301 => U+1EE9
		KeyPacker.pack(0x1B0,0x303,0x1EEF), // U+0303 => U+1EEF
		KeyPacker.pack(0x1B0,0x309,0x1EED), // U+0309 => U+1EED
		KeyPacker.pack(0x1B0,0x323,0x1EF1), // U+0323 => U+1EF1
		KeyPacker.pack(0x1B7,0x30C,0x1EE), // U+030C => U+01EE
		KeyPacker.pack(0x1EA,0x304,0x1EC), // U+0304 => U+01EC
		KeyPacker.pack(0x1EB,0x304,0x1ED), // U+0304 => U+01ED
		KeyPacker.pack(0x226,0x304,0x1E0), // U+0226 + U+0304 => U+01E0
		KeyPacker.pack(0x227,0x304,0x1E1), // U+0227 + U+0304 => U+01E1
		KeyPacker.pack(0x228,0x306,0x1E1C), // U+0228+ U+0306 => U+1E1C
		KeyPacker.pack(0x229,0x306,0x1E1D), // U+0229 + U+0306 => U+1E1D
		KeyPacker.pack(0x22E,0x304,0x230), // U+022E + U+0304 => U+0230 
		KeyPacker.pack(0x22F,0x304,0x231), // U+022F + U+0304 => U+0231
		KeyPacker.pack(0x292,0x30C,0x1EF), // U+0292 + U+030C => U+01EF
		KeyPacker.pack(0x308,0x301,0x0), // Diaeresis + acute => None
		KeyPacker.pack(0x391,0x300,0x1FBA), // Greek Capital Alpha + grave => Greek Capital Alpha with Varia
		KeyPacker.pack(0x391,0x301,0x386), // Greek Capitol Alpha with tonos 
		KeyPacker.pack(0x391,0x304,0x1FB9), // Greek Alpha + macron => Greek Capital Alpha with macron
		KeyPacker.pack(0x391,0x306,0x1FB8), // Greek Alpha + breve  => Greek Capital Alpha with breve
		KeyPacker.pack(0x391,0x313,0x1F08), // Capital alpha with psili
		KeyPacker.pack(0x391,0x314,0x1F09), // Capital alpha with dasia
		KeyPacker.pack(0x391,0x345,0x1FBC), // Greek Capital Alpha + iota => Greek Capital Alpha with Prosgegrammeni
		KeyPacker.pack(0x395,0x300,0x1FC8), // Greek Capital Epsilon with varia
		KeyPacker.pack(0x395,0x301,0x388), // Greek Capital Epsilon with tonos
		KeyPacker.pack(0x395,0x313,0x1F18), // Greek Capital Epsilon + psili
		KeyPacker.pack(0x395,0x314,0x1F19), // Greek Capital Epsilon + dasia
		KeyPacker.pack(0x397,0x300,0x1FCA), // Greek Capital Eta with varia
		KeyPacker.pack(0x397,0x301,0x389), // Greek Capital Eta with tonos
		KeyPacker.pack(0x397,0x313,0x1F28), // Greek Capital Eta with psili
		KeyPacker.pack(0x397,0x314,0x1F29), // Greek Capital Eta with dasia
		KeyPacker.pack(0x397,0x345,0x1FCC), // Greek Capital Eta + iota => Greek Capital Eta with Prosgegrammeni
		KeyPacker.pack(0x399,0x300,0x1FDA), // Greek Capital Iota + grave => Greek Capital Iota with Varia
		KeyPacker.pack(0x399,0x301,0x38A), // Greek Iota + tonos => Greek Capital Iota with tonos
		KeyPacker.pack(0x399,0x304,0x1FD9), // Greek Capital Iota + macron => Greek Capital Iota with macron
		KeyPacker.pack(0x399,0x306,0x1FD8), // Greek Capital Iota with breve
		KeyPacker.pack(0x399,0x308,0x3AA), // Greek Capital Iota + diaeresis
		KeyPacker.pack(0x399,0x313,0x1F38), // Greek Iota + psili
		KeyPacker.pack(0x399,0x314,0x1F39), // Greek Iota + dasia
		KeyPacker.pack(0x39F,0x300,0x1FF8), // Greek Capital Omicron with varia
		KeyPacker.pack(0x39F,0x301,0x38C), // Greek Capital Omicron with tonos
		KeyPacker.pack(0x39F,0x313,0x1F48), // Greek Capital Omicron + psili
		KeyPacker.pack(0x39F,0x314,0x1F49), // Greek Capital Omicron + dasia
		KeyPacker.pack(0x3A1,0x314,0x1FEC), // Greek Capital Rho + dasia
		KeyPacker.pack(0x3A5,0x300,0x1FEA), // Greek Capital Upsilon with varia
		KeyPacker.pack(0x3A5,0x301,0x38E), // Greek Capital Upsilon with tonos 
		KeyPacker.pack(0x3A5,0x304,0x1FE9), // Greek Capital Upsilon + macron => Greek Capital Upsilon with macron
		KeyPacker.pack(0x3A5,0x306,0x1FE8), // Greek Capital Upsilon + breve => Greek Capital Upsilon with breve
		KeyPacker.pack(0x3A5,0x308,0x3AB), // Greek Capital Upsilon + diaeresis
		KeyPacker.pack(0x3A5,0x314,0x1F59), // Greek Capital Upsilon + dasia
		KeyPacker.pack(0x3A9,0x300,0x1FFA), // Greek Capital Omega + varia
		KeyPacker.pack(0x3A9,0x301,0x38F), // Greek Capital Omega with tonos
		KeyPacker.pack(0x3A9,0x313,0x1F68), // Greek Capital Omega + psili
		KeyPacker.pack(0x3A9,0x314,0x1F69), // Greek Capital Omega + dasia
		KeyPacker.pack(0x3A9,0x345,0x1FFC), // Greek Capital Omega + iota => Greek Capital Omega with Prosgegrammeni
		KeyPacker.pack(0x3AC,0x345,0x1FB4), // Greek alpha with tonos + iota 
		KeyPacker.pack(0x3AE,0x345,0x1FC4), // Greek eta with tonos + iota
		KeyPacker.pack(0x3B1,0x300,0x1F70), // Greek alpha + varia
		KeyPacker.pack(0x3B1,0x301,0x3AC), // Greek alpha + tonos
		KeyPacker.pack(0x3B1,0x304,0x1FB1), // Greek alpha + macron => Greek alpha with macron
		KeyPacker.pack(0x3B1,0x306,0x1FB0), // Greek alpha + breve  => Greek alpha with breve
		KeyPacker.pack(0x3B1,0x313,0x1F00), // Greek alpha + psili
		KeyPacker.pack(0x3B1,0x314,0x1F01), // Greek alpha + dasia
		KeyPacker.pack(0x3B1,0x342,0x1FB6), // Greek alpha + perispomeni
		KeyPacker.pack(0x3B1,0x345,0x1FB3), // Greek alpha + iota 
		KeyPacker.pack(0x3B5,0x300,0x1F72), // Greek Epsilon, varia
		KeyPacker.pack(0x3B5,0x301,0x3AD), // Greek Epsilon + tonos 
		KeyPacker.pack(0x3B5,0x313,0x1F10), // Greek Epsilon + psili
		KeyPacker.pack(0x3B5,0x314,0x1F11), // Greek Epsilon + dasia
		KeyPacker.pack(0x3B7,0x300,0x1F74), // Greek eta, varia
		KeyPacker.pack(0x3B7,0x301,0x3AE), // Greek eta + tonos 
		KeyPacker.pack(0x3B7,0x313,0x1F20), // Greek eta + psili
		KeyPacker.pack(0x3B7,0x314,0x1F21), // Greek eta + dasia
		KeyPacker.pack(0x3B7,0x342,0x1FC6), // Greek eta + perispomeni
		KeyPacker.pack(0x3B7,0x345,0x1FC3), // Greek eta + iota => Greek eta with ypogegrammeni
		KeyPacker.pack(0x3B9,0x300,0x1F76), // Greek iota + varia
		KeyPacker.pack(0x3B9,0x301,0x3AF), // Greek iota + tonos
		KeyPacker.pack(0x3B9,0x304,0x1FD1), // Greek iota + macron
		KeyPacker.pack(0x3B9,0x306,0x1FD0), // Greek iota + breve
		KeyPacker.pack(0x3B9,0x308,0x3CA), // Greek iota + diaeresis
		KeyPacker.pack(0x3B9,0x313,0x1F30), // Greek iota + psili
		KeyPacker.pack(0x3B9,0x314,0x1F31), // Greek iota + dasia
		KeyPacker.pack(0x3B9,0x342,0x1FD6), // Greek iota + perispomeni
		KeyPacker.pack(0x3BF,0x300,0x1F78), // Greek omicron + varia
		KeyPacker.pack(0x3BF,0x301,0x3CC), // Greek omicron + tonos
		KeyPacker.pack(0x3BF,0x313,0x1F40), // Greek omicron + psili
		KeyPacker.pack(0x3BF,0x314,0x1F41), // Greek omicron + dasia
		KeyPacker.pack(0x3C1,0x313,0x1FE4), // Greek rho + psili
		KeyPacker.pack(0x3C1,0x314,0x1FE5), // Greek rho + dasia
		KeyPacker.pack(0x3C5,0x300,0x1F7A), // Greek upsilon + varia
		KeyPacker.pack(0x3C5,0x301,0x3CD), // Greek upsilon + tonos
		KeyPacker.pack(0x3C5,0x304,0x1FE1), // Greek upsilon + macron
		KeyPacker.pack(0x3C5,0x306,0x1FE0), // Greek upsilon + breve
		KeyPacker.pack(0x3C5,0x308,0x3CB), // Greek upsilon + dieresis
		KeyPacker.pack(0x3C5,0x313,0x1F50), // Greek upsilon + psili
		KeyPacker.pack(0x3C5,0x314,0x1F51), // Greek upsilon + dasia
		KeyPacker.pack(0x3C5,0x342,0x1FE6), // Greek upsilon + perispomeni
		KeyPacker.pack(0x3C9,0x300,0x1F7C), // Greek omega + varia
		KeyPacker.pack(0x3C9,0x301,0x3CE), // Greek omega + tonos
		KeyPacker.pack(0x3C9,0x313,0x1F60), // Greek omega + psili
		KeyPacker.pack(0x3C9,0x314,0x1F61), // Greek omega + dasia
		KeyPacker.pack(0x3C9,0x342,0x1FF6), // Greek omega + perispomeni
		KeyPacker.pack(0x3C9,0x345,0x1FF3), // Greek omega + iota => Greek omega with ypogegrammeni
		KeyPacker.pack(0x3CA,0x300,0x1FD2), // Greek iota + diaeresis + varia
		KeyPacker.pack(0x3CA,0x301,0x390), // Greek iota + diaeresis + tonos 
		KeyPacker.pack(0x3CA,0x342,0x1FD7), // Greek iota + diaeresis + perispomeni
		KeyPacker.pack(0x3CB,0x300,0x1FE2), // Greek upsilon + diaeresis + varia
		KeyPacker.pack(0x3CB,0x301,0x3B0), // Greek upsilon + diaeresis + tonos
		KeyPacker.pack(0x3CB,0x342,0x1FE7), // Greek upsilon + diaeresis + perispomeni
		KeyPacker.pack(0x3CE,0x345,0x1FF4), // Greek omega with tonos + iota
		KeyPacker.pack(0x3D2,0x301,0x3D3), // Greek upsilon + acute => Greek upsilon with hook and acute
		KeyPacker.pack(0x3D2,0x308,0x3D4), // Greek upsilon + diaeresis => Greek upsilon with hook and diaeresis
		KeyPacker.pack(0x406,0x308,0x407), // U+0308 => U+0407
		KeyPacker.pack(0x410,0x306,0x4D0), // Cyrillic A + U+0306 => Cyrillic A with breve
		KeyPacker.pack(0x410,0x308,0x4D2), // Cyrillic A + U+0308 => Cyrillic A with diaeresis
		KeyPacker.pack(0x413,0x301,0x403), // Cyrillic G + U+0301 => U+0403
		KeyPacker.pack(0x415,0x300,0x400), // Cyrillic E + U+0300 => U+0400 
		KeyPacker.pack(0x415,0x306,0x4D6), // Cyrillic Ie + U+0306 => Cyrillic Ie with breve
		KeyPacker.pack(0x415,0x308,0x401), // Cyrillic Ie + U+0308 => Cyrillic Ie with diaeresis
		KeyPacker.pack(0x416,0x306,0x4C1), // Cyrillic Zhe + U+0306 => Cyrillic Zhe with breve
		KeyPacker.pack(0x416,0x308,0x4DC), // Cyrillic Zhe + U+0308 => Cyrillic Zhe with diaeresis
		KeyPacker.pack(0x417,0x308,0x4DE), // Cyrillic Ze + U+0308 => Cyrillic Ze with Diaeresis
		KeyPacker.pack(0x418,0x300,0x40D), // Cyrillic I + U+0300 => U+040D
		KeyPacker.pack(0x418,0x304,0x4E2), // Cyrillic I + U+0304 => Cyrillic I with macron
		KeyPacker.pack(0x418,0x306,0x419), // Cyrillic I + U+0306 => Cyrillic Short I
		KeyPacker.pack(0x418,0x308,0x4E4), // Cyrillic I + U+0308 => Cyrillic I with Diaeresis
		KeyPacker.pack(0x41A,0x301,0x40C), // Cyrillic Ka + U+0301 => U+040C
		KeyPacker.pack(0x41E,0x308,0x4E6), // Cyrillic O + U+0308 => Cyrillic O with diaeresis
		KeyPacker.pack(0x423,0x304,0x4EE), // Cyrillic U + U+0304 => Cyrillic U with macron
		KeyPacker.pack(0x423,0x306,0x40E), // Cyrillic U + U+0306 => U+040E
		KeyPacker.pack(0x423,0x308,0x4F0), // Cyrillic U + U+0308 => Cyrillic U with diaeresis
		KeyPacker.pack(0x423,0x30B,0x4F2), // Cyrillic U + U+030B => Cyrillic U with double acute
		KeyPacker.pack(0x427,0x308,0x4F4), // Cyrillic Che + U+0308 => Cyrillic Che with diaaeresis
		KeyPacker.pack(0x42B,0x308,0x4F8), // Yeru + U+0308 => Cyrillic Yery with diaaeresis
		KeyPacker.pack(0x42D,0x308,0x4EC), // Cyrillic E + U+0308 => U+04EC
		KeyPacker.pack(0x430,0x306,0x4D1), // Cyrillic A + U+0306 => Cyrillic A with breve
		KeyPacker.pack(0x430,0x308,0x4D3), // Cyrillic A + U+0308 => Cyrillic A with diaeresis
		KeyPacker.pack(0x433,0x301,0x453), // Cyrillic G + U+0301 => U+0453
		KeyPacker.pack(0x435,0x300,0x450), // Cyrillic E + U+0300 => U+0450 
		KeyPacker.pack(0x435,0x306,0x4D7), // Cyrillic Ie + U+0306 => Cyrillic Ie with breve
		KeyPacker.pack(0x435,0x308,0x451), // Cyrillic Ie + U+0308 => Cyrillic Ie with diaeresis
		KeyPacker.pack(0x436,0x306,0x4C2), // Cyrillic Zhe + U+0306 => Cyrillic Zhe with breve
		KeyPacker.pack(0x436,0x308,0x4DD), // Cyrillic Zhe + U+0308 => Cyrillic Zhe with diaeresis
		KeyPacker.pack(0x437,0x308,0x4DF), // Cyrillic Ze + U+0308 => Cyrillic Ze with Diaeresis
		KeyPacker.pack(0x438,0x300,0x45D), // Cyrillic I + U+0300 => U+045D
		KeyPacker.pack(0x438,0x304,0x4E3), // Cyrillic I + U+0304 => Cyrillic I with macron
		KeyPacker.pack(0x438,0x306,0x439), // Cyrillic I + U+0306 => Cyrillic Short I
		KeyPacker.pack(0x438,0x308,0x4E5), // Cyrillic I + U+0308 => Cyrillic I with Diaeresis
		KeyPacker.pack(0x43A,0x301,0x45C), // Cyrillic Ka + U+0301 => U+045C
		KeyPacker.pack(0x43E,0x308,0x4E7), // Cyrillic O + U+0308 => Cyrillic O with diaeresis
		KeyPacker.pack(0x443,0x304,0x4EF), // Cyrillic U + U+0304 => Cyrillic U with macron
		KeyPacker.pack(0x443,0x306,0x45E), // Cyrillic U + U+0306 => U+045E
		KeyPacker.pack(0x443,0x308,0x4F1), // Cyrillic U + U+0308 => Cyrillic U with diaeresis
		KeyPacker.pack(0x443,0x30B,0x4F3), // Cyrillic U + U+030B => Cyrillic U with double acute
		KeyPacker.pack(0x447,0x308,0x4F5), // Cyrillic Che + U+0308 => Cyrillic Che with diaaeresis
		KeyPacker.pack(0x44B,0x308,0x4F9), // Cyrillic Yeru + U+0308 => Cyrillic Yeru with diaaeresis
		KeyPacker.pack(0x44D,0x308,0x4ED), // Cyrillic E + U+0308 => U+04ED
		KeyPacker.pack(0x456,0x308,0x457), // U+0308	
		KeyPacker.pack(0x474,0x30F,0x476), // U+030F 
		KeyPacker.pack(0x475,0x30F,0x477), // Cyrillic Izhitsa + U+030F => U+0477
		KeyPacker.pack(0x4D8,0x308,0x4DA), // U+0308
		KeyPacker.pack(0x4D9,0x308,0x4DB), // U+0308
		KeyPacker.pack(0x4E8,0x308,0x4EA), // U+0308
		KeyPacker.pack(0x4E9,0x308,0x4EB), // U+0308
	};
	
}
