package com.evnotor.pdf4java.graphics.formattedcontent;

import java.util.ArrayList;

/// The blocks of a formatted paragraph or line.
public class PDFFormattedBlockCollection extends ArrayList<PDFFormattedBlock>
{
}
