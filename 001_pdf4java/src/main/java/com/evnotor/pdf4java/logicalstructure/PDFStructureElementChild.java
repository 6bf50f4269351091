package com.evnotor.pdf4java.logicalstructure;

/// A child of a structure element: another element, a marked-content sequence or reference, or an object reference.
public abstract class PDFStructureElementChild
{
}
