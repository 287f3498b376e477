/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: a rectangle in page points, given
 * by two corners (x1, y1) and (x2, y2).
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

/**
 * Holds the corners exactly as given and does not put them in order.
 */
public class Rect {

    final double x1;
    final double y1;
    final double x2;
    final double y2;

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public double getX1() throws PDFNetException {
        return x1;
    }

    public double getY1() throws PDFNetException {
        return y1;
    }

    public double getX2() throws PDFNetException {
        return x2;
    }

    public double getY2() throws PDFNetException {
        return y2;
    }
}
