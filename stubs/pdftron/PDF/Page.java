/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: a page of a PDFDoc, held as the
 * PDFBox page. Its boxes are in page points; width and height are those of the crop box as shown
 * (after the page rotation).
 */
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.Common.PDFNetException;

/**
 * Reads boxes straight from the PDFBox page; setCropBox orders the corners first, so a Rect with
 * swapped corners gives the same crop box.
 */
public class Page {

    final PDFDoc doc;
    final PDPage page;
    final int number;

    Page(PDFDoc doc, PDPage page, int number) {
        this.doc = doc;
        this.page = page;
        this.number = number;
    }

    public Rect getMediaBox() throws PDFNetException {
        PDRectangle box = page.getMediaBox();
        return new Rect(box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY());
    }

    public void setCropBox(Rect box) throws PDFNetException {
        float x = (float) Math.min(box.x1, box.x2);
        float y = (float) Math.min(box.y1, box.y2);
        page.setCropBox(new PDRectangle(x, y, (float) Math.abs(box.x2 - box.x1), (float) Math.abs(box.y2 - box.y1)));
    }

    public double getPageWidth() throws PDFNetException {
        PDRectangle crop = page.getCropBox();
        return isQuarterTurned() ? crop.getHeight() : crop.getWidth();
    }

    public double getPageHeight() throws PDFNetException {
        PDRectangle crop = page.getCropBox();
        return isQuarterTurned() ? crop.getWidth() : crop.getHeight();
    }

    private boolean isQuarterTurned() {
        return ((page.getRotation() % 360 + 360) % 360) % 180 == 90;
    }
}
