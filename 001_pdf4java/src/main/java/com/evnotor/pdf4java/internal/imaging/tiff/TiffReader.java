package com.evnotor.pdf4java.internal.imaging.tiff;

import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.BinaryReader;
import com.evnotor.pdf4java.core.io.internal.LittleEndianBinaryReader;
import com.evnotor.pdf4java.core.io.internal.SubStream;
import com.evnotor.pdf4java.graphics.images.exceptions.TiffDecodeException;

import java.util.ArrayList;
import java.util.HashSet;

/// Reads the header and the chain of image file directories of a TIFF file, one TiffImage per
/// directory.
///
public class TiffReader
{
    /// Bytes of one value of each field type, by type number.
    private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

    private ArrayList<TiffImage> images = new ArrayList<TiffImage>();

    /// Reads the TIFF data that starts at startPosition; offsets in it are relative to that position.
    ///
    /// @param loadImageData Whether the strips or tiles of each frame are read too.
    /// @param onDemand Whether the frames write their pixel data only when the document is saved.
    public void read(Stream stream, long startPosition, boolean loadImageData, boolean onDemand)
    {
        stream.setPosition(startPosition);
        Stream tiff = startPosition == 0 ? stream : new SubStream(stream, stream.getLength() - startPosition);
        int b0 = tiff.readByte();
        int b1 = tiff.readByte();
        BinaryReader reader;
        if (b0 == 'I' && b1 == 'I')
            reader = new LittleEndianBinaryReader(tiff);
        else if (b0 == 'M' && b1 == 'M')
            reader = new BinaryReader(tiff);
        else
            throw new TiffDecodeException("Not a TIFF file.");
        if (reader.readUInt16() != 42)
            throw new TiffDecodeException("Not a TIFF file.");

        HashSet<Long> visited = new HashSet<Long>();
        long ifdOffset = reader.readUInt32();
        while (ifdOffset != 0 && visited.add(ifdOffset))
        {
            tiff.setPosition(ifdOffset);
            TiffImage image = new TiffImage(reader, onDemand);
            int count = reader.readUInt16();
            for (int i = 0; i < count; i++)
            {
                long entryStart = tiff.getPosition();
                TiffTag tag = TiffTag.fromValue(reader.readUInt16());
                int type = reader.readUInt16();
                int valueCount = (int) reader.readUInt32();
                if (tag != null && type >= 1 && type <= 12)
                    image.tags.put(tag, readEntry(reader, type, valueCount, entryStart + 8));
                tiff.setPosition(entryStart + 12);
            }
            ifdOffset = reader.readUInt32();
            long next = tiff.getPosition();

            image.loadBitsPerSample();
            if (image.getBitsPerSample() == null)
                image.setBitsPerSample(new long[] { 1 }); // the TIFF default
            image.loadExtraSamples();
            image.loadColorMap();
            if (loadImageData)
                image.readImageData();
            images.add(image);
            tiff.setPosition(next);
        }
    }

    /// Reads the value part of an entry. A single value that fits in the entry is the value;
    /// otherwise the value is the offset of the values, which for values held in the entry is
    /// the offset of its value field.
    private static IfdEntry readEntry(BinaryReader reader, int type, int count, long valueField)
    {
        FieldType fieldType = FieldType.values()[type - 1];
        long size = (long) TYPE_SIZES[type] * count;
        long value;
        double doubleValue = 0;
        if (size > 4)
            value = reader.readUInt32();
        else if (count != 1)
            value = valueField;
        else if (fieldType == FieldType.SHORT || fieldType == FieldType.SSHORT)
            value = reader.readUInt16();
        else if (fieldType == FieldType.BYTE || fieldType == FieldType.SBYTE || fieldType == FieldType.UNDEFINED)
            value = reader.readByte();
        else
            value = reader.readUInt32();
        if (fieldType == FieldType.RATIONAL && count >= 1)
        {
            reader.getStream().setPosition(value);
            long numerator = reader.readUInt32();
            long denominator = reader.readUInt32();
            doubleValue = denominator != 0 ? (double) numerator / denominator : 0;
        }
        else
            doubleValue = value;
        return new IfdEntry(fieldType, count, value, doubleValue);
    }

    /// Gets the frames read.
    ///
    public ArrayList<TiffImage> getImages()
    {
        return images;
    }
}
