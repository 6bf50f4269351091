package com.evnotor.pdf4java.content.images.parser;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;

import java.util.ArrayList;
import java.util.HashSet;

/// Collects the images (XObjects and inline) a content stream paints, with their corners in page space.
public class ImageContentParser extends PDFContentParser
{
    private final ArrayList<PDFVisualImage> images = new ArrayList<>();
    private boolean drillIntoNestedFormXObjects;

    public ImageContentParser(PDFContentStreamContainer contentStreamContainer, byte[] workBuffer)
    {
        super(contentStreamContainer, workBuffer);
    }

    /// Whether images painted inside form XObjects are collected too.
    public void setDrillIntoNestedFormXObjects(boolean value)
    {
        drillIntoNestedFormXObjects = value;
    }

    /// The images found so far.
    public ArrayList<PDFVisualImage> getImages()
    {
        return images;
    }

    @Override
    public void handleOperator(PDFContentStreamOperatorType operatorType, double[] operandValues, ArrayList<PDFCosObject> operands, HashSet<PDFCosDictionary> seenObjects)
    {
        throw new UnsupportedOperationException("gap: extraction");
    }
}
