/*
 * Holds an inline image as the parser found it: its dictionary, its data bytes and, when the
 * three-argument constructor is used, an image visual object. The dictionary cannot be replaced.
 * The data and the two original colour space fields can be changed through setters. The
 * two-argument constructor leaves the visual object null, and the original colour space fields
 * stay null until their setters are called.
 */
package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.content.visualobjects.PDFImageVisualObject;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosObject;

/// An inline image (BI ... ID ... EI).
public class PDFBeginImageDataOperator extends PDFContentStreamOperator
{
    private final PDFCosDictionary imageDictionary;
    private byte[] imageData;
    private PDFImageVisualObject imageVisualObject;
    private PDFCosObject originalColorSpace;
    private PDFCosName originalColorSpaceID;

    public PDFBeginImageDataOperator(PDFCosDictionary imageDictionary, byte[] imageData)
    {
        super(PDFContentStreamOperatorType.BEGIN_IMAGE_DATA);
        this.imageDictionary = imageDictionary;
        // The array is stored as given, not copied, so changes the caller makes to it show through
        // getImageData.
        this.imageData = imageData;
    }

    public PDFBeginImageDataOperator(PDFCosDictionary imageDictionary, byte[] imageData, PDFImageVisualObject imageVisualObject)
    {
        super(PDFContentStreamOperatorType.BEGIN_IMAGE_DATA);
        this.imageDictionary = imageDictionary;
        this.imageData = imageData;
        this.imageVisualObject = imageVisualObject;
    }

    public PDFCosDictionary getImageDictionary()
    {
        return imageDictionary;
    }

    public byte[] getImageData()
    {
        return imageData;
    }

    public void setImageData(byte[] value)
    {
        imageData = value;
    }

    public PDFImageVisualObject getImageVisualObject()
    {
        return imageVisualObject;
    }

    public PDFCosObject getOriginalColorSpace()
    {
        return originalColorSpace;
    }

    public void setOriginalColorSpace(PDFCosObject value)
    {
        originalColorSpace = value;
    }

    public PDFCosName getOriginalColorSpaceID()
    {
        return originalColorSpaceID;
    }

    public void setOriginalColorSpaceID(PDFCosName value)
    {
        originalColorSpaceID = value;
    }
}
