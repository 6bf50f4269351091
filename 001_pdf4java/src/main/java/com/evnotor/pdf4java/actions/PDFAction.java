package com.evnotor.pdf4java.actions;

import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;

/// An action: something a viewer does when a link, outline item, page or document event triggers it.
public class PDFAction
{
    protected final PDFCosDictionary cosAction;

    /// An action over an existing action dictionary.
    protected PDFAction(PDFCosDictionary cosAction)
    {
        this.cosAction = cosAction;
    }

    /// A new action dictionary of type `actionType` (/S), e.g. "/GoTo".
    protected PDFAction(String actionType)
    {
        cosAction = new PDFCosDictionary();
        cosAction.put(PDFCosNames.Type, PDFCosNames.Action);
        cosAction.put(PDFCosNames.S, new PDFCosName(actionType));
    }

    /// The action object for an action dictionary, by its /S.
    public static PDFAction createAction(PDFCosDictionary cosAction)
    {
        switch (cosAction.getAsString(PDFCosNames.S, ""))
        {
            case "/GoTo":
                return new PDFGoToAction(cosAction);
            case "/GoToR":
                return new PDFRemoteGoToAction(cosAction);
            case "/Launch":
                return new PDFLaunchAction(cosAction);
            case "/URI":
                return new PDFUriAction(cosAction);
            case "/Named":
                return new PDFNamedAction(cosAction);
            case "/JavaScript":
                return new PDFJavaScriptAction(cosAction);
            default:
                return new PDFAction(cosAction);
        }
    }

    public PDFCosDictionary getCosAction()
    {
        return cosAction;
    }
}
