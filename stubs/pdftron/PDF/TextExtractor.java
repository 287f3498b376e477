/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the text of a page as lines of
 * words, read with PDFBox's PDFTextStripper. Words are split at spaces and at the gaps PDFBox
 * finds; a paragraph starts where PDFBox starts one (a large line gap or an indent); each article
 * (bead, or the whole page when it has none) is one flow. Boxes are in page points.
 */
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import pdftron.Common.PDFNetException;

/**
 * begin runs the Collector over one page under the document lock and keeps the lines it finds.
 * Line and Word are index cursors into those lines; a cursor becomes invalid once it passes the
 * end, and reading through an invalid one throws. The Collector starts a new line after each
 * article, paragraph or line break, and a new word after each blank char. Char boxes come only
 * from the baseline and font size: a 10 pt char on baseline 100 spans y 98 to 108.
 */
public class TextExtractor {

    List<LineData> lines = new ArrayList<LineData>();

    public TextExtractor() throws PDFNetException {}

    public void begin(Page page) throws PDFNetException {
        Collector collector;
        page.doc.docLock.lock();
        try {
            PDRectangle crop = page.page.getCropBox();
            collector = new Collector(crop.getLowerLeftX(), crop.getLowerLeftY());
            collector.setStartPage(page.number);
            collector.setEndPage(page.number);
            collector.writeText(page.doc.pdDocument(), new StringWriter());
        } catch (IOException e) {
            throw new PDFNetException("Text extraction failed", e);
        } finally {
            page.doc.docLock.unlock();
        }
        lines = collector.lines;
    }

    public Line getFirstLine() throws PDFNetException {
        return new Line(this, 0);
    }

    public static class Line {

        private final TextExtractor owner;
        private final int index;

        Line(TextExtractor owner, int index) {
            this.owner = owner;
            this.index = index;
        }

        public boolean isValid() throws PDFNetException {
            return index < owner.lines.size();
        }

        public Line getNextLine() throws PDFNetException {
            return new Line(owner, index + 1);
        }

        public int getNumWords() throws PDFNetException {
            return data().words.size();
        }

        public int getFlowID() throws PDFNetException {
            return data().flowId;
        }

        public int getParagraphID() throws PDFNetException {
            return data().paragraphId;
        }

        public Word getFirstWord() throws PDFNetException {
            return new Word(data(), 0);
        }

        private LineData data() throws PDFNetException {
            if (!isValid()) {
                throw new PDFNetException("Invalid line");
            }
            return owner.lines.get(index);
        }
    }

    public static class Word {

        private final LineData line;
        private final int index;

        Word(LineData line, int index) {
            this.line = line;
            this.index = index;
        }

        public boolean isValid() throws PDFNetException {
            return index < line.words.size();
        }

        public Word getNextWord() throws PDFNetException {
            return new Word(line, index + 1);
        }

        public Rect getBBox() throws PDFNetException {
            double[] b = data().bbox();
            return new Rect(b[0], b[1], b[2], b[3]);
        }

        public int getStringLen() throws PDFNetException {
            return data().text.length();
        }

        public String getString() throws PDFNetException {
            return data().text.toString();
        }

        private WordData data() throws PDFNetException {
            if (!isValid()) {
                throw new PDFNetException("Invalid word");
            }
            return line.words.get(index);
        }
    }

    static final class LineData {
        final int flowId;
        final int paragraphId;
        final List<WordData> words = new ArrayList<WordData>();

        LineData(int flowId, int paragraphId) {
            this.flowId = flowId;
            this.paragraphId = paragraphId;
        }
    }

    /** A word's text and, for each of its chars, a box x1, y1, x2, y2. */
    static final class WordData {
        final StringBuilder text = new StringBuilder();
        final List<double[]> charBoxes = new ArrayList<double[]>();

        double[] bbox() {
            double[] b = null;
            for (double[] c : charBoxes) {
                b = b == null ? c.clone() : new double[] {Math.min(b[0], c[0]), Math.min(b[1], c[1]),
                        Math.max(b[2], c[2]), Math.max(b[3], c[3])};
            }
            return b;
        }
    }

    /** Collects lines and words from the stripper's output calls for one page. */
    private static final class Collector extends PDFTextStripper {

        final List<LineData> lines = new ArrayList<LineData>();
        private final float offsetX;
        private final float offsetY;
        private int flowId = -1;
        private int paragraphId = -1;
        private LineData line;

        Collector(float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        @Override
        protected void startArticle(boolean isLTR) throws IOException {
            super.startArticle(isLTR);
            line = null;
            flowId++;
        }

        @Override
        protected void writeParagraphStart() throws IOException {
            super.writeParagraphStart();
            line = null;
            paragraphId++;
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            super.writeLineSeparator();
            line = null;
        }

        @Override
        protected void writeString(String text, List<TextPosition> positions) throws IOException {
            super.writeString(text, positions);
            WordData word = null;
            for (TextPosition p : positions) {
                String unicode = p.getUnicode();
                if (unicode == null || unicode.trim().isEmpty()) {
                    word = null;
                    continue;
                }
                if (word == null) {
                    word = new WordData();
                    if (line == null) {
                        line = new LineData(Math.max(flowId, 0), Math.max(paragraphId, 0));
                        lines.add(line);
                    }
                    line.words.add(word);
                }
                // The text matrix origin is the baseline start, relative to the crop box corner.
                Matrix m = p.getTextMatrix();
                double x = m.getTranslateX() + offsetX;
                double y = m.getTranslateY() + offsetY;
                double size = p.getFontSizeInPt();
                double[] box = {x, y - 0.2 * size, x + p.getWidthDirAdj(), y + 0.8 * size};
                word.text.append(unicode);
                for (int i = 0; i < unicode.length(); i++) {
                    word.charBoxes.add(box);
                }
            }
        }
    }
}
