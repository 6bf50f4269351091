package com.evnotor.pdf4java.internal.contentstream;

import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.PDFStringAppearanceOptions;
import com.evnotor.pdf4java.graphics.PDFStringHorizontalAlign;
import com.evnotor.pdf4java.graphics.PDFStringLayoutOptions;
import com.evnotor.pdf4java.graphics.PDFStringVerticalAlign;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;

import java.util.ArrayList;

/// Font-name matching for form appearances, and text placement helpers for the canvas.
public class FontNameMatcher
{
    /// The script of the font a default appearance string (/DA) names:
    /// 1 Latin (replace a standard font by a TrueType one), 2 Korean, 3 Chinese, 4 Japanese, 0 other.
    /// The script is told by the font name before Tf: the Adobe CJK font names (HYGoThic, STSong,
    /// MSung, KozMin, HeiseiMin, ...); a symbol font (ZapfDingbats, Symbol) or no font gives 0.
    public static int match(String defaultAppearance)
    {
        String[] tokens = defaultAppearance.trim().split("\\s+");
        String name = "";
        for (int i = 2; i < tokens.length; i++)
        {
            if (tokens[i].equals("Tf"))
                name = tokens[i - 2].startsWith("/") ? tokens[i - 2].substring(1) : tokens[i - 2];
        }
        if (name.isEmpty() || name.startsWith("ZaDb") || name.startsWith("Zapf") || name.startsWith("Symb"))
            return 0;
        if (name.startsWith("HY") || name.contains("Korea"))
            return 2;
        if (name.startsWith("ST") || name.startsWith("MSung") || name.startsWith("MHei") || name.contains("Song"))
            return 3;
        if (name.startsWith("Koz") || name.startsWith("Heisei") || name.contains("Mincho"))
            return 4;
        return 1;
    }

    /// The text rendering mode drawing with `pen` and `brush` gives: 0 fill, 1 stroke, 2 fill and stroke, 3 invisible.
    public static int getDefaultRenderingMode(PDFPen pen, PDFBrush brush)
    {
        if (pen != null && brush != null)
            return 2;
        if (pen != null)
            return 1;
        if (brush != null)
            return 0;
        return 3;
    }

    /// Moves the text origin `p` (x, y) for the alignments of a line `width` wide, along the axes rotated by `rotation` degrees.
    public static void alignTextPoint(double width, PDFFont font, PDFStringHorizontalAlign horizontalAlign,
        PDFStringVerticalAlign verticalAlign, double[] p, double rotation)
    {
        double dx = horizontalAlign == PDFStringHorizontalAlign.CENTER ? -width / 2
                : horizontalAlign == PDFStringHorizontalAlign.RIGHT ? -width : 0;
        // the point is the top of the capitals, or the bottom of the descenders
        double dy = verticalAlign == PDFStringVerticalAlign.BOTTOM ? getDescent(font) : font.getAbsoluteHeight();
        offsetPoint(p, dx, dy, rotation);
    }

    /// The depth of the font's descenders at its size (negative).
    private static double getDescent(PDFFont font)
    {
        return -Math.abs(font.getMetrics().getDescent()) * font.getSize() / 1000;
    }

    /// The lines that fit the layout's height, aligned vertically; `offsetY[0]` receives the y offset of the first line.
    public static PDFTextLineCollection alignLines(PDFTextLineCollection lines, PDFStringAppearanceOptions appearanceOptions,
        PDFStringLayoutOptions layoutOptions, double[] offsetY)
    {
        PDFFont font = appearanceOptions.getFont();
        double lineHeight = font.getHeight() + layoutOptions.getLineSpacingAdjustment();
        double top = font.getAbsoluteHeight();
        double bottom = -getDescent(font);
        int count = lines.size();
        if (layoutOptions.getHeight() > 0)
        {
            // a line fits when its descenders stay inside the height
            count = 0;
            while (count < lines.size() && top + count * lineHeight + bottom <= layoutOptions.getHeight())
            {
                count++;
            }
        }
        offsetY[0] = top;
        if (layoutOptions.getVerticalAlign() == PDFStringVerticalAlign.BOTTOM && layoutOptions.getHeight() > 0)
        {
            offsetY[0] = layoutOptions.getHeight() - bottom - (count - 1) * lineHeight;
        }
        return new PDFTextLineCollection(new ArrayList<TextLine>(lines.subList(0, count)));
    }

    /// Moves `p` (x, y) by (dx, dy) along the axes rotated by `rotation` degrees.
    public static void offsetPoint(double[] p, double dx, double dy, double rotation)
    {
        ContentStreamOperators.rotatePoint(p[0], p[1], p[0] + dx, p[1] + dy, rotation, p, 0);
    }
}
