/*
 * Wraps a /Named action, mapping its /N name to and from the named action enum.
 */
package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// Runs a predefined viewer action (/Named).
public class PDFNamedAction extends PDFAction
{
    public PDFNamedAction()
    {
        super("/Named");
        // A new action starts as next-page, so /N is present in a freshly built dictionary.
        setType(PDFNamedActionType.NEXT_PAGE);
    }

    public PDFNamedAction(PDFCosDictionary cosAction)
    {
        super(cosAction);
    }

    /// The viewer action (/N); null when unknown.
    public PDFNamedActionType getType()
    {
        // An absent /N reads as the empty string, which matches no type and so gives null.
        return PDFNamedActionType.fromString(cosAction.getAsString(PDFCosNames.N, ""));
    }

    public void setType(PDFNamedActionType value)
    {
        // The value must not be null, because toString is called on it.
        cosAction.put(PDFCosNames.N, new PDFCosName(value.toString()));
    }
}
