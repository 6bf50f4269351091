/*
 * Turns PDF object syntax into COS objects by pulling tokens from a Tokenizer that shares this
 * parser's stream, and rewinds the stream whenever a token read ahead is not the one expected.
 * readObject reads the "n g obj" header and hands the first body token to readValue, which
 * recurses through readDictionary and parseArray. It then looks one token ahead for "stream", in
 * which case readStream finds where the data ends and readStreamData copies and decrypts it. The
 * security handler set by setSecurityHandler is shared state: it decrypts the strings of objects
 * with a positive number and the data of streams not left in clear, so it has to be set before
 * encrypted objects are read. Each method writes tokens into a buffer the caller supplies, and
 * every token read overwrites it.
 */
package com.evnotor.pdf4java.core.internal.parser;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosBoolean;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNull;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFInputStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/// Reads COS objects from PDF syntax.
///
public class PDFParser
{
    /**
     * The bytes of the keyword, matched one at a time by findEndStream when /Length cannot be
     * used.
     */
    private static final byte[] ENDSTREAM = "endstream".getBytes(StandardCharsets.US_ASCII);

    private final PDFStream input;
    private final Tokenizer lexer;
    private PDFSecurityHandler securityHandler;

    /// Creates a parser reading input at its current position.
    ///
    public PDFParser(Stream input)
    {
        // Any other Stream is wrapped in a PDFInputStream so that peek, seek and byte reads are
        // available. The tokenizer gets this same object, so its position is the parse position
        // for both.
        this.input = input instanceof PDFStream ? (PDFStream) input : new PDFInputStream(input);
        this.lexer = new Tokenizer(this.input);
    }

    /// Gets the stream being read.
    ///
    public PDFStream getInput()
    {
        return input;
    }

    /// Gets the tokenizer over the input.
    ///
    public Tokenizer getLexer()
    {
        return lexer;
    }

    /// Sets the handler that decrypts strings and streams of the objects read.
    ///
    public void setSecurityHandler(PDFSecurityHandler securityHandler)
    {
        this.securityHandler = securityHandler;
    }

    /// Reads an indirect object "n g obj ... endobj" at the current position. Dictionaries come
    /// back as PDFCosDictionaryContainer, streams as PDFCosStream, with their numbers set. With
    /// loadPartially, the data of a stream whose /Length is not a direct number is left unread
    /// (its offset is kept, the internal stream is null).
    ///
    /// @return The object, or null when there is no object at the position.
    public PDFCosObject readObject(byte[] buffer, boolean loadPartially, String objKey)
    {
        // type is a one-element array because nextToken returns the token's length and reports its
        // kind through type[0]. Each header check returns null without rewinding, so a failed
        // header leaves the stream after the tokens already consumed.
        TokenType[] type = new TokenType[1];
        int length = lexer.nextToken(buffer, type);
        if (type[0] != TokenType.INTEGER)
        {
            return null;
        }
        // parseNumber yields a double, and the cast truncates it to the object number; for
        // example, "12" gives 12.
        long number = (long) CodePointUtils.parseNumber(buffer, 0, length);
        length = lexer.nextToken(buffer, type);
        if (type[0] != TokenType.INTEGER)
        {
            return null;
        }
        int generation = (int) CodePointUtils.parseNumber(buffer, 0, length);
        lexer.nextToken(buffer, type);
        if (type[0] != TokenType.OBJ)
        {
            return null;
        }

        // The first token of the body. readValue continues from it, so a "<<" token makes it
        // consume the whole dictionary up to ">>".
        length = lexer.nextToken(buffer, type);
        PDFCosObject value = readValue(buffer, type[0], length, number, generation);
        // Numbers, arrays, strings, names, or null for an unknown keyword cannot carry stream
        // data, so for them only the optional endobj is skipped.
        if (!(value instanceof PDFCosDictionary))
        {
            skipEndObj(buffer);
            return value;
        }

        PDFCosDictionary dictionary = (PDFCosDictionary) value;
        // The position is saved so that, when the next token is not "stream", that token is put
        // back before endobj is looked for.
        long position = input.getPosition();
        lexer.nextToken(buffer, type);
        PDFCosDictionaryContainer container;
        if (type[0] == TokenType.STREAM)
        {
            // The stream takes over the dictionary's items, and readStream reads /Length from
            // them.
            PDFCosStream stream = new PDFCosStream(dictionary.getItems());
            readStream(stream, buffer, loadPartially, number, generation);
            container = stream;
        }
        else
        {
            input.setPosition(position);
            container = new PDFCosDictionaryContainer(dictionary.getItems());
        }
        skipEndObj(buffer);
        // The header number becomes both the source and the original object number, and the
        // generation is stored as the sequence number.
        container.setSourceObjectNumber(number);
        container.setOriginalObjectNumber(number);
        container.setSequenceNumber(generation);
        return container;
    }

    private void skipEndObj(byte[] buffer)
    {
        // A missing endobj is tolerated: the stream is rewound so the token just read is not lost.
        long position = input.getPosition();
        TokenType[] type = new TokenType[1];
        lexer.nextToken(buffer, type);
        if (type[0] != TokenType.ENDOBJ)
        {
            input.setPosition(position);
        }
    }

    /// Reads the data of stream after the "stream" keyword.
    ///
    private void readStream(PDFCosStream stream, byte[] buffer, boolean loadPartially, long number, int generation)
    {
        // Skips the end of line that follows "stream", whether it is CR LF, a lone LF or a lone
        // CR, so the data starts right after it.
        if (input.peek() == '\r')
        {
            input.readByte();
        }
        if (input.peek() == '\n')
        {
            input.readByte();
        }
        long start = input.getPosition();
        stream.setStreamSourceOffset(start);

        // /Length is used only when it is a direct number, stays inside the input and is followed
        // by endstream. For example, with start 100, /Length 50 and "endstream" at 150 after
        // optional white space, 50 bytes are read. If any check fails, length is set to -1 and the
        // keyword is searched for instead.
        PDFCosObject lengthObj = stream.get(PDFCosNames.Length);
        long length = -1;
        if (lengthObj instanceof PDFCosNumber)
        {
            length = (long) ((PDFCosNumber) lengthObj).getValue();
            if (length < 0 || start + length > input.getLength() || !endStreamAt(start + length, buffer))
            {
                length = -1;
            }
        }
        else if (loadPartially)
        {
            // A /Length that is missing or not a direct number is not resolved here. With
            // loadPartially the data is left unread, only the offset recorded above is kept, and
            // the position stays at the start of the data.
            stream.setInternalStream(null);
            return;
        }
        // length is -1 here when /Length was absent, was not a number, or failed a check. The data
        // then ends where findEndStream finds the keyword.
        if (length < 0)
        {
            length = findEndStream(start) - start;
        }

        // endStreamAt and findEndStream both move the position, so it is reset to the data start
        // before the bytes are read.
        input.setPosition(start);
        // Streams that isLeftInClear reports for this handler get a null handler, which makes
        // readStreamData skip decryption.
        PDFSecurityHandler handler = stream.isLeftInClear(securityHandler) ? null : securityHandler;
        stream.setInternalStream(readStreamData((int) length, (int) number, generation, handler, buffer));

        // After the data, "endstream" is consumed when it is present; otherwise the position is
        // restored so the next token is not lost.
        long position = input.getPosition();
        TokenType[] type = new TokenType[1];
        lexer.nextToken(buffer, type);
        if (type[0] != TokenType.ENDSTREAM)
        {
            input.setPosition(position);
        }
    }

    /// Gets whether "endstream" follows position, after optional white space.
    ///
    private boolean endStreamAt(long position, byte[] buffer)
    {
        // The method only looks ahead: the position is restored before it returns, whatever token
        // was found.
        long saved = input.getPosition();
        input.setPosition(position);
        TokenType[] type = new TokenType[1];
        lexer.nextToken(buffer, type);
        input.setPosition(saved);
        return type[0] == TokenType.ENDSTREAM;
    }

    /// Finds the end of the data of a stream starting at start: the "endstream" keyword, less the
    /// end-of-line before it.
    ///
    private long findEndStream(long start)
    {
        // Scans byte by byte from start, with matched counting how many leading bytes of
        // "endstream" have been seen in a row.
        input.setPosition(start);
        int matched = 0;
        long end = input.getLength();
        int c;
        while ((c = input.readByte()) != -1)
        {
            // On a mismatch the count restarts at 1 if the byte is 'e', otherwise at 0. For
            // example, in "eendstream" the second 'e' sets the count back to 1 and the match then
            // completes. If the keyword never appears, end stays at the input length.
            matched = c == ENDSTREAM[matched] ? matched + 1 : (c == ENDSTREAM[0] ? 1 : 0);
            if (matched == ENDSTREAM.length)
            {
                // The position is just past the keyword, so subtracting its length gives the
                // keyword's own offset.
                end = input.getPosition() - ENDSTREAM.length;
                break;
            }
        }
        // Removes a single end of line before the keyword: a trailing LF first, then a CR, so CR
        // LF, LF and CR are each trimmed. For example, data in bytes 100 to 109 followed by CR LF
        // with the keyword at 112 gives end 110, a length of 10.
        if (end > start)
        {
            input.setPosition(end - 1);
            if (input.readByte() == '\n')
            {
                end--;
                input.setPosition(end - 1);
            }
            if (end > start && input.readByte() == '\r')
            {
                end--;
            }
        }
        // The result is never below start, so the computed length is never negative.
        return Math.max(end, start);
    }

    /// Reads length bytes at the current position and decrypts them with handler (which may be null).
    ///
    public PDFStream readStreamData(int length, int objectNumber, int generation, PDFSecurityHandler handler, byte[] buffer)
    {
        // A negative length gives empty data. A short read at the end of input shrinks the array
        // to the bytes actually read.
        byte[] data = new byte[Math.max(length, 0)];
        int done = input.readFully(data, 0, data.length);
        if (done < data.length)
        {
            data = Arrays.copyOf(data, done);
        }
        // Decryption is skipped for empty data and for a null handler. A null result from
        // decryptBytes keeps the raw bytes.
        if (handler != null && data.length > 0)
        {
            byte[] decrypted = handler.decryptBytes(data, objectNumber, generation);
            if (decrypted != null)
            {
                data = decrypted;
            }
        }
        return new PDFBlockStream(data);
    }

    /// Reads object objectNumber of an object stream at the current position (no header, no
    /// decryption). A dictionary comes back as PDFCosDictionaryContainer with its numbers set.
    ///
    public PDFCosObject readCompressedObject(byte[] buffer, int objectNumber)
    {
        // Members of an object stream have no "n g obj" header and are passed number 0, so
        // readValue decrypts none of their strings. A dictionary gets objectNumber as its source
        // and original number; no generation is set.
        TokenType[] type = new TokenType[1];
        int length = lexer.nextToken(buffer, type);
        PDFCosObject value = readValue(buffer, type[0], length, 0, 0);
        if (!(value instanceof PDFCosDictionary))
        {
            return value;
        }
        PDFCosDictionaryContainer container = new PDFCosDictionaryContainer(((PDFCosDictionary) value).getItems());
        container.setSourceObjectNumber(objectNumber);
        container.setOriginalObjectNumber(objectNumber);
        return container;
    }

    /// Reads a dictionary after its "<<" token, up to ">>" (or up to a keyword, such as ID after an inline image dictionary).
    ///
    /// @param objectNumber The number of the enclosing object, used to decrypt strings (0: no decryption).
    public PDFCosDictionary readDictionary(byte[] buffer, long objectNumber, int generation)
    {
        // A HashMap holds the items, so a key that appears twice keeps its last value.
        HashMap<PDFCosName, PDFCosObject> items = new HashMap<>();
        TokenType[] type = new TokenType[1];
        while (true)
        {
            int length = lexer.nextToken(buffer, type);
            // Any token that is not a name ends the dictionary: normally ">>", but also a keyword
            // such as ID, or end of input. The token is consumed, except that the tokenizer
            // rewinds an invalid token.
            if (type[0] != TokenType.NAME)
            {
                break;
            }
            // The decoded name bytes get a leading slash before lookup, because getMatchingName is
            // given the name in that form.
            PDFCosName key = PDFCosNames.getMatchingName("/" + new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
            length = lexer.nextToken(buffer, type);
            // A key followed directly by ">>" is dropped and ends the dictionary.
            if (type[0] == TokenType.CLOSEDICTIONARY)
            {
                break;
            }
            PDFCosObject value = readValue(buffer, type[0], length, objectNumber, generation);
            // A null result (an unknown keyword or an unusable token) and the null object are not
            // stored, so a key set to null behaves as if it were absent.
            if (value != null && !(value instanceof PDFCosNull))
            {
                items.put(key, value);
            }
        }
        return new PDFCosDictionary(items);
    }

    /// Reads an array after its "[" token, up to "]".
    ///
    public PDFCosArray parseArray(byte[] buffer, long objectNumber, int generation)
    {
        PDFCosArray array = new PDFCosArray();
        TokenType[] type = new TokenType[1];
        while (true)
        {
            // The array ends on "]", at end of input, or on an invalid token.
            int length = lexer.nextToken(buffer, type);
            if (type[0] == TokenType.CLOSEARRAY || type[0] == TokenType.EOF || type[0] == TokenType.ERROR)
            {
                break;
            }
            PDFCosObject value = readValue(buffer, type[0], length, objectNumber, generation);
            // An element that readValue cannot build also ends the array, and the token that
            // caused it stays consumed.
            if (value == null)
            {
                break;
            }
            array.add(value);
        }
        // The modified flag is cleared after the array is filled, so an array just read starts out
        // unmodified.
        array.setModified(false);
        return array;
    }

    /// Builds the object that starts with the token just read.
    ///
    private PDFCosObject readValue(byte[] buffer, TokenType type, int length, long objectNumber, int generation)
    {
        // Token kinds not handled here (closing tokens, obj, stream, braces, EOF, ERROR) give
        // null, which the container readers treat as the end of their content.
        switch (type)
        {
            case INTEGER:
            {
                // An integer may start an indirect reference "n g R", so two more tokens are read
                // ahead. If they are not an integer followed by the one-byte keyword R, the stream
                // is rewound and a plain number is returned. For example, "5 0 R" gives a
                // reference to object 5, generation 0, while in "[5 6 7]" the 5 is returned and
                // reading resumes at 6.
                double value = CodePointUtils.parseNumber(buffer, 0, length);
                long position = input.getPosition();
                TokenType[] next = new TokenType[1];
                int n = lexer.nextToken(buffer, next);
                if (next[0] == TokenType.INTEGER)
                {
                    int gen = (int) CodePointUtils.parseNumber(buffer, 0, n);
                    n = lexer.nextToken(buffer, next);
                    if (next[0] == TokenType.KEYWORD && n == 1 && buffer[0] == 'R')
                    {
                        return new PDFCosIndirectReference((long) value, gen);
                    }
                }
                input.setPosition(position);
                return new PDFCosNumber(value);
            }
            case DOUBLE:
                return new PDFCosNumber(CodePointUtils.parseNumber(buffer, 0, length));
            case NAME:
                return PDFCosNames.getMatchingName("/" + new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
            case STRING:
            {
                // The bytes are copied because the buffer is overwritten by the next token.
                byte[] data = Arrays.copyOf(buffer, length);
                // Strings are decrypted with the enclosing object's number and generation. A
                // number of 0, as passed for object-stream members, means the string is not
                // decrypted.
                if (securityHandler != null && objectNumber > 0)
                {
                    byte[] decrypted = securityHandler.decryptBytes(data, (int) objectNumber, generation);
                    if (decrypted != null)
                    {
                        data = decrypted;
                    }
                }
                return new PDFCosString(data);
            }
            case OPENDICTIONARY:
                return readDictionary(buffer, objectNumber, generation);
            case OPENARRAY:
                return parseArray(buffer, objectNumber, generation);
            case KEYWORD:
                // true, false and null are compared byte by byte. Any other keyword, such as an
                // operator, gives null.
                if (length == 4 && buffer[0] == 't' && buffer[1] == 'r' && buffer[2] == 'u' && buffer[3] == 'e')
                {
                    return PDFCosBoolean.TRUE;
                }
                if (length == 5 && buffer[0] == 'f' && buffer[1] == 'a' && buffer[2] == 'l' && buffer[3] == 's' && buffer[4] == 'e')
                {
                    return PDFCosBoolean.FALSE;
                }
                if (length == 4 && buffer[0] == 'n' && buffer[1] == 'u' && buffer[2] == 'l' && buffer[3] == 'l')
                {
                    return PDFCosNull.NULL;
                }
                return null;
            default:
                return null;
        }
    }
}
