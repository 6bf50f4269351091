/*
 * Numbers TIFF field types 1 to 12. TiffReader takes values()[type - 1], so the declaration order
 * must follow the numbers.
 */
package com.evnotor.pdf4java.internal.imaging.tiff;

/// Data types of TIFF IFD entries.
///
public enum FieldType
{
    BYTE(1),
    ASCII(2),
    SHORT(3),
    LONG(4),
    RATIONAL(5),
    SBYTE(6),
    UNDEFINED(7),
    SSHORT(8),
    SLONG(9),
    SRATIONAL(10),
    FLOAT(11),
    DOUBLE(12);

    private final int value;

    FieldType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
