package com.evnotor.pdf4java.graphics.operators;

/// The kinds of content stream operators, each with its op code.
public enum PDFContentStreamOperatorType
{
    SAVE_GRAPHICS_STATE("q"),
    /// Save of the graphics state made by the renderer itself; it has no op code.
    SAVE_GRAPHICS_STATE_2(null),
    RESTORE_GRAPHICS_STATE("Q"),
    CONCATENATE_MATRIX("cm"),
    SET_LINE_WIDTH("w"),
    SET_LINE_CAP("J"),
    SET_LINE_JOIN("j"),
    SET_MITER_LIMIT("M"),
    SET_LINE_DASH_PATTERN("d"),
    SET_RENDERING_INTENT("ri"),
    SET_FLATNESS_TOLERANCE("i"),
    SET_GRAPHICS_STATE("gs"),
    MOVE_TO("m"),
    LINE_TO("l"),
    C_CURVE_TO("c"),
    V_CURVE_TO("v"),
    Y_CURVE_TO("y"),
    CLOSE_SUBPATH("h"),
    RECTANGLE("re"),
    STROKE("S"),
    CLOSE_STROKE("s"),
    FILL_NON_ZERO("f"),
    FILL_NON_ZERO_2("F"),
    FILL_ODD_EVEN("f*"),
    FILL_NON_ZERO_STROKE("B"),
    FILL_EVEN_ODD_STROKE("B*"),
    CLOSE_FILL_NON_ZERO_STROKE("b"),
    CLOSE_FILL_EVEN_ODD_STROKE("b*"),
    END_PATH("n"),
    SET_CLIP_NON_ZERO("W"),
    SET_CLIP_EVEN_ODD("W*"),
    BEGIN_TEXT("BT"),
    END_TEXT("ET"),
    SET_CHARACTER_SPACING("Tc"),
    SET_WORD_SPACING("Tw"),
    SET_TEXT_HORIZONTAL_SCALING("Tz"),
    SET_TEXT_LEADING("TL"),
    SET_TEXT_FONT_AND_SIZE("Tf"),
    SET_TEXT_RENDERING("Tr"),
    SET_TEXT_RISE("Ts"),
    MOVE_TEXT_POSITION("Td"),
    MOVE_TEXT_POSITION_SET_LEADING("TD"),
    SET_TEXT_MATRIX("Tm"),
    MOVE_START_NEXT_TEXT_LINE("T*"),
    SHOW_TEXT("Tj"),
    SHOW_TEXT_2("TJ"),
    SHOW_TEXT_3("'"),
    SHOW_TEXT_4("\""),
    SET_TYPE_3GLYPH_WIDTH("d0"),
    SET_TYPE3_GLYPH_WIDTH_AND_BOUNDING_BOX("d1"),
    SET_STROKE_COLORSPACE("CS"),
    SET_FILL_COLORSPACE("cs"),
    SET_STROKE_COLOR("SC"),
    SET_STROKE_COLOR_N("SCN"),
    SET_FILL_COLOR("sc"),
    SET_FILL_COLOR_N("scn"),
    SET_GRAY_STROKE("G"),
    SET_GRAY_FILL("g"),
    SET_RGB_STROKE("RG"),
    SET_RGB_FILL("rg"),
    SET_CMYK_STROKE("K"),
    SET_CMYK_FILL("k"),
    SET_SHADING("sh"),
    BEGIN_IMAGE("BI"),
    BEGIN_IMAGE_DATA("ID"),
    DISPLAY_XOBJECT("Do"),
    DEFINE_MARKED_CONTENT("MP"),
    DEFINE_MARKED_CONTENT_PROPERTY_LIST("DP"),
    BEGIN_MARKED_CONTENT("BMC"),
    BEGIN_MARKED_CONTENT_PROPERTY_LIST("BDC"),
    END_MARKED_CONTENT("EMC"),
    BEGIN_COMPATIBILITY_SECTION("BX"),
    END_COMPATIBILITY_SECTION("EX"),
    /// A keyword that is no known operator (also EI, true, false, null).
    UNKNOWN(null);

    private final String opCode;

    PDFContentStreamOperatorType(String opCode)
    {
        this.opCode = opCode;
    }

    /// The op code written in a content stream, or null when the type has none.
    public String getOpCode()
    {
        return opCode;
    }
}
