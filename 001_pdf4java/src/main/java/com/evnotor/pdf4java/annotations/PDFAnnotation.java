package com.evnotor.pdf4java.annotations;

import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.actions.PDFAction;
import com.evnotor.pdf4java.annotations.a3d.PDF3DAnnotation;
import com.evnotor.pdf4java.annotations.richmedia.PDFRichMediaAnnotation;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.internal.xml.XfdfAnnotationContext;
import com.evnotor.pdf4java.core.internal.xml.XmlNode;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColor;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColor;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents an annotation on a PDF page.
 */
public class PDFAnnotation {

    /**
     * Actions mirrored from the /AA dictionary; each setter keeps its field and the matching /AA
     * entry in step through setAction.
     */
    private PDFAction mouseEnterAction;
    private PDFAction mouseLeaveAction;
    private PDFAction mouseDownAction;
    private PDFAction mouseUpAction;
    private PDFAction pageOpenAction;
    private PDFAction pageCloseAction;
    private PDFAction pageVisibleAction;
    private PDFAction pageInvisibleAction;

    private PDFPopupAnnotation popup;

    protected boolean initializing;
    protected PDFAnnotationType type;
    protected boolean needsAppearance;

    protected PDFCosDictionary cosAnnotation;
    protected PDFPage page;

    protected PDFAnnotationAppearance normalAppearance;
    protected PDFDisplayRectangle displayRectangle;
    protected double values[];

    /**
     * Defaults for a new annotation: flag bit 4 (printable) on, a random unique name, and a 1 x 1
     * placeholder rectangle until a display rectangle and page are given.
     */
    protected PDFAnnotation() {
        values = new double[32];
        cosAnnotation = new PDFCosDictionaryContainer();
        cosAnnotation.put(PDFCosNames.Type, PDFCosNames.Annot);
        cosAnnotation.put(PDFCosNames.F, new PDFCosNumber(4.0));
        cosAnnotation.put(PDFCosNames.M, new PDFCosString(CodePointUtils.formatDate(LocalDateTime.now())));
        cosAnnotation.put(PDFCosNames.NM, new PDFCosString(UUID.randomUUID().toString()));
        // The raw /Rect and the display rectangle start out equal, so the annotation is valid
        // before it is placed on a page.
        cosAnnotation.put(PDFCosNames.Rect, new PDFCosArray(new double[] { 0, 0, 1, 1 }));
        displayRectangle = new PDFDisplayRectangle(0, 0, 1, 1);
        type = PDFAnnotationType.UNKNOWN;
        setCreationDate(LocalDateTime.now());
        initializing = false;
        needsAppearance = true;
    }

    /**
     * Wraps an existing cos dictionary without changing it. When init is true the stored normal
     * appearance is loaded; actions are always loaded, after the appearance.
     */
    public PDFAnnotation(PDFCosDictionary annot, boolean init) {
        cosAnnotation = annot;
        type = PDFAnnotationType.UNKNOWN;
        values = new double[32];
        initializing = false;
        needsAppearance = true;
        if (init)
            initAppearance();
        initActions();
    }

    /**
     * Gets the type of the annotation.
     *
     * @return the annotation type.
     */
    public PDFAnnotationType getType() {
        return type;
    }

    /**
     * Gets a cos dictionary containing all annotation data.
     *
     * @return annotation cos dictionary.
     */
    public PDFCosDictionary getCosAnnotation() {
        return cosAnnotation;
    }

    public void setCosAnnotation(PDFCosDictionary value) {
        cosAnnotation = value;
    }

    /**
     * Gets the action which should be executed when the mouse cursor enters the annotation's active area.
     *
     * @return the pointer enters the annotation's active area action.
     */
    public PDFAction getMouseEnterAction() {
        return mouseEnterAction;
    }

    /**
     * Sets the action which should be executed when the mouse cursor enters the annotation's active area.
     *
     * @param value the pointer enters the annotation's active area action.
     */
    public void setMouseEnterAction(PDFAction value) {
        mouseEnterAction = value;
        setAction(PDFCosNames.E, mouseEnterAction);
    }

    /**
     * Gets the action which should be executed when the mouse cursor exits the annotation's active area.
     *
     * @return the pointer exits the annotation's active area action.
     */
    public PDFAction getMouseLeaveAction() {
        return mouseLeaveAction;
    }

    /**
     * Sets the action which should be executed when the mouse cursor exits the annotation's active area.
     *
     * @param value "the pointer exits the annotation's active area action."
     */
    public void setMouseLeaveAction(PDFAction value) {
        mouseLeaveAction = value;
        setAction(PDFCosNames.X, mouseLeaveAction);
    }

    /**
     * Gets the action which should be executed when the mouse button is pressed inside the annotation's active area.
     *
     * @return the mouse button pressed action.
     */
    public PDFAction getMouseDownAction() {
        return mouseDownAction;
    }

    /**
     * Sets the action which should be executed when the mouse button is pressed inside the annotation's active area.
     *
     * @param value "the mouse button pressed action."
     */
    public void setMouseDownAction(PDFAction value) {
        mouseDownAction = value;
        setAction(PDFCosNames.D, mouseDownAction);
    }

    /**
     * Gets the action which should be executed when the mouse button is released inside the annotation's active area.
     *
     * @return the mouse button released action.
     */
    public PDFAction getMouseUpAction() {
        return mouseUpAction;
    }

    /**
     * Sets the action which should be executed when the mouse button is released inside the annotation's active area.
     *
     * @param value "the mouse button released action."
     */
    public void setMouseUpAction(PDFAction value) {
        mouseUpAction = value;
        setAction(PDFCosNames.U, mouseUpAction);
        // initActions loads /A into mouseUpAction after /AA /U, so a stale /A would override the
        // new action on the next load; it is dropped here.
        cosAnnotation.put(PDFCosNames.A, null);
    }

    /**
     * Gets the action which should be executed when the page to which the annotation belongs is opened.
     *
     * @return the page opened action.
     */
    public PDFAction getPageOpenAction() {
        return pageOpenAction;
    }

    /**
     * Sets the action which should be executed when the page to which the annotation belongs is opened.
     *
     * @param value "the page opened action."
     */
    public void setPageOpenAction(PDFAction value) {
        pageOpenAction = value;
        setAction(PDFCosNames.PO, pageOpenAction);
    }

    /**
     * Gets the action which should be executed when the page to which the annotation belongs is closed.
     *
     * @return the page closed action.
     */
    public PDFAction getPageCloseAction() {
        return pageCloseAction;
    }

    /**
     * Sets the action which should be executed when the page to which the annotation belongs is closed.
     *
     * @param value "the page closed action."
     */
    public void setPageCloseAction(PDFAction value) {
        pageCloseAction = value;
        setAction(PDFCosNames.PC, pageCloseAction);
    }

    /**
     * Gets the action which should be executed when the page to which the annotation belongs becomes visible on the display screen.
     */
    public PDFAction getPageVisibleAction() {
        return pageVisibleAction;
    }

    /**
     * Sets the action which should be executed when the page to which the annotation belongs becomes visible on the display screen.
     */
    public void setPageVisibleAction(PDFAction value) {
        pageVisibleAction = value;
        setAction(PDFCosNames.PV, pageVisibleAction);
    }

    /**
     * Gets the action which should be executed when the page to which the annotation belongs is no longer visible on the display screen.
     */
    public PDFAction getPageInvisibleAction() {
        return pageInvisibleAction;
    }

    /**
     * Sets the action which should be executed when the page to which the annotation belongs is no longer visible on the display screen.
     *
     * @param value "the page invisible action.
     */
    public void setPageInvisibleAction(PDFAction value) {
        pageInvisibleAction = value;
        setAction(PDFCosNames.PI, pageInvisibleAction);
    }

    /**
     * Gets the page containing the annotation. This can be {@code null} in case the annotation is not associated with a page.
     */
    public PDFPage getPage() {
        return page;
    }

    /** @exclude */
    public void setPage(PDFPage value) {
        // The display rectangle is turned into raw PDF coordinates only once the page is known,
        // because the conversion depends on the page.
        page = value;
        if (page != null) {
            if (displayRectangle != null)
                setPDFRectangle(PageUtils.toPdfRectangle(displayRectangle, page));

            // The page rotation is taken over only when the annotation has no rotation of its own
            // and no /P entry, so rotations that are already set stay as they are.
            if (getRotation() == 0 && page.getRotation() != 0 && cosAnnotation.get(PDFCosNames.P) == null) {
                setRotation(page.getRotation());
            }
        }
    }

    /**
     * Gets a popup annotation associated with the annotation.
     */
    public PDFPopupAnnotation getPopup() {
        return popup;
    }

    /**
     * Sets a popup annotation associated with the annotation.
     */
    public void setPopup(PDFPopupAnnotation value) {
        // The old popup is detached first so it does not keep pointing back to this annotation.
        if (popup != null)
            popup.detach();

        popup = value;
        if (popup == null) {
            cosAnnotation.put(PDFCosNames.Popup, null);
        } else {
            cosAnnotation.put(PDFCosNames.Popup, popup.getCosAnnotation());
            popup.attachTo(this);
        }
    }

    /**
     * Gets the rotation (if any) the annotation, measured in degrees clockwise from the top of the page.
     * The value must be 0, 90, 180 or 270. The default value is 0.
     */
    public int getRotation() {
        // A negative stored angle is mapped into 0..359, e.g. -90 becomes 270. A missing /Rotate
        // reads as 0.
        int rotation = (int) cosAnnotation.getAsNumber(PDFCosNames.Rotate, 0.0);
        if (rotation < 0)
            rotation = 360 + rotation;

        return rotation;
    }

    /**
     * Sets the rotation (if any) the annotation, measured in degrees clockwise from the top of the page.
     * The value must be 0, 90, 180 or 270. The default value is 0.
     */
    public void setRotation(int value) {
        // Only right angles are accepted; -90 is rejected here even though getRotation would read
        // a stored -90 as 270.
        if (value != 0 && value != 90 && value != 180 && value != 270) {
            throw new IllegalArgumentException("rotation");
        }

        cosAnnotation.put(PDFCosNames.Rotate, new PDFCosNumber(value));
        // The cached appearance is told about the new angle so it matches the /Rotate entry.
        if (normalAppearance != null)
            normalAppearance.updateRotation(value);
        // A generated appearance is laid out for the angle: rebuilt with it.
        createAnnotationAppearance(true);
    }

    /**
     * Gets the unique ID of the object.
     */
    public String getID() {
        return cosAnnotation.getAsString(PDFCosNames.NM, "");
    }

    /**
     * Sets the unique ID of the object.
     */
    public void setID(String value) {
        // Passing null removes /NM; getID then returns an empty string.
        if (value != null) {
            cosAnnotation.put(PDFCosNames.NM, new PDFCosString(value));
        } else {
            cosAnnotation.put(PDFCosNames.NM, null);
        }
    }

    /**
     * Gets text contents of the annotation.
     */
    public String getContents() {
        return cosAnnotation.getAsString(PDFCosNames.Contents, "");
    }

    /**
     * Sets text contents of the annotation. This text is displayed only on the {@code PDFPopupAnnotation}
     * linked to the annotation.
     */
    public void setContents(String value) {
        cosAnnotation.put(PDFCosNames.Contents, new PDFCosString(value));
    }

    /**
     * Gets the creation date of the annotation.
     */
    public LocalDateTime getCreationDate() {
        return CodePointUtils.parseDate(cosAnnotation.getAsString(PDFCosNames.CreationDate, ""));
    }

    /**
     * Sets the creation date of the annotation.
     */
    public void setCreationDate(LocalDateTime value) {
        cosAnnotation.put(PDFCosNames.CreationDate, new PDFCosString(CodePointUtils.formatDate(value)));
    }

    /**
     * Gets the date and time when the annotation was last modified.
     */
    public LocalDateTime getModifiedDate() {
        return CodePointUtils.parseDate(cosAnnotation.getAsString(PDFCosNames.M, ""));
    }

    /**
     * Sets the date and time when the annotation was last modified.
     */
    public void setModifiedDate(LocalDateTime value) {
        cosAnnotation.put(PDFCosNames.M, new PDFCosString(CodePointUtils.formatDate(value)));
    }

    /**
     * Gets a value indicating whether the annotation must not be viewed, or printed.
     */
    public boolean isInvisible() {
        // Flag accessors map onto bits of /F: 1 invisible, 2 hidden, 4 print, 8 noZoom, 16
        // noRotate, 32 noView, 64 readOnly, 128 locked, 256 toggleNoView, 512 lockedContents. The
        // "no" bits are read negated by isZoomable, canRotate and isViewable.
        return hasFlag(1);
    }

    /**
     * Sets a value indicating whether the annotation must not be viewed, or printed.
     */
    public void setInvisible(boolean value) {
        setFlag(1, value);
    }

    /**
     * Gets a value indicating whether the annotation must not be viewed, printed, or allow it to interact with the user.
     */
    public boolean isHidden() {
        return hasFlag(2);
    }

    /**
     * Sets a value indicating whether the annotation must not be viewed, printed, or allow it to interact with the user.
     */
    public void setHidden(boolean value) {
        setFlag(2, value);
    }

    /**
     * Gets a value indicating whether the annotation should be printed.
     */
    public boolean isPrintable() {
        return hasFlag(4);
    }

    /**
     * Sets a value indicating whether the annotation should be printed.
     */
    public void setPrintable(boolean value) {
        setFlag(4, value);
    }

    /**
     * Gets a value indicating whether the annotation should be magnified to fit standard print resolution as it appears on the display screen.
     *
     * @return noZoom flag negated.
     */
    public boolean isZoomable() {
        return !hasFlag(8);
    }

    /**
     * Sets a value indicating whether the annotation should be magnified to fit standard print resolution as it appears on the display screen.
     *
     * @param value noZoom flag negated.
     */
    public void setZoomable(boolean value) {
        setFlag(8, !value);
    }

    /**
     * Gets a value indicating whether the annotation should be rotated according to the rotation of the page.
     *
     * @return noRotate flag negated.
     */
    public boolean canRotate() {
        return !hasFlag(16);
    }

    /**
     * Sets a value indicating whether the annotation should be rotated according to the rotation of the page.
     *
     * @param value noRotate flag negated.
     */
    public void setCanRotate(boolean value) {
        setFlag(16, !value);
    }

    /**
     * Gets a value indicating whether the annotation may be displayed.
     *
     * @return noView flag negated.
     */
    public boolean isViewable() {
        return !hasFlag(32);
    }

    /**
     * Sets a value indicating whether the annotation may be displayed.
     *
     * @param value noView flag negated.
     */
    public void setViewable(boolean value) {
        setFlag(32, !value);
    }

    /**
     * Gets a value indicating whether the annotation must not be editable.
     */
    public boolean isReadOnly() {
        return hasFlag(64);
    }

    /**
     * Sets a value indicating whether the annotation must not be editable.
     */
    public void setReadOnly(boolean value) {
        setFlag(64, value);
    }

    /**
     * Gets a value indicating whether the annotation can't be edited or deleted.
     */
    public boolean isLocked() {
        return hasFlag(128);
    }

    /**
     * Sets a value indicating whether the annotation can't be edited or deleted.
     */
    public void setLocked(boolean value) {
        setFlag(128, value);
    }

    /**
     * Gets a value indicating whether the annotation will not appear if hidden such as when "NoView" is true or when it toggled by a menu option.
     */
    public boolean getToggleNoView() {
        return hasFlag(256);
    }

    /**
     * Sets a value indicating whether the annotation will not appear if hidden such as when "NoView" is true or when it toggled by a menu option.
     */
    public void setToggleNoView(boolean value) {
        setFlag(256, value);
    }

    /**
     * Gets a value indicating whether the annotation movements, size and properties cannot be modified.
     */
    public boolean isLockedContents() {
        return hasFlag(512);
    }

    /**
     * Sets a value indicating whether the annotation movements, size and properties cannot be modified.
     */
    public void setLockedContents(boolean value) {
        setFlag(512, value);
    }

    /**
     * Gets the annotation rectangle, in raw PDF coordinates.
     */
    public PDFStandardRectangle getPDFRectangle() {
        // A missing /Rect, or one that is not an array, yields a default rectangle instead of
        // null.
        PDFCosArray anArr = null;
        if (cosAnnotation.get(PDFCosNames.Rect) instanceof PDFCosArray) {
            anArr = (PDFCosArray) cosAnnotation.get(PDFCosNames.Rect);
        }

        return anArr != null ? new PDFStandardRectangle(anArr) : new PDFStandardRectangle();
    }

    /**
     * Sets the annotation rectangle, in raw PDF coordinates.
     *
     * @throws java.lang.IllegalArgumentException value is null.
     */
    public void setPDFRectangle(PDFStandardRectangle value) {
        if (value == null) {
            throw new IllegalArgumentException("The annotation rectangle cannot be null.");
        }

        // Corners are normalized so LL <= UR; e.g. LLX 100 and URX 20 are stored as 20 and 100.
        // The passed rectangle itself is changed.
        if (value.getLLX() > value.getURX()) {
            double temp = value.getLLX();
            value.setLLX(value.getURX());
            value.setURX(temp);
        }

        if (value.getLLY() > value.getURY()) {
            double temp = value.getLLY();
            value.setLLY(value.getURY());
            value.setURY(temp);
        }

        cosAnnotation.put(PDFCosNames.Rect, value.getCosRectangle());
    }

    /**
     * Gets the visible annotation rectangle, in user space coordinates.
     */
    public PDFDisplayRectangle getDisplayRectangle() {
        // With no page the stored display rectangle is returned; after an XFDF rect import it is
        // null until a page is set.
        if (page == null)
            return displayRectangle;

        return PageUtils.toDisplayRectangle(getPDFRectangle(), getPage());
    }

    /**
     * Sets the visible annotation rectangle, in user space coordinates.
     * <p>
     * If the annotation is not associated to a page, the specified annotation rectangle, together with annotation rotation,
     * will be applied only when the annotation will be added to a page. Moreover if the annotation does not associated to a page when getPDFRectangle method
     * is invoked, the returned {@code PDFStandardRectangle} does not take into account the actual annotation rotation,
     * because the rotation is applied only when the annotation will be added to a page.
     */
    public void setDisplayRectangle(PDFDisplayRectangle value) {
        if (value == null) {
            throw new NullPointerException("displayRectangle");
        }

        // Without a page the value is only kept; setPage converts it later.
        displayRectangle = value;
        if (page != null)
            setPDFRectangle(PageUtils.toPdfRectangle(displayRectangle, page));
    }

    /**
     * Sets the visible annotation rectangle, in user space coordinates.
     * <p>
     * If the annotation is not associated to a page, the specified annotation rectangle, together with annotation rotation,
     * will be applied only when the annotation will be added to a page. Moreover if the annotation does not associated to a page when getPDFRectangle method
     * is invoked, the returned {@code PDFStandardRectangle} does not take into account the actual annotation rotation,
     * because the rotation is applied only when the annotation will be added to a page.
     */
    public void setDisplayRectangle(double x, double y, double width, double height) {
        displayRectangle = new PDFDisplayRectangle(x, y, width, height);
        if (page != null)
            setPDFRectangle(PageUtils.toPdfRectangle(displayRectangle, page));
    }

    /**
     * Gets the normal appearance of the annotation.
     */
    public PDFAnnotationAppearance getNormalAppearance() {
        return normalAppearance;
    }

    /**
     * Sets the normal appearance of the annotation.
     */
    public void setNormalAppearance(PDFAnnotationAppearance value) {
        // Same instance: nothing is rebuilt.
        if (normalAppearance != value) {
            normalAppearance = value;
            if (normalAppearance != null) {
                // The whole /AP dictionary is replaced by one holding only /N, so any other
                // appearance entries are dropped.
                PDFCosDictionary ap = new PDFCosDictionary();
                ap.put(PDFCosNames.N, normalAppearance.getContentStreamContainer());

                cosAnnotation.put(PDFCosNames.AP, ap);

                // Clearing the appearance does not set needsAppearance back to true.
                needsAppearance = false;
            } else
                cosAnnotation.put(PDFCosNames.AP, null);
        }
    }

    /**
     * Writes the Annotation appearance onto the page content stream and removes the annotation.
     */
    public void flatten() {
        flatten(null);
    }

    /**
     * Writes the Annotation appearance onto the page content stream and removes the annotation.
     *
     * @param structureElement
     */
    public void flatten(PDFStructureElement structureElement) {
        // Only a visible, viewable annotation is drawn into the page. It is removed from the
        // page's annotation list in every case.
        if (!isHidden() && !isInvisible() && isViewable()) {
            PDFCosStream annotationsLayer = null;
            // search for Annotations Layer
            boolean createNewLayer = true;
            PDFCosArray contentsArr = page.getContentStreamContainer().getAsCosArray(PDFCosNames.Contents, null);
            // The last content stream tagged with the custom annotations-layer type is reused, so
            // repeated flattening appends to one stream instead of adding a stream for each
            // annotation.
            for (int i = 0; i < contentsArr.length(); i++) {
                PDFCosStream stream = contentsArr.getAsCosStream(i, null);
                if ((stream != null) && (stream.getAsString(PDFCustomCosNames.Type, "").equals(PDFCustomCosNames.AnnotationsLayer.getValue()))) {
                    annotationsLayer = stream;
                    createNewLayer = false;
                }
            }
            if (annotationsLayer == null) {
                annotationsLayer = new PDFCosStream();
                annotationsLayer.put(PDFCustomCosNames.Type, PDFCustomCosNames.AnnotationsLayer);
                annotationsLayer.setInternalStream(new PDFBlockStream());
            }

            if (structureElement != null)
                this.getPage().getCanvas().beginStructureElement(structureElement);

            // A filtered layer is decoded and its /Filter removed before drawing, so the appended
            // content is not mixed with encoded bytes under a filter that no longer fits.
            if (annotationsLayer.get(PDFCosNames.Filter) != null) {
                annotationsLayer.setInternalStream(annotationsLayer.getDecodedStream());
                annotationsLayer.put(PDFCosNames.Filter, null);
            }
            drawAppearance(annotationsLayer.getInternalStream(), false, false);

            if (structureElement != null)
                this.getPage().getCanvas().endStructureElement();

            // A new layer is added to /Contents only after it has been drawn into, and an existing
            // one is never added twice.
            // The page canvas leaves its display transform in force after it, so the layer,
            // drawn in page space, goes before it.
            int canvasIndex = page.getCanvas() != null ? contentsArr.indexOf(page.getCanvas().getCanvasCosStream()) : -1;
            if (createNewLayer && canvasIndex != -1)
                contentsArr.insert(canvasIndex, annotationsLayer);
            else if (createNewLayer)
                contentsArr.add(annotationsLayer);
        }

        this.getPage().getAnnotations().remove(this);
    }

    /**
     * @param renew Renews the cached normal appearance
     * @exclude
     */
    public void createAnnotationAppearance(boolean renew) {
    }

    /**
     * @param renew Renews the cached normal appearance
     * @exclude
     */
    public void createAppearance(boolean renew) {
        // Rebuilds only when there is no /AP yet, or when renew is set. createAnnotationAppearance
        // does nothing in this class.
        PDFCosDictionary ap = cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);
        if ((ap == null) || renew) {
            createAnnotationAppearance(true);
        }
    }

    /**
     * Informs the annotation that initialization is about to begin.
     */
    public void beginInit() {
        // Marks a batch of property changes; endInit then builds the appearance once, after all of
        // them are set.
        initializing = true;
    }

    /**
     * Informs the object that initialization is complete.
     */
    public void endInit() {
        initializing = false;
        createAnnotationAppearance(true);
    }

    /**
     * Creates a {@code PDFAnnotation} instance from a cos described annotation.
     *
     * @param cosAnnot Cos annotation
     * @return An instance of a subtype of {@code PDFAnnotation}
     */
    public static PDFAnnotation createFromCosAnnotation(PDFCosDictionary cosAnnot) {
        PDFAnnotation annot = null;
        // Subtype names are compared with their leading slash. A missing /Subtype reads as an
        // empty string and falls to the generic annotation.
        switch (cosAnnot.getAsString(PDFCosNames.Subtype, "")) {
            case "/Text":
                annot = new PDFTextAnnotation(cosAnnot);
                break;
            case "/FreeText":
                annot = new PDFFreeTextAnnotation(cosAnnot);
                break;
            case "/Highlight":
            case "/Underline":
            case "/StrikeOut":
            case "/Squiggly":
                annot = new PDFTextMarkupAnnotation(cosAnnot);
                break;

            case "/Ink":
                // Ink annotations need an extra step to read their stroke data from the cos
                // dictionary.
                annot = new PDFInkAnnotation(cosAnnot);
                ((PDFInkAnnotation) annot).initFromCosAnnotation();
                break;
            case "/Popup":
                annot = new PDFPopupAnnotation(cosAnnot);
                break;
            case "/Link":
                annot = new PDFLinkAnnotation(cosAnnot);
                break;
            case "/Square":
                String val = "";
                // A /BE border effect with style /C selects the cloud variant; any other or
                // missing border effect gives the plain square.
                PDFCosDictionary border = cosAnnot.getAsCosDictionary(PDFCosNames.BE, null);
                if (border != null) {
                    val = border.getAsString(PDFCosNames.S, "");
                }
                if (val.equals("/C")) {
                    annot = new PDFCloudSquareAnnotation(cosAnnot);
                } else {
                    annot = new PDFSquareAnnotation(cosAnnot);
                }
                break;
            case "/Circle":
                annot = new PDFCircleAnnotation(cosAnnot);
                break;
            case "/Stamp":
                annot = new PDFRubberStampAnnotation(cosAnnot);
                break;
            case "/3D":
                annot = new PDF3DAnnotation(cosAnnot);
                break;
            case "/Line":
                annot = new PDFLineAnnotation(cosAnnot);
                break;
            case "/FileAttachment":
                annot = new PDFFileAttachmentAnnotation(cosAnnot);
                break;
            case "/Screen":
                annot = new PDFScreenAnnotation(cosAnnot);
                break;
            case "/Sound":
                annot = new PDFSoundAnnotation(cosAnnot);
                break;
            case "/RichMedia":
                annot = new PDFRichMediaAnnotation(cosAnnot);
                break;
            case "/PolyLine":
                annot = new PDFPolylineAnnotation(cosAnnot);
                break;
            case "/Redact":
                annot = new PDFRedactionAnnotation(cosAnnot);
                break;
            case "/Polygon":
                String border8 = "";
                PDFCosDictionary border8Dic = cosAnnot.getAsCosDictionary(PDFCosNames.BE, null);
                if (border8Dic != null) {
                    border8 = border8Dic.getAsString(PDFCosNames.S, "");
                }
                if (border8.equals("/C")) {
                    annot = new PDFCloudPolygonAnnotation(cosAnnot);
                } else {
                    annot = new PDFPolygonAnnotation(cosAnnot);
                }
                break;
            default:
                // An unknown subtype is wrapped generically, with its normal appearance loaded so
                // it can still be drawn and flattened.
                annot = new PDFAnnotation(cosAnnot, true);
                break;
        }

        return annot;
    }

    /**
     * Sets the border color of the annotation and rebuilds its appearance.
     *
     * @throws java.lang.IllegalArgumentException value is not a gray, RGB or CMYK color
     */
    public void setBorderColorInternal(PDFColor value) throws IllegalArgumentException {
        // The color space is checked before /C is touched, so a rejected color leaves the
        // annotation unchanged. Null removes /C.
        if (value != null) {
            PDFColorSpaceType type = value.getColorSpace().getType();
            if (type != PDFColorSpaceType.GRAY &&
                    type != PDFColorSpaceType.RGB &&
                    type != PDFColorSpaceType.CMYK) {
                throw new IllegalArgumentException("BorderColor must be Gray, RGB or CMYK.");
            }

            double[] components = value.getColorComponents();
            cosAnnotation.put(PDFCosNames.C, new PDFCosArray(components));
        } else {
            cosAnnotation.remove(PDFCosNames.C);
        }

        // The appearance is rebuilt even when /C was only removed.
        createAnnotationAppearance(true);
    }

    /**
     * Gets the border color of the annotation, or {@code null} if none is set.
     */
    public PDFColor getBorderColorInternal() {
        PDFColor result = null;

        PDFCosArray c = cosAnnotation.getAsCosArray(PDFCosNames.C, null);
        if (c != null) {
            double[] components = c.toDoubleArray();
            // The number of entries in /C picks the color space: 1 gray, 3 RGB, 4 CMYK. Any other
            // count gives null.
            switch (components.length) {
                case 1:
                    result = new PDFGrayColor(components[0]);
                    break;
                case 3:
                    // RGB components in 0..1 are rounded to 0..255, e.g. 0.5 * 255 + 0.5 = 128.
                    result = new PDFRgbColor((int) (components[0] * 255.0 + 0.5), (int) (components[1] * 255.0 + 0.5), (int) (components[2] * 255.0 + 0.5));
                    break;
                case 4:
                    result = new PDFCmykColor(components[0], components[1], components[2], components[3]);
                    break;

            }
        }
        return result;
    }

    /**
     * Gets the border color of the annotation, or {@code null} if none is set.
     */
    public PDFColor getBorderColor() {
        return getBorderColorInternal();
    }

    /**
     * Sets the color of the annotation given by its border.
     */
    public void setAnnotationColor(PDFColor value) {
        setBorderColorInternal(value);
    }

    /** @exclude */
    public PDFCosStream buildAppearanceStream() {
        return FormFieldUtils.getAppearanceStream(this, cosAnnotation, true);
    }

    /**
     * Loads annotation normal appearance.
     */
    protected void initAppearance() {
        PDFCosDictionary appearance = null;
        if (cosAnnotation.get(PDFCosNames.AP) instanceof PDFCosDictionary)
            appearance = (PDFCosDictionary) cosAnnotation.get(PDFCosNames.AP);

        if (appearance != null) {
            PDFCosStream stream = null;
            // Only a stream under /N with a /BBox is used; an /N dictionary of appearance states
            // or a stream without /BBox leaves normalAppearance null.
            if (appearance.get(PDFCosNames.N) instanceof PDFCosStream)
                stream = (PDFCosStream) appearance.get(PDFCosNames.N);

            if (stream != null && stream.get(PDFCosNames.BBox) != null) {
                normalAppearance = new PDFAnnotationAppearance(stream);
                // Loading an appearance must not mark its stream as modified.
                stream.setModified(false);
            }
        }
    }

    /**
     * Loads annotation actions.
     */
    protected void initActions() {
        PDFCosDictionary aa = null;
        if (cosAnnotation.get(PDFCosNames.AA) instanceof PDFCosDictionary)
            aa = (PDFCosDictionary) cosAnnotation.get(PDFCosNames.AA);

        if (aa != null) {
            mouseEnterAction = initAdditionalAction(aa, PDFCosNames.E, mouseEnterAction);
            mouseLeaveAction = initAdditionalAction(aa, PDFCosNames.X, mouseLeaveAction);
            mouseDownAction = initAdditionalAction(aa, PDFCosNames.D, mouseDownAction);
            mouseUpAction = initAdditionalAction(aa, PDFCosNames.U, mouseUpAction);
            pageOpenAction = initAdditionalAction(aa, PDFCosNames.PO, pageOpenAction);
            pageCloseAction = initAdditionalAction(aa, PDFCosNames.PC, pageCloseAction);
            pageVisibleAction = initAdditionalAction(aa, PDFCosNames.PV, pageVisibleAction);
            pageInvisibleAction = initAdditionalAction(aa, PDFCosNames.PI, pageInvisibleAction);
        }

        PDFCosDictionary action = null;
        // /A is read after /AA, so when both exist /A wins over /AA /U for mouseUpAction.
        if (cosAnnotation.get(PDFCosNames.A) instanceof PDFCosDictionary)
            action = (PDFCosDictionary) cosAnnotation.get(PDFCosNames.A);
        if (action != null) {
            mouseUpAction = PDFAction.createAction(action);
        }
    }

    /**
     * Loads an additional action.
     *
     * @param aa          Additional action container.
     * @param key         Action name key.
     * @param annotAction Action to initialize.
     * @return The input {@code PDFAction} or a new action if one has been found.
     */
    protected PDFAction initAdditionalAction(PDFCosDictionary aa, PDFCosName key, PDFAction annotAction) {
        // A missing key, or one not holding a dictionary, returns the passed action unchanged.
        PDFCosDictionary dic = aa.getAsCosDictionary(key, null);
        if (dic != null) {
            annotAction = PDFAction.createAction(dic);
        }
        return annotAction;
    }

    protected void setAction(PDFCosName key, PDFAction annotAction) {
        PDFCosDictionary aa;
        if (annotAction != null) {
            aa = cosAnnotation.getAsCosDictionary(PDFCosNames.AA, null);
            if (aa == null) {
                aa = new PDFCosDictionary();
                cosAnnotation.put(PDFCosNames.AA, aa);
            }
            aa.put(key, annotAction.getCosAction());
        } else {
            aa = cosAnnotation.getAsCosDictionary(PDFCosNames.AA, null);
            // When the last entry is removed, /AA is dropped too, so no empty dictionary is left
            // behind.
            if (aa != null) {
                aa.remove(key);
                if (aa.size() == 0)
                    cosAnnotation.put(PDFCosNames.AA, null);
            }
        }
    }

    /**
     * Draws the annotation appearance into the given stream.
     **/
    public void drawAppearance(Stream target, boolean reset, boolean rebuild) {
        FormFieldUtils.drawAppearance(this, cosAnnotation, target, reset, rebuild);
    }

    /**
     * Gets the transformation matrix matching the annotation rotation.
     */
    public PDFCosArray getRotationMatrix() {
        // Identity matrix for rotation 0. The other matrices move the rotated content back into
        // the rectangle using its width or height.
        PDFCosArray matrix = new PDFCosArray(new double[]{1.0, 0, 0, 1.0, 0, 0});
        switch (getRotation()) {
            case 0:
                break;
            case 90:
            case -270:
                // Example for 90 with width 200: x' = -y + 200 and y' = x, so the origin lands at
                // (200, 0).
                matrix = new PDFCosArray(new double[]{0, 1.0, -1.0, 0, getPDFRectangle().getWidth(), 0});
                break;
            case 180:
            case -180:
                matrix = new PDFCosArray(new double[]{-1.0, 0, 0, -1.0, getPDFRectangle().getWidth(), getPDFRectangle().getHeight()});
                break;
            case 270:
            case -90:
                matrix = new PDFCosArray(new double[]{0, -1.0, 1.0, 0, 0, getPDFRectangle().getHeight()});
                break;
        }
        return matrix;
    }

    /** @exclude */
    public void subsetAppearanceFonts(int sessionID) {
        PDFCosDictionary ap = cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);
        if (ap != null) {
            // Each /AP entry is either a form stream or a dictionary of appearance states;
            // subsetFormFonts handles both.
            for (Map.Entry entry : ap.getItems().entrySet()) {
                PDFCosDictionary form = ap.getAsCosDictionary((PDFCosName) entry.getKey(), null);
                if (form != null) {
                    subsetFormFonts(form, sessionID);
                }
            }
        }
    }

    private void subsetFormFonts(PDFCosDictionary form, int sessionID) {
        // A single map is shared by all the appearance states of this form.
        HashMap fontsData = new HashMap<>();
        // A form stream passes its own resources; otherwise every appearance state stream in the
        // sub-dictionary is handled.
        if (form.getAsString(PDFCosNames.Subtype, "").equals("/Form")) {
            PDFCosDictionary res = form.getAsCosDictionary(PDFCosNames.Resources, null);
            if (res != null) {
                PageUtils.subsetEmbeddedFonts(res, fontsData, sessionID);
            }
        } else {
            for (Map.Entry entry : form.getItems().entrySet()) {
                PDFCosDictionary item = form.getAsCosDictionary((PDFCosName) entry.getKey(), null);
                if (item != null) {
                    PDFCosDictionary res = item.getAsCosDictionary(PDFCosNames.Resources, null);
                    if (res != null) {
                        PageUtils.subsetEmbeddedFonts(res, fontsData, sessionID);
                    }
                }
            }
        }
    }

    private boolean hasFlag(int flag) {
        int flags = 0;
        PDFCosNumber objFlags = cosAnnotation.getAsCosNumber(PDFCosNames.F, null);
        if (objFlags != null) {
            flags = (int) objFlags.getValue();
        }

        // A missing /F counts as 0, so every flag reads false and the negated getters read true.
        return (flags & flag) == flag;
    }

    private void setFlag(int flag, boolean value) {
        PDFCosNumber objFlags = cosAnnotation.getAsCosNumber(PDFCosNames.F, null);
        if (objFlags == null) {
            // A missing /F is created on the first write.
            objFlags = new PDFCosNumber();
            cosAnnotation.put(PDFCosNames.F, objFlags);
        }

        int flags = (int) objFlags.getValue();
        // Only the given bit changes, e.g. flags 4 with readOnly set becomes 68.
        if (value)
            flags |= flag;
        else
            flags &= ~flag;

        objFlags.setValue(flags);
    }

    /**
     * Exports the annotation into a {@code javax.xml.stream.XMLStreamWriter}.
     *
     * @param writer     writer to use for the export.
     * @param pageNumber number of the page containing the annotation.
     */
    public void exportAsXFDF(XMLStreamWriter writer, int pageNumber) {
        // The base class writes no start element, so a plain annotation exports nothing.
        // Subclasses that write one get the page attribute, the attributes, the child nodes and
        // the closing tag, in that order.
        if (writeXFDFStartElement(writer)) {
            try {
                // XML writer errors are ignored here and in the other XFDF writers, so a failed
                // write does not stop the export.
                writer.writeAttribute("page", String.valueOf(pageNumber));
            } catch (XMLStreamException ignored) {
            }
            writeXFDFAttributes(writer);
            writeXFDFChildNodes(writer, pageNumber);
            writeXFDFEndElement(writer);
        }
    }

    /**
     * Export the XFDF start element
     *
     * @param writer writer to use for the export.
     * @return whether a start element was written; {@code false} for the base annotation.
     */
    protected boolean writeXFDFStartElement(XMLStreamWriter writer) {
        return false;
    }

    /**
     * Writes the XFDF attributes of the annotation.
     *
     * @param writer writer to use for the export.
     */
    protected void writeXFDFAttributes(XMLStreamWriter writer) {
        try {
            String flags = "";
            // Flag names are joined with a trailing comma, e.g. "print,readonly,"; the importer
            // splits on commas and trims each token.
            if (isInvisible())
                flags = "invisible,";
            if (isHidden())
                flags += "hidden,";
            if (isPrintable())
                flags += "print,";
            if (!isZoomable())
                flags += "nozoom,";
            if (!canRotate())
                flags += "norotate,";
            if (!isViewable())
                flags += "noview,";
            if (isReadOnly())
                flags += "readonly,";
            if (isLocked())
                flags += "locked,";
            if (isLockedContents())
                flags += "lockedcontents,";
            if (getToggleNoView())
                flags += "togglenoview,";

            if (!flags.isEmpty()) {
                writer.writeAttribute("flags", flags);
            }
            writer.writeAttribute("name", getID());

            PDFStandardRectangle rect = getPDFRectangle();
            // Locale.US keeps the decimal point as '.', since commas separate the four values,
            // e.g. "10.000000, 20.000000, 110.000000, 70.000000".
            writer.writeAttribute("rect", String.format(Locale.US, "%f, %f, %f, %f", rect.getLLX(), rect.getLLY(), rect.getURX(), rect.getURY()));

            if (getModifiedDate() != LocalDateTime.MIN) {
                writer.writeAttribute("date", CodePointUtils.formatDate(getModifiedDate()));
            }

            if (getCreationDate() != LocalDateTime.MIN) {
                writer.writeAttribute("creationdate", CodePointUtils.formatDate(getCreationDate()));
            }
        } catch (XMLStreamException ignored) {
        }
    }

    /**
     * Writes XFDF child nodes.
     *
     * @param writer     writer to use for the export.
     * @param pageNumber number of the page containing the annotation.
     */
    protected void writeXFDFChildNodes(XMLStreamWriter writer, int pageNumber) {
        try {
            // A contents element is always written, even when the contents are empty.
            writer.writeStartElement("contents");
            writer.writeCharacters(getContents());
            writer.writeEndElement();
        } catch (XMLStreamException ignored) {
        }

        // The popup is written inside this annotation's element, before the closing tag.
        if (popup != null) {
            popup.exportAsXFDF(writer, pageNumber);
        }
    }

    /**
     * Writes the XFDF end element.
     *
     * @param writer writer to use for the export.
     */
    protected void writeXFDFEndElement(XMLStreamWriter writer) {
        try {
            writer.writeEndElement();
        } catch (XMLStreamException ignored) {
        }
    }

    /**
     * Imports from an Xfdf node
     *
     * @param node    Xml node to import from
     * @param XfdfKey XML keys
     */
    public void importFromXFDF(XmlNode node, XfdfAnnotationContext XfdfKey) {
        HashMap nodeAttributes = node.getAttributes();
        String pageNumber = (String) nodeAttributes.get(XfdfKey.keyFor("page"));
        if (pageNumber != null) {
            int[] page = new int[1];
            if (Utils.intTryParse(pageNumber, page)) {
                // The page number is kept under /Page; text that is not a valid integer is
                // ignored.
                cosAnnotation.put(PDFCosNames.Page, new PDFCosNumber(page[0]));
            }
        }

        String date = (String) nodeAttributes.get(XfdfKey.keyFor("date"));
        if (date != null) {
            setModifiedDate(CodePointUtils.parseDate(date));
        }

        String flags = (String) nodeAttributes.get(XfdfKey.keyFor("flags"));
        // When a flags attribute is present, every one of the ten flags is set from it, so flags
        // not listed are cleared.
        if (flags != null) {
            // match whole comma separated flags, so that e.g. "lockedcontents" does not also set "locked"
            Set<String> flagSet = new HashSet<>();
            for (String flag : flags.split(","))
                flagSet.add(flag.trim());
            setInvisible(flagSet.contains("invisible"));
            setHidden(flagSet.contains("hidden"));
            setPrintable(flagSet.contains("print"));
            setZoomable(!flagSet.contains("nozoom"));
            setCanRotate(!flagSet.contains("norotate"));
            setViewable(!flagSet.contains("noview"));
            setReadOnly(flagSet.contains("readonly"));
            setLocked(flagSet.contains("locked"));
            setLockedContents(flagSet.contains("lockedcontents"));
            setToggleNoView(flagSet.contains("togglenoview"));
        }

        String name = (String) nodeAttributes.get(XfdfKey.keyFor("name"));
        if (name != null) {
            setID(name);
        }

        String rect = (String) nodeAttributes.get(XfdfKey.keyFor("rect"));
        if (rect != null) {
            String[] rectCoord = Utils.stringSplit(rect, "\\,", true);
            // Fewer than four coordinates leave the rectangle unchanged; a value that cannot be
            // parsed becomes 0.
            if (rectCoord.length > 3) {
                PDFStandardRectangle rectangle = getPDFRectangle();
                rectangle.setLLX(Utils.doubleParseWithDefault(rectCoord[0], 0));
                rectangle.setLLY(Utils.doubleParseWithDefault(rectCoord[1], 0));
                rectangle.setURX(Utils.doubleParseWithDefault(rectCoord[2], 0));
                rectangle.setURY(Utils.doubleParseWithDefault(rectCoord[3], 0));
                // The display rectangle is cleared so that setPage does not overwrite the imported
                // rectangle with the old one.
                displayRectangle = null;
            }
        }

        String creationDate = (String) nodeAttributes.get(XfdfKey.keyFor("creationdate"));
        if (creationDate != null) {
            setCreationDate(CodePointUtils.parseDate(creationDate));
        }

        XmlNode contentsNode = node.getChild("contents");
        if (contentsNode != null) {
            setContents(contentsNode.getText());
        }

        XmlNode popupNode = node.getChild("popup");
        if (popupNode != null) {
            // The popup is attached before its import so the link to this annotation already
            // exists while the popup reads its data.
            setPopup(new PDFPopupAnnotation());
            popup.importFromXFDF(popupNode, XfdfKey);
        }
    }

    /**
     * Creates an annotation from XFDF tag name.
     *
     * @param node    Xml node to import from
     * @param XfdfKey XML keys
     * @return {@code null} if the Tag is not recognized
     */
    public static PDFAnnotation createFromXFDF(XmlNode node, XfdfAnnotationContext XfdfKey) {
        PDFAnnotation result = null;

        // A tag that is not listed returns null. The cloudy style attribute picks the cloud
        // variants of square and polygon.
        switch (node.getTag().getName()) {
            case "text":
                result = new PDFTextAnnotation();
                break;
            case "freetext":
                result = new PDFFreeTextAnnotation();
                break;
            case "line":
                result = new PDFLineAnnotation();
                break;
            case "square":
                if ("cloudy".equals(node.getAttributes().get(XfdfKey.keyFor("style")))) {
                    result = new PDFCloudSquareAnnotation();
                } else {
                    result = new PDFSquareAnnotation();
                }
                break;
            case "circle":
                result = new PDFCircleAnnotation();
                break;
            case "polygon":
                if ("cloudy".equals(node.getAttributes().get(XfdfKey.keyFor("style")))) {
                    result = new PDFCloudPolygonAnnotation();
                } else {
                    result = new PDFPolygonAnnotation();
                }
                break;
            case "polyline":
                result = new PDFPolylineAnnotation();
                break;
            case "highlight":
                result = new PDFTextMarkupAnnotation();
                ((PDFTextMarkupAnnotation) result).setTextMarkupType(PDFTextMarkupAnnotationType.HIGHLIGHT);
                break;
            case "underline":
                result = new PDFTextMarkupAnnotation();
                ((PDFTextMarkupAnnotation) result).setTextMarkupType(PDFTextMarkupAnnotationType.UNDERLINE);
                break;
            case "squiggly":
                result = new PDFTextMarkupAnnotation();
                ((PDFTextMarkupAnnotation) result).setTextMarkupType(PDFTextMarkupAnnotationType.SQUIGGLY);
                break;
            case "strikeout":
                result = new PDFTextMarkupAnnotation();
                ((PDFTextMarkupAnnotation) result).setTextMarkupType(PDFTextMarkupAnnotationType.STRIKEOUT);
                break;
            case "stamp":
                result = new PDFRubberStampAnnotation();
                break;
            case "ink":
                result = new PDFInkAnnotation();
                break;
            case "popup":
                result = new PDFPopupAnnotation();
                break;
            case "fileattachment":
                result = new PDFFileAttachmentAnnotation();
                break;
            case "sound":
                result = new PDFSoundAnnotation();
                break;
            case "link":
                result = new PDFLinkAnnotation();
                break;
            case "redact":
                result = new PDFRedactionAnnotation();
                break;
            default:
                break;
        }

        if (result != null) {
            // beginInit and endInit wrap the import so the appearance is built once, after all
            // attributes have been applied.
            result.beginInit();
            result.importFromXFDF(node, XfdfKey);
            result.endInit();
        }

        return result;
    }
}
