/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: renders a page (its crop box, on
 * white) to an image file at a set size, with PDFBox's PDFRenderer and ImageIO.
 */
package pdftron.PDF;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import pdftron.Common.PDFNetException;

/**
 * Scales the page to the size from setImageSize, or to 92 dpi when either size is not positive,
 * then draws it under the document lock and writes it with ImageIO; a format ImageIO cannot write
 * raises PDFNetException.
 */
public class PDFDraw {

    private static final float DEFAULT_DPI = 92f;

    private int width;
    private int height;
    private boolean preserveAspectRatio;

    public PDFDraw() throws PDFNetException {}

    public void setImageSize(int width, int height, boolean preserveAspectRatio) throws PDFNetException {
        this.width = width;
        this.height = height;
        this.preserveAspectRatio = preserveAspectRatio;
    }

    /** format: "PNG", "PNG8" (both written as PNG), "JPEG", "BMP", ... */
    public void export(Page page, String fileName, String format) throws PDFNetException {
        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();
        double sx = DEFAULT_DPI / 72f;
        double sy = sx;
        if (width > 0 && height > 0) {
            sx = width / pageWidth;
            sy = height / pageHeight;
            if (preserveAspectRatio) {
                sx = sy = Math.min(sx, sy);
            }
        }
        int w = Math.max(1, (int) Math.round(pageWidth * sx));
        int h = Math.max(1, (int) Math.round(pageHeight * sy));
        String type = format.toUpperCase().startsWith("PNG") ? "png"
                : format.equalsIgnoreCase("JPEG") ? "jpg" : format.toLowerCase();
        BufferedImage image = new BufferedImage(w, h, "png".equals(type) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        page.doc.docLock.lock();
        try {
            PDFRenderer renderer = page.doc.renderer();
            Graphics2D g = image.createGraphics();
            g.setBackground(Color.WHITE);
            renderer.renderPageToGraphics(page.number - 1, g, (float) sx, (float) sy);
            g.dispose();
            if (!ImageIO.write(image, type, new File(fileName))) {
                throw new PDFNetException("No writer for " + format);
            }
        } catch (IOException e) {
            throw new PDFNetException("Export failed: " + fileName, e);
        } finally {
            page.doc.docLock.unlock();
        }
    }
}
