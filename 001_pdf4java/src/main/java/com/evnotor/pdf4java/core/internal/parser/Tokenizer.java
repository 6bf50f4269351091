/*
 * Splits PDF syntax into tokens from a PDFStream, peeking one byte ahead to find where words,
 * names and strings end. nextToken skips white space and comments, then dispatches on the first
 * byte to the name, literal-string and hex-string readers, which decode escapes as they go; any
 * other word is classified as a number or a keyword. Bytes reach the caller's buffer through put,
 * which keeps counting past the end of the buffer without storing. As a result, an overlong token
 * is cut to buffer.length while the stream still moves past all of it. An invalid first byte
 * rewinds the stream and is reported as ERROR.
 */
package com.evnotor.pdf4java.core.internal.parser;

import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;

/// Splits PDF syntax into tokens. It reads the stream byte by byte, so after a token the stream
/// position is just past it.
///
public class Tokenizer
{
    /**
     * The same stream the caller passes in; PDFParser seeks it directly, so tokenizing resumes
     * wherever the position was left.
     */
    private final PDFStream input;

    public Tokenizer(PDFStream input)
    {
        this.input = input;
    }

    /// Creates a tokenizer over data.
    ///
    public Tokenizer(byte[] data)
    {
        // The data is wrapped in an in-memory block stream.
        this.input = new PDFBlockStream(data);
    }

    /// Gets whether c is a PDF white-space character.
    ///
    public static boolean isWhiteSpace(int c)
    {
        return Utils.isWhiteSpace(c);
    }

    /// Gets whether c is a PDF delimiter.
    ///
    public static boolean isDelimiter(int c)
    {
        // White space is not included here; together with white space, these bytes end names and
        // plain words.
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/'
                || c == '%';
    }

    /// Skips white space and comments.
    ///
    public void skipWhiteSpace()
    {
        while (true)
        {
            // A comment runs from % up to, but not including, CR or LF. That end of line is then
            // skipped as white space on the next pass of the loop.
            int c = input.peek();
            if (isWhiteSpace(c))
            {
                input.readByte();
            }
            else if (c == '%')
            {
                while (c != -1 && c != '\r' && c != '\n')
                {
                    input.readByte();
                    c = input.peek();
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Stores b only while there is room, but always returns length + 1, so the count is the
     * token's true length. For example, a 3-byte buffer given 5 bytes stores 3 of them and returns
     * 5.
     */
    private static int put(byte[] buffer, int length, int b)
    {
        if (length < buffer.length)
        {
            buffer[length] = (byte) b;
        }
        return length + 1;
    }

    /// Reads the next token: its bytes go to buffer and its kind to type[0].
    ///
    /// @return The length of the token (at most buffer.length bytes are stored), or -1 for an invalid token.
    public int nextToken(byte[] buffer, TokenType[] type)
    {
        skipWhiteSpace();
        // The start is kept so that an invalid token can be given back.
        long start = input.getPosition();
        int c = input.readByte();
        int length = 0;
        switch (c)
        {
            case -1:
                type[0] = TokenType.EOF;
                return 0;
            case '/':
                type[0] = TokenType.NAME;
                // The readers return the true length; capping it at buffer.length keeps callers
                // from reading past the stored bytes.
                return Math.min(readName(buffer), buffer.length);
            case '(':
                type[0] = TokenType.STRING;
                return Math.min(readLiteralString(buffer), buffer.length);
            case '<':
                // "<<" opens a dictionary, while a single "<" starts a hex string.
                if (input.peek() == '<')
                {
                    input.readByte();
                    type[0] = TokenType.OPENDICTIONARY;
                    return put(buffer, put(buffer, 0, '<'), '<');
                }
                type[0] = TokenType.STRING;
                return Math.min(readHexString(buffer), buffer.length);
            // A single ">" is not a token and falls through to ERROR, as does a stray ")".
            case '>':
                if (input.peek() == '>')
                {
                    input.readByte();
                    type[0] = TokenType.CLOSEDICTIONARY;
                    return put(buffer, put(buffer, 0, '>'), '>');
                }
                break;
            case '[':
                type[0] = TokenType.OPENARRAY;
                return put(buffer, 0, c);
            case ']':
                type[0] = TokenType.CLOSEARRAY;
                return put(buffer, 0, c);
            case '{':
                type[0] = TokenType.OPENBRACE;
                return put(buffer, 0, c);
            case '}':
                type[0] = TokenType.CLOSEBRACE;
                return put(buffer, 0, c);
            case ')':
                break;
            default:
                // Any other byte starts a word that runs until white space, a delimiter or the end
                // of input. For example, "12.5/" gives a DOUBLE of length 4 and leaves the slash
                // unread.
                length = put(buffer, 0, c);
                int p;
                while ((p = input.peek()) != -1 && !isWhiteSpace(p) && !isDelimiter(p))
                {
                    length = put(buffer, length, input.readByte());
                }
                length = Math.min(length, buffer.length);
                type[0] = classifyWord(buffer, length);
                return length;
        }
        // The position returns to the token's start, so the bad byte stays the next one to be
        // read.
        input.setPosition(start);
        type[0] = TokenType.ERROR;
        return -1;
    }

    private static TokenType classifyWord(byte[] buffer, int length)
    {
        // A word is a number when every byte is a digit or '.', apart from a sign at the front,
        // and at least one digit is present. For example, "-3" is INTEGER, "+.5" is DOUBLE, "-"
        // and "." are KEYWORD, and "1.2.3" is DOUBLE because dots are not counted.
        boolean number = true;
        boolean dot = false;
        boolean digit = false;
        for (int i = 0; i < length; i++)
        {
            int c = buffer[i];
            if (c >= '0' && c <= '9')
            {
                digit = true;
            }
            else if (c == '.')
            {
                dot = true;
            }
            else if ((c != '-' && c != '+') || i != 0)
            {
                number = false;
                break;
            }
        }
        if (number && digit)
        {
            return dot ? TokenType.DOUBLE : TokenType.INTEGER;
        }
        // ISO-8859-1 maps each byte to one char, so the comparison works byte for byte.
        String word = new String(buffer, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
        switch (word)
        {
            case "obj":
                return TokenType.OBJ;
            case "endobj":
                return TokenType.ENDOBJ;
            case "stream":
                return TokenType.STREAM;
            case "endstream":
                return TokenType.ENDSTREAM;
            case "xref":
                return TokenType.XREF;
            case "trailer":
                return TokenType.TRAILER;
            default:
                return TokenType.KEYWORD;
        }
    }

    private int readName(byte[] buffer)
    {
        int length = 0;
        while (true)
        {
            int c = input.peek();
            // A name ends before white space, a delimiter or the end of input; nextToken has
            // already consumed the slash.
            if (c == -1 || isWhiteSpace(c) || isDelimiter(c))
            {
                return length;
            }
            input.readByte();
            // "#" followed by two hex digits decodes to one byte, for example "#20" to a space.
            // Otherwise the stream is rewound to just after the '#', and the '#' is kept as it is.
            if (c == '#')
            {
                long pos = input.getPosition();
                int h1 = Character.digit(input.readByte(), 16);
                int h2 = Character.digit(input.readByte(), 16);
                if (h1 >= 0 && h2 >= 0)
                {
                    c = h1 * 16 + h2;
                }
                else
                {
                    input.setPosition(pos);
                }
            }
            length = put(buffer, length, c);
        }
    }

    private int readLiteralString(byte[] buffer)
    {
        int length = 0;
        // depth counts unescaped parentheses, so balanced pairs inside the string are kept as
        // bytes; "(a(b)c)" gives a(b)c. The end of input ends the string without an error.
        int depth = 1;
        while (true)
        {
            int c = input.readByte();
            switch (c)
            {
                case -1:
                    return length;
                case '(':
                    depth++;
                    break;
                case ')':
                    if (--depth == 0)
                    {
                        return length;
                    }
                    break;
                // An unescaped CR, or CR LF, is stored as a single LF.
                case '\r':
                    if (input.peek() == '\n')
                    {
                        input.readByte();
                    }
                    c = '\n';
                    break;
                case '\\':
                    c = input.readByte();
                    switch (c)
                    {
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        case 'b':
                            c = '\b';
                            break;
                        case 'f':
                            c = '\f';
                            break;
                        // A backslash before an end of line joins the two lines: neither the
                        // backslash nor the end of line (CR LF counted once) adds a byte.
                        case '\r':
                            if (input.peek() == '\n')
                            {
                                input.readByte();
                            }
                            continue;
                        case '\n':
                            continue;
                        case -1:
                            return length;
                        default:
                            // Up to three octal digits give one byte, masked to 8 bits, so "\101"
                            // is 'A' and "\400" wraps to 0. Any other escaped byte, such as "\("
                            // or "\\", stands for itself.
                            if (c >= '0' && c <= '7')
                            {
                                int value = c - '0';
                                for (int i = 0; i < 2 && input.peek() >= '0' && input.peek() <= '7'; i++)
                                {
                                    value = value * 8 + (input.readByte() - '0');
                                }
                                c = value & 0xFF;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            length = put(buffer, length, c);
        }
    }

    private int readHexString(byte[] buffer)
    {
        int length = 0;
        // high holds the first hex digit of a pair, or -1 when no digit is pending.
        int high = -1;
        while (true)
        {
            int c = input.readByte();
            if (c == -1 || c == '>')
            {
                break;
            }
            // Bytes that are not hex digits, such as white space, are skipped.
            int v = Character.digit(c, 16);
            if (v < 0)
            {
                continue;
            }
            if (high < 0)
            {
                high = v;
            }
            else
            {
                length = put(buffer, length, high * 16 + v);
                high = -1;
            }
        }
        // With an odd number of digits, the last one is padded with 0; for example, "<ABC>" gives
        // the bytes AB and C0.
        if (high >= 0)
        {
            length = put(buffer, length, high * 16);
        }
        return length;
    }
}
