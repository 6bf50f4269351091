package com.evnotor.pdf4java.graphics.operators;

import java.util.ArrayList;

/// A list of content stream operators.
public class PDFContentStreamOperatorCollection extends ArrayList<PDFContentStreamOperator>
{
    public PDFContentStreamOperatorCollection()
    {
    }
}
