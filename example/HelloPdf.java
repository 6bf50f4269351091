import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.PDFPen;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;

/// The library's example: one page with a line of text and a rectangle, saved to the file
/// given as argument.
public class HelloPdf
{
    public static void main(String[] args)
    {
        PDFFixedDocument document = new PDFFixedDocument();
        PDFPage page = document.getPages().add();
        PDFStandardFont font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 24);
        page.getCanvas().drawString("Hello PDF", font, new PDFBrush(new PDFRgbColor(0, 0, 0)), 50, 50);
        page.getCanvas().drawRectangle(new PDFPen(new PDFRgbColor(0, 0, 255), 2), 40, 40, 140, 44);
        document.save(args[0]);
    }
}
