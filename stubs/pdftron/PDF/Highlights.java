/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the highlighted area of a search
 * hit, its page and its quads (8 numbers per quad: four corners in page points).
 */
package pdftron.PDF;

public class Highlights {

    final int page;
    final double[] quads;

    Highlights(int page, double[] quads) {
        this.page = page;
        this.quads = quads;
    }
}
