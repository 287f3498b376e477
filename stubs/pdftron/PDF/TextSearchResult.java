/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: one step of a TextSearch. Code 2
 * is a hit (page, the text around it and its highlights); 0 means the search is done.
 */
package pdftron.PDF;

public class TextSearchResult {

    static final int DONE = 0;
    static final int FOUND = 2;

    private final int code;
    private final int pageNum;
    private final String ambientStr;
    private final Highlights highlights;

    TextSearchResult(int code, int pageNum, String ambientStr, Highlights highlights) {
        this.code = code;
        this.pageNum = pageNum;
        this.ambientStr = ambientStr;
        this.highlights = highlights;
    }

    public int getCode() {
        return code;
    }

    public int getPageNum() {
        return pageNum;
    }

    public String getAmbientStr() {
        return ambientStr;
    }

    public Highlights getHighlights() {
        return highlights;
    }
}
