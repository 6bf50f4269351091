/*
 * Models a PDF text (sticky-note) annotation on top of the markup base class, and keeps its data
 * in the COS dictionary cosAnnotation. The color setters, and the icon setter for standard names,
 * write their entries and then call createAnnotationAppearance. That method rebuilds a
 * flate-compressed 20 x 20 form XObject from the current opacity, the outline and interior colors
 * and a fixed content-stream fragment chosen by icon name, and stores it under AP as the normal
 * appearance. The size stays fixed at 20 x 20: the parsing constructor resets small rectangles,
 * and position changes only through setPosition, because setting a display rectangle directly
 * throws. The state entries map to PDFTextAnnotationState, and the XFDF methods write and read
 * color, icon and state through these same getters and setters.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPoint;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

import java.util.HashMap;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * PDF Text annotation.
 */
public class PDFTextAnnotation extends PDFMarkupAnnotation {

    /**
     * A comment icon.
     */
    public static String COMMENT = "Comment";

    /**
     * A check mark icon.
     */
    public static String CHECK = "Check";

    /**
     * A circle icon.
     */
    public static String CIRCLE = "Circle";

    /**
     * A cross icon.
     */
    public static String CROSS = "Cross";

    /**
     * A help icon.
     */
    public static String HELP = "Help";

    /**
     * A insert icon.
     */
    public static String INSERT = "Insert";

    /**
     * A key icon.
     */
    public static String KEY = "Key";

    /**
     * A new paragraph icon.
     */
    public static String NEW_PARAGRAPH = "NewParagraph";

    /**
     * A note icon.
     */
    public static String NOTE = "Note";

    /**
     * A paragraph icon.
     */
    public static String PARAGRAPH = "Paragraph";

    /**
     * A right arrow icon.
     */
    public static String RIGHT_ARROW = "RightArrow";

    /**
     * A right pointer icon.
     */
    public static String RIGHT_POINTER = "RightPointer";

    /**
     * A star icon.
     */
    public static String STAR = "Star";

    /**
     * An up arrow icon.
     */
    public static String UP_ARROW = "UpArrow";

    /**
     * An up left arrow icon.
     */
    public static String UP_LEFT_ARROW = "UpLeftArrow";

    /**
     * Each icon stream below is a content-stream fragment with coordinates inside the 20 x 20
     * bounding box used by createAnnotationAppearance. It is written verbatim after the opacity
     * and color operators, so it draws with whatever colors were emitted before it. The only
     * change it may make is to set its own colors partway through.
     */
    private static String commentIconStream = " 0 i 0.60 w 4 M 1 j 0 J []0 d 19.62 7.52 m 19.62 5.72 18.12 4.26 16.28 4.26 c " +
            "9.07 4.25 l 4.93 0.32 l 6.03 4.26 l 3.70 4.26 l 1.86 4.26 0.36 5.72 0.36 7.52 c 0.36 14.37 l 0.36 16.17 1.86 17" +
            ".63 3.70 17.63 c 16.28 17.63 l 18.12 17.63 19.62 16.17 19.62 14.37 c 19.62 7.52 l h B 0 g 3.87 14.41 m 3.70 14.41" +
            " 3.57 14.28 3.57 14.11 c 3.57 13.95 3.70 13.81 3.87 13.81 c 16.10 13.81 l 16.27 13.81 16.41 13.95 16.41 14.11 c " +
            "16.41 14.28 16.27 14.41 16.10 14.41 c 3.87 14.41 l h f 3.87 11.23 m 3.70 11.23 3.57 11.10 3.57 10.93 c 3.57 " +
            "10.76 3.70 10.63 3.87 10.63 c 16.10 10.63 l 16.27 10.63 16.41 10.76 16.41 10.93 c 16.41 11.10 16.27 11.23 16" +
            ".10 11.23 c 3.87 11.23 l h f 3.87 8.05 m 3.70 8.05 3.57 7.91 3.57 7.75 c 3.57 7.58 3.70 7.45 3.87 7.45 c 12" +
            ".84 7.45 l 13.01 7.45 13.15 7.58 13.15 7.75 c 13.15 7.91 13.01 8.05 12.84 8.05 c 3.87 8.05 l h f ";

    private static String checkIconStream = " 0 i  15.30 16.62 m 9.51 12.17 6.22 5.87 5.96 5.56 c 5.77 6.06 4.79 8.89 " +
            "4.73 9.92 c 2.99 9.02 0.31 8.84 y 3.28 5.03 5.87 0.30 v 6.02 0.32 7.64 7.10 18.65 13.45 c 16.32 15.02 15.26 16" +
            ".59 15.30 16.62 c h f 0.61 w 4 M 1 j 0 J []0 d  15.30 16.62 m 9.51 12.17 6.22 5.87 5.96 5.56 c 5.77 6.06 4.79 " +
            "8.89 4.73 9.92 c 2.99 9.02 0.31 8.84 y 3.28 5.03 5.87 0.30 v 6.02 0.32 7.64 7.10 18.65 13.45 c 16.32 15.02 15.26" +
            " 16.59 15.30 16.62 c h S";

    private static String circleIconStream = " 0 i  9.97 19.59 m 4.68 19.59 0.40 15.28 0.40 9.97 c 0.40 4.66 4.68 0" +
            ".36 9.97 0.36 c 15.26 0.36 19.55 4.66 19.55 9.97 c 19.55 15.28 15.26 19.59 9.97 19.59 c 9.97 3.40 m 6.36 3.40 " +
            "3.42 6.34 3.42 9.97 c 3.42 13.60 6.36 16.55 9.97 16.55 c 13.59 16.55 16.52 13.60 16.52 9.97 c 16.52 6.34 13.59" +
            " 3.40 9.97 3.40 c h f 0.60 w 4 M 1 j 0 J []0 d  9.97 19.59 m 4.68 19.59 0.40 15.28 0.40 9.97 c 0.40 4.66 4.68" +
            " 0.36 9.97 0.36 c 15.26 0.36 19.55 4.66 19.55 9.97 c 19.55 15.28 15.26 19.59 9.97 19.59 c 9.97 3.40 m 6.36 3.40" +
            " 3.42 6.34 3.42 9.97 c 3.42 13.60 6.36 16.55 9.97 16.55 c 13.59 16.55 16.52 13.60 16.52 9.97 c 16.52 6.34 13.59" +
            " 3.40 9.97 3.40 c h S ";

    private static String crossIconStream = " 0 i  19.49 17.40 m 17.46 19.43 l 9.98 11.96 l 2.57 19.38 l 0.54 17.35 " +
            "l 7.95 9.93 l 0.53 2.51 l 2.56 0.48 l 9.98 7.90 l 17.45 0.43 l 19.48 2.46 l 12.01 9.93 l 19.49 17.40 l h f 0.59" +
            " w 4 M 0 j 0 J []0 d  19.49 17.40 m 17.46 19.43 l 9.98 11.96 l 2.57 19.38 l 0.54 17.35 l 7.95 9.93 l 0.53 2.51" +
            " l 2.56 0.48 l 9.98 7.90 l 17.45 0.43 l 19.48 2.46 l 12.01 9.93 l 19.49 17.40 l h S ";

    private static String helpIconStream = " 0 i 0.59 w 4 M 1 j 0 J []0 d  19.62 9.96 m 19.62 4.64 15.31 0.33 9.99 0.33" +
            " c 4.67 0.33 0.36 4.64 0.36 9.96 c 0.36 15.28 4.67 19.59 9.99 19.59 c 15.31 19.59 19.62 15.28 19.62 9.96 c h B " +
            "1 1 1 rg 5.58 12.79 m 5.58 13.36 5.76 13.93 6.12 14.51 c 6.48 15.09 7.01 15.57 7.70 15.95 c 8.40 16.33 9.20 16" +
            ".52 10.13 16.52 c 10.99 16.52 11.75 16.36 12.40 16.04 c 13.06 15.73 13.57 15.30 13.93 14.75 c 14.29 14.21 14.4" +
            "7 13.61 14.47 12.97 c 14.47 12.47 14.37 12.03 14.16 11.65 c 13.96 11.27 13.71 10.94 13.43 10.67 c 13.15 10.39" +
            " 12.64 9.93 11.91 9.28 c 11.71 9.09 11.54 8.93 11.42 8.79 c 11.30 8.65 11.21 8.52 11.14 8.41 c 11.09 8.29 11." +
            "04 8.18 11.01 8.06 c 10.97 7.95 10.92 7.74 10.86 7.45 c 10.74 6.84 10.39 6.53 9.80 6.53 c 9.49 6.53 9.23 6.63 " +
            "9.02 6.83 c 8.81 7.03 8.71 7.33 8.71 7.73 c 8.71 8.23 8.78 8.66 8.94 9.02 c 9.09 9.39 9.30 9.71 9.56 9.98 c 9." +
            "81 10.26 10.16 10.59 10.59 10.96 c 10.97 11.30 11.25 11.55 11.42 11.72 c 11.59 11.88 11.73 12.07 11.85 12.28 c" +
            " 11.96 12.49 12.02 12.71 12.02 12.96 c 12.02 13.43 11.84 13.83 11.49 14.16 c 11.14 14.48 10.68 14.64 10.13 14." +
            "64 c 9.48 14.64 9.00 14.48 8.69 14.15 c 8.38 13.82 8.12 13.34 7.91 12.69 c 7.71 12.03 7.32 11.69 6.76 11.69 c " +
            "6.43 11.69 6.15 11.81 5.92 12.04 c 5.69 12.27 5.58 12.52 5.58 12.79 c 9.90 3.07 m 9.54 3.07 9.22 3.19 8.95 3." +
            "42 c 8.68 3.65 8.55 3.98 8.55 4.40 c 8.55 4.77 8.68 5.08 8.94 5.34 c 9.20 5.59 9.52 5.72 9.90 5.72 c 10.27 5.7" +
            "2 10.58 5.59 10.84 5.34 c 11.09 5.08 11.22 4.77 11.22 4.40 c 11.22 3.99 11.09 3.66 10.82 3.42 c 10.55 3.19 10" +
            ".25 3.07 9.90 3.07 c h B ";

    private static String insertIconStream = " 0 i 0.59 w 4 M 0 j 0 J []0 d  10.01 0.33 m 0.54 0.33 l 5.27 8.35 l 10" +
            ".01 16.36 l 14.74 8.35 l 19.47 0.33 l 10.01 0.33 l h B ";

    private static String keyIconStream = " 0 i  9.17 10.50 m 9.85 11.19 l 9.89 11.43 9.74 11.45 v 9.50 11.48 8.97" +
            " 11.35 8.61 11.77 c 8.03 12.45 10.02 14.27 8.43 15.86 c 7.18 17.11 6.21 16.52 4.78 15.96 c 4.38 16.31 3.22 16." +
            "91 1.79 15.54 c 0.42 14.11 1.02 12.95 1.37 12.55 c 0.81 11.12 0.22 10.15 1.47 8.89 c 3.06 7.31 4.88 9.30 5.56" +
            " 8.72 c 5.98 8.36 5.85 7.83 5.88 7.59 c 5.90 7.44 6.14 7.47 y 6.83 8.16 l 8.85 6.13 l 9.96 6.18 l 11.19 4.95 " +
            "l 11.48 3.76 l 12.46 2.78 l 13.42 2.89 l 14.19 2.12 l 13.81 1.03 l 14.28 0.55 l 16.61 0.62 l 17.30 1.30 l 17.3" +
            "3 2.34 l 9.17 10.50 l 3.61 13.72 m 3.27 13.37 2.76 13.32 2.48 13.61 c 2.20 13.89 2.25 14.40 2.59 14.74 c 2.93 " +
            "15.08 3.44 15.13 3.72 14.85 c 4.01 14.57 3.96 14.06 3.61 13.72 c h f 0.59 w 4 M 1 j 0 J []0 d  9.17 10.50 m 9." +
            "85 11.19 l 9.89 11.43 9.74 11.45 v 9.50 11.48 8.97 11.35 8.61 11.77 c 8.03 12.45 10.02 14.27 8.43 15.86 c 7.1" +
            "8 17.11 6.21 16.52 4.78 15.96 c 4.38 16.31 3.22 16.91 1.79 15.54 c 0.42 14.11 1.02 12.95 1.37 12.55 c 0.81 1" +
            "1.12 0.22 10.15 1.47 8.89 c 3.06 7.31 4.88 9.30 5.56 8.72 c 5.98 8.36 5.85 7.83 5.88 7.59 c 5.90 7.44 6.14 7" +
            ".47 y 6.83 8.16 l 8.85 6.13 l 9.96 6.18 l 11.19 4.95 l 11.48 3.76 l 12.46 2.78 l 13.42 2.89 l 14.19 2.12 l 13" +
            ".81 1.03 l 14.28 0.55 l 16.61 0.62 l 17.30 1.30 l 17.33 2.34 l 9.17 10.50 l 3.61 13.72 m 3.27 13.37 2.76 13.32" +
            " 2.48 13.61 c 2.20 13.89 2.25 14.40 2.59 14.74 c 2.93 15.08 3.44 15.13 3.72 14.85 c 4.01 14.57 3.96 14.06 3.61" +
            " 13.72 c h S 1 1 0 RG 9.26 9.04 m 8.88 8.66 l 16.55 0.99 l 16.93 1.36 l 9.26 9.04 l h f";

    private static String newParagraphIconStream = " 0 i 0.58 w 4 M 0 j 0 J []0 " +
            "d 6.49 8.83 m 0.58 8.83 l 3.53 14.10 l 6.49 19.37 l 9.44 14.10 l 12.39 8.83 l 6.49 8.83 l h B 1 1 0 RG 0.97 0.12" +
            " m 0.97 7.13 l 2.77 7.13 l 4.18 4.56 l 4.58 3.82 4.98 2.95 5.29 2.16 c 5.31 2.16 l 5.22 3.08 5.19 4.03 5.19 5.09 " +
            "c 5.19 7.13 l 6.60 7.13 l 6.60 0.12 l 4.99 0.12 l 3.54 2.82 l 3.13 3.58 2.68 4.48 2.36 5.30 c 2.32 5.30 l 2.37 4." +
            "36 2.39 3.37 2.39 2.23 c 2.39 0.12 l 0.97 0.12 l h f 7.93 7.03 m 8.41 7.12 9.07 7.18 10.01 7.18 c 10.96 7.18 11." +
            "64 6.99 12.10 6.61 c 12.53 6.26 12.81 5.68 12.81 5.00 c 12.81 4.30 12.60 3.72 12.20 3.33 c 11.67 2.83 10.89 2.60" +
            " 9.98 2.60 c 9.78 2.60 9.60 2.61 9.46 2.64 c 9.46 0.12 l 7.93 0.12 l 7.93 7.03 l 9.46 3.85 m 9.59 3.82 9.75 3.81" +
            " 9.97 3.81 c 10.79 3.81 11.29 4.24 11.29 4.94 c 11.29 5.59 10.87 5.97 10.09 5.97 c 9.78 5.97 9.57 5.95 9.46 5.92" +
            " c 9.46 3.85 l h f ";

    private static String noteIconStream = " 0 i 0.61 w 4 M 0 j 0 J []0 d  11." +
            "28 0.54 m 11.70 0.88 11.65 7.15 y 17.69 6.79 17.53 6.54 v 17.44 6.41 11.07 0.36 11.28 0.54 c h B 10.97 0.41 m 11" +
            ".48 0.41 11.80 1.25 11.79 2.30 c 11.78 3.98 11.79 5.98 y 14.71 5.98 16.36 6.00 v 17.11 6.00 17.61 6.41 17.62 6.8" +
            "4 c 17.62 8.26 17.62 19.65 y 0.38 19.65 l 0.38 0.40 l 10.97 0.42 l B 0 g 4.36 15.91 m 4.23 15.91 4.12 15.75 4.12" +
            " 15.55 c 4.12 15.36 4.23 15.20 4.36 15.20 c 13.79 15.20 l 13.92 15.20 14.03 15.36 14.03 15.55 c 14.03 15.75 13." +
            "92 15.91 13.79 15.91 c 4.36 15.91 l h f 4.36 12.16 m 4.23 12.16 4.12 12.00 4.12 11.81 c 4.12 11.61 4.23 11.45 " +
            "4.36 11.45 c 13.79 11.45 l 13.92 11.45 14.03 11.61 14.03 11.81 c 14.03 12.00 13.92 12.16 13.79 12.16 c 4.36 12" +
            ".16 l h f 4.36 8.41 m 4.23 8.41 4.12 8.25 4.12 8.06 c 4.12 7.86 4.23 7.70 4.36 7.70 c 11.27 7.70 l 11.41 7.70 11" +
            ".51 7.86 11.51 8.06 c 11.51 8.25 11.41 8.41 11.27 8.41 c 4.36 8.41 l h f ";

    private static String paragraphIconStream = " 0 i 0.59 w 4 M 1 j 0 J []0 d " +
            " 0.52 14.81 m 1.36 19.69 6.83 19.71 10.61 19.43 c 10.61 13.02 10.61 6.73 10.61 0.37 c 10.14 0.37 9.67 0.37 9.01 " +
            "0.37 c 9.01 6.24 9.01 11.54 9.01 17.78 c 8.32 17.78 7.86 17.78 7.20 17.78 c 7.20 11.92 7.20 6.19 7.20 0.37 c 6.6" +
            "9 0.37 6.25 0.37 5.65 0.37 c 5.65 3.29 5.65 5.79 5.65 8.77 c 2.43 8.63 -0.03 11.59 0.52 14.81 c h B ";

    private static String rightArrowIconStream = " 0 i  12.89 13.65 m 9.12 13.65 l 14" +
            ".45 8.32 l 0.34 8.32 l 0.34 5.65 l 14.45 5.65 l 9.12 0.31 l 12.89 0.31 l 19.56 6.98 l 12.89 13.65 l h f 0.59 w " +
            "4 M 0 j 0 J []0 d  12.89 13.65 m 9.12 13.65 l 14.45 8.32 l 0.34 8.32 l 0.34 5.65 l 14.45 5.65 l 9.12 0.31 l 12" +
            ".89 0.31 l 19.56 6.98 l 12.89 13.65 l h S ";

    private static String rightPointerIconStream = " 0 i  19.17 8.42 m 0.61 " +
            "16.25 l 3.93 8.42 l 0.61 0.59 l 19.17 8.42 l h f 0.59 w 4 M 0 j 0 J []0 d  19.17 8.42 m 0.61 16.25 l 3.93 8.42 l " +
            "0.61 0.59 l 19.17 8.42 l h S ";

    private static String starIconStream = " 0 i 0.59 w 4 M 1 j 0 J []0 d  9.96 18" +
            ".61 m 12.93 12.60 l 19.56 11.64 l 14.76 6.96 l 15.89 0.36 l 9.96 3.47 l 4.04 0.36 l 5.17 6.96 l 0.37 11.64 l 7" +
            ".00 12.60 l 9.96 18.61 l h B ";

    private static String upArrowIconStream = " 0 i 0.59 w 4 M 1 j 0 J []0 d  0." +
            "42 7.29 m 9.38 19.64 l 18.59 7.29 l 12.75 7.84 l 12.75 0.36 l 6.13 0.36 l 6.13 7.84 l 0.42 7.29 l h B ";

    private static String upLeftArrowIconStream = " 0 i 0.59 w 4 M 1 j 0 J []0 d 2.93 1.36 m " +
            "0.41 16.55 l 15.78 14.20 l 11.25 10.47 l 16.61 5.11 l 11.93 0.43 l 6.57 5.79 l 2.93 1.36 l h B";

    /**
     * Creates a text annotation.
     */
    public PDFTextAnnotation() {
        // The Subtype, icon name, a 20 x 20 Rect at the origin and a white C entry are written
        // first. createAnnotationAppearance runs at the end, so it reads these values when it
        // builds the first appearance.
        cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.Text);
        cosAnnotation.put(PDFCosNames.Name, PDFCosNames.Note);
        double[] coordinates = {0, 0, 20, 20};
        cosAnnotation.put(PDFCosNames.Rect, new PDFCosArray(coordinates));
        double[] color = {1, 1, 1};
        // No outline color entry is written here, so getOutlineColor falls back to black for the
        // generated appearance.
        cosAnnotation.put(PDFCosNames.C, new PDFCosArray(color));

        type = PDFAnnotationType.TEXT;
        // Keeps the icon at a fixed size when the page is zoomed, which matches the fixed 20 x 20
        // bounding box of the generated appearance.
        setZoomable(false); //setting zoomable=false - it is non-scalable annotation.
        setCanRotate(true);
        setPrintable(true);

        // Builds the appearance only after every entry above is in place; calling it earlier would
        // draw from a dictionary without Name or C.
        createAnnotationAppearance(true);

    }

    /**
     * Creates a text annotation based parsed dictionary element.
     *
     * @param dictionary - annotation dictionary
     */
    public PDFTextAnnotation(PDFCosDictionary dictionary) {
        // The base constructor parses the dictionary; only the type and the size and color
        // defaults are adjusted afterwards.
        super(dictionary);
        type = PDFAnnotationType.TEXT;

        //validate width and height parsed
        PDFStandardRectangle pdfRectangle = getPDFRectangle();
        // The width is forced to 20 if either side is under 20, and the bottom is moved so the
        // height is 20 with the top edge kept. For example, a rect with LLY 100, URY 105 and width
        // 30 becomes width 20 with LLY 85 and URY 105.
        if (pdfRectangle.getWidth() < 20 || pdfRectangle.getHeight() < 20) {
            pdfRectangle.setWidth(20);
            pdfRectangle.setLLY(pdfRectangle.getURY() - 20);
        }

        // Each setter regenerates the appearance, so a parsed annotation missing C or the outline
        // entry gets white fill or black outline defaults drawn in.
        if (getInteriorColor() == null) {
            setInteriorColor(PDFRgbColor.WHITE);
        }
        if (getOutlineColor() == null) {
            setOutlineColor(PDFRgbColor.BLACK);
        }
    }

    /**
     * Indicates if given icon is standard.
     */
    private boolean isStandardIcon(String icon) {
        // Objects.equals makes a null icon return false instead of throwing. Names outside this
        // list, including the "Comments" alias that createAnnotationAppearance also accepts, count
        // as non-standard.
        return Objects.equals(icon, PDFTextAnnotation.COMMENT) ||
                Objects.equals(icon, PDFTextAnnotation.CHECK) ||
                Objects.equals(icon, PDFTextAnnotation.CIRCLE) ||
                Objects.equals(icon, PDFTextAnnotation.CROSS) ||
                Objects.equals(icon, PDFTextAnnotation.HELP) ||
                Objects.equals(icon, PDFTextAnnotation.INSERT) ||
                Objects.equals(icon, PDFTextAnnotation.KEY) ||
                Objects.equals(icon, PDFTextAnnotation.NEW_PARAGRAPH) ||
                Objects.equals(icon, PDFTextAnnotation.NOTE) ||
                Objects.equals(icon, PDFTextAnnotation.PARAGRAPH) ||
                Objects.equals(icon, PDFTextAnnotation.RIGHT_ARROW) ||
                Objects.equals(icon, PDFTextAnnotation.RIGHT_POINTER) ||
                Objects.equals(icon, PDFTextAnnotation.STAR) ||
                Objects.equals(icon, PDFTextAnnotation.UP_ARROW) ||
                Objects.equals(icon, PDFTextAnnotation.UP_LEFT_ARROW);
    }

    /**
     * Gets the state of the annotation.
     */
    public PDFTextAnnotationState getState() {
        // NO_STATE is the result when neither StateModel nor State holds a known value.
        PDFTextAnnotationState state = PDFTextAnnotationState.NO_STATE;

        // The state model only supplies a default: "Review" maps to NONE and "Marked" to UNMARKED,
        // the implicit state of each model.
        String stateModel = cosAnnotation.getAsString(PDFCosNames.StateModel, "");
        if (stateModel.equals("Review")) {
            state = PDFTextAnnotationState.NONE;
        } else if (stateModel.equals("Marked")) {
            state = PDFTextAnnotationState.UNMARKED;
        }

        //override if needed
        String s = cosAnnotation.getAsString(PDFCosNames.State, "");
        if (s.equals("NoState")) {
            state = PDFTextAnnotationState.NO_STATE;
        } else if (s.equals("Marked")) {
            state = PDFTextAnnotationState.MARKED;
        } else if (s.equals("Unmarked")) {
            state = PDFTextAnnotationState.UNMARKED;
        } else if (s.equals("Accepted")) {
            state = PDFTextAnnotationState.ACCEPTED;
        } else if (s.equals("Rejected")) {
            state = PDFTextAnnotationState.REJECTED;
        } else if (s.equals("Cancelled")) {
            state = PDFTextAnnotationState.CANCELLED;
        } else if (s.equals("Completed")) {
            state = PDFTextAnnotationState.COMPLETED;
        } else if (s.equals("None")) {
            state = PDFTextAnnotationState.NONE;
        }

        return state;
    }

    /**
     * Sets the state of the annotation.
     */
    public void setState(PDFTextAnnotationState state) {
        // NO_STATE clears both State and StateModel, so getState falls back to NO_STATE.
        if (state == PDFTextAnnotationState.NO_STATE) {
            cosAnnotation.put(PDFCosNames.State, null);
            cosAnnotation.put(PDFCosNames.StateModel, null);
        } else {
            // Any real state also sets the hidden flag before the State entry is written.
            setHidden(true);
            cosAnnotation.put(PDFCosNames.State, new PDFCosString(state.toString()));

            // MARKED and UNMARKED belong to the "Marked" model; every other state is put in the
            // "Review" model, which getState uses as the fallback when State is unrecognised.
            if (state == PDFTextAnnotationState.MARKED || state == PDFTextAnnotationState.UNMARKED) {
                cosAnnotation.put(PDFCosNames.StateModel, new PDFCosString("Marked"));
            } else {
                cosAnnotation.put(PDFCosNames.StateModel, new PDFCosString("Review"));
            }

        }
    }

    /**
     * Gets the icon to be used in displaying the annotation.
     */
    public String getIcon() {
        // An absent Name falls back to "/", so substring(1) never throws. The leading slash is
        // dropped before the name is decoded, which lets callers compare the result with constants
        // such as NOTE.
        String iconName = cosAnnotation.getAsString(PDFCosNames.Name, "/");
        return Utils.decodePDFName(iconName.substring(1));
    }

    /**
     * Sets the icon to be used in displaying the annotation. The appearance is regenerated only for standard icons.
     *
     * @param icon : a name representing an iconic image for the annotation, like
     *             PDFTextAnnotation.COMMENT, PDFTextAnnotation.CHECK etc.
     */
    public void setIcon(String icon) {
        // Empty and null names are rejected before anything is written, so Name is never left as a
        // bare "/".
        if (icon == null || icon.equals("")) {
            throw new IllegalArgumentException("icon cannot be null or empty");
        }

        // The name is stored with a leading "/", which getIcon strips again.
        cosAnnotation.put(PDFCosNames.Name, new PDFCosName("/" + icon));

        // A non-standard name is still stored, but the previous appearance is kept because no icon
        // stream matches it.
        if (isStandardIcon(icon)) {
            createAnnotationAppearance(true);
        }
    }

    /**
     * Gets a array specifying the color for interior of annotation, or null if no color is specified. Returns
     * objects of type PDFGrayColor, PDFRgbColor or PDFCmykColor.
     */
    public PDFColor getInteriorColor() {
        // Reads the C entry and picks the color type from the number of components. Lengths other
        // than 1, 3 or 4 give null, just as a missing entry does.
        PDFColor color = null;
        PDFCosArray array = cosAnnotation.getAsCosArray(PDFCosNames.C, null);
        if (array != null) {
            double[] components = array.toDoubleArray();
            switch (components.length) {
                case 1:
                    color = new PDFGrayColor(components[0]);
                    break;
                case 3:
                    // Each component from 0 to 1 is scaled to 0 to 255 and rounded by adding 0.5
                    // before truncation. For example, 0.5 gives 128 and 1.0 gives 255.
                    color = new PDFRgbColor((int) (255 * components[0] + 0.5)
                            , (int) (255 * components[1] + 0.5)
                            , (int) (255 * components[2] + 0.5)
                    );
                    break;
                case 4:
                    color = new PDFCmykColor(components[0], components[1], components[2], components[3]);
            }
        }

        return color;
    }

    /**
     * Sets the color for the interior of the annotation. If NULL, remove color specification.
     *
     * @param color An object of type PDFRgbColor, PDFGrayColor or PDFCmykColor to set interior color to.
     */
    public void setInteriorColor(PDFColor color) {
        if (color != null) {
            // Only gray, RGB and CMYK colors can be stored as a plain C array; any other color
            // space throws before the annotation is changed.
            PDFColorSpaceType cs = color.getColorSpace().getType();
            if ((cs == PDFColorSpaceType.GRAY) ||
                    (cs == PDFColorSpaceType.RGB) ||
                    (cs == PDFColorSpaceType.CMYK)
            ) {
                double[] components = color.getColorComponents();
                cosAnnotation.put(PDFCosNames.C, new PDFCosArray(components));
            } else {
                throw new IllegalArgumentException("InteriorColor must be Gray, RGB or CMYK.");
            }
        } else {
            // A null color clears C, so the next appearance draws no interior color.
            cosAnnotation.put(PDFCosNames.C, null);
        }
        // Runs after every call, including the null case, so the drawn icon always reflects the
        // new color.
        createAnnotationAppearance(true);
    }

    /**
     * Gets the outline color.
     */
    public PDFColor getOutlineColor() {
        // Unlike the interior color, this getter never returns null: a missing entry, or one with
        // a component count other than 1, 3 or 4, gives black.
        PDFColor color = new PDFRgbColor(0, 0, 0);

        // The outline color lives under a custom key instead of a standard annotation entry, and
        // the XFDF export does not write it.
        PDFCosArray array = cosAnnotation.getAsCosArray(PDFCustomCosNames.OutlineColor, null);
        if (array != null) {
            double[] components = array.toDoubleArray();
            switch (components.length) {
                case 1:
                    color = new PDFGrayColor(components[0]);
                    break;
                case 3:
                    color = new PDFRgbColor((int) (255 * components[0] + 0.5)
                            , (int) (255 * components[1] + 0.5)
                            , (int) (255 * components[2] + 0.5)
                    );
                    break;
                case 4:
                    color = new PDFCmykColor(components[0], components[1], components[2], components[3]);
            }
        }

        return color;
    }

    /**
     * Sets the outline color.
     */
    public void setOutlineColor(PDFColor color) {
        if (color != null) {
            PDFColorSpaceType cs = color.getColorSpace().getType();
            if ((cs == PDFColorSpaceType.GRAY) ||
                    (cs == PDFColorSpaceType.RGB) ||
                    (cs == PDFColorSpaceType.CMYK)
            ) {
                double[] components = color.getColorComponents();
                cosAnnotation.put(PDFCustomCosNames.OutlineColor, new PDFCosArray(components));
            } else {
                throw new IllegalArgumentException("OutlineColor must be Gray, RGB or CMYK.");
            }
        } else {
            // Removing the key makes getOutlineColor report black again, and the appearance
            // rebuilt below is drawn in black.
            cosAnnotation.remove(PDFCustomCosNames.OutlineColor);
        }
        createAnnotationAppearance(true);
    }

    /**
     * Indicates if annotation is opened or not (popup must appear or not).
     */
    public boolean getOpen() {
        // Open defaults to false when the entry is absent.
        return cosAnnotation.getAsBool(PDFCosNames.Open, false);
    }

    /**
     * Sets annotation open or not (popup must appear or not).
     *
     * @param open If true, the annotation is initially open.
     */
    public void setOpen(boolean open) {
        cosAnnotation.put(PDFCosNames.Open, new PDFCosBoolean(open));
    }

    /**
     * Sets the normal annotation appearance. The display rectangle takes the size of the new appearance.
     *
     * @param appearance a valid PDFAnnotationAppearance object or null if the appearance should be removed.
     */
    @Override
    public void setNormalAppearance(PDFAnnotationAppearance appearance) {
        // The check uses reference equality, so passing the same object again does nothing, not
        // even a Rect update.
        if (normalAppearance != appearance) {
            normalAppearance = appearance;
            if (normalAppearance != null) {
                PDFCosDictionary appearanceDictionary = new PDFCosDictionary();
                appearanceDictionary.put(PDFCosNames.N, normalAppearance.getContentStreamContainer());
                cosAnnotation.put(PDFCosNames.AP, appearanceDictionary);
                // An explicit appearance clears needsAppearance, so the supplied stream is the one
                // used.
                needsAppearance = false;

                // The display rectangle is resized to the appearance's size, and Rect is
                // recomputed in PDF coordinates only when the annotation is on a page. Without a
                // page, Rect keeps its old value.
                PDFDisplayRectangle displayRectangle = getDisplayRectangle();
                if (displayRectangle != null) {
                    //update displayRectangle
                    displayRectangle.setWidth(normalAppearance.getWidth());
                    displayRectangle.setHeight(normalAppearance.getHeight());

                    //update 'rect' in annotation
                    if (page != null) {
                        PDFStandardRectangle pdfRect = PageUtils.toPdfRectangle(displayRectangle, page);
                        cosAnnotation.put(PDFCosNames.Rect, pdfRect.getCosRectangle());
                    }
                }
            } else {
                //remove appearance dictionary from annotation
                cosAnnotation.put(PDFCosNames.AP, null);
            }

        }
    }

    /**
     * Gets the left-top point of the annotation's display rectangle.
     *
     * @return current annotation position or NULL if not defined.
     */
    public PDFPoint getPosition() {
        PDFDisplayRectangle displayRectangle = getDisplayRectangle();
        // Returns the top-left corner of the display rectangle, the same point that setPosition
        // takes.
        return displayRectangle == null ? null : new PDFPoint(displayRectangle.getLeft(), displayRectangle.getTop());
    }

    /**
     * Sets the annotation left-top position; the size stays 20 x 20.
     *
     * @param position The new position for annotation.
     */
    public void setPosition(PDFPoint position) {
        if (position == null) {
            throw new NullPointerException("position cannot be null.");
        }
        // This goes through the base class's four-argument form with a fixed 20 x 20 size. The
        // one-argument overload in this class always throws.
        super.setDisplayRectangle(position.getX(), position.getY(), 20, 20);
    }

    /**
     * Sets annotation left/top position; the size stays 20 x 20.
     *
     * @param left the left coordinate.
     * @param top  the top coordinate.
     */
    public void setPosition(double left, double top) {
        // Same as the point overload, but without the null check because primitives cannot be
        // null.
        super.setDisplayRectangle(left, top, 20, 20);
    }


    /**
     * Blocks arbitrary sizes so the rectangle always matches the fixed 20 x 20 bounding box of the
     * generated appearance.
     */
    @Override
    public void setDisplayRectangle(PDFDisplayRectangle rect) throws IllegalStateException {
        throw new IllegalStateException("DisplayRectangle property cannot be set " +
                "for text annotations, use the setPosition() method instead.");
    }

    @Override
    public void createAnnotationAppearance(boolean deleteExisting) {
        // Does nothing while initializing is set, so setters called during that phase leave AP
        // untouched.
        if (initializing) {
            return;
        }

        // Create AP object
        PDFCosStream apDict = new PDFCosStream();
        // The appearance is built as a Form XObject stream: a dictionary with its own content
        // stream and resources.
        apDict.put(PDFCosNames.Type, PDFCosNames.XObject);
        apDict.put(PDFCosNames.Subtype, PDFCosNames.Form);
        apDict.put(PDFCosNames.FormType, new PDFCosNumber(1.0));

        PDFCosArray procSet = new PDFCosArray();
        procSet.add(PDFCosNames.PDF);

        //prepare resources dictionary
        PDFCosDictionary resources = new PDFCosDictionary();
        resources.put(PDFCosNames.ProcSet, procSet);

        //set opacity if specified
        String opacityCS = "";
        double opacity = getOpacity();

        // An ExtGState is added only when opacity is in the range 0 (inclusive) to 1 (exclusive).
        // For example, 0.5 sets CA and ca to 0.5, while 1 or any negative value adds no resource
        // and no gs operator.
        if (opacity < 1 && opacity >= 0) {
            //create opacity dictionary for entry into resources
            PDFCosDictionaryContainer opacityDict =
                    new PDFCosDictionaryContainer();
            opacityDict.put(PDFCosNames.Type, PDFCosNames.ExtGState);
            opacityDict.put(PDFCosNames.CA, new PDFCosNumber(opacity));
            opacityDict.put(PDFCosNames.ca, new PDFCosNumber(opacity));

            PDFCosDictionary extGStateDict = new PDFCosDictionary();
            extGStateDict.put(new PDFCosName("/Opacity"), opacityDict);

            resources.put(PDFCosNames.ExtGState, extGStateDict);

            //prepare graphic context
            opacityCS = "/Opacity gs\r\n";
        }

        // Add resources to AP stream
        apDict.put(PDFCosNames.Resources, resources);

        //set bounding box (icons are drawn in a fixed 20 x 20 box)
        double[] bbox = new double[4];
        // The box is fixed at 0 0 20 20 whatever the annotation rectangle is, because every icon
        // stream is drawn within that area.
        bbox[0] = 0;
        bbox[1] = 0;
        bbox[2] = 20.0;
        bbox[3] = 20.0;
        apDict.put(PDFCosNames.BBox, new PDFCosArray(bbox));

        // A fresh stream is started each time, so the old appearance is replaced, not appended to.
        apDict.setInternalStream(new PDFBlockStream()); //start an empty content stream

        //apply opacity if defined
        PdfStreamWriter.writeAscii(apDict.getInternalStream(), opacityCS);

        //set outline color
        PDFColor color = getOutlineColor();
        if (color != null) {
            // getColorComponents fills the values buffer and returns how many entries it wrote, so
            // only that many are written: 1, 3 or 4.
            int nrComponents = color.getColorComponents(values, 0);

            // The outline color is emitted with the flag set to true, and the interior color below
            // uses false. Both come before the icon operators, which draw with them.
            PdfStreamWriter.writeColor(apDict.getInternalStream(), values, 0,
                    nrComponents, true);
        }

        //set interior color
        color = getInteriorColor();
        // If C was removed, no interior color operator is written, and the icon's fill uses
        // whatever color is current.
        if (color != null) {
            int nrComponents = color.getColorComponents(values, 0);
            PdfStreamWriter.writeColor(apDict.getInternalStream(), values,
                    0, nrComponents, false);
        }

        //get icon
        String icon = getIcon();

        // draw one of the standard icons
        if (icon.equals(PDFTextAnnotation.CHECK)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), checkIconStream);
        } else if (icon.equals(PDFTextAnnotation.CIRCLE)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), circleIconStream);
        } else if (icon.equals(PDFTextAnnotation.COMMENT) || icon.equals("Comments")) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), commentIconStream);
        } else if (icon.equals(PDFTextAnnotation.CROSS)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), crossIconStream);
        } else if (icon.equals(PDFTextAnnotation.HELP)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), helpIconStream);
        } else if (icon.equals(PDFTextAnnotation.INSERT)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), insertIconStream);
        } else if (icon.equals(PDFTextAnnotation.KEY)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), keyIconStream);
        } else if (icon.equals(PDFTextAnnotation.NEW_PARAGRAPH)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), newParagraphIconStream);
        } else if (icon.equals(PDFTextAnnotation.NOTE)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), noteIconStream);
        } else if (icon.equals(PDFTextAnnotation.PARAGRAPH)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), paragraphIconStream);
        } else if (icon.equals(PDFTextAnnotation.RIGHT_ARROW)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), rightArrowIconStream);
        } else if (icon.equals(PDFTextAnnotation.RIGHT_POINTER)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), rightPointerIconStream);
        } else if (icon.equals(PDFTextAnnotation.STAR)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), starIconStream);
        } else if (icon.equals(PDFTextAnnotation.UP_ARROW)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), upArrowIconStream);
        } else if (icon.equals(PDFTextAnnotation.UP_LEFT_ARROW)) {
            PdfStreamWriter.writeAscii(apDict.getInternalStream(), upLeftArrowIconStream);
        }

        // The stream is compressed only after all writing is done, and the Filter entry is set so
        // readers inflate it.
        apDict.setInternalStream(PDFFilter.flateEncode(apDict.getInternalStream())); //compress stream
        apDict.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

        // Add AP entry to annotation
        PDFCosDictionary appearanceDictionary = new PDFCosDictionary();
        // Replaces any existing AP dictionary with one that holds only this normal appearance.
        appearanceDictionary.put(PDFCosNames.N, apDict);
        cosAnnotation.put(PDFCosNames.AP, appearanceDictionary);

        //keep the generated stream as normal appearance
        normalAppearance = new PDFAnnotationAppearance(apDict);
    }

    //region XFDF

    @Override
    protected boolean writeXFDFStartElement(XMLStreamWriter writer) {
        // Returns false when the element cannot be started, so the caller can tell whether an
        // element was opened.
        try {
            writer.writeStartElement("text");
            return true;
        } catch (XMLStreamException e) {
            return false;
        }
    }

    @Override
    protected void writeXFDFAttributes(XMLStreamWriter writer) {
        // The base attributes are written first, then the interior color, icon and state.
        super.writeXFDFAttributes(writer);
        try {
            // The interior color is converted to RGB and written as hex, whatever its color space.
            // The outline color is not exported.
            PDFColor interiorColor = getInteriorColor();
            if (interiorColor != null) {
                PDFRgbColor rgbColor = interiorColor.toRgbColor();
                writer.writeAttribute("color", rgbColor.toHex());
            }
            writer.writeAttribute("icon", getIcon());

            PDFTextAnnotationState state = getState();
            // state and statemodel are written only together and only for a real state; statemodel
            // is the raw StateModel entry.
            if (state != PDFTextAnnotationState.NO_STATE) {
                writer.writeAttribute("state", getState().toString());
                writer.writeAttribute("statemodel", cosAnnotation.getAsString(PDFCosNames.StateModel, ""));
            }
        } catch (XMLStreamException ignored) {
        }
    }

    @Override
    public void importFromXFDF(XmlNode node, XfdfAnnotationContext namespaceManager) {
        // The base import runs first, then the interior color, icon and state are applied. Each
        // setter regenerates the appearance where it applies.
        super.importFromXFDF(node, namespaceManager);

        HashMap attributes = node.getAttributes();
        String s;

        // interior color
        s = (String) attributes.get(namespaceManager.getQualifiedName("color"));
        if (s != null) {
            PDFRgbColor color = PDFRgbColor.fromHex(s);
            setInteriorColor(color);
        }

        // icon
        s = (String) attributes.get(namespaceManager.getQualifiedName("icon"));
        if (s != null) {
            // An empty icon attribute reaches setIcon, which throws IllegalArgumentException.
            setIcon(s);
        }

        // state
        s = (String) attributes.get(namespaceManager.getQualifiedName("state"));
        if (s != null) {
            // Only the seven named states change the annotation; "NoState" and any unknown value
            // leave the current state as it is.
            switch (s) {
                case "Marked":
                    setState(PDFTextAnnotationState.MARKED);
                    break;
                case "Unmarked":
                    setState(PDFTextAnnotationState.UNMARKED);
                    break;
                case "Accepted":
                    setState(PDFTextAnnotationState.ACCEPTED);
                    break;
                case "Rejected":
                    setState(PDFTextAnnotationState.REJECTED);
                    break;
                case "Cancelled":
                    setState(PDFTextAnnotationState.CANCELLED);
                    break;
                case "Completed":
                    setState(PDFTextAnnotationState.COMPLETED);
                    break;
                case "None":
                    setState(PDFTextAnnotationState.NONE);
                    break;
                default:
                    break;
            }
        }
    }

    //endregion

}
