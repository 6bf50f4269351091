/*
 * Holds one shared InternalCosName per library-private key or value, each built once from a
 * slash-prefixed name so code can reuse and compare the same instance.
 */
package com.evnotor.pdf4java.core.cos.internal;

/// Keys and values private to the library.
///
public final class PDFCustomCosNames
{
    public static final InternalCosName AnnotationsLayer = new InternalCosName("/AnnotationsLayer");
    public static final InternalCosName FormFieldsLayer = new InternalCosName("/FormFieldsLayer");
    public static final InternalCosName LibraryGeneratedAppearance = new InternalCosName("/LibraryGeneratedAppearance");
    public static final InternalCosName OutlineColor = new InternalCosName("/OutlineColor");
    public static final InternalCosName SessionID = new InternalCosName("/SessionID");
    public static final InternalCosName TrueTypeParser = new InternalCosName("/TrueTypeParser");
    public static final InternalCosName Type = new InternalCosName("/Type");
    public static final InternalCosName ViewState = new InternalCosName("/ViewState");
    public static final InternalCosName Visited = new InternalCosName("/Visited");

    /**
     * The private constructor leaves the class with static fields only, so it cannot be
     * instantiated.
     */
    private PDFCustomCosNames()
    {
    }
}
