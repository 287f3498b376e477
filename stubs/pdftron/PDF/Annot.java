/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: an annotation of a page, held as
 * the PDFBox annotation; an Annot without one is invalid (e.g. none at a tapped point).
 */
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import pdftron.Common.PDFNetException;

public class Annot {

    final PDAnnotation annotation;

    Annot(PDAnnotation annotation) {
        this.annotation = annotation;
    }

    public boolean isValid() throws PDFNetException {
        return annotation != null;
    }
}
