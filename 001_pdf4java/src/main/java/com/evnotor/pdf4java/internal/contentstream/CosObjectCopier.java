package com.evnotor.pdf4java.internal.contentstream;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

import java.util.IdentityHashMap;
import java.util.Map;

/// Deep copies of COS object graphs.
public class CosObjectCopier
{
    /// A copy of `source` and of every dictionary, array, stream and value under it; /Parent entries keep the original object.
    /// Objects reached twice are copied once; a container is copied as a container.
    public static PDFCosDictionary deepCopy(PDFCosDictionary source)
    {
        return (PDFCosDictionary)copy(source, new IdentityHashMap<>());
    }

    private static PDFCosObject copy(PDFCosObject source, IdentityHashMap<PDFCosObject, PDFCosObject> copies)
    {
        if (source == null)
            return null;
        PDFCosObject done = copies.get(source);
        if (done != null)
            return done;

        PDFCosObject target = source.shallowClone();
        copies.put(source, target);
        if (source instanceof PDFCosDictionary)
        {
            PDFCosDictionary dictionary = (PDFCosDictionary)target;
            for (Map.Entry<PDFCosName, PDFCosObject> entry : ((PDFCosDictionary)source).getItems().entrySet())
            {
                if (!entry.getKey().equals(PDFCosNames.Parent))
                    dictionary.getItems().put(entry.getKey(), copy(entry.getValue(), copies));
            }
            if (source instanceof PDFCosStream && ((PDFCosStream)source).getInternalStream() != null)
                ((PDFCosStream)target).setInternalStream(((PDFCosStream)source).getInternalStream().clone());
        }
        else if (source instanceof PDFCosArray)
        {
            PDFCosArray array = (PDFCosArray)target;
            for (int i = 0; i < array.length(); i++)
                array.getItems().set(i, copy(array.get(i), copies));
        }
        return target;
    }
}
