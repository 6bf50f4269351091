/*
 * Writes numbers, colors and ASCII text into a Stream as PDF content and file tokens, and each
 * number is followed by one space so calls can be chained to build operand lists. writeReal and
 * the long writers fill a scratch byte buffer with digits from right to left and write only the
 * filled slice, with no String formatting involved. writeColor and every writeReals overload go
 * through writeReal, and all output goes through Stream.write or Stream.writeByte. writeHeader
 * writes the file header line and then a comment line of high bytes. addPageStamps appends fixed
 * vector drawings, marked as header and footer pagination artifacts, to a PDFCosStream's data,
 * then flate-compresses that data and records the filter.
 */
package com.evnotor.pdf4java.core.internal.utility;

import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;

import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers with no fields; each call allocates its own buffer, so calls share no state.
 */
public class PdfStreamWriter {
    /**
     * Writes count components starting at offs, then the fill or stroke color operator chosen by
     * count: 1 for gray, 3 for RGB, 4 for CMYK; for example, components {0.5, 0.25, 1} with count
     * 3 and isStroke true give "0.5 0.25 1 RG ".
     */
    public static void writeColor(Stream stream, double[] components, int offs, int count, boolean isStroke) {
        writeReals(stream, components, offs, count);
        switch (count)
        {
            case 1:
                writeAscii(stream, isStroke ? "G " : "g ");
                break;
            case 3:
                writeAscii(stream, isStroke ? "RG " : "rg ");
                break;
            case 4:
                writeAscii(stream, isStroke ? "K " : "k ");
                break;
            // For any other count, only the numbers are written, with no operator after them.
            default:
                break;
        }
    }

    /**
     * Writes one byte per char and keeps only the low 8 bits of each char, so only text whose
     * chars are all below 256 comes through unchanged; an empty string writes zero bytes.
     */
    public static void writeAscii(Stream stream, String str) {
        byte[] buffer = new byte[str.length()];
        for (int i = 0; i < str.length(); ++i)
            buffer[i] = (byte)(str.charAt(i));
        stream.write(buffer, 0, buffer.length);
    }

    /**
     * The fixed-arity overloads pass each value to writeReal in order, so every value is followed
     * by one space; for example, writeReals(s, 1, 2) writes "1 2 ".
     */
    public static void writeReals(Stream stream, double a, double b) {
        writeReal(stream, a);
        writeReal(stream, b);
    }
    public static void writeReals(Stream stream, double a, double b, double c) {
        writeReal(stream, a);
        writeReal(stream, b);
        writeReal(stream, c);
    }
    public static void writeReals(Stream stream, double a, double b, double c, double d) {
        writeReal(stream, a);
        writeReal(stream, b);
        writeReal(stream, c);
        writeReal(stream, d);
    }
    public static void writeReals(Stream stream, double a, double b, double c, double d, double e) {
        writeReal(stream, a);
        writeReal(stream, b);
        writeReal(stream, c);
        writeReal(stream, d);
        writeReal(stream, e);
    }
    public static void writeReals(Stream stream, double a, double b, double c, double d, double e, double f) {
        writeReal(stream, a);
        writeReal(stream, b);
        writeReal(stream, c);
        writeReal(stream, d);
        writeReal(stream, e);
        writeReal(stream, f);
    }
    /**
     * Writes the whole array through the ranged overload.
     */
    public static void writeReals(Stream stream, double[] reals) {
        writeReals(stream, reals, 0, reals.length);
    }
    /**
     * Reads reals[offset] through reals[offset + count - 1]; a count of 0 writes nothing, and a
     * range past the end throws ArrayIndexOutOfBoundsException.
     */
    public static void writeReals(Stream stream, double[] reals, int offset, int count) {
        for (int i = 0; i < count; i++)
            writeReal(stream, reals[i+offset]);
    }

    /**
     * Writes real with at most 8 fractional digits, truncated toward zero and without trailing
     * zeros, drops the point for whole numbers, then writes one space; 2.5 gives "2.5 ", 1 gives
     * "1 ", -1.5 gives "-1.5 ", and magnitudes that truncate to below 1E-8 give "0 ".
     */
    public static void writeReal(Stream stream, double real) {
        // Slot 0 holds the fallback "0" and slot 1 the separating space; digits fill downward from
        // slot 127 and never reach these two slots.
        byte[] buffer = new byte[128];
        int lastNonNullDigit = 0;
        int pos = buffer.length - 1;
        buffer[0] = '0';
        buffer[1] = ' ';
        // Number of fractional digits that are kept.
        int maxDigits = 8;
        // Clamping keeps real * 1E9 within -1E18 and 1E18, inside the range of long. The
        // result then has at most 10 integer digits, 8 fractional digits, a point and a sign,
        // which fits easily in the buffer.
        if (real > 1E9)
            real = 1E9;
        else if (real < -1E9)
            real = -1E9;
        // Moves the ninth fractional digit into the ones place, and the cast truncates toward
        // zero; NaN fails both comparisons and casts to 0, so it prints as "0".
        long longVal = (long)(real * (1E9));

        // The sign is taken from real at the end, so only the magnitude is formatted from here on.
        if (longVal < 0)
            longVal = -longVal;

        // Drops the ninth fractional digit, so the value is truncated rather than rounded; for
        // 2.5, longVal is 2500000000 and rem is 250000000.
        long rem = longVal / 10;

        // A zero rem means the magnitude is below 1E-8, and the fallback "0" is used.
        if (rem != 0) {
            byte digit;

            // Fractional digits, written right to left
            for (int i = 0; i < maxDigits; ++i)
            {
                // For 2.5, the eight passes write 0,0,0,0,0,0,0,5 into slots 127 down to 120 and
                // leave rem at 2.
                digit = (byte)(rem % 10);
                rem /= 10;

                buffer[pos] = (byte)((int)'0' + digit);
                // Digits arrive right to left, so the first nonzero one seen is the rightmost; it
                // marks where the output ends, which drops trailing zeros, and for 2.5 it is slot
                // 120.
                if (digit != 0 && lastNonNullDigit == 0)
                    lastNonNullDigit = pos;

                --pos;
            }
            // Write decimal point.
            if (lastNonNullDigit != 0) {
                // A point is written only when a nonzero fractional digit exists; 0 can serve as
                // the "none found" marker because fractional digits never land in slot 0.
                buffer[pos] = '.';
                --pos;
            } else
                lastNonNullDigit = pos;

            // Always writes at least one integer digit, so 0.5 prints as "0.5"; when no fractional
            // digit was kept, the end marker was set to this ones slot, so 1 prints as "1".
            do {
                digit = (byte)(rem % 10);
                rem /= 10;
                buffer[pos] = (byte)((int)'0' + digit);

                if (rem == 0)
                    break;
                --pos;
            } while (true);

            // Tests the clamped value, so -1.5 gets a '-' in front of its leftmost digit; a
            // negative value that truncates to 0 takes the other branch and prints without a sign.
            if (real < 0)
            {
                --pos;
                buffer[pos] = (byte)'-';
            }
            // Writes from the leftmost character through the last kept digit; for 2.5 that is
            // slots 118 to 120, length 3, giving "2.5".
            stream.write(buffer, pos, lastNonNullDigit - pos + 1);
        } else {
            // Writes the fallback "0" from slot 0.
            stream.write(buffer, 0, 1);
        }

        // Writes the separating space from slot 1, in both branches.
        stream.write(buffer, 1, 1);
    }

    /**
     * Writes value in decimal, then one space; 0 gives "0 " and -42 gives "-42 ".
     */
    public static void writeLong(Stream stream, long value) {
       byte[] buffer = new byte[128];

        byte digit;
        long val = value;
        if (val == 0){
            stream.writeByte((byte)'0');
        }
        else {
            int pos = buffer.length;
            while (val != 0) {
                // Takes Math.abs of each remainder instead of negating value first, so
                // Long.MIN_VALUE, whose negation overflows, still prints correctly; for -42 the
                // remainders are -2 and then -4.
                digit = (byte)Math.abs(val % 10);
                val /= 10;
                // pos starts one past the end and is decremented before each store, so the digits
                // sit in slots pos through 127; at most 20 characters (19 digits and a sign) are
                // stored.
                --pos;                
                buffer[pos] = (byte)((int)'0' + digit);
            }
            if (value < 0) {
                --pos;
                buffer[pos] = (byte)'-';
            }

            // Length buffer.length - pos covers exactly the stored digits and the sign.
            stream.write(buffer, pos, buffer.length - pos);
        }
        stream.writeByte((byte)' ');
    }
    /**
     * Formats a and then b as writeLong does, for example (0, -7) gives "0 -7 "; the buffer can be
     * reused because each value is written out before the next one is formatted.
     */
    public static void writeLongs(Stream stream, long a, long b) {
        byte[] buffer = new byte[128];

        byte digit;
        long val = a;
        if (val == 0){
            stream.writeByte((byte)'0');
        }
        else {
            int pos = buffer.length;
            while (val != 0) {
                digit = (byte)Math.abs(val % 10);
                val /= 10;
                --pos;
                buffer[pos] = (byte)((int)'0' + digit);
            }
            if (a < 0) {
                --pos;
                buffer[pos] = (byte)'-';
            }

            stream.write(buffer, pos, buffer.length - pos);
        }
        stream.writeByte((byte)' ');

        val = b;
        if (val == 0){
            stream.writeByte((byte)'0');
        }
        else {
            int pos = buffer.length;
            while (val != 0) {
                digit = (byte)Math.abs(val % 10);
                val /= 10;
                --pos;
                buffer[pos] = (byte)((int)'0' + digit);
            }
            if (b < 0) {
                --pos;
                buffer[pos] = (byte)'-';
            }

            stream.write(buffer, pos, buffer.length - pos);
        }
        stream.writeByte((byte)' ');
    }
    /**
     * Writes each element as writeLong would, for example {1, 20} gives "1 20 "; an empty array
     * writes nothing.
     */
    public static void writeLongs(Stream stream, long[] longs) {
        byte[] buffer = new byte[128];

        byte digit;
        for (long value : longs) {
            long val = value;
            if (val == 0) {
                stream.writeByte((byte) '0');
            } else {
                int pos = buffer.length;
                while (val != 0) {
                    digit = (byte) Math.abs(val % 10);
                    val /= 10;
                    --pos;
                    buffer[pos] = (byte) ((int) '0' + digit);
                }
                if (value < 0) {
                    --pos;
                    buffer[pos] = (byte) '-';
                }

                stream.write(buffer, pos, buffer.length - pos);
            }
            stream.writeByte((byte) ' ');
        }
    }

    /**
     * The first line is "%PDF-" plus pdfVersion plus CR LF, so "1.7" gives "%PDF-1.7\r\n"; a
     * second comment line follows, made of '%', one shifted byte per producer character, and CR
     * LF.
     */
    public static void writeHeader(Stream stream, String pdfVersion) {
        PdfStreamWriter.writeAscii(stream, "%PDF-"+pdfVersion+"\r\n");
        String producer = "pdf4java:4.1.14.0";
                
        // One slot for '%', one per producer character, and two for CR LF.
        byte[] buffer = new byte[producer.length()+3];
        buffer[0] = '%';
        char[] chars = Utils.stringToChars(producer);
        for (int i = 0; i < chars.length; i++)
            buffer[i+1] = (byte)(128+chars[i]); // Shift each character to 128 and above, giving a comment line of binary bytes
        // CR and LF take the last two slots, after the shifted characters in slots 1 and up.
        buffer[buffer.length-2] = '\r';
        buffer[buffer.length-1] = '\n';

        stream.write(buffer, 0, buffer.length);
    }

    /**
     * Appends two blocks to the stream's data, a header near the top of mediaBox and a footer near
     * its bottom; each draws the stamp paths and then a row of glyph paths, inside a saved
     * graphics state and artifact marked content. The data is then compressed.
     */
    public static void addPageStamps(PDFCosStream stream, PDFStandardRectangle mediaBox) {
        // Path construction and fill operators in their own unit coordinates; the string changes
        // the fill gray partway through with sc and ends with a cm translation, and the Q written
        // after it undoes both.
        String stamp = "10.609375 2.53125 m 10.609375 0.8125 l 9.463542 0.1875 8.140625 -0.125 6.640625 -0.125 c 5.421875 -0.125 4.388021 0.119792 3.539063 0.609375 c 2.690104 1.098958 2.018229 1.773438 1.523438 2.632813 c 1.028646 3.492188 0.78125 4.421875 0.78125 5.421875 c 0.78125 7.010417 1.347656 8.346354 2.480469 9.429688 c 3.613281 10.513021 5.010417 11.054688 6.671875 11.054688 c 7.817708 11.054688 9.091146 10.755208 10.492188 10.15625 c 10.492188 8.476563 l 9.216146 9.205729 7.96875 9.570313 6.75 9.570313 c 5.5 9.570313 4.46224 9.175781 3.636719 8.386719 c 2.811198 7.597656 2.398438 6.609375 2.398438 5.421875 c 2.398438 4.223958 2.804688 3.239583 3.617188 2.46875 c 4.429688 1.697917 5.46875 1.3125 6.734375 1.3125 c 8.057292 1.3125 9.348958 1.71875 10.609375 2.53125 c h f\n11.328 0 m 12.578 0 m 12.578 10.914063 l 15.312375 10.914063 l 16.416542 10.914063 17.292844 10.640625 17.941281 10.09375 c 18.589719 9.546875 18.913938 8.807292 18.913938 7.875 c 18.913938 7.239583 18.755083 6.690104 18.437375 6.226563 c 18.119667 5.763021 17.663938 5.416667 17.070188 5.1875 c 17.419146 4.958333 17.760292 4.645833 18.093625 4.25 c 18.426958 3.854167 18.895708 3.164063 19.499875 2.179688 c 19.880083 1.559896 20.184771 1.09375 20.413938 0.78125 c 20.992063 0 l 19.132688 0 l 18.656125 0.71875 l 18.6405 0.744792 18.60925 0.789063 18.562375 0.851563 c 18.257688 1.28125 l 17.773313 2.078125 l 17.249875 2.929688 l 16.926958 3.377604 16.631385 3.734375 16.363156 4 c 16.094927 4.265625 15.85274 4.457031 15.636594 4.574219 c 15.420448 4.691406 15.057167 4.75 14.54675 4.75 c 14.1405 4.75 l 14.1405 0 l 12.578 0 l 14.60925 9.585938 m 14.1405 9.585938 l 14.1405 6.140625 l 14.73425 6.140625 l 15.525917 6.140625 16.068885 6.208333 16.363156 6.34375 c 16.657427 6.479167 16.886594 6.683594 17.050656 6.957031 c 17.214719 7.230469 17.29675 7.541667 17.29675 7.890625 c 17.29675 8.234375 17.205604 8.545573 17.023313 8.824219 c 16.841021 9.102865 16.58451 9.299479 16.253781 9.414063 c 15.923052 9.528646 15.374875 9.585938 14.60925 9.585938 c h f\n20.992 0 m 22.195125 10.914063 m 28.382625 10.914063 l 28.382625 9.523438 l 23.757625 9.523438 l 23.757625 6.195313 l 28.226375 6.195313 l 28.226375 4.796875 l 23.757625 4.796875 l 23.757625 1.40625 l 28.531063 1.40625 l 28.531063 0.015625 l 22.195125 0.015625 l 22.195125 10.914063 l h f\n28.992 0 m 33.6795 10.976563 m 34.781063 10.976563 l 39.663875 0 l 38.062313 0 l 36.609188 3.234375 l 31.968563 3.234375 l 30.593563 0 l 28.992 0 l 33.6795 10.976563 l 35.968563 4.625 m 34.21075 8.578125 l 32.577938 4.625 l 35.968563 4.625 l h f\n39.664 0 m 39.937438 10.929688 m 49.054625 10.929688 l 49.054625 9.539063 l 45.249938 9.539063 l 45.249938 0 l 43.679625 0 l 43.679625 9.539063 l 39.937438 9.539063 l 39.937438 10.929688 l h f\n49.328 0 m 50.531125 10.914063 m 56.718625 10.914063 l 56.718625 9.523438 l 52.093625 9.523438 l 52.093625 6.195313 l 56.562375 6.195313 l 56.562375 4.796875 l 52.093625 4.796875 l 52.093625 1.40625 l 56.867063 1.40625 l 56.867063 0.015625 l 50.531125 0.015625 l 50.531125 10.914063 l h f\n57.328 0 m 58.54675 0.015625 m 58.54675 10.914063 l 62.226438 10.914063 l 63.710813 10.914063 64.885292 10.691406 65.749875 10.246094 c 66.614458 9.800781 67.301958 9.145833 67.812375 8.28125 c 68.322792 7.416667 68.578 6.473958 68.578 5.453125 c 68.578 4.723958 68.437375 4.026042 68.156125 3.359375 c 67.874875 2.692708 67.473833 2.106771 66.953 1.601563 c 66.42175 1.080729 65.804563 0.6875 65.101438 0.421875 c 64.689979 0.260417 64.312375 0.152344 63.968625 0.097656 c 63.624875 0.042969 62.968625 0.015625 61.999875 0.015625 c 58.54675 0.015625 l 62.062375 9.523438 m 60.10925 9.523438 l 60.10925 1.40625 l 62.10925 1.40625 l 62.8905 1.40625 63.497271 1.459635 63.929563 1.566406 c 64.361854 1.673177 64.722531 1.808594 65.011594 1.972656 c 65.300656 2.136719 65.564979 2.338542 65.804563 2.578125 c 66.575396 3.359375 66.960813 4.346354 66.960813 5.539063 c 66.960813 6.710938 66.564979 7.666667 65.773313 8.40625 c 65.481646 8.682292 65.14701 8.908854 64.769406 9.085938 c 64.391802 9.263021 64.033729 9.380208 63.695188 9.4375 c 63.356646 9.494792 62.812375 9.523438 62.062375 9.523438 c h f\n73.776 0 m 88.877563 10.914063 m 90.43225 10.914063 l 86.018188 -0.046875 l 85.68225 -0.046875 l 82.111938 8.828125 l 78.510375 -0.046875 l 78.174438 -0.046875 l 73.776 10.914063 l 75.346313 10.914063 l 78.354125 3.390625 l 81.377563 10.914063 l 82.861938 10.914063 l 85.901 3.390625 l 88.877563 10.914063 l h f\n90.448 0 m 91.66675 10.914063 m 93.22925 10.914063 l 93.22925 0 l 91.66675 0 l 91.66675 10.914063 l h 94.448 0 m 94.721438 10.929688 m 103.838625 10.929688 l 103.838625 9.539063 l 100.033938 9.539063 l 100.033938 0 l 98.463625 0 l 98.463625 9.539063 l 94.721438 9.539063 l 94.721438 10.929688 l h f\n104.112 0 m 113.010438 10.914063 m 114.572938 10.914063 l 114.572938 0 l 113.010438 0 l 113.010438 4.75 l 106.877625 4.75 l 106.877625 0 l 105.315125 0 l 105.315125 10.914063 l 106.877625 10.914063 l 106.877625 6.195313 l 113.010438 6.195313 l 113.010438 10.914063 l h f\n120.224 0 m 121.341188 0 m 121.341188 10.929688 l 124.802125 10.929688 l 125.843792 10.929688 126.674521 10.648438 127.294313 10.085938 c 127.914104 9.523438 128.224 8.768229 128.224 7.820313 c 128.224 7.184896 128.065146 6.622396 127.747438 6.132813 c 127.429729 5.643229 126.994833 5.28776 126.44275 5.066406 c 125.890667 4.845052 125.099 4.734375 124.06775 4.734375 c 122.9115 4.734375 l 122.9115 0 l 121.341188 0 l 124.528688 9.539063 m 122.9115 9.539063 l 122.9115 6.125 l 124.622438 6.125 l 125.257854 6.125 125.747438 6.27474 126.091188 6.574219 c 126.434938 6.873698 126.606813 7.302083 126.606813 7.859375 c 126.606813 8.979167 125.914104 9.539063 124.528688 9.539063 c h f\n128.384 0 m 129.60275 0.015625 m 129.60275 10.914063 l 133.282438 10.914063 l 134.766813 10.914063 135.941292 10.691406 136.805875 10.246094 c 137.670458 9.800781 138.357958 9.145833 138.868375 8.28125 c 139.378792 7.416667 139.634 6.473958 139.634 5.453125 c 139.634 4.723958 139.493375 4.026042 139.212125 3.359375 c 138.930875 2.692708 138.529833 2.106771 138.009 1.601563 c 137.47775 1.080729 136.860563 0.6875 136.157438 0.421875 c 135.745979 0.260417 135.368375 0.152344 135.024625 0.097656 c 134.680875 0.042969 134.024625 0.015625 133.055875 0.015625 c 129.60275 0.015625 l 133.118375 9.523438 m 131.16525 9.523438 l 131.16525 1.40625 l 133.16525 1.40625 l 133.9465 1.40625 134.553271 1.459635 134.985563 1.566406 c 135.417854 1.673177 135.778531 1.808594 136.067594 1.972656 c 136.356656 2.136719 136.620979 2.338542 136.860563 2.578125 c 137.631396 3.359375 138.016813 4.346354 138.016813 5.539063 c 138.016813 6.710938 137.620979 7.666667 136.829313 8.40625 c 136.537646 8.682292 136.20301 8.908854 135.825406 9.085938 c 135.447802 9.263021 135.089729 9.380208 134.751188 9.4375 c 134.412646 9.494792 133.868375 9.523438 133.118375 9.523438 c h f\n140.384 0 m 141.60275 10.914063 m 147.423063 10.914063 l 147.423063 9.523438 l 143.16525 9.523438 l 143.16525 6.476563 l 147.423063 6.476563 l 147.423063 5.085938 l 143.16525 5.085938 l 143.16525 0 l 141.60275 0 l 141.60275 10.914063 l h f\n0.3 sc 147.888 0 m 153.567688 11.054688 m 154.208313 11.054688 l 154.208313 4.929688 l 155.427063 4.929688 l 155.427063 3.601563 l 154.208313 3.601563 l 154.208313 0 l 152.684875 0 l 152.684875 3.601563 l 148.067688 3.601563 l 148.067688 4.273438 l 153.567688 11.054688 l 152.684875 4.929688 m 152.684875 8.09375 l 150.161438 4.929688 l 152.684875 4.929688 l h f\n0 sc 155.888 0 m 157.10675 10.914063 m 158.66925 10.914063 l 158.66925 0.140625 l 158.66925 -0.864583 158.566385 -1.608073 158.360656 -2.089844 c 158.154927 -2.571615 157.822896 -2.957031 157.364563 -3.246094 c 156.906229 -3.535156 156.354146 -3.679688 155.708313 -3.679688 c 155.609354 -3.679688 155.440083 -3.664063 155.2005 -3.632813 c 154.911438 -2.179688 l 155.309875 -2.179688 l 155.757792 -2.179688 156.10024 -2.125 156.337219 -2.015625 c 156.574198 -1.90625 156.761698 -1.713542 156.899719 -1.4375 c 157.03774 -1.161458 157.10675 -0.575521 157.10675 0.320313 c 157.10675 10.914063 l h f\n159.888 0 m 164.5755 10.976563 m 165.677063 10.976563 l 170.559875 0 l 168.958313 0 l 167.505188 3.234375 l 162.864563 3.234375 l 161.489563 0 l 159.888 0 l 164.5755 10.976563 l 166.864563 4.625 m 165.10675 8.578125 l 163.473938 4.625 l 166.864563 4.625 l h f\n170.56 0 m 178.669375 10.914063 m 180.224063 10.914063 l 175.614688 -0.046875 l 175.263125 -0.046875 l 170.56 10.914063 l 172.130313 10.914063 l 175.411563 3.25 l 178.669375 10.914063 l h f\n180.224 0 m 184.9115 10.976563 m 186.013063 10.976563 l 190.895875 0 l 189.294313 0 l 187.841188 3.234375 l 183.200563 3.234375 l 181.825563 0 l 180.224 0 l 184.9115 10.976563 l 187.200563 4.625 m 185.44275 8.578125 l 183.809938 4.625 l 187.200563 4.625 l h f\n 1 0 0 1 -230 0 cm \n";

        // Path and fill operators keyed by character, each drawn from the current origin; the '1'
        // entry has no trailing newline, and the text block written after each glyph supplies the
        // separator.
        HashMap<Character, String> glyphs = new HashMap<>();
        glyphs.put('0', "7.141 22.328 m 9.141 22.328 10.793 21.277 12.102 19.18 c 13.41 17.082 14.063 14.418 14.063 11.188 c 14.063 7.875 13.41 5.184 12.102 3.109 c 10.793 1.035 9.098 0 7.016 0 c 4.902 0 3.203 1.016 1.922 3.047 c 0.641 5.078 0 7.77 0 11.125 c 0 14.438 0.66 17.133 1.984 19.211 c 3.309 21.289 5.027 22.328 7.141 22.328 c h 7.172 19.359 m 7.016 19.359 l 5.816 19.359 4.867 18.621 4.164 17.148 c 3.461 15.676 3.109 13.676 3.109 11.156 c 3.109 8.574 3.453 6.547 4.141 5.078 c 4.828 3.609 5.777 2.875 6.984 2.875 c 8.191 2.875 9.145 3.609 9.844 5.078 c 10.543 6.547 10.891 8.543 10.891 11.063 c 10.891 13.594 10.555 15.609 9.883 17.109 c 9.211 18.609 8.309 19.359 7.172 19.359 c h f\n");

        glyphs.put('1', "0 21.828 3.125 -21.828 re f");
        glyphs.put('2', "5.5 3.016 m 13.813 3.016 l 13.813 0 l 0 0 l 0 0.219 l 1.313 1.766 l 3.363 4.309 4.996 6.465 6.211 8.234 c 7.426 10.004 8.215 11.344 8.586 12.25 c 8.957 13.156 9.141 14.051 9.141 14.938 c 9.141 16.168 8.793 17.152 8.094 17.898 c 7.395 18.645 6.469 19.016 5.313 19.016 c 4.438 19.016 3.574 18.758 2.727 18.242 c 1.879 17.727 1.113 17 0.438 16.063 c 0.438 20.031 l 2.137 21.418 3.887 22.109 5.688 22.109 c 7.594 22.109 9.164 21.473 10.398 20.203 c 11.633 18.934 12.25 17.316 12.25 15.359 c 12.25 14.484 12.098 13.551 11.789 12.555 c 11.48 11.559 10.938 10.414 10.156 9.117 c 9.375 7.82 8.047 6.051 6.172 3.813 c h f\n");

        glyphs.put('3', "3.719 12.953 m 3.906 12.953 l 5.27 12.953 6.309 13.234 7.023 13.797 c 7.738 14.359 8.094 15.176 8.094 16.25 c 8.094 17.219 7.746 18.004 7.055 18.609 c 6.363 19.215 5.453 19.516 4.328 19.516 c 3.191 19.516 1.934 19.16 0.547 18.453 c 0.547 21.438 l 1.816 22.074 3.203 22.391 4.703 22.391 c 6.715 22.391 8.301 21.863 9.461 20.813 c 10.621 19.762 11.203 18.324 11.203 16.5 c 11.203 15.395 10.98 14.465 10.531 13.711 c 10.082 12.957 9.371 12.309 8.391 11.766 c 9.246 11.434 9.871 11.023 10.266 10.539 c 10.66 10.055 10.969 9.469 11.188 8.781 c 11.406 8.094 11.516 7.363 11.516 6.594 c 11.516 4.688 10.879 3.113 9.609 1.867 c 8.34 0.621 6.734 0 4.797 0 c 3.141 0 1.543 0.402 0 1.203 c 0 4.609 l 1.645 3.578 3.246 3.063 4.797 3.063 c 5.848 3.063 6.695 3.375 7.336 4 c 7.977 4.625 8.297 5.453 8.297 6.484 c 8.297 7.348 8.031 8.105 7.5 8.75 c 7.188 9.113 6.84 9.383 6.461 9.555 c 6.082 9.727 5.262 9.891 4 10.047 c 3.719 10.078 l h f\n");

        glyphs.put('4', "11 22.109 m 12.281 22.109 l 12.281 9.859 l 14.719 9.859 l 14.719 7.203 l 12.281 7.203 l 12.281 0 l 9.234 0 l 9.234 7.203 l 0 7.203 l 0 8.547 l h 9.234 9.859 m 9.234 16.188 l 4.188 9.859 l h f\n");

        glyphs.put('5', "1.641 22.047 m 11.328 22.047 l 11.328 19.266 l 4.484 19.266 l 4.484 13.75 l 4.703 13.77 4.926 13.781 5.156 13.781 c 7.27 13.781 9.012 13.137 10.375 11.852 c 11.738 10.566 12.422 8.926 12.422 6.938 c 12.422 4.887 11.746 3.215 10.398 1.93 c 9.051 0.645 7.301 0 5.156 0 c 3.387 0 1.668 0.426 0 1.281 c 0 4.5 l 1.574 3.48 3.109 2.969 4.609 2.969 c 5.922 2.969 7.023 3.352 7.914 4.117 c 8.805 4.883 9.25 5.824 9.25 6.938 c 9.25 8.094 8.766 9.059 7.797 9.836 c 6.828 10.613 5.621 11 4.172 11 c 2.934 11 2.09 10.895 1.641 10.688 c h f\n");

        glyphs.put('6', "8.391 22.141 m 8.703 22.359 l 10.594 19.969 l 8.926 18.895 7.543 17.723 6.445 16.453 c 5.348 15.184 4.5 13.688 3.906 11.969 c 5.063 12.563 6.215 12.859 7.359 12.859 c 9.078 12.859 10.527 12.25 11.703 11.031 c 12.879 9.813 13.469 8.316 13.469 6.547 c 13.469 4.723 12.828 3.176 11.547 1.906 c 10.266 0.637 8.707 0 6.875 0 c 4.824 0 3.164 0.723 1.898 2.164 c 0.633 3.605 0 5.496 0 7.828 c 0 9.578 0.324 11.32 0.977 13.055 c 1.629 14.789 2.566 16.414 3.789 17.93 c 5.012 19.445 6.547 20.848 8.391 22.141 c h 3.234 8.734 m 3.152 8.246 3.109 7.699 3.109 7.094 c 3.109 5.863 3.465 4.855 4.18 4.063 c 4.895 3.27 5.809 2.875 6.922 2.875 c 7.922 2.875 8.746 3.215 9.398 3.891 c 10.051 4.566 10.375 5.422 10.375 6.453 c 10.375 7.504 10.027 8.355 9.336 9.008 c 8.645 9.66 7.73 9.984 6.594 9.984 c 6.012 9.984 5.48 9.895 5.008 9.719 c 4.535 9.543 3.941 9.215 3.234 8.734 c h f\n");

        glyphs.put('7', "0 22.078 m 14.125 22.078 l 4.234 -0 l 1.453 1.172 l 9.453 19.094 l 0 19.094 l h f\n");

        glyphs.put('8', "0.5 16.219 m 0.5 17.926 1.141 19.379 2.422 20.57 c 3.703 21.762 5.27 22.359 7.125 22.359 c 8.949 22.359 10.488 21.77 11.742 20.586 c 12.996 19.402 13.625 17.949 13.625 16.219 c 13.625 14.27 12.719 12.66 10.906 11.391 c 12.926 10.223 13.938 8.504 13.938 6.234 c 13.938 4.434 13.281 2.941 11.969 1.766 c 10.656 0.59 9 0 7 0 c 5.02 0 3.359 0.602 2.016 1.805 c 0.672 3.008 0 4.496 0 6.266 c 0 8.484 1.031 10.191 3.094 11.391 c 2.168 12.141 1.504 12.887 1.102 13.633 c 0.699 14.379 0.5 15.238 0.5 16.219 c h 10.516 16.125 m 10.516 17.074 10.191 17.855 9.539 18.469 c 8.887 19.082 8.063 19.391 7.063 19.391 c 6.051 19.391 5.223 19.09 4.578 18.484 c 3.934 17.879 3.609 17.105 3.609 16.156 c 3.609 15.25 3.949 14.473 4.633 13.828 c 5.316 13.184 6.137 12.859 7.094 12.859 c 8.043 12.859 8.848 13.18 9.516 13.82 c 10.184 14.461 10.516 15.23 10.516 16.125 c h 10.781 6.109 m 10.781 6.422 l 10.781 7.422 10.426 8.238 9.711 8.867 c 8.996 9.496 8.074 9.813 6.938 9.813 c 5.824 9.813 4.914 9.496 4.211 8.859 c 3.508 8.223 3.156 7.402 3.156 6.391 c 3.156 5.379 3.516 4.559 4.234 3.922 c 4.953 3.285 5.887 2.969 7.031 2.969 c 8.125 2.969 9.023 3.262 9.727 3.844 c 10.43 4.426 10.781 5.184 10.781 6.109 c h f\n");

        glyphs.put('9', "4.828 0 m 2.906 2.266 l 4.52 3.285 5.934 4.523 7.141 5.977 c 8.348 7.43 9.156 8.922 9.563 10.453 c 8.574 9.84 7.41 9.531 6.078 9.531 c 4.41 9.531 2.98 10.152 1.789 11.391 c 0.598 12.629 0 14.121 0 15.859 c 0 17.672 0.637 19.207 1.906 20.469 c 3.176 21.73 4.73 22.359 6.563 22.359 c 8.625 22.359 10.313 21.613 11.625 20.125 c 12.938 18.637 13.594 16.723 13.594 14.391 c 13.594 11.746 12.77 9.07 11.125 6.367 c 9.48 3.664 7.379 1.543 4.828 0 c h 10.172 13.563 m 10.297 14.395 10.359 14.938 10.359 15.188 c 10.359 16.449 10.008 17.48 9.305 18.281 c 8.602 19.082 7.699 19.484 6.594 19.484 c 5.582 19.484 4.746 19.145 4.086 18.461 c 3.426 17.777 3.094 16.922 3.094 15.891 c 3.094 14.941 3.453 14.125 4.172 13.438 c 4.891 12.75 5.75 12.406 6.75 12.406 c 7.918 12.406 9.059 12.793 10.172 13.563 c h f\n");

        glyphs.put('.', "1.891 3.734 m 2.422 3.734 2.875 3.551 3.25 3.188 c 3.625 2.824 3.813 2.375 3.813 1.844 c 3.813 1.324 3.629 0.887 3.258 0.531 c 2.887 0.176 2.434 0 1.891 0 c 1.359 0 0.91 0.176 0.547 0.531 c 0.184 0.887 0 1.324 0 1.844 c 0 2.375 0.184 2.824 0.547 3.188 c 0.91 3.551 1.359 3.734 1.891 3.734 c h f\n");

        // Horizontal advance per key; the loops add 1.5 to each, so after '4' the origin moves
        // 16.21875 to the right.
        HashMap<Character, Double> glyphWidths = new HashMap<>();
        glyphWidths.put('0', 14.0625);
        glyphWidths.put('1', 3.125);
        glyphWidths.put('2', 13.8125);
        glyphWidths.put('3', 11.5156260);
        glyphWidths.put('4', 14.718750);
        glyphWidths.put('5', 12.4218740);
        glyphWidths.put('6', 13.46875);
        glyphWidths.put('7', 14.125);
        glyphWidths.put('8', 13.9375040);
        glyphWidths.put('9', 13.5937520);
        glyphWidths.put('.', 3.8125040);

        // The gray color space and fill value 0 are set before the first q, so both blocks inherit
        // them.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), "/DeviceGray cs\n");
        PdfStreamWriter.writeAscii(stream.getInternalStream(), "0 sc\n");

        // Opens the outer saved state and marked content tagged as a pagination header; the EMC
        // and Q after the glyph row close both.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), "q /Artifact <</Type /Pagination /Subtype /Header>> BDC\n");
        // Inner q with a scale of 2 and an origin 2 right of LLX and 25 below URY; %f with
        // Locale.US always prints a point and six decimals, so URY 842 gives y 817.000000.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), String.format(Locale.US, """
        q
        2 0 0 2 %f %f cm
        """, mediaBox.getLLX() + 2, mediaBox.getURY() - 25.0));
        // The stamp paths are drawn in the scaled system, at twice their unit size.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), stamp);


        // Q drops the scale and the stamp's own translation; the origin then moves 400 right of
        // the outer origin, not of LLX, and up to URY - 25.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), String.format(Locale.US, """ 
        Q
        1 0 0 1 400 %f cm
        """, mediaBox.getURY() - 25));

        // Every character here must be a key of both maps: a missing key makes glyphs.get return
        // null and writeAscii throw a NullPointerException, and unboxing a missing width throws as
        // well.
        char[] chars = Utils.stringToChars("4.1.14.0");

        // Each glyph is drawn at the current origin, and then the origin shifts right by its width
        // plus 1.5; cm translations add up, so the glyphs sit left to right.
        for (char c : chars) {
            String g = glyphs.get(c);
            PdfStreamWriter.writeAscii(stream.getInternalStream(), g);
            PdfStreamWriter.writeAscii(stream.getInternalStream(), String.format(Locale.US, """
            
            1 0 0 1 %f 0 cm
            """, glyphWidths.get(c) + 1.5));
        }
        // EMC ends the header marked content and Q restores the outer state, which discards the
        // glyph translations before the footer starts.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), "EMC\nQ\n");


        // The footer repeats the header steps with the Footer subtype and a vertical origin of LLY
        // + 10.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), "q /Artifact <</Type /Pagination /Subtype /Footer>> BDC\n");

        // With LLY 0, the inner cm places the stamp origin at y 10.000000.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), String.format(Locale.US, """
        q
        2 0 0 2 %f %f cm
        """, mediaBox.getLLX() + 2, mediaBox.getLLY() + 10));

        PdfStreamWriter.writeAscii(stream.getInternalStream(), stamp);

        // As in the header, the 400 offset is measured from the outer origin, and y is LLY + 10.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), String.format(Locale.US, """ 
        Q
        1 0 0 1 400 %f cm
        """, mediaBox.getLLY() + 10));

        // Draws the same glyph row as the header, because chars is reused.
        for (char c : chars) {
            String g = glyphs.get(c);
            PdfStreamWriter.writeAscii(stream.getInternalStream(), g);
            PdfStreamWriter.writeAscii(stream.getInternalStream(), String.format(Locale.US, """
            
            1 0 0 1 %f 0 cm
            """, glyphWidths.get(c) + 1.5)); // 1.5 for gap
        }
        // Closes the footer marked content and the outer saved state.
        PdfStreamWriter.writeAscii(stream.getInternalStream(), "EMC\nQ\n");


        // Rewinds the internal stream to position 0 before it is handed to PDFFilter.flateEncode.
        stream.getInternalStream().setPosition(0);
        // The encoded stream takes the place of the raw one.
        stream.setInternalStream(PDFFilter.flateEncode(stream.getInternalStream()));
        // The Filter entry must come with the replacement so the data is inflated when read;
        // without it, the compressed bytes would be taken as raw content.
        stream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
    }
}
