package com.evnotor.pdf4java.core.cos;

/// A COS object written as a standalone (indirect) object with its own number.
///
public interface IPDFCosObjectContainer
{
    /// Gets the object number used when writing.
    ///
    long getNumber();

    void setNumber(long newNumber);

    /// Removes the content of the object.
    ///
    void clearObject();

    /// Returns true on the first call in each write session of writer.
    ///
    boolean processObject(Object writer);

    /// Assigns a number once per write session of writer and returns the next free number.
    ///
    long assignObjectNumber(Object writer, long objectNumber);

    /// Assigns objectNumber unconditionally and returns the next free number.
    ///
    long assignObjectNumberNoCheck(Object writer, long objectNumber);

    /// Writes the object when it needs to be written in this session.
    ///
    void write(Object writer, long documentEncryptionId);

    /// Writes the object unconditionally.
    ///
    void writeNoCheck(Object writer, long documentEncryptionId);
}
