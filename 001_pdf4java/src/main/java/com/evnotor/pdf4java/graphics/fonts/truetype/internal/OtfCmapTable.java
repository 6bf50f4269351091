package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import java.util.ArrayList;

/// The character to glyph mapping table ('cmap').
public class OtfCmapTable extends OtfTable
{
    private ArrayList<OtfCmapEncodingRecordTable> encodingRecords = new ArrayList<OtfCmapEncodingRecordTable>();

    /// Returns the encoding records in the order of the font file.
    public ArrayList<OtfCmapEncodingRecordTable> getEncodingRecords()
    {
        return encodingRecords;
    }

    /// Returns the first record of the platform and encoding, or null.
    public OtfCmapEncodingRecordTable findEncodingRecord(int platformID, int encodingID)
    {
        for (OtfCmapEncodingRecordTable record : encodingRecords)
        {
            if (record.getPlatformID() == platformID && record.getEncodingID() == encodingID)
            {
                return record;
            }
        }
        return null;
    }

    /// Returns the first record whose platform and encoding are none of the given pairs
    /// (platform, encoding, platform, encoding, ...), or null.
    public OtfCmapEncodingRecordTable findEncodingRecordButExclude(short[] excludedPairs)
    {
        for (OtfCmapEncodingRecordTable record : encodingRecords)
        {
            boolean excluded = false;
            for (int i = 0; i + 1 < excludedPairs.length; i += 2)
            {
                if (record.getPlatformID() == excludedPairs[i] && record.getEncodingID() == excludedPairs[i + 1])
                {
                    excluded = true;
                    break;
                }
            }
            if (!excluded)
            {
                return record;
            }
        }
        return null;
    }
}
