package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.shadings.PDFShading;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/// A transform that rewrites the content of a page operator by operator.
public abstract class PDFPageTransform
{
    /// The page being transformed.
    protected PDFPage page;
    /// The container (page or form XObject) whose content is being transformed.
    protected PDFContentStreamContainer container;
    /// The same container as container.
    protected PDFContentStreamContainer contentStreamContainer;
    /// Scratch buffer (1 MiB) for parsing and colour conversions.
    protected byte[] buffer = new byte[1024 * 1024];
    /// Scratch buffer for one pixel.
    protected byte[] pixelBuffer = new byte[32];
    /// The output streams of the containers being transformed, innermost on top.
    protected Stack<PDFBlockStream> streamStack = new Stack<>();
    /// The operators written for the container being transformed.
    protected ArrayList<PDFContentStreamOperator> contentOperators = new ArrayList<>();

    protected PDFPageTransform()
    {
    }

    /// Adds to output the operators that replace the given one.
    protected abstract void transformOperator(PDFContentStreamOperator operator, ArrayList<PDFContentStreamOperator> output);

    /// Transforms a shading used by the content; does nothing by default.
    protected void transformShading(PDFShading shading)
    {
    }

    /// Prepares the transform of a container.
    protected void setup()
    {
    }

    /// Ends the transform of a container.
    protected void cleanUp()
    {
    }

    /// Transforms the content of the page; ancestors holds the forms being transformed.
    public void run(HashSet<PDFCosDictionary> ancestors)
    {
        throw new UnsupportedOperationException("gap: transforms");
    }

    /// Whether the operators handed to the transform carry the visual objects they paint.
    public boolean enableExtendedOperatorInformation()
    {
        return false;
    }

    /// Called by the parser for every operator of the content being transformed.
    public void zInternalMethod21(PDFContentStreamOperator operator, HashSet<PDFCosDictionary> ancestors)
    {
        transformOperator(operator, contentOperators);
    }
}
