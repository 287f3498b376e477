/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: finds a text in a document, one
 * hit per run(), in page order and then in reading order. A page's text is its TextExtractor
 * words, joined by a space within a line and by a line break between lines. Mode bits: 1 the
 * pattern is a regular expression, 2 case sensitive; otherwise a literal, any case. Every hit
 * carries its text around it and its highlights (one quad per line it spans).
 */
package pdftron.PDF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;

/**
 * begin compiles the pattern and sets the page range. Each run resumes the kept matcher after the
 * last hit, loads a page's text only when the matcher is null, moves to the next page when a page
 * has no more hits, and returns DONE once past endPage or when begin was never called. Empty
 * matches are skipped. Separators carry null boxes, so quads skips them and starts a new box
 * whenever the line changes.
 */
public class TextSearch {

    private static final int REG_EXPRESSION = 1;
    private static final int CASE_SENSITIVE = 2;
    private static final int AMBIENT_CHARS = 30;

    private PDFDoc doc;
    private Pattern pattern;
    private int page;
    private int endPage;
    private String pageText;
    private List<double[]> charBoxes;
    private List<Integer> charLines;
    private Matcher matcher;

    public TextSearch() throws PDFNetException {}

    /** startPage and endPage are 1-based; -1 means the first and the last page. */
    public boolean begin(PDFDoc doc, String pattern, int mode, int startPage, int endPage) throws PDFNetException {
        int count = doc.getPageCount();
        int flags = (mode & CASE_SENSITIVE) != 0 ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        this.pattern = Pattern.compile((mode & REG_EXPRESSION) != 0 ? pattern : Pattern.quote(pattern), flags);
        this.doc = doc;
        this.page = startPage < 1 ? 1 : startPage;
        this.endPage = endPage < 1 || endPage > count ? count : endPage;
        this.matcher = null;
        return true;
    }

    public TextSearchResult run() throws PDFNetException {
        while (doc != null && page <= endPage) {
            if (matcher == null) {
                loadPage(page);
                matcher = pattern.matcher(pageText);
            }
            while (matcher.find()) {
                int s = matcher.start();
                int e = matcher.end();
                if (e == s) {
                    continue;
                }
                String ambient = pageText.substring(Math.max(0, s - AMBIENT_CHARS), Math.min(pageText.length(), e + AMBIENT_CHARS))
                        .replace('\n', ' ');
                return new TextSearchResult(TextSearchResult.FOUND, page, ambient, new Highlights(page, quads(s, e)));
            }
            matcher = null;
            page++;
        }
        return new TextSearchResult(TextSearchResult.DONE, -1, "", null);
    }

    private void loadPage(int pageNumber) throws PDFNetException {
        TextExtractor extractor = new TextExtractor();
        extractor.begin(doc.getPage(pageNumber));
        StringBuilder text = new StringBuilder();
        charBoxes = new ArrayList<double[]>();
        charLines = new ArrayList<Integer>();
        for (int l = 0; l < extractor.lines.size(); l++) {
            if (l > 0) {
                separator(text, '\n', l);
            }
            List<TextExtractor.WordData> words = extractor.lines.get(l).words;
            for (int w = 0; w < words.size(); w++) {
                if (w > 0) {
                    separator(text, ' ', l);
                }
                text.append(words.get(w).text);
                charBoxes.addAll(words.get(w).charBoxes);
                for (int i = 0; i < words.get(w).text.length(); i++) {
                    charLines.add(l);
                }
            }
        }
        pageText = text.toString();
    }

    private void separator(StringBuilder text, char c, int line) {
        text.append(c);
        charBoxes.add(null);
        charLines.add(line);
    }

    /** One quad per line of the hit, around its chars: lower left, lower right, upper right, upper left. */
    private double[] quads(int start, int end) {
        List<double[]> boxes = new ArrayList<double[]>();
        int boxLine = -1;
        double[] box = null;
        for (int i = start; i < end; i++) {
            double[] c = charBoxes.get(i);
            if (c == null) {
                continue;
            }
            if (box == null || charLines.get(i) != boxLine) {
                box = c.clone();
                boxLine = charLines.get(i);
                boxes.add(box);
            } else {
                box[0] = Math.min(box[0], c[0]);
                box[1] = Math.min(box[1], c[1]);
                box[2] = Math.max(box[2], c[2]);
                box[3] = Math.max(box[3], c[3]);
            }
        }
        double[] quads = new double[boxes.size() * 8];
        for (int i = 0; i < boxes.size(); i++) {
            double[] b = boxes.get(i);
            double[] q = {b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3]};
            System.arraycopy(q, 0, quads, i * 8, 8);
        }
        return quads;
    }
}
