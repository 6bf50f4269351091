/*
 * Checks the rules under the form features: a form parsed from hand-written PDF objects, data
 * imported from FDF, XML and XFDF text, flattening one field and then a whole page, widget actions
 * and appearance states, radio grouping, and the matching of default-appearance fonts. loaded
 * builds a new document on each call, so no test sees another's edits. importText is the one path
 * for imported data: it writes the text to a file named after the format and passes that path to
 * PDFForm.importData.
 */
package com.evnotor.pdf4java.forms;

import static com.evnotor.pdf4java.document.DocumentTools.rawPdf;
import static com.evnotor.pdf4java.document.DocumentTools.run;
import static com.evnotor.pdf4java.document.DocumentTools.temp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.internal.contentstream.FontNameMatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/// The rules the form jobs rest on: data parsing, merging, flattening and the widgets' states.
public class FormRulesTest
{
    /// A form read from a file of another producer: a text field "address.city" under a parent
    /// with focus and blur actions, a check box "agree", a combo box "color" and a push button.
    private static PDFFixedDocument loaded() throws Exception
    {
        // The indirect references only hold if the n-th string becomes object n. Object 4 is the
        // parent "address" and 5 its kid "city". Objects 8 and 9, the two strings starting with
        // "stream:", are the /Yes and /Off appearances of "agree". Ff 131072 sets the combo box
        // bit and Ff 65536 the push button bit of the PDF field flags.
        File file = rawPdf(
            "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 6 0 R 7 0 R 10 0 R] >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [5 0 R 6 0 R 7 0 R 10 0 R] >>",
            "<< /T (address) /Kids [5 0 R] >>",
            "<< /FT /Tx /T (city) /Parent 4 0 R /V (Paris) /Type /Annot /Subtype /Widget /Rect [20 250 200 270] /F 4"
                + " /DA (/Helv 12 Tf 0 g) /AA << /Fo << /S /JavaScript /JS (a) >> /Bl << /S /JavaScript /JS (b) >> >> >>",
            "<< /FT /Btn /T (agree) /V /Off /AS /Off /Type /Annot /Subtype /Widget /Rect [20 200 40 220] /F 4"
                + " /DA (/ZaDb 0 Tf 0 g) /MK << /CA (4) >> /AP << /N << /Yes 8 0 R /Off 9 0 R >> >> >>",
            "<< /FT /Ch /Ff 131072 /T (color) /Opt [(Red) (Green)] /Type /Annot /Subtype /Widget /Rect [20 150 200 170]"
                + " /F 4 /DA (/Helv 10 Tf 0 g) >>",
            "stream:0 0 m 20 20 l S",
            "stream:",
            "<< /FT /Btn /Ff 65536 /T (ok) /Type /Annot /Subtype /Widget /Rect [20 100 80 120] /F 4 >>");
        // Opening by path sends the form through the parser, as with a file made elsewhere.
        return new PDFFixedDocument(file.getPath());
    }

    private static void importText(PDFForm form, PDFFormDataFormat format, String data) throws Exception
    {
        File file = temp("." + format);
        // ISO-8859-1 maps each character of the test text to one byte, so the file holds the
        // literal FDF or XML text.
        Files.write(file.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
        form.importData(file.getPath(), format, 3);
    }

    @Test
    public void fdfObjectsAreResolvedAndNestedNamesJoined() throws Exception
    {
        PDFForm form = loaded().getForm();
        // The first entry of Fields is an indirect reference to object 2, a parent whose kid
        // carries the value. The import has to resolve it and join the names into "address.city".
        importText(form, PDFFormDataFormat.FDF, "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [2 0 R << /T (agree) /V /Yes >>"
            + " << /T (color) /V (Blue) /Opt [(Red) (Blue)] >>] >> >>\nendobj\n2 0 obj\n<< /T (address) /Kids [<< /T (city) /V (Rome) >>] >>\n"
            + "endobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
        assertEquals("Rome", form.getField("address.city").getValue());
        assertTrue(((PDFCheckBoxField)form.getField("agree")).isChecked());
        // the FDF options replace the list, so Blue is an item
        PDFComboBoxField color = (PDFComboBoxField)form.getField("color");
        assertEquals(1, color.getSelectedIndex());
        assertEquals("Blue", color.getSelectedItem().getName());

        try
        {
            // An /FDF dictionary with no Fields and no trailer has to fail with
            // PDFInvalidDataException.
            importText(form, PDFFormDataFormat.FDF, "%FDF-1.2\n1 0 obj\n<< /FDF << >> >>\nendobj\n");
            fail();
        }
        catch (PDFInvalidDataException expected)
        {
        }
    }

    @Test
    public void fdfSetAndClearFlagsLeaveTheOtherComboBoxFlags() throws Exception
    {
        PDFForm form = loaded().getForm();
        PDFComboBoxField color = (PDFComboBoxField)form.getField("color");
        // The Edit bit 262144 is set in code before the import. The FDF then sets 524288 and
        // clears 4194304, a bit that was never set.
        color.setIsEditable(true);
        importText(form, PDFFormDataFormat.FDF, "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [<< /T (color) /SetFf 524288 /ClearFf 4194304 >>] >> >>"
            + "\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
        assertTrue(color.isEditable());
        // Worked: 131072 + 262144 + 524288 = 917504. ClearFf removed nothing and SetFf kept the
        // earlier bits, so the import combines flags bitwise and does not replace Ff.
        assertEquals(131072 | 262144 | 524288, color.getFlags());
    }

    @Test
    public void xmlDataWithValueElementsFindsASanitizedNameByItsOriginal() throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFTextBoxField name = new PDFTextBoxField("1st name");
        document.getPages().add().addField(name);
        // The element name "stname" differs from the field name, so the field can only be found
        // through xfdf:original.
        importText(document.getForm(), PDFFormDataFormat.XML, "<fields xmlns:xfdf=\"http://ns.adobe.com/xfdf-transition/\">"
            + "<stname xfdf:original=\"1st name\"><value>Ann</value></stname></fields>");
        assertEquals("Ann", name.getValue());
    }

    @Test
    public void xfdfSkipsElementsThatAreNoAnnotation() throws Exception
    {
        PDFFixedDocument document = loaded();
        // Nested field elements join to "address.city" as they do in FDF. A caret and a foo
        // element sit under annots.
        importText(document.getForm(), PDFFormDataFormat.XFDF, "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>"
            + "<field name=\"address\"><field name=\"city\"><value>Oslo</value></field></field><field name=\"agree\"><value>Off</value></field>"
            + "</fields><annots><caret page=\"0\" rect=\"1,1,9,9\"/><foo/></annots></xfdf>");
        assertEquals("Oslo", document.getForm().getField("address.city").getValue());
        assertEquals("Off", document.getForm().getField("agree").getValue());
        // Only the loaded page's four widgets remain: neither element under annots added an
        // annotation.
        assertEquals(4, document.getPage(0).getAnnotations().size());
    }

    @Test
    public void flatteningOneFieldKeepsTheOthersAndDropsEmptiedParents() throws Exception
    {
        PDFFixedDocument document = loaded();
        PDFForm form = document.getForm();
        ((PDFTextBoxField)form.getField("address.city")).setText("Lyon");
        // The text is set before flattening, so the value drawn into the page is Lyon and not
        // Paris.
        form.flattenField(form.getField("address.city"));
        // Four top-level fields become three: city goes, and so does address, its parent, which is
        // left with no kids. The /Fields array and the page's widget annotations shrink in the
        // same way.
        assertEquals(3, form.getFields().size());
        assertEquals(3, form.getCosForm().getAsCosArray(PDFCosNames.Fields, null).length());
        assertEquals(3, document.getPage(0).getAnnotations().size());

        // Flattening the page removes the three remaining fields, and pdftotext then finds Lyon in
        // the saved page content.
        document.getPage(0).flattenFormFields(false);
        assertEquals(0, form.getFields().size());
        File file = temp(".pdf");
        document.save(file.getPath());
        assertTrue(run("pdftotext", file.getPath(), "-").contains("Lyon"));
    }

    @Test
    public void widgetsKeepTheirStatesAndActions() throws Exception
    {
        // Focus and blur come from the Fo and Bl entries of the AA dictionary in object 5.
        PDFFieldWidget city = loaded().getForm().getField("address.city").getWidget(0);
        assertNotNull(city.getFocus());
        assertNotNull(city.getBlur());

        // a new check widget has its two states only, and renames the checked one
        PDFCheckWidget check = new PDFCheckWidget();
        String[] states = check.getCosAnnotation().getAsCosDictionary(PDFCosNames.AP, null).getAsCosDictionary(PDFCosNames.N, null).getKeys();
        // The keys are sorted because only the set is checked, not the order.
        Arrays.sort(states);
        assertArrayEquals(new String[] { "/Off", "/Yes" }, states);
        check.setExportValue("A");
        // The checked state is renamed from /Yes to /A in the normal appearance dictionary.
        assertNotNull(check.getCosAnnotation().getAsCosDictionary(PDFCosNames.AP, null).getAsCosDictionary(PDFCosNames.N, null).get(new com.evnotor.pdf4java.core.cos.PDFCosName("/A")));
        try
        {
            // An empty export value is refused, and the earlier value A is kept.
            check.setExportValue("");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        assertEquals("A", check.getExportValue());
        // A new text box widget starts with a rectangle that is not empty.
        assertFalse(new PDFTextBoxWidget().getPDFRectangle().isEmpty());
    }

    @Test
    public void radioButtonsOfOneNameAreOneGroup() throws Exception
    {
        PDFForm form = new PDFFixedDocument(FormJobsTest.newForm().getPath()).getForm();
        // size has at least three widgets, all under one field.
        PDFField size = form.getField("size");
        ((PDFCheckWidget)size.getWidget(0)).setIsChecked(true);
        ((PDFCheckWidget)size.getWidget(2)).setIsChecked(true);
        // Checking the third widget unchecks the first, because the field holds a single value.
        // Large is the value that widget exports.
        assertEquals("Large", size.getValue());
        assertFalse(((PDFCheckWidget)size.getWidget(0)).isChecked());
        // This is a reference comparison: each widget's Parent is the field dictionary itself.
        for (PDFFieldWidget widget : size.getWidgets())
            assertTrue(widget.getCosAnnotation().get(PDFCosNames.Parent) == size.getCosField());
    }

    @Test
    public void defaultAppearanceFontsTellTheScript()
    {
        // The expected results follow Math.max(0, i - 1). The empty string and ZaDb give 0, Helv
        // gives 1, and the next three names give 2, 3 and 4.
        String[] fonts = { "", "/ZaDb 0 Tf", "/Helv 12 Tf 0 g", "/HYGoThic-Medium 9 Tf", "/STSong-Light 9 Tf", "/KozMinPro-Regular 9 Tf" };
        for (int i = 0; i < fonts.length; i++)
            assertEquals(fonts[i], Math.max(0, i - 1), FontNameMatcher.match(fonts[i]));
    }
}
