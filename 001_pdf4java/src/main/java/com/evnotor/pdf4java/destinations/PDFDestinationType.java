package com.evnotor.pdf4java.destinations;

/// The kinds of destinations.
public enum PDFDestinationType
{
    PAGE_DESTINATION,
    NAMED_DESTINATION
}
