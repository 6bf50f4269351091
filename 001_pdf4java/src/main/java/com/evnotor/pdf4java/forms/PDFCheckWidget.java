package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.annotations.PDFAnnotationAppearance;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.graphics.PDFStandardRectangle;
import com.evnotor.pdf4java.graphics.colors.PDFColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.Iterator;
import java.util.Map;

/**
 * Represents a check box field widget annotation in a PDF document.
 */
public class PDFCheckWidget extends PDFFieldWidget {

	/**
	 * The unique value for this checkbox field widget.
	 */
	protected String exportValue = "Yes";
    	
	/**
	 * Holds the Opt array from this annotation, or from its Parent when the annotation has none;
	 * it stays null when neither has one, and then checkedIndex stays -1.
	 */
	private PDFCosArray options;

	/**
	 * -1 means the checked state is named after the export value itself. Otherwise this is the
	 * position in options of the export value, and that index is also the checked state name. For
	 * example, key "/1" with Opt ["A","B"] gives exportValue "B" and checkedIndex 1.
	 */
	private int checkedIndex = -1;

	// Appearance caches. They are initialized in initAppearance and updated by the appearance setters.

	/**
	 * Cache for the unchecked state of the widget's AP/N entry.
	 */
	private PDFAnnotationAppearance uncheckedNormalAppearance;

	/**
	 * Cache for the checked state of the widget's AP/R entry.
	 */
	private PDFAnnotationAppearance checkedRolloverAppearance;
	private PDFAnnotationAppearance uncheckedRolloverAppearance;

	/**
	 * Cache for the clicked/down state of the widget's AP/D entry.
	 */
	private PDFAnnotationAppearance checkedDownAppearance;
	private PDFAnnotationAppearance uncheckedDownAppearance;

	public PDFCheckWidget() {
		// The base constructor drew the appearance before the fields above were set, under the
		// stale state name "/0"; it is drawn again under the export value.
		cosAnnotation.remove(PDFCosNames.AP);
		createAnnotationAppearance(true);
	}

	/**
	 * Creates a PDF check box field widget from an existing PDF annotation.
	 * 
	 * @param cosAnnotation    The PDF annotation which contains the check box field widget data.
	 * @param isCreated        Specifies if the field widget has been created or loaded from a pdf file.
	 */
	public PDFCheckWidget(PDFCosDictionary cosAnnotation, boolean isCreated) {
		super(cosAnnotation, isCreated);

		PDFCosDictionary cosAPDict = this.cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);

		if (null != cosAPDict) {
			PDFCosDictionary cosNormalDict = cosAPDict.getAsCosDictionary(PDFCosNames.N, null);

			if (null != cosNormalDict) {
				// Search to see if there is any key other than Off, and if so, set
				// the exportValue to the key
				for (String key : cosNormalDict.getKeys()) {
					// Keys keep their leading slash, which is why "/Off" is compared and
					// substring(1) strips it. Only the first key other than Off is used because of
					// the break below.
					if (!key.equals("/Off")) {
						this.exportValue = key.substring(1);

						// The exportValue may be a number that corresponds
						// to an index in the Opt array

						this.options = this.cosAnnotation.getAsCosArray(PDFCosNames.Opt, null);

						// Opt is looked up on the parent field when the widget dictionary has
						// none.
						if (this.options == null) {
							PDFCosDictionary cosField = this.cosAnnotation.getAsCosDictionary(PDFCosNames.Parent, null);
							if (cosField != null) {
								this.options = cosField.getAsCosArray(PDFCosNames.Opt, null);
							}
						}
						if (this.options != null) {
							int[] intValue = { -1 };
							// The index is used only if the name parses as an integer below the
							// array length; otherwise the raw key text stays the export value.
							if (Utils.intTryParse(this.exportValue, intValue) && intValue[0] < this.options.length()) {
								this.exportValue = this.options.getAsString(intValue[0]);
								this.checkedIndex = intValue[0];
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Get the name to be used for when the checkbox field is in a checked state.
	 * <p>
	 * If the export value was taken from the /Opt array, the name is the index in that array;
	 * otherwise it is the export value.
	 * 
	 * @return  The name of the checked appearance state.
	 */
	public String getCheckedAppearanceName() {

		String checkedName = "";
		if (-1 == this.checkedIndex)
			checkedName = "/" + this.getExportValue();
		else
			checkedName = "/" + this.checkedIndex;

		return checkedName;
	}

	/**
	 * Get the name of the current appearance state for the checkbox field widget - either "/Off" or the unique value
	 * for the checkbox field widget.  (see <code>getExportValue()</code>).
	 * 
	 * @return  the name of the current appearance state for the checkbox field widget.
	 */
	public String getAppearanceState() {
		return cosAnnotation.getAsString(PDFCosNames.AS, "/Off");
	}
	
	/**
	 * This method is responsible for setting the checked or unchecked state of checkbox annotation's appearance.
	 * 
	 * @param appearanceState	The new state for the checkbox field. Should be "/Off" or the appearance state of the checked state 
	 * 			(see <code>getCheckedAppearanceName()</code>).
	 */
	public void setAppearanceState(String appearanceState) {

		cosAnnotation.put(PDFCosNames.AS, new PDFCosName(appearanceState));

		// V is rewritten only when it is already present and not empty; an absent V is not created
		// here.
		if (!cosAnnotation.getAsString(PDFCosNames.V, "").isEmpty())
			cosAnnotation.put(PDFCosNames.V, new PDFCosName(appearanceState));
	}

	/**
	 * Get the check style for the check box.
	 * 
	 * @return 		The check box style, as defined by the <code>CheckStyle</code> property.
	 */
	public PDFCheckStyle getCheckStyle() {
		// Any CA value not listed below, or a missing MK dictionary, yields UNKNOWN. CROSS is read
		// from three codes but written back only as "8".
		PDFCheckStyle retVal = PDFCheckStyle.UNKNOWN;
		PDFCosDictionary cosMK = cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
		if (null != cosMK) {
			String caValue = cosMK.getAsString(PDFCosNames.CA, "");
			if (caValue.equals("4"))
				retVal = PDFCheckStyle.CHECK;
			else if (caValue.equals("l"))
				retVal = PDFCheckStyle.CIRCLE;
			else if (caValue.equals("8") || caValue.equals("6") || caValue.equals("7"))
				retVal = PDFCheckStyle.CROSS;
			else if (caValue.equals("u"))
				retVal = PDFCheckStyle.DIAMOND;
			else if (caValue.equals("n"))
				retVal = PDFCheckStyle.SQUARE;
			else if (caValue.equals("H"))
				retVal = PDFCheckStyle.STAR;
		}

		return retVal;
	}

	/**
	 * Set the check style for the check box field widget (checkmark, circle, cross, diamond, square, or star).
	 * @param style The style of checkbox.
	 * <p>
	 * If a value of PDFCheckStyle.UNKNOWN is passed in, which represents an unknown or unsupported check style, then
	 * the Check Style entry will be removed from the MK dictionary and the style of the check for this check
	 * box will be determined by the NormalAppearance ("/N") entry in the AP dictionary for the check box.
	 */
	public void setCheckStyle(PDFCheckStyle style) {
		if (style != PDFCheckStyle.UNKNOWN) {
			PDFCosDictionary cosMK = cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
			if (null == cosMK) {
				cosMK = new PDFCosDictionary();
				cosAnnotation.put(PDFCosNames.MK, cosMK);
			}

			// Any style not matched below keeps "4", the same code as CHECK.
			String caValue = "4";
			if (style == PDFCheckStyle.CHECK)
				caValue = "4";
			else if (style == PDFCheckStyle.CIRCLE)
				caValue = "l";
			else if (style == PDFCheckStyle.CROSS)
				caValue = "8";
			else if (style == PDFCheckStyle.DIAMOND)
				caValue = "u";
			else if (style == PDFCheckStyle.SQUARE)
				caValue = "n";
			else if (style == PDFCheckStyle.STAR)
				caValue = "H";

			cosMK.put(PDFCosNames.CA, new PDFCosString(caValue));
		} else {
			PDFCosDictionary cosMK = cosAnnotation.getAsCosDictionary(PDFCosNames.MK, null);
			if (null != cosMK) {
				cosMK.put(PDFCosNames.CA, null);
				// MK is dropped entirely once removing CA leaves it with no entries.
				if (cosMK.size() == 0)
					cosAnnotation.put(PDFCosNames.MK, null);
			}
		}

		// The appearance is rebuilt so the new glyph is drawn. This does nothing when the widget
		// rectangle is empty.
		createAnnotationAppearance(true);
	}

	/**
	 * Gets the value that represents a checked state for this checkbox field widget.  This is the unique
	 * value for the checkbox field widget and corresponds to the appearance state for this widget other
	 * than "/Off".
	 * <p>
	 * The value defaults to "Yes". When the appearance state is a number that indexes the Opt array,
	 * the value is the corresponding element of that array.
	 * 
	 * @return  A string value that represents a checked state for this checkbox field widget.
	 */
	public String getExportValue() {
		return this.exportValue;
	}

	/**
	 * Sets the exportValue/unique value for this checkbox field widget
	 * 
	 * @param value     The new exportValue/unique value for this checkbox field widget
	 */
	public void setExportValue(String value) throws IllegalArgumentException {

		if (null == value || value.isEmpty())
			throw new IllegalArgumentException("exportValue cannot be null or an empty string for a check widget.");
		
		// With an index-based name, the appearance keys are the index and do not change, so only
		// the Opt entry is replaced.
		if (-1 == this.checkedIndex) {

			// Save the old checked name
			String oldName = "/" + this.exportValue;
			this.exportValue = value;

			PDFCosDictionary cosAPDict = this.cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);

			if (null != cosAPDict) {
				PDFCosName oldNameKey = new PDFCosName(oldName);
				PDFCosName newNameKey = new PDFCosName("/" + this.exportValue);

				PDFCosDictionary cosNormalDict = cosAPDict.getAsCosDictionary(PDFCosNames.N, null);

				if (null != cosNormalDict) {
					// Each appearance dictionary has its stream moved from the old name key to the
					// new one, so the drawing survives the rename.
					PDFCosObject obj = cosNormalDict.get(oldNameKey);
					cosNormalDict.remove(oldNameKey);
					cosNormalDict.put(newNameKey, obj);
				}

				PDFCosDictionary cosDownDict = cosAPDict.getAsCosDictionary(PDFCosNames.D, null);

				if (null != cosDownDict) {
					PDFCosObject obj = cosDownDict.get(oldNameKey);
					cosDownDict.remove(oldNameKey);
					cosDownDict.put(newNameKey, obj);
				}

				PDFCosDictionary cosRolloverDict = cosAPDict.getAsCosDictionary(PDFCosNames.R, null);

				if (null != cosRolloverDict) {
					PDFCosObject obj = cosRolloverDict.get(oldNameKey);
					cosRolloverDict.remove(oldNameKey);
					cosRolloverDict.put(newNameKey, obj);
				}
			}
		} else {
			this.exportValue = value;
			this.options.set(this.checkedIndex, new PDFCosString(value));
		}
	}

	/**
	 * Gets a boolean value that indicates whether or not this widget is checked.
	 * @return	A boolean value that indicates whether or not this widget is checked.
	 */
	public boolean isChecked() {
		if (-1 == this.checkedIndex)
			return (this.getAppearanceState().equals("/" + this.getExportValue()));
		return (this.getAppearanceState().equals("/" + this.checkedIndex));
	}

	/**
	 * Sets whether or not this widget is checked.
	 * 
	 * @param value		True if this widget is checked; false otherwise.
	 */
	public void setIsChecked(boolean value) {
		PDFCosDictionary cosField = this.field.getCosField();
		// The value is kept on the named field. When this dictionary has no T, its Parent is used
		// instead.
		if (cosField.getAsString(PDFCosNames.T, "").isEmpty())
			cosField = cosField.getAsCosDictionary(PDFCosNames.Parent, null);
		if (value) {
			// first, turn off the check box field itself
			cosField.put(PDFCosNames.V, PDFCosNames.Off);
			for (int i = 0; i < this.field.getWidgets().size(); ++i) {
				PDFCheckWidget widget = (PDFCheckWidget) this.field.getWidgets().get(i);

				// Every widget that shares this export value is checked together, and all the
				// others are switched off.
				if (widget.getExportValue().equals(this.getExportValue())) {
					widget.setAppearanceState(widget.getCheckedAppearanceName());
					// V takes the state name, so for an index-based widget it becomes "/1" rather
					// than the export value.
					cosField.put(PDFCosNames.V, new PDFCosName(widget.getAppearanceState()));
				} else {
					widget.setAppearanceState("/Off");
				}
			}
		} else {
			for (int i = 0; i < this.field.getWidgets().size(); ++i) {
				PDFCheckWidget widget = (PDFCheckWidget) this.field.getWidgets().get(i);

				if (widget.getExportValue().equals(this.getExportValue())) {
					// V is cleared only when it names this state, so a value that points at
					// another widget's state is kept.
					if (cosField.getAsString(PDFCosNames.V, "").equals(widget.getAppearanceState()))
						cosField.put(PDFCosNames.V, PDFCosNames.Off);
					widget.setAppearanceState("/Off");
				}
			}
		}
	}

	/**
	 * Gets the annotation appearance that is displayed for this widget when checked.
	 * @return the appearance of the widget when it is checked.
	 * 		   That the returned appearance is modifiable.
	 */
	public PDFAnnotationAppearance getCheckedStateNormalAppearance() {
		return this.normalAppearance;
	}

	/**
	 * Change the annotation appearance
	 * @param value The new appearance object
	 */
	public void setCheckedStateNormalAppearance(PDFAnnotationAppearance value) {

		// This compares identity, so passing the same object again does not touch the dictionary.
		// Passing null removes this state's entry.
		if (this.normalAppearance != value) {
			this.normalAppearance = value;
			// The entry is stored under the current checked name. setExportValue later renames
			// these keys when that name changes.
			setStateAppearance(PDFCosNames.N, getCheckedAppearanceName(), this.normalAppearance);
		}
	}

	/**
	 * Gets the annotation appearance that is displayed for this widget when unchecked.
	 * @return the appearance of the widget when it is unchecked.
	 * 		   That the returned appearance is modifiable.
	 */
	public PDFAnnotationAppearance getUncheckedStateNormalAppearance() {
		return this.uncheckedNormalAppearance;
	}

	/**
	 * Change the annotation appearance
	 * @param value The new appearance object
	 */
	public void setUncheckedStateNormalAppearance(PDFAnnotationAppearance value) {

		if (this.uncheckedNormalAppearance != value) {
			this.uncheckedNormalAppearance = value;
			setStateAppearance(PDFCosNames.N, "/Off", this.uncheckedNormalAppearance);
		}
	}

	/**
	 * Gets the annotation appearance that is displayed for this widget when checked and the cursor hovers over it.
	 * @return the appearance of the widget when it is checked and the cursor
	 * 				hovers over it. That the returned appearance is modifiable.
	 */
	public PDFAnnotationAppearance getCheckedStateRolloverAppearance() {
		return this.checkedRolloverAppearance;
	}

	/**
	 * Change the annotation appearance
	 * @param value The new appearance object
	 */
	public void setCheckedStateRolloverAppearance(PDFAnnotationAppearance value) {
		if (this.checkedRolloverAppearance != value) {
			this.checkedRolloverAppearance = value;
			setStateAppearance(PDFCosNames.R, getCheckedAppearanceName(), this.checkedRolloverAppearance);
		}
	}

	/**
	 * Gets the annotation appearance that is displayed for this widget when unchecked and the cursor hovers over it.
	 * @return the appearance of the widget when it is unchecked and the cursor
	 * 				 hovers over it. That the returned appearance is modifiable.
	 */
	public PDFAnnotationAppearance getUncheckedStateRolloverAppearance() {
		return this.uncheckedRolloverAppearance;
	}

	/**
	 * Change the annotation appearance
	 * @param value The new appearance object
	 */
	public void setUncheckedStateRolloverAppearance(PDFAnnotationAppearance value) {
		if (this.uncheckedRolloverAppearance != value) {
			this.uncheckedRolloverAppearance = value;
			setStateAppearance(PDFCosNames.R, "/Off", this.uncheckedRolloverAppearance);
		}
	}

	/**
	 * Gets the annotation appearance that is displayed for this widget when checked and clicked on.
	 * @return the appearance of the widget when it is checked and clicked on.
	 * 				 That the returned appearance is modifiable.
	 */
	public PDFAnnotationAppearance getCheckedStateDownAppearance() {
		return this.checkedDownAppearance;
	}

	/**
	 * Change the annotation appearance
	 * @param value The new appearance object
	 */
	public void setCheckedStateDownAppearance(PDFAnnotationAppearance value) {
		if (this.checkedDownAppearance != value) {
			this.checkedDownAppearance = value;
			setStateAppearance(PDFCosNames.D, getCheckedAppearanceName(), this.checkedDownAppearance);
		}
	}

	/**
	 * Gets the annotation appearance that is displayed for this widget when unchecked and clicked on.
	 * @return the appearance of the widget when it is unchecked and clicked on.
	 * 		  That the returned appearance is modifiable.
	 */
	public PDFAnnotationAppearance getUncheckedStateDownAppearance() {
		return this.uncheckedDownAppearance;
	}

	/**
	 * Change the annotation appearance
	 * @param value The new appearance object
	 */
	public void setUncheckedStateDownAppearance(PDFAnnotationAppearance value) {
		if (this.uncheckedDownAppearance != value) {
			this.uncheckedDownAppearance = value;
			setStateAppearance(PDFCosNames.D, "/Off", this.uncheckedDownAppearance);
		}
	}

	/**
	 * A non-null appearance is stored as AP/<type>/<state>, creating AP and the type dictionary as
	 * needed. Null removes that state and drops the type dictionary once it is empty.
	 */
	private void setStateAppearance(PDFCosName appearanceType, String appearanceState, PDFAnnotationAppearance appearance) {
		PDFCosName appearanceStateName = new PDFCosName(appearanceState);

		if (appearance != null) {
			PDFCosDictionary cosAPDict = this.cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);

			if (null == cosAPDict) {
				cosAPDict = new PDFCosDictionary();
				this.cosAnnotation.put(PDFCosNames.AP, cosAPDict);
			}

			PDFCosDictionary appearanceTypeDict = null;
			PDFCosObject appearanceTypeObj = cosAPDict.get(appearanceType);

			// An existing entry that is not a dictionary is replaced by a new state dictionary.
			if (appearanceTypeObj instanceof PDFCosDictionary)
				appearanceTypeDict = (PDFCosDictionary) appearanceTypeObj;

			if (null == appearanceTypeDict) {
				appearanceTypeDict = new PDFCosDictionary();
				cosAPDict.put(appearanceType, appearanceTypeDict);
			}

			appearanceTypeDict.put(appearanceStateName, appearance.getContentStreamContainer());
		} else {
			PDFCosDictionary cosAPDict = this.cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);

			if (null != cosAPDict) {
				PDFCosDictionary appearanceTypeDict = null;
				PDFCosObject appearanceTypeObj = cosAPDict.get(appearanceType);

				if (appearanceTypeObj instanceof PDFCosDictionary)
					appearanceTypeDict = (PDFCosDictionary) appearanceTypeObj;

				if (null != appearanceTypeDict) {
					appearanceTypeDict.remove(appearanceStateName);

					if (appearanceTypeDict.size() == 0)
						cosAPDict.remove(appearanceType);
				}
			}
		}
	}

	/**
	 * Fills the six caches from AP. Off maps to the unchecked caches and every other key maps to
	 * the checked ones, so with several such keys the last one iterated wins. Entries that are not
	 * streams are ignored.
	 */
	@Override
	public void initAppearance() {

		PDFCosDictionary cosAPDict = this.cosAnnotation.getAsCosDictionary(PDFCosNames.AP, null);

		if (null != cosAPDict) {
			PDFCosDictionary cosNormalDict = cosAPDict.getAsCosDictionary(PDFCosNames.N, null);
			if (null != cosNormalDict) {
				Iterator<Map.Entry<PDFCosName, PDFCosObject>> iter = cosNormalDict.getItems().entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<PDFCosName, PDFCosObject> item = iter.next();

					if (item.getKey().equals(PDFCosNames.Off)) {
						PDFCosStream cosOffContent = null;

						if (item.getValue() instanceof PDFCosStream)
							cosOffContent = (PDFCosStream) item.getValue();

						if (null != cosOffContent) {
							this.uncheckedNormalAppearance = new PDFAnnotationAppearance(cosOffContent);
							// Flags the loaded stream as not modified right after wrapping it.
							this.uncheckedNormalAppearance.getContentStreamContainer().setModified(false);
						}
					} else {
						PDFCosStream cosNotOffContent = null;
						if (item.getValue() instanceof PDFCosStream)
							cosNotOffContent = (PDFCosStream) item.getValue();

						if (null != cosNotOffContent) {
							this.normalAppearance = new PDFAnnotationAppearance(cosNotOffContent);
							this.normalAppearance.getContentStreamContainer().setModified(false);
						}
					}
				}
			}

			PDFCosDictionary cosRolloverDict = cosAPDict.getAsCosDictionary(PDFCosNames.R, null);
			if (null != cosRolloverDict) {
				Iterator<Map.Entry<PDFCosName, PDFCosObject>> iter = cosRolloverDict.getItems().entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<PDFCosName, PDFCosObject> item = iter.next();

					if (item.getKey().equals(PDFCosNames.Off)) {
						PDFCosStream cosOffContent = null;

						if (item.getValue() instanceof PDFCosStream)
							cosOffContent = (PDFCosStream) item.getValue();

						if (null != cosOffContent) {
							this.uncheckedRolloverAppearance = new PDFAnnotationAppearance(cosOffContent);
							this.uncheckedRolloverAppearance.getContentStreamContainer().setModified(false);
						}
					} else {
						PDFCosStream cosNotOffContent = null;

						if (item.getValue() instanceof PDFCosStream)
							cosNotOffContent = (PDFCosStream) item.getValue();

						if (null != cosNotOffContent) {
							this.checkedRolloverAppearance = new PDFAnnotationAppearance(cosNotOffContent);
							this.checkedRolloverAppearance.getContentStreamContainer().setModified(false);
						}
					}
				}
			}

			PDFCosDictionary cosDownDict = cosAPDict.getAsCosDictionary(PDFCosNames.D, null);
			if (null != cosDownDict) {
				Iterator<Map.Entry<PDFCosName, PDFCosObject>> iter = cosDownDict.getItems().entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<PDFCosName, PDFCosObject> item = iter.next();

					if (item.getKey().equals(PDFCosNames.Off)) {
						PDFCosStream cosOffContent = null;

						if (item.getValue() instanceof PDFCosStream)
							cosOffContent = (PDFCosStream) item.getValue();

						if (null != cosOffContent) {
							this.uncheckedDownAppearance = new PDFAnnotationAppearance(cosOffContent);
							this.uncheckedDownAppearance.getContentStreamContainer().setModified(false);
						}
					} else {
						PDFCosStream cosNotOffContent = null;

						if (item.getValue() instanceof PDFCosStream)
							cosNotOffContent = (PDFCosStream) item.getValue();

						if (null != cosNotOffContent) {
							this.checkedDownAppearance = new PDFAnnotationAppearance(cosNotOffContent);
							this.checkedDownAppearance.getContentStreamContainer().setModified(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the normal (N) checked and unchecked states are rebuilt. The rollover and down entries
	 * in AP are left as they are.
	 */
	@Override
	public void createAnnotationAppearance(boolean force) {

		if (this.getPDFRectangle().isEmpty())
			return;

		// For a 20 x 10 rectangle rotated by 90, the appearance is built as 10 x 20.
		PDFStandardRectangle annotRect = this.getPDFRectangle();
		int rotation = this.getRotation();

		double appearanceWidth = annotRect.getWidth();
		double appearanceHeight = annotRect.getHeight();

		// Swap the dimensions for rotations of 90 and 270 degrees
		if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {
			double temp = appearanceWidth;
			appearanceWidth = appearanceHeight;
			appearanceHeight = temp;
		}

		// The setter first registers the new appearance in AP/N under the checked name, and the
		// same object is then filled. Because it is a new object, the identity check in the setter
		// always passes.
		this.setCheckedStateNormalAppearance(new PDFAnnotationAppearance(appearanceWidth, appearanceHeight));
		this.getCheckedStateNormalAppearance().getCanvas().clearGraphics();

		// The same array is put into both the checked and the unchecked streams.
		PDFCosArray matrix = this.getRotationMatrix();

		this.normalAppearance.getContentStreamContainer().put(PDFCosNames.Matrix, matrix);
		this.drawStateAppearance(this.normalAppearance, "/N", true);

		this.setUncheckedStateNormalAppearance(new PDFAnnotationAppearance(appearanceWidth, appearanceHeight));
		this.getUncheckedStateNormalAppearance().getCanvas().clearGraphics();

		this.uncheckedNormalAppearance.getContentStreamContainer().put(PDFCosNames.Matrix, matrix);
		this.drawStateAppearance(this.uncheckedNormalAppearance, "/N", false);
	}

	/**
	 * Draws the background, then the border, then the glyph only for the checked state, and
	 * finally closes the canvas. Nothing can be drawn after compressAndClose.
	 */
	private void drawStateAppearance(PDFAnnotationAppearance annotAppearance, String state, boolean isChecked) {

		// Paint the background color
		this.paintBackground(annotAppearance);

		// Draw the border
		boolean isClicked = state.equals("/D");

		double[] borders = this.drawBorder(annotAppearance, isClicked);

		if (isChecked)
			drawCheckGlyph(annotAppearance, borders);

		annotAppearance.getCanvas().compressAndClose();
	}

	private void drawCheckGlyph(PDFAnnotationAppearance annotAppearance, double[] borders) {
		// The glyph area is inset by the border widths plus 2 on each side. For a 20 x 20
		// appearance with all borders 1, the arguments are 3, 3, 17, 17.
		PDFStandardRectangle glyphRect = new PDFStandardRectangle(borders[0] + 2, borders[1] + 2,
				annotAppearance.getWidth() - borders[2] - 2, annotAppearance.getHeight() - borders[3] - 2);

		PDFColor textColor = this.getTextColor();

		// Without a text color no glyph is drawn, so the checked state then looks like the
		// unchecked one.
		if (textColor != null) {
			int colrComp = textColor.getColorComponents(values, 0);

			ContentStreamOperators.setFillColorSpace(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), textColor.getColorSpace().toString());
			ContentStreamOperators.setFillColor(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), textColor.getColorSpace(), values, 0, colrComp);
			ContentStreamOperators.setStrokeColorSpace(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), textColor.getColorSpace()
                    .toString());
			ContentStreamOperators.setStrokeColor(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), textColor.getColorSpace(), values, 0, colrComp);

			// UNKNOWN falls to default and draws nothing over the border.
			switch (this.getCheckStyle()) {
				case CHECK:
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1.000000, 0.000000, 0.000000, 1.000000,
							 glyphRect.getLLX(), glyphRect.getURY());

					// The divisors scale the fixed path written below to the glyph rectangle. For
					// a 14 x 14 area, m00 is about 1.18 and m11 is about 1.23.
					double m00 = glyphRect.getWidth() / 11.83;
					double m11 = glyphRect.getHeight() / 11.426;
					// Scale the drawing to fill the square
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), m00, 0.000000, 0.000000, m11, 0, 0);

					// Move it a bit for a better visual.
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1.000000, 0.000000, 0.000000, 1.000000,
							 -1.3007813, 1.4000387);
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1.000000, 0.000000, 0.000000, -1.000000, 0, 0);

					PdfStreamWriter.writeAscii(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
											   "12.867188 1.4000387 m 13.130859 1.85707 l 11.414063 3.0699606 9.8232422 4.6051168 8.3583984 6.4625387 c 6.8935547 8.3199606 5.8359375 10.139297 5.1855469 11.920547 c 4.7988281 12.175429 l 4.4648438 12.392226 4.1777344 12.609023 3.9375 12.82582 c 3.8964844 12.614882 3.7822266 12.275039 3.5947266 11.806289 c 3.3925781 11.305312 l 2.953125 10.221328 2.5825195 9.4640036 2.2807617 9.0333395 c 1.9790039 8.6026754 1.6523438 8.3697653 1.3007813 8.334609 c 1.7753906 7.9010153 2.1884766 7.6842184 2.5400391 7.6842184 c 3.0263672 7.6842184 3.5595703 8.3375387 4.1396484 9.6441793 c 4.4560547 10.347304 l 5.4931641 8.4898825 6.7456055 6.778945 8.2133789 5.2144918 c 9.6811523 3.6500387 11.232422 2.3785543 12.867188 1.4000387 c f ");
					break;
				case CIRCLE:
					ContentStreamOperators.ellipse(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX(), glyphRect.getLLY(),
							 glyphRect.getWidth(), glyphRect.getHeight(), 0);
					ContentStreamOperators.fillPath(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream());
					break;
				case CROSS:
					ContentStreamOperators.setLineWidth(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1);
					ContentStreamOperators.moveAndLineTo(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX(), glyphRect.getLLY(),
							 glyphRect.getURX(), glyphRect.getURY());
					ContentStreamOperators.moveAndLineTo(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX(), glyphRect.getURY(),
							 glyphRect.getURX(), glyphRect.getLLY());
					ContentStreamOperators.strokePath(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream());
					break;
				case DIAMOND:
					ContentStreamOperators.moveTo(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX(),
							 glyphRect.getLLY() + glyphRect.getHeight() / 2);
					ContentStreamOperators.lineTo(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX() + glyphRect.getWidth() / 2,
							 glyphRect.getURY());
					ContentStreamOperators.lineTo(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getURX(),
							 glyphRect.getLLY() + glyphRect.getHeight() / 2);
					ContentStreamOperators.lineTo(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX() + glyphRect.getWidth() / 2,
							 glyphRect.getLLY());
					ContentStreamOperators.fillPath(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream());
					break;
				case SQUARE:
					ContentStreamOperators.rotatedRectangle(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), glyphRect.getLLX(), glyphRect.getLLY(),
							 glyphRect.getWidth(), glyphRect.getHeight(), 0);
					ContentStreamOperators.fillPath(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream());
					break;
				case STAR:
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1.000000, 0.000000, 0.000000, 1.000000,
							 glyphRect.getLLX(), glyphRect.getURY());

					// Same scaling as the check glyph, with the divisors for the star path below.
					double mm00 = glyphRect.getWidth() / 11.9;
					double mm11 = glyphRect.getHeight() / 11.324;
					// Scale the drawing to fill the square
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), mm00, 0.000000, 0.000000, mm11, 0, 0);
					// Move it a bit for a better visual.
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1.000000, 0.000000, 0.000000, 1.000000,
							 -1.7688802, 3.052578);
					ContentStreamOperators.concatenateMatrix(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(), 1.000000, 0.000000, 0.000000, -1.000000, 0, 0);

					PdfStreamWriter.writeAscii(annotAppearance.getCanvas().getCanvasCosStream().getInternalStream(),
							"7.71875 3.052578 m 9.1236982 7.3774481 l 13.66862 7.3774481 l 9.9954424 10.051928 l 11.400391 14.376797 l 7.71875 11.702318 l 4.0371094 14.376797 l 5.4420571 10.051928 l 1.7688802 7.3774481 l 6.3138022 7.3774481 l f");
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Gets the updated default appearance. When no font is given, the ZapfDingbats font is selected.
	 * 
	 * @param font The font to be used.
	 * @param fontResourceName The name of the font in the font resources.
	 * @param fontColor The color of the font used when drawing the value.
	 * @return An updated default appearance.
	 */
	@Override
	public String getUpdatedDefaultAppearance(PDFFont font, String fontResourceName, PDFColor fontColor) {
		// When no font is given, a ZapfDingbats selection at size 0 is prepended to the default
		// appearance; size 0 means auto-size in PDF.
		String retVal = super.getUpdatedDefaultAppearance(font, fontResourceName, fontColor);
		if (null == font) {
			retVal = "/ZapfDingbats 0 Tf " + retVal;
		}

		return retVal;
	}
}
