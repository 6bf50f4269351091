package com.evnotor.pdf4java.graphics.operators;

import com.evnotor.pdf4java.PDFContentStreamContainer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/// A content stream operator; operators without operands are plain instances of this class.
public class PDFContentStreamOperator
{
    private static final HashMap<String, PDFContentStreamOperatorType> TYPES_BY_OP_CODE = new HashMap<>();

    static
    {
        for (PDFContentStreamOperatorType type : PDFContentStreamOperatorType.values())
        {
            if (type.getOpCode() != null)
                TYPES_BY_OP_CODE.put(type.getOpCode(), type);
        }
    }

    private final PDFContentStreamOperatorType type;
    private PDFContentStreamContainer context;

    public PDFContentStreamOperator(PDFContentStreamOperatorType type)
    {
        this.type = type;
    }

    public PDFContentStreamOperatorType getType()
    {
        return type;
    }

    /// The container (page or form XObject) whose resources the operator refers to.
    public PDFContentStreamContainer getContext()
    {
        return context;
    }

    public void setContext(PDFContentStreamContainer value)
    {
        context = value;
    }

    /// The type of the operator whose op code is the first length bytes of opCode; UNKNOWN if none.
    public static PDFContentStreamOperatorType getTypeFromBinaryOpCode(byte[] opCode, int length)
    {
        PDFContentStreamOperatorType type = TYPES_BY_OP_CODE.get(new String(opCode, 0, length, StandardCharsets.ISO_8859_1));
        return type != null ? type : PDFContentStreamOperatorType.UNKNOWN;
    }

    /// The op code of the given type, or null when it has none.
    public static String getOpCodeFromType(PDFContentStreamOperatorType type)
    {
        return type.getOpCode();
    }
}
