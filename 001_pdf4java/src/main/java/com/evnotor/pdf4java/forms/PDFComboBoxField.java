/*
 * Builds and manages the dictionary of a choice form field flagged as a combo box, either with
 * fresh defaults and one widget or by wrapping a dictionary read from a document. The editable and
 * spell-check accessors read and rewrite bits of the field flags through getFlags and setFlags.
 * FDF import applies the options first, then the base-class update, then the flag bits.
 */
package com.evnotor.pdf4java.forms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.internal.contentstream.FormFieldUtils;

public class PDFComboBoxField extends PDFListField {
   /**
    * Creates a new field with a placeholder 0,0,1,1 rectangle, an empty option list and a 1-point
    * solid border, then gives the first widget 10-point Helvetica in black.
    */
   public PDFComboBoxField(String name) {
      super(name);
      this.initializeName(name);
      this.fieldType = PDFFieldType.COMBOBOX;
      this.fieldDictionary.put(PDFCosNames.FT, PDFCosNames.Ch);
      // 0x20000 is the Combo flag of a choice field
      this.fieldDictionary.put(PDFCosNames.Ff, new PDFCosNumber(131072.0));
      this.fieldDictionary.put(PDFCosNames.Type, PDFCosNames.Annot);
      this.fieldDictionary.put(PDFCosNames.Subtype, PDFCosNames.Widget);
      this.fieldDictionary.put(PDFCosNames.Rect, new PDFCosArray(new double[]{0.0, 0.0, 1.0, 1.0}));
      this.fieldDictionary.put(PDFCosNames.F, new PDFCosNumber(4.0));
      this.fieldDictionary.put(PDFCosNames.T, new PDFCosString(name));
      this.fieldDictionary.put(PDFCosNames.Opt, new PDFCosArray());
      PDFCosDictionary borderStyle = new PDFCosDictionary();
      borderStyle.put(PDFCosNames.S, PDFCosNames.S);
      borderStyle.put(PDFCosNames.W, new PDFCosNumber(1.0));
      this.fieldDictionary.put(PDFCosNames.BS, borderStyle);
      // The top parent is resolved before the widgets are built, and get(0) below relies on
      // initializeWidgets(true) having produced a widget.
      this.setCosTopParent(FormFieldUtils.findTopParent(this.getCosField()));
      this.initializeWidgets(true);
      this.getWidgets().get(0).setFont(new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10.0));
      this.getWidgets().get(0).setTextColor(new PDFRgbColor(0, 0, 0));
   }

   /**
    * Wraps an existing dictionary; only a top-level field gets its full name set to the given name
    * and its top parent resolved.
    */
   public PDFComboBoxField(String name, PDFCosDictionary dictionary, boolean isTopLevel, boolean initWidgets) {
      super(name);
      this.fieldType = PDFFieldType.COMBOBOX;
      // A missing Opt array is added to the caller's dictionary before loading, so loadItems
      // always finds an array to read.
      PDFCosArray options = dictionary.getAsCosArray(PDFCosNames.Opt, null);
      if (options == null) {
         options = new PDFCosArray();
         dictionary.put(PDFCosNames.Opt, options);
      }

      this.loadDictionary(dictionary);
      if (isTopLevel) {
         this.fullName = name;
         this.setCosTopParent(FormFieldUtils.findTopParent(this.getCosField()));
      }

      this.initializeWidgets(initWidgets);
      this.loadItems();
   }

   public boolean isEditable() {
      return (this.getFlags() & 262144) == 262144;
   }

   /**
    * Sets or clears the bit isEditable tests (-262145 is that bit inverted) and mirrors the result
    * into the editable field.
    */
   public void setIsEditable(boolean editable) {
      int flags = this.getFlags();
      if (editable) {
         flags |= 262144;
      } else {
         flags &= -262145;
      }

      this.setFlags(flags);
      this.editable = this.isEditable();
   }

   /**
    * The flag bit is inverted: when set, spell checking is off, so a cleared bit reports true.
    */
   public boolean getEnableSpellCheck() {
      return (this.getFlags() & 4194304) != 4194304;
   }

   public void setEnableSpellCheck(boolean enable) {
      int flags = this.getFlags();
      if (enable) {
         flags &= -4194305;
      } else {
         flags |= 4194304;
      }

      this.setFlags(flags);
   }

   /**
    * Options are applied before the base update so that it works on the new item list.
    */
   @Override
   public void updateFromFDFField(FdfField fdfField) {
      this.applyFDFOptions(fdfField.getOptions());
      super.updateFromFDFField(fdfField);
      // Long.MAX_VALUE marks an absent value; when full flags are given, each of the four bits is
      // copied exactly, e.g. flags 262144 make the field editable and turn off sorting and
      // commit-on-change while enabling spell check.
      if (fdfField.getFlags() != Long.MAX_VALUE) {
         this.setIsEditable((fdfField.getFlags() & 262144L) == 262144L);
         this.setIsSorter((fdfField.getFlags() & 524288L) == 524288L);
         this.setEnableSpellCheck((fdfField.getFlags() & 4194304L) != 4194304L);
         this.setIsCommittedOnSelectionChange((fdfField.getFlags() & 67108864L) == 67108864L);
      } else {
         // Otherwise SetFlags can only turn bits on and ClearFlags only off; clearing runs second,
         // so a bit present in both ends cleared.
         if (fdfField.getSetFlags() != Long.MAX_VALUE) {
            if ((fdfField.getSetFlags() & 262144L) == 262144L) this.setIsEditable(true);
            if ((fdfField.getSetFlags() & 524288L) == 524288L) this.setIsSorter(true);
            // Setting the spell-check bit disables spell checking, hence false here and true in
            // the clear branch.
            if ((fdfField.getSetFlags() & 4194304L) == 4194304L) this.setEnableSpellCheck(false);
            if ((fdfField.getSetFlags() & 67108864L) == 67108864L) this.setIsCommittedOnSelectionChange(true);
         }

         if (fdfField.getClearFlags() != Long.MAX_VALUE) {
            if ((fdfField.getClearFlags() & 262144L) == 262144L) this.setIsEditable(false);
            if ((fdfField.getClearFlags() & 524288L) == 524288L) this.setIsSorter(false);
            if ((fdfField.getClearFlags() & 4194304L) == 4194304L) this.setEnableSpellCheck(true);
            if ((fdfField.getClearFlags() & 67108864L) == 67108864L) this.setIsCommittedOnSelectionChange(false);
         }
      }

   }
}
