/*
 * Builds a one-page form with one field of each kind, saves it, reloads it with PDFFixedDocument,
 * and checks the field list, filled values, data round trips in every PDFFormDataFormat,
 * flattening and the combo-box value rules. values turns a whole form into one "name type value"
 * line per field, so a single assertion compares the complete state. ink counts dark pixels in a
 * rectangle rendered by pdftoppm to tell whether a value was drawn there. newForm and fill are
 * package-private so that other tests can reuse them.
 */
package com.evnotor.pdf4java.forms;

import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.core.cos.PDFCosStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/// The form jobs, tried as a user would and checked with qpdf and poppler.
public class FormJobsTest
{
    /**
     * Export values of the three radio widgets; fill checks index 1, so the field reads "Medium".
     */
    private static final String[] SIZES = { "Small", "Medium", "Large" };

    /// A page with a text box, a check box, a radio group of three, a combo box, a list box and a
    /// push button, saved.
    static File newForm() throws Exception
    {
        // Adding three radio fields with the same name "size" gives one field with three widgets,
        // so the page ends up with six fields and eight widgets.
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFTextBoxField name = new PDFTextBoxField("name");
        name.getWidget(0).setDisplayRectangle(50, 50, 200, 20);
        page.addField(name);
        PDFCheckBoxField agree = new PDFCheckBoxField("agree");
        agree.getWidget(0).setDisplayRectangle(50, 80, 20, 20);
        page.addField(agree);
        for (int i = 0; i < SIZES.length; i++)
        {
            PDFRadioButtonField size = new PDFRadioButtonField("size", SIZES[i]);
            size.getWidget(0).setDisplayRectangle(50 + 30 * i, 110, 20, 20);
            page.addField(size);
        }
        PDFComboBoxField color = new PDFComboBoxField("color");
        color.addItem(new PDFListItem("Red", "R"));
        color.addItem(new PDFListItem("Green", "G"));
        color.getWidget(0).setDisplayRectangle(50, 140, 150, 20);
        page.addField(color);
        PDFListBoxField fruit = new PDFListBoxField("fruit");
        fruit.addItem(new PDFListItem("Apple", "apple"));
        fruit.addItem(new PDFListItem("Pear", "pear"));
        fruit.getWidget(0).setDisplayRectangle(50, 170, 150, 40);
        page.addField(fruit);
        PDFPushButtonField ok = new PDFPushButtonField("ok");
        ok.getWidget(0).setDisplayRectangle(50, 220, 60, 20);
        page.addField(ok);
        File file = temp(".pdf");
        document.save(file.getPath());
        return file;
    }

    /**
     * Combo index 1 stores the export value "G", and the list box is set by export value "pear",
     * not by its display name.
     */
    static void fill(PDFForm form)
    {
        ((PDFTextBoxField)form.getField("name")).setText("John Smith");
        ((PDFCheckBoxField)form.getField("agree")).setChecked(true);
        ((PDFCheckWidget)form.getField("size").getWidget(1)).setIsChecked(true);
        ((PDFComboBoxField)form.getField("color")).setSelectedIndex(1);
        ((PDFListBoxField)form.getField("fruit")).setSelectedValue("pear");
    }

    /**
     * Fields in form order; a field with no value prints "null".
     */
    private static String values(PDFForm form)
    {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < form.getFields().size(); i++)
        {
            PDFField field = form.getFields().get(i);
            values.append(field.getName()).append(' ').append(field.getType()).append(' ').append(field.getValue()).append('\n');
        }
        return values.toString();
    }

    @Test
    public void fieldsOfEachKindAreSavedAndListedOnReload() throws Exception
    {
        File file = newForm();
        // run fails the test if qpdf exits with a nonzero code.
        run("qpdf", "--check", file.getPath());

        PDFFixedDocument document = new PDFFixedDocument(file.getPath());
        // Before filling, the check box and the radio group read "Off" and every other field reads
        // null.
        assertEquals("name TEXTBOX null\nagree CHECK_BOX Off\nsize RADIO_BUTTON Off\ncolor COMBOBOX null\n"
                + "fruit LISTBOX null\nok PUSH_BUTTON null\n", values(document.getForm()));
        assertEquals(3, document.getForm().getField("size").getWidgets().size());
        assertEquals("Large", ((PDFCheckWidget)document.getForm().getField("size").getWidget(2)).getExportValue());
        assertEquals("Green", ((PDFComboBoxField)document.getForm().getField("color")).getItems().get(1).getName());
        // the page lists each field once and holds the eight widgets
        assertEquals(6, document.getPage(0).getFields().size());
        assertEquals(8, document.getPage(0).getAnnotations().size());
    }

    @Test
    public void filledValuesShowInTheWidgets() throws Exception
    {
        File file = newForm();
        PDFFixedDocument document = new PDFFixedDocument(file.getPath());
        fill(document.getForm());
        File filled = temp(".pdf");
        document.save(filled.getPath());

        assertEquals("name TEXTBOX John Smith\nagree CHECK_BOX Yes\nsize RADIO_BUTTON Medium\ncolor COMBOBOX G\n"
                + "fruit LISTBOX pear\nok PUSH_BUTTON null\n", values(new PDFFixedDocument(filled.getPath()).getForm()));
        // each widget that got a value has more ink after the fill (the list box its highlight)
        int[][] widgets = { { 50, 50, 200, 20 }, { 50, 80, 20, 20 }, { 80, 110, 20, 20 }, { 50, 140, 150, 20 }, { 50, 182, 150, 10 } };
        for (int[] w : widgets)
            assertTrue(ink(filled, w) > ink(file, w) + 20);
        // The unselected "Small" radio widget must render with no dark pixels at all.
        assertEquals(0, ink(filled, new int[] { 50, 110, 20, 20 }));
    }

    @Test
    public void dataRoundTripsThroughFdfXfdfAndXml() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(newForm().getPath());
        PDFForm form = document.getForm();
        fill(form);
        String filled = values(form);
        String blank = "name TEXTBOX null\nagree CHECK_BOX Off\nsize RADIO_BUTTON Off\ncolor COMBOBOX null\n"
                + "fruit LISTBOX null\nok PUSH_BUTTON null\n";
        // For each format: export, clear every field, confirm the blank state, import, and expect
        // the filled state back exactly.
        for (PDFFormDataFormat format : PDFFormDataFormat.values())
        {
            File data = temp("." + format);
            form.exportData(data.getPath(), format, "form.pdf", 1);
            ((PDFTextBoxField)form.getField("name")).setText(null);
            ((PDFCheckBoxField)form.getField("agree")).setChecked(false);
            ((PDFCheckWidget)form.getField("size").getWidget(1)).setIsChecked(false);
            ((PDFComboBoxField)form.getField("color")).setSelectedIndex(-1);
            ((PDFListBoxField)form.getField("fruit")).setSelectedIndex(-1);
            assertEquals(blank, values(form));

            form.importData(data.getPath(), format, 1);
            assertEquals(format.toString(), filled, values(form));
        }
        File xfdf = temp(".xfdf");
        form.exportData(xfdf.getPath(), PDFFormDataFormat.XFDF, "form.pdf", 1);
        // the file identifiers keep all 32 hex digits
        assertTrue(new String(Files.readAllBytes(xfdf.toPath()), StandardCharsets.UTF_8).matches("(?s).*<ids original=\"[0-9A-F]{32}\" modified=\"[0-9A-F]{32}\".*"));
    }

    @Test
    public void flattenedFormLeavesItsValuesInThePageContent() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(newForm().getPath());
        fill(document.getForm());
        // Flattening removes every field and widget annotation but keeps their appearance as page
        // content, so the text shows the display names "Green" and "Pear".
        document.getForm().flattenFields();
        File flat = temp(".pdf");
        document.save(flat.getPath());

        PDFFixedDocument reloaded = new PDFFixedDocument(flat.getPath());
        assertEquals(0, reloaded.getForm().getFields().size());
        assertEquals(0, reloaded.getPage(0).getAnnotations().size());
        String text = run("pdftotext", flat.getPath(), "-");
        for (String value : new String[] { "John Smith", "Green", "Pear" })
            assertTrue(value, text.contains(value));
        // The checked box still leaves ink once flattened.
        assertTrue(ink(flat, new int[] { 50, 80, 20, 20 }) > 20);
    }

    /**
     * setSelectedValue on a combo box that is not editable rejects a value with no matching item
     * and leaves the field unchanged.
     */
    @Test
    public void comboBoxTakesAnUnlistedValueOnlyWhenEditable() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(newForm().getPath());
        PDFComboBoxField color = (PDFComboBoxField)document.getForm().getField("color");
        try
        {
            color.setSelectedValue("Purple");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        // The failed call must leave the value null, as it was before.
        assertEquals(null, color.getValue());

        // an editable combo box keeps the typed text and shows it; no item is selected
        color.setIsEditable(true);
        color.setSelectedValue("Purple");
        assertEquals("Purple", color.getValue());
        assertEquals(-1, color.getSelectedIndex());
        PDFCosStream appearance = (PDFCosStream)color.getWidget(0).getNormalAppearance().getContentStreamContainer();
        // The appearance stream must contain the typed text as a PDF string literal.
        assertTrue(new String(appearance.getDecodedStream().toArray(), StandardCharsets.ISO_8859_1).contains("(Purple)"));

        // an import of an unlisted value into a fixed list is skipped, the other fields are filled
        color.setIsEditable(false);
        File xml = temp(".xml");
        Files.write(xml.toPath(), "<fields><color>Blue</color><name>Ann</name></fields>".getBytes(StandardCharsets.UTF_8));
        document.getForm().importData(xml.getPath(), PDFFormDataFormat.XML, 1);
        // The unlisted "Blue" is skipped, so the combo box keeps "Purple" while "name" is still
        // filled from the same file.
        assertEquals("Purple", color.getValue());
        assertEquals("Ann", document.getForm().getField("name").getValue());
        assertFalse(color.getWidget(0).getNormalAppearance() == null);
    }

    /// The pixels darker than light gray in a display rectangle {x, y, w, h} of page 1 rendered at 72 dpi in gray.
    static int ink(File pdf, int[] r) throws Exception
    {
        File prefix = temp("");
        run("pdftoppm", "-r", "72", "-gray", "-x", "" + r[0], "-y", "" + r[1], "-W", "" + r[2], "-H", "" + r[3],
                "-singlefile", pdf.getPath(), prefix.getPath());
        File pgm = new File(prefix.getPath() + ".pgm");
        byte[] data = Files.readAllBytes(pgm.toPath());
        pgm.delete();
        int dark = 0;
        // The binary PGM ends with one byte per pixel, so the last w × h bytes are the pixels
        // after its header; a gray level below 200 counts as ink.
        for (int i = data.length - r[2] * r[3]; i < data.length; i++)
            if ((data[i] & 0xFF) < 200)
                dark++;
        return dark;
    }
}
