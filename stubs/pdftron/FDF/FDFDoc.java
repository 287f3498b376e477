/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: an FDF document (annotations and
 * form fields apart from their PDF), held as a PDFBox FDFDocument. XFDF is read by PDFBox; PDFBox
 * writes the file reference and fields of an XFDF but no annotations, so saveAsXFDF writes those
 * itself, in the form PDFBox reads back.
 */
package pdftron.FDF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationCircle;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationInk;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationLine;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationPolygon;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationPolyline;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationSquare;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationText;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.fdf.FDFDictionary;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import pdftron.Common.PDFNetException;

public class FDFDoc {

    /** The annotation elements PDFBox reads from XFDF, by lower-cased subtype. */
    private static final List<String> XFDF_ANNOTS = Arrays.asList("text", "caret", "freetext",
            "fileattachment", "highlight", "ink", "line", "link", "circle", "square", "polygon",
            "polyline", "sound", "squiggly", "stamp", "strikeout", "underline");

    private final FDFDocument fdf;

    /** For PDFDoc's merge and extract, which live in another package. */
    public FDFDoc(FDFDocument fdf) {
        this.fdf = fdf;
    }

    /** For PDFDoc's merge and extract, which live in another package. */
    public FDFDocument getFDFDocument() {
        return fdf;
    }

    public static FDFDoc createFromXFDF(String fileName) throws PDFNetException {
        try {
            return new FDFDoc(Loader.loadXFDF(new File(fileName)));
        } catch (IOException e) {
            throw new PDFNetException("Cannot read XFDF " + fileName, e);
        }
    }

    public void setPDFFileName(String fileName) throws PDFNetException {
        PDSimpleFileSpecification spec = new PDSimpleFileSpecification();
        spec.setFile(fileName);
        fdf.getCatalog().getFDF().setFile(spec);
    }

    public void saveAsXFDF(String fileName) throws PDFNetException {
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n");
            FDFDictionary dict = fdf.getCatalog().getFDF();
            dict.writeXML(out);
            List<FDFAnnotation> annots = dict.getAnnotations();
            if (annots != null && !annots.isEmpty()) {
                out.write("<annots>\n");
                for (FDFAnnotation annot : annots) {
                    writeAnnot(out, annot);
                }
                out.write("</annots>\n");
            }
            out.write("</xfdf>\n");
        } catch (IOException e) {
            throw new PDFNetException("Cannot write XFDF " + fileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeAnnot(Writer out, FDFAnnotation annot) throws IOException {
        String subtype = annot.getCOSObject().getNameAsString(COSName.SUBTYPE);
        String tag = subtype == null ? null : subtype.toLowerCase();
        if (!XFDF_ANNOTS.contains(tag) || annot.getPage() == null || annot.getRectangle() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("<").append(tag);
        attr(sb, "page", String.valueOf(annot.getPage()));
        PDRectangle r = annot.getRectangle();
        attr(sb, "rect", r.getLowerLeftX() + "," + r.getLowerLeftY() + "," + r.getUpperRightX() + "," + r.getUpperRightY());
        attr(sb, "name", annot.getName());
        attr(sb, "color", color(annot.getColor()));
        attr(sb, "date", annot.getDate());
        attr(sb, "flags", flags(annot));
        attr(sb, "title", annot.getTitle());
        attr(sb, "subject", annot.getSubject());
        attr(sb, "creationdate", annot.getCOSObject().getString(COSName.CREATION_DATE));
        if (annot.getOpacity() != 1f) {
            attr(sb, "opacity", String.valueOf(annot.getOpacity()));
        }
        StringBuilder body = new StringBuilder();
        if (annot instanceof FDFAnnotationTextMarkup) {
            attr(sb, "coords", join(((FDFAnnotationTextMarkup) annot).getCoords(), ","));
        } else if (annot instanceof FDFAnnotationText) {
            attr(sb, "icon", ((FDFAnnotationText) annot).getIcon());
        } else if (annot instanceof FDFAnnotationSquare) {
            attr(sb, "interior-color", color(((FDFAnnotationSquare) annot).getInteriorColor()));
        } else if (annot instanceof FDFAnnotationCircle) {
            attr(sb, "interior-color", color(((FDFAnnotationCircle) annot).getInteriorColor()));
        } else if (annot instanceof FDFAnnotationLine) {
            float[] line = ((FDFAnnotationLine) annot).getLine();
            if (line != null && line.length == 4) {
                attr(sb, "start", line[0] + "," + line[1]);
                attr(sb, "end", line[2] + "," + line[3]);
            }
            attr(sb, "interior-color", color(((FDFAnnotationLine) annot).getInteriorColor()));
        } else if (annot instanceof FDFAnnotationPolygon) {
            attr(sb, "interior-color", color(((FDFAnnotationPolygon) annot).getInteriorColor()));
            body.append("<vertices>").append(points(((FDFAnnotationPolygon) annot).getVertices())).append("</vertices>");
        } else if (annot instanceof FDFAnnotationPolyline) {
            attr(sb, "interior-color", color(((FDFAnnotationPolyline) annot).getInteriorColor()));
            body.append("<vertices>").append(points(((FDFAnnotationPolyline) annot).getVertices())).append("</vertices>");
        } else if (annot instanceof FDFAnnotationInk) {
            body.append("<inklist>");
            for (float[] gesture : ((FDFAnnotationInk) annot).getInkList()) {
                body.append("<gesture>").append(points(gesture)).append("</gesture>");
            }
            body.append("</inklist>");
        }
        if (annot.getContents() != null) {
            body.append("<contents>").append(escape(annot.getContents())).append("</contents>");
        }
        sb.append(">").append(body).append("</").append(tag).append(">\n");
        out.write(sb.toString());
    }

    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String color(Color c) {
        return c == null ? null : String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static String flags(FDFAnnotation a) {
        StringBuilder sb = new StringBuilder();
        if (a.isInvisible()) sb.append(",invisible");
        if (a.isHidden()) sb.append(",hidden");
        if (a.isPrinted()) sb.append(",print");
        if (a.isNoZoom()) sb.append(",nozoom");
        if (a.isNoRotate()) sb.append(",norotate");
        if (a.isNoView()) sb.append(",noview");
        if (a.isReadOnly()) sb.append(",readonly");
        if (a.isLocked()) sb.append(",locked");
        if (a.isToggleNoView()) sb.append(",togglenoview");
        return sb.length() == 0 ? null : sb.substring(1);
    }

    private static String join(float[] values, String sep) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(sep);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** x,y;x,y;... as the XFDF vertices and gestures are written. */
    private static String points(float[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i + 1 < values.length; i += 2) {
            if (i > 0) sb.append(';');
            sb.append(values[i]).append(',').append(values[i + 1]);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
