/*
 * Reads FDF data in two stages. First it scans tokens, reading each object that starts with an
 * integer into a map keyed by object number, until it finds a trailer dictionary. Then it resolves
 * the trailer's /Root through that map, replacing references in place, and takes the /FDF
 * dictionary from it. From that dictionary it collects the fields under dotted full names and the
 * annotations into lists, which the getters return as they are.
 */
package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.annotations.PDFAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.internal.parser.PDFParser;
import com.evnotor.pdf4java.core.internal.parser.TokenType;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.io.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/// Form data read from an FDF file: the fields with their values and the annotations.
public class FdfData
{
    private final ArrayList<FdfField> fields = new ArrayList<>();
    private final ArrayList<PDFAnnotation> annotations = new ArrayList<>();

    /// Reads FDF data from the stream: its objects in file order up to the trailer, whose /Root
    /// holds the /FDF dictionary.
    public static FdfData parse(Stream stream)
    {
        PDFParser parser = new PDFParser(stream);
        // The lexer writes every token into this one buffer.
        byte[] buffer = new byte[64 * 1024];
        TokenType[] type = new TokenType[1];
        HashMap<Long, PDFCosObject> objects = new HashMap<>();
        PDFCosDictionary trailer = null;
        while (trailer == null)
        {
            // The position before the token is saved so that an object starting with its number
            // can be read again from its start.
            long position = parser.getInput().getPosition();
            int length = parser.getLexer().nextToken(buffer, type);
            // Only the trailer keyword followed by a dictionary ends the scan.
            if (type[0] == TokenType.TRAILER && parser.getLexer().nextToken(buffer, type) > 0 && type[0] == TokenType.OPENDICTIONARY)
                trailer = parser.readDictionary(buffer, 0, 0);
            else if (type[0] == TokenType.INTEGER)
            {
                // The key is the object number alone, so a later object with the same number
                // replaces an earlier one.
                long number = (long) CodePointUtils.parseNumber(buffer, 0, length);
                // Rewinding lets readObject see the whole object header, including the number just
                // read.
                parser.getInput().setPosition(position);
                PDFCosObject object = parser.readObject(buffer, false, "");
                if (object == null)
                    throw new PDFInvalidDataException("The FDF data is not valid.");
                objects.put(number, object);
            }
            else if (type[0] == TokenType.EOF || type[0] == TokenType.ERROR)
                throw new PDFInvalidDataException("The FDF data has no trailer.");
        }

        PDFCosObject root = resolve(trailer.get(PDFCosNames.Root), objects, new IdentityHashMap<>());
        PDFCosDictionary fdf = root instanceof PDFCosDictionary ? ((PDFCosDictionary) root).getAsCosDictionary(PDFCosNames.FDF, null) : null;
        if (fdf == null)
            throw new PDFInvalidDataException("The FDF data has no FDF dictionary.");

        FdfData data = new FdfData();
        PDFCosArray fields = fdf.getAsCosArray(PDFCosNames.Fields, null);
        if (fields != null)
            data.collectFields(fields, "");
        PDFCosArray annots = fdf.getAsCosArray(PDFCosNames.Annots, null);
        for (int i = 0; annots != null && i < annots.length(); i++)
        {
            PDFCosDictionary annot = annots.getAsCosDictionary(i, null);
            // Entries that are not dictionaries are skipped.
            if (annot != null)
                data.annotations.add(PDFAnnotation.createFromCosAnnotation(annot));
        }
        return data;
    }

    /// Replaces the references inside the object by the objects they name; gives the object.
    private static PDFCosObject resolve(PDFCosObject object, HashMap<Long, PDFCosObject> objects, IdentityHashMap<PDFCosObject, Boolean> done)
    {
        // A reference to a number the map does not hold resolves to null.
        if (object instanceof PDFCosIndirectReference)
            object = objects.get(((PDFCosIndirectReference) object).getObjectNumber());
        // The identity set marks each object when it is first visited, so shared or cyclic objects
        // are walked only once and recursion ends.
        if (object == null || done.put(object, true) != null)
            return object;
        if (object instanceof PDFCosDictionary)
        {
            PDFCosDictionary dictionary = (PDFCosDictionary) object;
            // The keys are copied first, so writing values back into the dictionary does not
            // iterate its live key set.
            for (PDFCosName key : new ArrayList<>(dictionary.getItems().keySet()))
                dictionary.put(key, resolve(dictionary.get(key), objects, done));
        }
        else if (object instanceof PDFCosArray)
        {
            PDFCosArray array = (PDFCosArray) object;
            for (int i = 0; i < array.length(); i++)
                array.set(i, resolve(array.get(i), objects, done));
        }
        return object;
    }

    /// Lists the fields of the array and their kids under their full names; a field is listed
    /// when it has a value or no kids.
    private void collectFields(PDFCosArray array, String prefix)
    {
        for (int i = 0; i < array.length(); i++)
        {
            PDFCosDictionary field = array.getAsCosDictionary(i, null);
            if (field == null)
                continue;
            String name = field.getAsString(PDFCosNames.T, "");
            // Example: prefix "address" and name "city" give "address.city". An empty name keeps
            // the prefix, and at the top level the name is used as it is.
            String fullName = prefix.isEmpty() ? name : name.isEmpty() ? prefix : prefix + "." + name;
            PDFCosArray kids = field.getAsCosArray(PDFCosNames.Kids, null);
            // A field with kids but no /V is only a container and is not listed; a field with both
            // a value and kids is listed, and so are its kids.
            if (kids == null || field.get(PDFCosNames.V) != null)
                fields.add(new FdfField(fullName, field));
            if (kids != null)
                collectFields(kids, fullName);
        }
    }

    /// Gets the fields, each under its full name.
    public ArrayList<FdfField> getFields()
    {
        return fields;
    }

    /// Gets the annotations; each keeps its zero-based page index under /Page.
    public ArrayList<PDFAnnotation> getAnnotations()
    {
        return annotations;
    }
}
