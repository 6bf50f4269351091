import com.evnotor.pdf4java.PDFFixedDocument;
import com.evnotor.pdf4java.render.PDFRenderer;
import com.evnotor.pdf4java.render.PDFRendererSettings;

import java.io.File;
import javax.imageio.ImageIO;

/// Renders page 1 of a PDF file to a PNG image at a resolution in dpi:
/// RenderPage input.pdf output.png 150
public class RenderPage
{
    public static void main(String[] args) throws Exception
    {
        PDFFixedDocument document = new PDFFixedDocument(args[0]);
        PDFRenderer renderer = new PDFRenderer(new PDFRendererSettings());
        ImageIO.write(renderer.render(document.getPage(0), Integer.parseInt(args[2])), "png", new File(args[1]));
    }
}
