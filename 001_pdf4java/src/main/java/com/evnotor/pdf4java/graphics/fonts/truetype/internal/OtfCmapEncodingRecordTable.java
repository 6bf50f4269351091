package com.evnotor.pdf4java.graphics.fonts.truetype.internal;

import com.evnotor.pdf4java.core.encodings.PDFFontEncoding;

import java.util.HashMap;

/// One encoding record of the 'cmap' table with its subtable: character codes to glyphs for a
/// platform and encoding.
public class OtfCmapEncodingRecordTable
{
    private int platformID;

    private int encodingID;

    private HashMap<Integer, Integer> encodingMap = new HashMap<Integer, Integer>();

    public int getPlatformID()
    {
        return platformID;
    }

    public void setPlatformID(int value)
    {
        platformID = value;
    }

    public int getEncodingID()
    {
        return encodingID;
    }

    public void setEncodingID(int value)
    {
        encodingID = value;
    }

    /// The encoding of the subtable, from its platform and encoding IDs.
    public PDFFontEncoding getEncoding()
    {
        return PDFFontEncoding.fromIDs(platformID, encodingID);
    }

    /// Returns the glyph index by character code.
    public HashMap<Integer, Integer> getEncodingMap()
    {
        return encodingMap;
    }
}
