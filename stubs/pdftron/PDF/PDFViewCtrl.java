/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the viewer, a plain View. It
 * keeps the document, the current page, the presentation and view modes, the page colour and a
 * selection. The current page (its crop box) is fitted into the view, centred (in continuous
 * presentation, mode 2, from the top of the view), and drawn as PDFBox renders it, on the page
 * colour; page points map to view points through that fit (y upwards on the page, downwards in the
 * view). Rendering is done on the UI thread: requested renders are posted, and the rendering
 * listener hears of each render. Page changes are posted to the page change listener. Taps and long
 * presses go to onSingleTapUp and onLongPress; the up that ends a long press is passed to
 * onSingleTapUp too.
 */
package pdftron.PDF;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Tools.ToolManager;

/**
 * Keeps one page on screen. fit works out the page's scale and offset from the view size,
 * renderCurrentPage caches one bitmap keyed by page, size, rotation and crop box, and onDraw
 * paints the page colour, that bitmap and a border. renderPosted merges repeated render requests
 * into one posted task, and when the document lock is busy the task is posted again after 50 ms.
 * Selections are stored per page as quads, but onDraw never draws them, unlike the SDK viewer,
 * which highlights the selection.
 */
public class PDFViewCtrl extends View {

    private static final long RETRY_RENDER_MS = 50;

    public interface PageChangeListener {
        void onPageChange(int oldPage, int curPage, int pageCount);
    }

    public interface RenderingListener {
        void onRenderingStarted();

        void onRenderingFinished();
    }

    /** The selected area on one page: quads of 8 numbers, four corners in page points. */
    public static class Selection {

        private final int page;
        private final double[] quads;

        Selection(int page, double[] quads) {
            this.page = page;
            this.quads = quads;
        }

        public double[] getQuads() {
            return quads.clone();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint();
    private final Paint bitmapPaint = new Paint();
    private final TreeMap<Integer, double[]> selection = new TreeMap<Integer, double[]>();

    private PDFDoc doc;
    private int currentPage;
    private PageChangeListener pageChangeListener;
    private RenderingListener renderingListener;
    private ToolManager toolManager;
    private int presentationMode = 2;
    private int viewMode = 1;
    private int pageColor = Color.WHITE;
    private boolean pageBorderVisible = true;
    private boolean interactionEnabled = true;
    private boolean caching = true;
    private boolean progressiveRendering = true;
    private int overprint;
    private boolean pathHinting = true;
    private boolean rendering;
    private boolean renderPosted;
    private boolean paused;
    private boolean longPressed;
    private Bitmap pageBitmap;
    private String pageBitmapKey;

    private final Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            renderPosted = false;
            if (!paused) {
                renderCurrentPage();
                invalidate();
            }
        }
    };

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return PDFViewCtrl.this.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                PDFViewCtrl.this.onLongPress(e);
            }
        });
    }

    // ---- document and pages

    public void setDoc(PDFDoc doc) throws PDFNetException {
        int count = doc.getPageCount();
        closeDoc();
        this.doc = doc;
        if (count > 0) {
            changePage(1);
        }
        requestRendering();
    }

    public void closeDoc() {
        handler.removeCallbacks(renderTask);
        renderPosted = false;
        doc = null;
        currentPage = 0;
        selection.clear();
        pageBitmap = null;
        pageBitmapKey = null;
        invalidate();
    }

    public void destroy() {
        closeDoc();
        handler.removeCallbacksAndMessages(null);
        pageChangeListener = null;
        renderingListener = null;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean setCurrentPage(int page) {
        if (page < 1 || page > pageCount()) {
            return false;
        }
        changePage(page);
        return true;
    }

    public boolean gotoNextPage() {
        return setCurrentPage(currentPage + 1);
    }

    public boolean gotoPreviousPage() {
        return setCurrentPage(currentPage - 1);
    }

    private void changePage(final int page) {
        final int oldPage = currentPage;
        if (page == oldPage) {
            return;
        }
        currentPage = page;
        final int count = pageCount();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageChange(oldPage, page, count);
                }
            }
        });
        requestRendering();
    }

    private int pageCount() {
        try {
            return doc == null ? 0 : doc.getPageCount();
        } catch (PDFNetException e) {
            return 0;
        }
    }

    public void setPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setRenderingListener(RenderingListener listener) {
        renderingListener = listener;
    }

    // ---- modes and settings

    public int getPagePresentationMode() {
        return presentationMode;
    }

    /**
     * Here mode 2 only moves the page to the top of the view and a single page is still shown,
     * whereas the SDK viewer lays out several pages for its continuous and facing modes.
     */
    public void setPagePresentationMode(int mode) {
        presentationMode = mode;
        requestRendering();
    }

    /**
     * The mode is stored but fit ignores it, so the whole page is always fitted; the SDK viewer
     * uses it to choose fit page, fit width or a zoom.
     */
    public void setPageViewMode(int mode) {
        viewMode = mode;
        requestRendering();
    }

    public void setDefaultPageColor(int color) {
        pageColor = color;
        invalidate();
    }

    public void setPageBorderVisibility(boolean visible) {
        pageBorderVisible = visible;
        invalidate();
    }

    /**
     * Only stored: touches are not passed to the tool manager here, while the SDK viewer forwards
     * its events to it.
     */
    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    public void setImageSmoothing(boolean smoothing) {
        bitmapPaint.setFilterBitmap(smoothing);
        invalidate();
    }

    /**
     * Caching, progressive rendering, overprint and path hinting are only stored here and change
     * nothing in how this stub renders.
     */
    public void setCaching(boolean caching) {
        this.caching = caching;
    }

    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    public void setProgressiveRendering(boolean progressive) {
        progressiveRendering = progressive;
    }

    public void setOverprint(int overprint) {
        this.overprint = overprint;
    }

    public void setPathHinting(boolean hinting) {
        pathHinting = hinting;
    }

    // ---- selection

    public boolean selectWithHighlights(Highlights highlights) {
        selection.clear();
        if (highlights == null || highlights.quads.length == 0) {
            return false;
        }
        selection.put(highlights.page, highlights.quads.clone());
        return true;
    }

    public boolean selectWithSelection(Selection sel) {
        selection.clear();
        if (sel.quads.length == 0) {
            return false;
        }
        selection.put(sel.page, sel.quads.clone());
        return true;
    }

    public boolean hasSelectionOnPage(int page) {
        return selection.containsKey(page);
    }

    public Selection getSelection(int page) {
        double[] quads = selection.get(page);
        return new Selection(page, quads == null ? new double[0] : quads.clone());
    }

    public int getSelectionBeginPage() {
        return selection.isEmpty() ? -1 : selection.firstKey();
    }

    public int getSelectionEndPage() {
        return selection.isEmpty() ? -1 : selection.lastKey();
    }

    public void clearSelection() {
        selection.clear();
        invalidate();
    }

    // ---- coordinates

    /** Where a page is shown: scale and offset of its crop box in the view, and its rotation. */
    private static final class Fit {
        PDRectangle crop;
        int rotation;
        double scale;
        double left;
        double top;
        double width;
        double height;
    }

    private Fit fit(int page) {
        if (page < 1 || page > pageCount()) {
            return null;
        }
        Fit f = new Fit();
        try {
            PDPage p = doc.getPage(page).page;
            f.crop = p.getCropBox();
            f.rotation = (p.getRotation() % 360 + 360) % 360;
        } catch (PDFNetException e) {
            return null;
        }
        boolean quarter = f.rotation % 180 == 90;
        double pw = quarter ? f.crop.getHeight() : f.crop.getWidth();
        double ph = quarter ? f.crop.getWidth() : f.crop.getHeight();
        if (getWidth() > 0 && getHeight() > 0 && pw > 0 && ph > 0) {
            f.scale = Math.min(getWidth() / pw, getHeight() / ph);
        } else {
            f.scale = 1;
        }
        f.width = pw * f.scale;
        f.height = ph * f.scale;
        f.left = (getWidth() - f.width) / 2;
        f.top = presentationMode == 2 ? 0 : (getHeight() - f.height) / 2;
        return f;
    }

    public double[] convPagePtToScreenPt(double x, double y, int page) {
        Fit f = fit(page);
        if (f == null) {
            return new double[] {x, y};
        }
        double u = x - f.crop.getLowerLeftX();
        double v = y - f.crop.getLowerLeftY();
        double w = f.crop.getWidth();
        double h = f.crop.getHeight();
        double dx;
        double dy;
        switch (f.rotation) {
            case 90:
                dx = v;
                dy = u;
                break;
            case 180:
                dx = w - u;
                dy = v;
                break;
            case 270:
                dx = h - v;
                dy = w - u;
                break;
            default:
                dx = u;
                dy = h - v;
                break;
        }
        return new double[] {f.left + dx * f.scale, f.top + dy * f.scale};
    }

    public double[] convScreenPtToPagePt(double x, double y, int page) {
        Fit f = fit(page);
        if (f == null) {
            return new double[] {x, y};
        }
        double dx = (x - f.left) / f.scale;
        double dy = (y - f.top) / f.scale;
        double w = f.crop.getWidth();
        double h = f.crop.getHeight();
        double u;
        double v;
        switch (f.rotation) {
            case 90:
                u = dy;
                v = dx;
                break;
            case 180:
                u = w - dx;
                v = dy;
                break;
            case 270:
                u = w - dy;
                v = h - dx;
                break;
            default:
                u = dx;
                v = h - dy;
                break;
        }
        return new double[] {u + f.crop.getLowerLeftX(), v + f.crop.getLowerLeftY()};
    }

    /** The topmost annotation of the current page under a view point, or an invalid Annot. */
    public Annot getAnnotationAt(int x, int y) {
        if (currentPage < 1 || currentPage > pageCount()) {
            return new Annot(null);
        }
        double[] pt = convScreenPtToPagePt(x, y, currentPage);
        try {
            List<PDAnnotation> annots = doc.getPage(currentPage).page.getAnnotations();
            for (int i = annots.size() - 1; i >= 0; i--) {
                PDRectangle r = annots.get(i).getRectangle();
                if (r != null && r.contains((float) pt[0], (float) pt[1])) {
                    return new Annot(annots.get(i));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return new Annot(null);
    }

    // ---- rendering

    public void updatePageLayout() {
        pageBitmap = null;
        pageBitmapKey = null;
        requestRendering();
    }

    /**
     * The posted task renders in one go on the UI thread, while the SDK viewer renders on worker
     * threads.
     */
    public void requestRendering() {
        if (!renderPosted) {
            renderPosted = true;
            handler.post(renderTask);
        }
        invalidate();
    }

    public void cancelRendering() {
        handler.removeCallbacks(renderTask);
        renderPosted = false;
    }

    public boolean isFinishedRendering(boolean visibleRegionOnly) {
        return !rendering && (visibleRegionOnly || !renderPosted);
    }

    public void pause() {
        paused = true;
        cancelRendering();
    }

    public void resume() {
        paused = false;
        requestRendering();
    }

    public void purgeMemory() {
        pageBitmap = null;
        pageBitmapKey = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestRendering();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requestRendering();
    }

    /**
     * Makes sure pageBitmap holds the current page at its fitted size. Returns the fit, or null
     * when there is nothing to show yet. If another thread holds the document, the render is tried
     * again shortly.
     */
    private Fit renderCurrentPage() {
        Fit f = fit(currentPage);
        if (f == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        int w = Math.max(1, (int) Math.round(f.width));
        int h = Math.max(1, (int) Math.round(f.height));
        String key = currentPage + ":" + w + "x" + h + ":" + f.rotation + ":" + f.crop.getLowerLeftX() + ","
                + f.crop.getLowerLeftY() + "," + f.crop.getUpperRightX() + "," + f.crop.getUpperRightY();
        if (key.equals(pageBitmapKey)) {
            return f;
        }
        if (!doc.docLock.tryLock()) {
            handler.removeCallbacks(renderTask);
            renderPosted = true;
            handler.postDelayed(renderTask, RETRY_RENDER_MS);
            return null;
        }
        rendering = true;
        if (renderingListener != null) {
            renderingListener.onRenderingStarted();
        }
        try {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setBackground(new java.awt.Color(0, 0, 0, 0));
            doc.renderer().renderPageToGraphics(currentPage - 1, g, (float) f.scale);
            g.dispose();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            pageBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            pageBitmapKey = key;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PDFNetException e) {
            e.printStackTrace();
        } finally {
            doc.docLock.unlock();
            rendering = false;
        }
        if (renderingListener != null) {
            renderingListener.onRenderingFinished();
        }
        return f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Fit f = fit(currentPage);
        if (f == null) {
            return;
        }
        RectF dst = new RectF((float) f.left, (float) f.top, (float) (f.left + f.width), (float) (f.top + f.height));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pageColor);
        canvas.drawRect(dst, paint);
        if (!paused && renderCurrentPage() != null && pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, null, dst, bitmapPaint);
        }
        if (pageBorderVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(dst, paint);
        }
    }

    // ---- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactionEnabled) {
            return false;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            onSingleTapUp(event);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            longPressed = false;
        }
        return handled || super.onTouchEvent(event);
    }

    protected boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    protected void onLongPress(MotionEvent e) {}
}
