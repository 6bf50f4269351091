package com.evnotor.pdf4java.annotations;

/// States of a text annotation (/State); the string form is the stored state name.
public enum PDFTextAnnotationState
{
    NO_STATE("NoState"),
    NONE("None"),
    MARKED("Marked"),
    UNMARKED("Unmarked"),
    ACCEPTED("Accepted"),
    REJECTED("Rejected"),
    CANCELLED("Cancelled"),
    COMPLETED("Completed");

    private final String stateName;

    PDFTextAnnotationState(String stateName)
    {
        this.stateName = stateName;
    }

    /// Gets the state name as stored in /State, e.g. "Accepted".
    @Override
    public String toString()
    {
        return stateName;
    }
}
