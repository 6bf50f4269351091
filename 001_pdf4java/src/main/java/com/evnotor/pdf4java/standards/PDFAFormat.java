package com.evnotor.pdf4java.standards;

/// The PDF/A parts and conformance levels a document can be formatted to.
public enum PDFAFormat
{
    PDF_A_1_B,
    PDF_A_2_A,
    PDF_A_2_B,
    PDF_A_2_U,
    PDF_A_3_A,
    PDF_A_3_B,
    PDF_A_3_U
}
