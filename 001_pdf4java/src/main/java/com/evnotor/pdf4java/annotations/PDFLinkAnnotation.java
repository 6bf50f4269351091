/*
 * Wraps a PDF link annotation dictionary and keeps the Java-side action, destination and border
 * fields in step with its A, Dest and BS entries. The setters treat the action and the destination
 * as mutually exclusive: setting one clears the other in both the field and the dictionary.
 * Whenever the border or the rectangle changes, a flate-compressed Form XObject normal appearance
 * is rebuilt, stroking the border from the rectangle, the rotation and the border width, style and
 * dash. XFDF export writes a link element with border attributes and Dest and OnActivation
 * children. XFDF import reads that same structure back through setBorder, setDestination and
 * setAction, so the dictionary is updated as it goes.
 */
package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.actions.PDFLaunchAction;
import com.evnotor.pdf4java.actions.PDFNamedAction;
import com.evnotor.pdf4java.actions.PDFNamedActionType;
import com.evnotor.pdf4java.actions.PDFRemoteGoToAction;
import com.evnotor.pdf4java.actions.PDFUriAction;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.destinations.PDFDestination;
import com.evnotor.pdf4java.destinations.PDFDestinationType;
import com.evnotor.pdf4java.destinations.PDFDestinationZoomMode;
import com.evnotor.pdf4java.destinations.PDFNamedDestination;
import com.evnotor.pdf4java.destinations.PDFPageDestination;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.destinations.PDFPageNumberDestination;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.HashMap;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A link annotation represents either a hypertext link to a destination elsewhere in the document or an action to be
 * performed.
 * 
 */
public class PDFLinkAnnotation extends PDFAnnotation
{
    /**
     * Mirrors the A entry. The setters keep it exclusive with destination, but the
     * dictionary-loading constructor reads A and Dest independently, so a loaded link can hold
     * both.
     */
    private PDFAction action;
    /**
     * Mirrors the Dest entry. It is either a page destination built from an array, or a named
     * destination holding a COS name or string.
     */
    private PDFDestination destination;
    /**
     * Wrapper over the BS dictionary. When it is null, createAnnotationAppearance falls back to
     * the width in the Border array.
     */
    private PDFAnnotationBorder border;

    /**
     * Construct a new link annotation.
     */
    public PDFLinkAnnotation()
    {
        cosAnnotation.put(PDFCosNames.Subtype, PDFCosNames.Link);
        cosAnnotation.put(PDFCosNames.H, PDFCosNames.I);
        // Starts with a one-unit rectangle at the origin until setPDFRectangle supplies real
        // bounds.
        cosAnnotation.put(PDFCosNames.Rect, new PDFCosArray(new double[] { 0, 0, 1, 1 }));

        type = PDFAnnotationType.LINK;
    }

    /**
     * Construct a link from an existing annotation dictionary
     *
     * @param cosAnnotation
     */
    public PDFLinkAnnotation(PDFCosDictionary cosAnnotation)
    {
        // The base class receives the dictionary and a true flag. Everything below reads entries
        // from that same dictionary.
        super(cosAnnotation, true);

        // A
        PDFCosDictionary cosAction = cosAnnotation.getAsCosDictionary(PDFCosNames.A, null);
        // A is only taken when it is a dictionary. Any other form leaves action null.
        if (cosAction != null)
            action = PDFAction.createAction(cosAction);

        // Dest
        PDFCosArray cosDestArray = cosAnnotation.getAsCosArray(PDFCosNames.Dest, null);
        if (cosDestArray != null)
        {
            // A Dest array whose first element is a number becomes a page-number destination, for
            // example [0 /Fit]. Any other first element is treated as a direct page reference.
            if (cosDestArray.get(0) instanceof PDFCosNumber)
                this.destination = new PDFPageNumberDestination(cosDestArray);
            else
                this.destination = new PDFPageDirectDestination(cosDestArray);
        }
        else
        {
            // If Dest is not an array, the string form is tried first and then the name form.
            // Either one becomes a named destination that keeps the original COS object.
            PDFCosString cosDestString = cosAnnotation.getAsCosString(PDFCosNames.Dest, null);
            if (cosDestString != null)
            {
                this.destination = new PDFNamedDestination();
                ((PDFNamedDestination)this.destination).setCosDestinationName(cosDestString);
            }
            else
            {
                PDFCosName cosDestName = cosAnnotation.getAsCosName(PDFCosNames.Dest, null);
                if (cosDestName != null)
                {
                    this.destination = new PDFNamedDestination();
                    ((PDFNamedDestination)this.destination).setCosDestinationName(cosDestName);
                }
            }
        }
        
        // BS
        PDFCosDictionary cosBorder = cosAnnotation.getAsCosDictionary(PDFCosNames.BS, null);
        if (cosBorder != null) 
        {
            // Gives the border a reference back to this annotation, the same link that setBorder
            // makes.
            this.border = new PDFAnnotationBorder(cosBorder);
            this.border.setAnnotation(this);
        }
        
        // The type is set after the base constructor, which has already run on the dictionary.
        type = PDFAnnotationType.LINK;
    }

    /**
     * Get the action to be performed when the link is activated.
     *
     * @return action to be performed
     */
    public PDFAction getAction()
    {
        return action;
    }
    
    /**
     * Set the action to be performed when the link is activated. An action is activated when the user clicks on the link
     * annotation. The destination for the link must be null to allow the specify action to take effect.
     *
     * @param action
     */
    public void setAction(PDFAction action)
    {
        // Compares by identity, so passing the instance already held does nothing, even if that
        // object changed since. A non-null action writes A and clears both Dest and the
        // destination field. A null action removes only A and leaves any destination in place.
        if (this.action != action)
        {
            this.action = action;

            if (this.action != null)
            {
                cosAnnotation.put(PDFCosNames.A, this.action.getCosAction());
                // Action is set so we must remove the destination
                cosAnnotation.put(PDFCosNames.Dest, null);
                this.destination = null;                
            }
            else // A is null
                cosAnnotation.put(PDFCosNames.A, null);
        }
    }

    /**
     * Get the destination to be jumped when the link is activated.
     *
     * @return destination to be jumped
     */
    public PDFDestination getDestination()
    {
        return destination;
    }
    
    /**
     * Set the destination to be jumped when the link is activated. An destination specifies a location in the document as
     * described in "Destinations". The action for the link must be null to allow the specify destination to take effect.
     *
     * @param destination
     */
    public void setDestination(PDFDestination destination)
    {
        // Uses the same identity check as setAction. A null destination clears only Dest, while a
        // non-null one also clears A and the action field.
        if (this.destination != destination)
        {
            this.destination = destination;
            if (this.destination == null)
            {
                // destination is set to null, so remove Dest too
                cosAnnotation.put(PDFCosNames.Dest, null);
            }
            else
            {
                // A named destination stores its name object, a COS name or string, as Dest. Every
                // other destination stores its destination array.
                if (this.destination.getType() == PDFDestinationType.NAMED_DESTINATION)
                    cosAnnotation.put(PDFCosNames.Dest, ((PDFNamedDestination) this.destination).getCosDestinationName());
                else
                    cosAnnotation.put(PDFCosNames.Dest, this.destination.getCosDestination());

                // Destination is set so we must remove the action
                cosAnnotation.put(PDFCosNames.A, null);
                this.action = null;
            }
        }
    }

    /**
     * A missing H entry reads as the N mode.
     */
    public PDFLinkAnnotationHighlightMode getHighlightStyle()
    {
        return PDFLinkAnnotationHighlightMode.fromValue(cosAnnotation.getAsCosName(PDFCosNames.H, PDFCosNames.N));
    }

    /**
     * The mode must not be null, because its value is read to build the H entry.
     */
    public void setHighlightStyle(PDFLinkAnnotationHighlightMode hightlightMode)
    {
        cosAnnotation.put(PDFCosNames.H, hightlightMode.getValue());
    }

    public PDFAnnotationBorder getBorder() 
    {
        return border;
    }

    public void setBorder(PDFAnnotationBorder border) 
    {
        // The field is assigned before the null test, so null clears both the field and the BS
        // entry. Only a non-null border triggers a rebuild of the appearance, so removing the
        // border keeps the previous appearance stream.
        this.border = border;

        if (this.border != null) 
        {
            cosAnnotation.put(PDFCosNames.BS, this.border.getCosAnnotationBorder());
            this.border.setAnnotation(this);
            createAnnotationAppearance(true);
        } 
        else
            cosAnnotation.remove(PDFCosNames.BS);
    }

    @Override
    public void setPDFRectangle(PDFStandardRectangle rectangle)
    {
        // The BBox is derived from the rectangle, so the appearance is rebuilt after every
        // rectangle change.
        super.setPDFRectangle(rectangle);
        createAnnotationAppearance(true);
    }

    /** {@inheritDoc} */
    @Override
    public void createAnnotationAppearance(boolean replace)
    {
        // While the inherited initializing flag is set, this returns without touching AP or
        // normalAppearance, so whatever appearance is stored stays as it is.
        if (initializing)
            return;

        // Builds a Form XObject of FormType 1 whose resources hold only ProcSet [/PDF]. This is
        // enough for a content stream that only sets a color and strokes paths.
        PDFCosStream appearanceStream = new PDFCosStream();
        appearanceStream.put(PDFCosNames.Type, PDFCosNames.XObject);
        appearanceStream.put(PDFCosNames.Subtype, PDFCosNames.Form);
        appearanceStream.put(PDFCosNames.FormType, new PDFCosNumber(1.0));
        PDFCosArray procSet = new PDFCosArray();
        procSet.add(PDFCosNames.PDF);

        PDFCosDictionary resourcesDictionary = new PDFCosDictionary();
        resourcesDictionary.put(PDFCosNames.ProcSet, procSet);
        appearanceStream.put(PDFCosNames.Resources, resourcesDictionary);

        PDFStandardRectangle r = getPDFRectangle();
        double w = r.getWidth();
        double h = r.getHeight();

        int rotate = getRotation();
        
        // A quarter-turn rotation in either direction swaps width and height. For example, a
        // rectangle 100 wide and 20 high at rotation 90 gives a BBox of [0 0 20 100].
        if (rotate == 90 || rotate == -90 || rotate == 270 || rotate == -270) 
        {
            w = r.getHeight();
            h = r.getWidth();
        }

        double[] bbx = new double[] { 0, 0, w, h };
        appearanceStream.put(PDFCosNames.BBox, new PDFCosArray(bbx));
        // The Matrix comes from the BBox and the rotation, so the form is drawn in its own
        // unrotated space of w by h.
        double[] matrix = ContentStreamOperators.rotationMatrix(bbx, rotate);
        PDFCosArray cosMatrix = new PDFCosArray(matrix);
        appearanceStream.put(PDFCosNames.Matrix, cosMatrix);

        // A fresh, empty block stream receives the drawing operators below. It is compressed only
        // after all of them are written.
        appearanceStream.setInternalStream(new PDFBlockStream());
        double width = 0.0d;
        // With no border object and no Border array, the width stays 0, so nothing is stroked.
        PDFAnnotationBorderStyle style = PDFAnnotationBorderStyle.SOLID;
        double[] dash = null;

        if (border != null) 
        {
            width = border.getWidth();
            style = border.getStyle();
            dash = border.getDashPattern();
        }
        else
        {
            // This is the PDF Border array of horizontal corner radius, vertical corner radius and
            // width. Only the third element is used, so [0 0 2] gives width 2, and arrays shorter
            // than three leave width at 0.
            PDFCosArray border = this.cosAnnotation.getAsCosArray(PDFCosNames.Border, null);
            if (border != null && border.length() >= 3)
                width = border.getAsNumber(2);                
        }

        PDFColor c = getBorderColorInternal();
        // Stroking needs both a border color and a positive width. Otherwise the stream stays
        // empty but is still compressed and installed as the normal appearance, so the link draws
        // nothing.
        if (c != null && width > 0.0d) {
            // The color components are written into the inherited values array from index 0. The
            // returned count tells writeColor how many of those entries to emit.
            int colorNr = c.getColorComponents(values, 0);
            PdfStreamWriter.writeColor(appearanceStream.getInternalStream(), values, 0, colorNr, true);

            // Emits the w operator, which sets the line width used by both stroke variants below.
            PdfStreamWriter.writeReal(appearanceStream.getInternalStream(), width);
            PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), "w\n");

            switch (style)
            {
            case UNDERLINE:
                // The underline is a single horizontal line half the width above the bottom edge,
                // so the stroke's lower edge sits on the BBox bottom. Width 2 and w 100 give "0 1
                // m 100 1 l S".
                PdfStreamWriter.writeReals(appearanceStream.getInternalStream(), 0d, width / 2);
                PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), " m ");
                PdfStreamWriter.writeReals(appearanceStream.getInternalStream(), w, width / 2);
                PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), " l S\n");
                break;
            default:
                // A dashed style with no pattern defaults to [3 3]. The d operator is written with
                // phase 0.
                if (style == PDFAnnotationBorderStyle.DASHED) {
                    if (dash == null) {
                        dash = new double[] { 3d, 3d };
                    }

                    PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), "[");
                    PdfStreamWriter.writeReals(appearanceStream.getInternalStream(), dash);
                    PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), "] ");

                    PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), "0 d\n");
                }
                // The rectangle is inset by half the line width on each side, so the whole stroke
                // stays inside the BBox. Width 2, w 100 and h 20 give "1 1 98 18 re S". Beveled
                // and inset styles also reach this branch and are drawn as a plain rectangle.
                PdfStreamWriter.writeReals(appearanceStream.getInternalStream(), width / 2, width / 2, w
                        - width, h - width);
                PdfStreamWriter.writeAscii(appearanceStream.getInternalStream(), " re S\n");                  
                break;
            }
        }

        // Compression happens only after all operators are written, and the Filter entry is added
        // so readers decode the stream.
        appearanceStream.setInternalStream(PDFFilter.flateEncode(appearanceStream.getInternalStream()));
        appearanceStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
        // The new AP dictionary holds only N, so it replaces any rollover or down appearances the
        // dictionary had before.
        PDFCosDictionary aps = new PDFCosDictionary();
        aps.put(PDFCosNames.N, appearanceStream);
        cosAnnotation.put(PDFCosNames.AP, aps);

        // The normalAppearance field is pointed at the same stream object that was stored under AP
        // N.
        normalAppearance = new PDFAnnotationAppearance(appearanceStream);
    }

    /*
     *  (non-Javadoc)
     * 
     * @see com.evnotor.pdf4java.annotations.PDFAnnotation#writeXFDFStartElement(javax.xml.stream.XMLStreamWriter)
     */
    @Override
    protected boolean writeXFDFStartElement(XMLStreamWriter xmlWriter)
    {
        try
        {
            // A writer error is reported by returning false instead of being thrown.
            xmlWriter.writeStartElement("link");
            return true;
        }
        catch (XMLStreamException e)
        {
            return false;
        }
    }

    /*
     *  (non-Javadoc)
     * 
     * @see com.evnotor.pdf4java.annotations.PDFAnnotation#writeXFDFAttributes(javax.xml.stream.XMLStreamWriter)
     */
    @Override
    protected void writeXFDFAttributes(XMLStreamWriter xmlWriter)
    {
        super.writeXFDFAttributes(xmlWriter);

        try
        {
            // Border attributes come only from the BS-backed border object. A width held only in
            // the Border array is not exported.
            if (border != null)
            {
                PDFColor c = border.getColor();
                if (c != null)
                    xmlWriter.writeAttribute("color", c.toRgbColor().toHex());

                // Locale.US keeps a decimal point regardless of the default locale, and %f gives
                // six decimals, so 1.5 becomes "1.500000".
                xmlWriter.writeAttribute("width", String.format(Locale.US, "%f", border.getWidth()));

                double[] dash = border.getDashPattern();
                if (dash != null)
                {
                    StringBuilder sb = new StringBuilder();
                    
                    // Each value is followed by ", ", so [3, 3] becomes "3.000000, 3.000000, "
                    // with a trailing separator. importFromXFDF splits this on commas.
                    for (int i = 0; i < dash.length; i++)
                        sb.append(String.format(Locale.US, "%f, ", dash[i]));

                    xmlWriter.writeAttribute("dashes", sb.toString());
                }
                xmlWriter.writeAttribute("style", this.border.getStyle().toString().toLowerCase());               
            }

            // Highlight is always written, and a link without an H entry exports the N mode.
            xmlWriter.writeAttribute("Highlight", getHighlightStyle().toString());
        }
        catch (XMLStreamException e)
        {
            // ignore
        }
    }
    
    /*
     *  (non-Javadoc)
     * 
     * @see com.evnotor.pdf4java.annotations.PDFAnnotation#writeXFDFChildNodes(javax.xml.stream.XMLStreamWriter, int)
     */
    @Override
    protected void writeXFDFChildNodes(XMLStreamWriter xmlWriter, int pageNumber)
    {
        // The base child nodes come first, then Dest, then OnActivation. A link loaded with both A
        // and Dest writes both children.
        super.writeXFDFChildNodes(xmlWriter, pageNumber);
        
        try
        {
            PDFDestination destination =  this.getDestination();
            if (destination != null)
            {
                xmlWriter.writeStartElement("Dest");
                writeDestination(xmlWriter, destination);
                xmlWriter.writeEndElement();
            }
            
            PDFAction action = this.getAction();
            if (action != null)
            {
                xmlWriter.writeStartElement("OnActivation");
                writeAction(xmlWriter, action);
                xmlWriter.writeEndElement();
            }
        }
        catch (XMLStreamException e)
        {
            // ignore
        }
    }
    
    private void writeDestination(XMLStreamWriter xmlWriter, PDFDestination destination)
    {
        try
        {
            // A named destination writes a Named element from either a COS name or a COS string.
            // Any other kind of name object writes nothing.
            if (destination.getType() == PDFDestinationType.NAMED_DESTINATION)
            {
                PDFCosObject cosDestinationName = ((PDFNamedDestination) destination).getCosDestinationName();

                PDFCosName cosDestinationNameName = cosDestinationName instanceof PDFCosName ? (PDFCosName) cosDestinationName : null;
                if (cosDestinationNameName != null)
                {
                    xmlWriter.writeStartElement("Named");
                    xmlWriter.writeAttribute("Name", cosDestinationNameName.getValue());
                    xmlWriter.writeEndElement();
                }
                else
                {
                    PDFCosString cosDestinationNameString = cosDestinationName instanceof PDFCosString ? (PDFCosString) cosDestinationName : null;
                    if (cosDestinationNameString != null)
                    {
                        xmlWriter.writeStartElement("Named");
                        xmlWriter.writeAttribute("Name", cosDestinationNameString.getValue());
                        xmlWriter.writeEndElement();
                    }
                }
            }
            else // a page destination
            {
                // For a page-number destination the stored number is used. For a direct
                // destination the page's position in its document's page list is used. A direct
                // destination with no page leaves the number at 0.
                PDFPageNumberDestination pageNumberDestination = destination instanceof PDFPageNumberDestination ? (PDFPageNumberDestination) destination : null;

                int pageNumber = 0;
                PDFPage destPage = null;
                PDFPageDirectDestination pageDirectDestination = null;
                if (pageNumberDestination != null)
                    pageNumber = pageNumberDestination.getPageNumber();
                else
                {
                    pageDirectDestination = (PDFPageDirectDestination) destination;
                    if (pageDirectDestination.getPage() != null)
                    {
                        destPage = pageDirectDestination.getPage();
                        pageNumber = destPage.getDocument().getPages().indexOf(destPage);
                        // The page is detached while the element is written and reattached
                        // afterwards.
                        pageDirectDestination.setPage(null);
                    }
                }

                // Every destination that is not named must be a PDFPageDestination. Every one that
                // is not a page-number destination must be a PDFPageDirectDestination, or the
                // casts throw ClassCastException.
                PDFPageDestination pageDest = (PDFPageDestination) destination;

                // The element name is the zoom mode's string with its first character dropped.
                // This is the inverse of parseDestination, which puts "/" back in front of the
                // element name.
                xmlWriter.writeStartElement(pageDest.getZoomMode().toString().substring(1));
                xmlWriter.writeAttribute("Page", String.valueOf(pageNumber));
                // Each mode writes only the coordinates it uses. Modes without a case write just
                // the Page attribute.
                switch (pageDest.getZoomMode())
                {
                    case XYZ:
                        xmlWriter.writeAttribute("Left", String.format(Locale.US, "%f", pageDest.getLeft()));
                        xmlWriter.writeAttribute("Top", String.format(Locale.US, "%f", pageDest.getTop()));
                        xmlWriter.writeAttribute("Zoom", String.format(Locale.US, "%f", pageDest.getZoom()));
                        break;
                    case FIT_HORIZONTAL:
                        xmlWriter.writeAttribute("Top", String.format(Locale.US, "%f", pageDest.getTop()));
                        break;
                    case FIT_VERTICAL:
                        xmlWriter.writeAttribute("Left", String.format(Locale.US, "%f", pageDest.getLeft()));
                        break;
                    case FIT_RECTANGLE:
                        xmlWriter.writeAttribute("Left", String.format(Locale.US, "%f", pageDest.getLeft()));
                        xmlWriter.writeAttribute("Bottom", String.format(Locale.US, "%f", pageDest.getBottom()));
                        xmlWriter.writeAttribute("Right", String.format(Locale.US, "%f", pageDest.getRight()));
                        xmlWriter.writeAttribute("Top", String.format(Locale.US, "%f", pageDest.getTop()));
                        break;
                    case FIT_BOUNDING_BOX_HORIZONTAL:
                        xmlWriter.writeAttribute("Top", String.format(Locale.US, "%f", pageDest.getTop()));
                        break;
                    case FIT_BOUNDING_BOX_VERTICAL:
                        xmlWriter.writeAttribute("Left", String.format(Locale.US, "%f", pageDest.getLeft()));
                        break;
                }
                xmlWriter.writeEndElement();

                // Restores the page taken off earlier and clears the modified flag on its
                // destination array, so exporting does not leave the destination marked as
                // changed.
                if (pageDirectDestination != null)
                {
                    pageDirectDestination.setPage(destPage);
                    pageDirectDestination.getCosDestination().setModified(false);
                }
            }
        }
        catch (XMLStreamException e)
        {
            // ignore
        }
    }
    
    private void writeAction(XMLStreamWriter xmlWriter, PDFAction action)
    {
        try
        {
            xmlWriter.writeStartElement("Action");
                
                // The S entry is compared with its leading slash, for example "/GoTo". A missing S
                // becomes "", which matches no case.
                String actionType = action.getCosAction().getAsString(PDFCosNames.S, "");
                // An action type with no case here still produces an empty Action element, because
                // both the start and the end element are written outside the switch.
                switch (actionType)
                {
                    // The nesting is Action, then GoTo, then Dest, then the destination element,
                    // which is the shape parseAction reads back. The Dest element is written even
                    // when the action has no destination.
                    case "/GoTo":
                        xmlWriter.writeStartElement("GoTo");
                        xmlWriter.writeStartElement("Dest");

                        PDFGoToAction goToAction = (PDFGoToAction) action;
                        if (goToAction.getDestination() != null)
                            writeDestination(xmlWriter, goToAction.getDestination());
                        
                        xmlWriter.writeEndElement();
                        xmlWriter.writeEndElement();
                        break;
                    case "/GoToR":
                        PDFRemoteGoToAction remoteGoToAction = (PDFRemoteGoToAction) action;
                        xmlWriter.writeStartElement("GoToR");
                        // NewWindow is written as "yes" or "no". parseAction treats only the exact
                        // value "yes" as true.
                        xmlWriter.writeAttribute("NewWindow", remoteGoToAction.getNewWindow() ? "yes" : "no");

                        xmlWriter.writeStartElement("Dest");
                        if (remoteGoToAction.getDestination() != null)
                            writeDestination(xmlWriter, remoteGoToAction.getDestination());

                        xmlWriter.writeEndElement();

                        xmlWriter.writeStartElement("File");
                        // The remote file name goes into the OriginalName attribute of a File
                        // child, after the Dest child.
                        xmlWriter.writeAttribute("OriginalName", remoteGoToAction.getFileName());
                        xmlWriter.writeEndElement();

                        xmlWriter.writeEndElement();
                        break;
                    case "/Launch":
                        PDFLaunchAction launchAction = (PDFLaunchAction) action;
                        xmlWriter.writeStartElement("Launch");
                        xmlWriter.writeStartElement("File");
                        xmlWriter.writeAttribute("OriginalName", launchAction.getFileName());
                        xmlWriter.writeEndElement();
                        xmlWriter.writeEndElement();
                        break;
                    case "/URI":
                        PDFUriAction uriAction = (PDFUriAction) action;
                        xmlWriter.writeStartElement("URI");
                        xmlWriter.writeAttribute("Name", uriAction.getURI());
                        xmlWriter.writeEndElement();
                        break;
                    case "/Named":
                        PDFNamedAction namedAction = (PDFNamedAction) action;
                        xmlWriter.writeStartElement("Named");
                        // The named action's type string is written with its first character
                        // dropped.
                        xmlWriter.writeAttribute("Name", namedAction.getType().toString().substring(1));
                        xmlWriter.writeEndElement();
                        break;
                }
            
            xmlWriter.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            // ignore
        }
    }

    @Override
    public void importFromXFDF(XmlNode node, XfdfAnnotationContext namespace) 
    {
        super.importFromXFDF(node, namespace);

        // Attributes are looked up by qualified names built by the namespace context, so prefixed
        // and unprefixed XFDF both resolve.
        HashMap<String, String> attribute = node.getAttributes();
        
        // A new border is always installed, so an imported link always gets a BS entry and a
        // rebuilt appearance, even without any border attributes. The attributes below then modify
        // that border object in place.
        setBorder(new PDFAnnotationBorder());
        
        String colorAtr = attribute.get(namespace.getQualifiedName("color"));
        if (colorAtr != null)
            getBorder().setColor(PDFRgbColor.fromHex(colorAtr));        
        
        String widthAtr = attribute.get(namespace.getQualifiedName("width"));
        if (widthAtr != null)
            getBorder().setWidth(com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(widthAtr, 0));
        
        String dashesAtr = attribute.get(namespace.getQualifiedName("dashes"));
        if (dashesAtr != null)
        {
            // The dashes value is split on commas, and each token is parsed with a default of 0.
            String[] dashesStr = com.evnotor.pdf4java.core.internal.utility.Utils.stringSplit(dashesAtr, "\\,", true);
            double[] dashesPattern = new double[dashesStr.length];
            for (int i = 0; i < dashesStr.length; i++)
                dashesPattern[i] = com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(dashesStr[i], 0.0d);
            getBorder().setDashPattern(dashesPattern);
        }

        String styleAtr = attribute.get(namespace.getQualifiedName("style"));
        if (styleAtr != null)
        {
            // Matching is exact and lowercase. Any other value leaves the new border's own style.
            switch (styleAtr)
            {
                case "solid":           getBorder().setStyle(PDFAnnotationBorderStyle.SOLID);
                                        break;
                case "dashed":          getBorder().setStyle(PDFAnnotationBorderStyle.DASHED);
                                        break;
                case "beveled":         getBorder().setStyle(PDFAnnotationBorderStyle.BEVELED);
                                        break;
                case "inset":           getBorder().setStyle(PDFAnnotationBorderStyle.INSET);
                                        break;
                case "underline":       getBorder().setStyle(PDFAnnotationBorderStyle.UNDERLINE);
                                        break;
            }
        }
        
        String highlightAtr = attribute.get(namespace.getQualifiedName("Highlight"));
        if (highlightAtr != null)
        {
            // Matching is case-sensitive. Any other value leaves the existing H entry.
            switch (highlightAtr)
            {
                case "None":           setHighlightStyle(PDFLinkAnnotationHighlightMode.NONE);
                                       break;
                case "Invert":         setHighlightStyle(PDFLinkAnnotationHighlightMode.INVERT);
                                       break;
                case "Outline":        setHighlightStyle(PDFLinkAnnotationHighlightMode.OUTLINE);
                                       break;
                case "Push":           setHighlightStyle(PDFLinkAnnotationHighlightMode.PUSH);
                                       break;
            }
        }
        
        XmlNode destNode = node.getChildNode("Dest");
        // Only the first child of Dest is parsed. An empty Dest element sets nothing.
        if ((destNode != null) && (!destNode.getChildNodes().isEmpty()))
        {
            PDFCosObject destination = parseDestination(destNode.getChildNodes().get(0), namespace);
            // Dest is set through setDestination, so the destination field and the dictionary
            // agree. If OnActivation below yields an action, setAction then removes this Dest
            // again, because the two are exclusive.
            this.setDestination(PDFDestination.createDestination(destination));
        }
        
        XmlNode onActivationNode = node.getChildNode("OnActivation");
        if ((onActivationNode != null) && (!onActivationNode.getChildNodes().isEmpty()))
        {
            // Only the first child of OnActivation, the Action element, is passed on. parseAction
            // then looks one level deeper for the concrete action.
            this.setAction(parseAction(onActivationNode.getChildNodes().get(0), namespace));
        }
    }
    
    private PDFCosObject parseDestination(XmlNode destNode, XfdfAnnotationContext ns)
    {
        PDFCosObject destination = null;
        
        HashMap<String, String> attribute = destNode.getAttributes();
        
        // A page-number destination is always built, because XFDF carries only a page index and
        // not a page object.
        PDFPageNumberDestination pageDest = new PDFPageNumberDestination();

        switch (destNode.getName().getLocalName())
        {
            case "Fit":
            case "FitB":
            case "FitBH":
            case "FitBV":
            case "FitH":
            case "FitR":
            case "FitV":
            case "XYZ":
                // A missing Page attribute leaves the destination's own page number. A value that
                // does not parse is set to 0.
                String pageStr = attribute.get(ns.getQualifiedName("Page"));
                if (pageStr != null)
                    pageDest.setPageNumber(com.evnotor.pdf4java.core.internal.utility.Utils.intParseWithDefault(pageStr, 0));
                
                // The zoom mode is rebuilt by putting "/" in front of the element name, so FitH
                // becomes "/FitH".
                pageDest.setZoomMode(PDFDestinationZoomMode.fromString("/" + destNode.getName().getLocalName()));

                // All five coordinates are read whatever the mode is. Absent ones keep the
                // destination's defaults.
                String leftStr = attribute.get(ns.getQualifiedName("Left"));
                if (leftStr != null)
                    pageDest.setLeft(com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(leftStr, 0.0d));
                
                String bottomStr = attribute.get(ns.getQualifiedName("Bottom"));
                if (bottomStr != null)
                    pageDest.setBottom(com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(bottomStr, 0.0d));
                
                String rightStr = attribute.get(ns.getQualifiedName("Right"));
                if (rightStr != null)
                    pageDest.setRight(com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(rightStr, 0.0d));
                
                String topStr = attribute.get(ns.getQualifiedName("Top"));
                if (topStr != null)
                    pageDest.setTop(com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(topStr, 0.0d));

                String zoomStr = attribute.get(ns.getQualifiedName("Zoom"));
                if (zoomStr != null)
                    pageDest.setZoom(com.evnotor.pdf4java.core.internal.utility.Utils.doubleParseWithDefault(zoomStr, 0.0d));

                destination = pageDest.getCosDestination();
                break;
            case "Named":
                // The Name attribute must be present, because a switch on a null string throws
                // NullPointerException.
                String physicalValue = attribute.get(ns.getQualifiedName("Name"));
                switch (physicalValue)
                {
                    // Only these four names map to COS names. Any other name becomes a COS string
                    // for a named destination, so "Chapter1" becomes a string.
                    case "FirstPage":   destination = PDFCosNames.FirstPage;
                                        break;
                    case "LastPage":    destination = PDFCosNames.LastPage;
                                        break;
                    case "NextPage":    destination = PDFCosNames.NextPage;
                                        break;
                    case "PrevPage":    destination = PDFCosNames.PrevPage;
                                        break;
                    default:            destination = new PDFCosString(physicalValue);
                                        break;
                }
                break;
        }
        
        // An element name with no case leaves the result null.
        return destination;
    }
    
    private PDFAction parseAction(XmlNode actionNode, XfdfAnnotationContext ns)
    {
        PDFAction action = null;
        
        // An empty Action element, or a child with no case below, returns null. setAction then
        // removes A.
        if (!actionNode.getChildNodes().isEmpty())
        {
            XmlNode act = actionNode.getChildNodes().get(0);

            switch (act.getName().getLocalName())
            {
                case "GoTo":
                    action = new com.evnotor.pdf4java.actions.PDFGoToAction();
                    XmlNode goToDest = act.getChildNode("Dest");
                    if (goToDest != null && !goToDest.getChildNodes().isEmpty())
                    {
                        PDFCosObject destination = this.parseDestination(goToDest.getChildNodes().get(0), ns);
                        ((PDFGoToAction) action).setDestination(PDFDestination.createDestination(destination));
                    }
                    break;
                case "GoToR":
                    action = new com.evnotor.pdf4java.actions.PDFRemoteGoToAction();
                    // Only the exact value "yes" gives true. A missing attribute gives false.
                    String windowAtr = (String) act.getAttributes().get(ns.getQualifiedName("NewWindow"));
                    ((PDFRemoteGoToAction) action).setNewWindow("yes".equals(windowAtr));
                    
                    XmlNode dest = act.getChildNode("Dest");
                    if (dest != null && !dest.getChildNodes().isEmpty())
                    {
                        PDFCosObject destination = this.parseDestination(dest.getChildNodes().get(0), ns);
                        ((PDFRemoteGoToAction) action).setDestination(PDFDestination.createDestination(destination));
                    }
                    
                    XmlNode file = act.getChildNode("File");
                    if (file != null)
                    {
                        // A missing OriginalName attribute passes null to setFileName.
                        String originalNameAtr = (String) file.getAttributes().get(ns.getQualifiedName("OriginalName"));
                        ((PDFRemoteGoToAction) action).setFileName(originalNameAtr);
                    }
                    break;
                case "Launch":
                    action = new com.evnotor.pdf4java.actions.PDFLaunchAction();
                    file = act.getChildNode("File");
                    if (file != null)
                    {
                        String originalNameAtr = (String) file.getAttributes().get(ns.getQualifiedName("OriginalName"));
                        ((PDFLaunchAction) action).setFileName(originalNameAtr);
                    }
                    break;
                case "URI":
                    action = new com.evnotor.pdf4java.actions.PDFUriAction();
                    String nameAtr = (String) act.getAttributes().get(ns.getQualifiedName("Name"));
                    // A missing Name attribute leaves the URI unset.
                    if (nameAtr != null)
                        ((PDFUriAction) action).setURI(nameAtr);
                    break;
                case "Named":
                    action = new com.evnotor.pdf4java.actions.PDFNamedAction();
                    
                    String namedActionAtr = (String) act.getAttributes().get(ns.getQualifiedName("Name"));
                    
                    // The Name attribute must be present, or the switch throws
                    // NullPointerException. Names other than these five leave the action's default
                    // type.
                    switch (namedActionAtr)
                    {
                        case "FirstPage":   ((PDFNamedAction) action).setType(PDFNamedActionType.FIRST_PAGE); break;
                        case "LastPage":    ((PDFNamedAction) action).setType(PDFNamedActionType.LAST_PAGE); break;
                        case "NextPage":    ((PDFNamedAction) action).setType(PDFNamedActionType.NEXT_PAGE); break;
                        case "PrevPage":    ((PDFNamedAction) action).setType(PDFNamedActionType.PREV_PAGE); break;
                        case "Print":       ((PDFNamedAction) action).setType(PDFNamedActionType.PRINT); break;
                    }
                    break;
            }
        }
        
        return action;
    }
}
