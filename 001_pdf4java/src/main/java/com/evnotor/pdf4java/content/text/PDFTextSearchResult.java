package com.evnotor.pdf4java.content.text;

/// One match of a text search, with the runs it covers and optional prefix and suffix.
public class PDFTextSearchResult
{
    private final String text;
    private final String prefixText;
    private final String suffixText;
    private PDFTextRunCollection textRuns;
    private PDFTextRunCollection prefixTextRuns;
    private PDFTextRunCollection suffixTextRuns;

    public PDFTextSearchResult(String text, String prefixText, String suffixText)
    {
        this.text = text;
        this.prefixText = prefixText;
        this.suffixText = suffixText;
    }

    public String getText()
    {
        return text;
    }

    public String getPrefixText()
    {
        return prefixText;
    }

    public String getSuffixText()
    {
        return suffixText;
    }

    public PDFTextRunCollection getTextRuns()
    {
        return textRuns;
    }

    public void setTextRuns(PDFTextRunCollection value)
    {
        textRuns = value;
    }

    public PDFTextRunCollection getPrefixTextRuns()
    {
        return prefixTextRuns;
    }

    public void setPrefixTextRuns(PDFTextRunCollection value)
    {
        prefixTextRuns = value;
    }

    public PDFTextRunCollection getSuffixTextRuns()
    {
        return suffixTextRuns;
    }

    /// Sets the suffix runs (the name is spelt as its caller spells it).
    public void setSuffixfixTextRuns(PDFTextRunCollection value)
    {
        suffixTextRuns = value;
    }
}
