/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the viewer's tool manager. It
 * keeps the view it serves and its two built-in UI flags.
 */
package pdftron.PDF.Tools;

import pdftron.PDF.PDFViewCtrl;

public class ToolManager {

    private final PDFViewCtrl pdfViewCtrl;
    private boolean panModeToolbarEnabled = true;
    private boolean pageNumberIndicatorVisible = true;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }

    /**
     * This stub only stores the flag and nothing reads it, while the real ToolManager changes its
     * built-in UI.
     */
    public void setBuiltInPanModeToolbarEnable(boolean enable) {
        panModeToolbarEnabled = enable;
    }

    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
        pageNumberIndicatorVisible = visible;
    }
}
