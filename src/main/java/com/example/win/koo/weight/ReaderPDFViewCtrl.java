/*
 * Extends the PDFTron view control to paint a translucent highlight over selected text and to pass
 * on to a delegate only those single taps that do not end a long press. The highlight is a Path of
 * quads in scrolled content coordinates, built by makeSearchResult and filled in onDraw. onLayout
 * rebuilds the Path by reselecting the stored Selection.
 */
package com.example.win.koo.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pdftron.PDF.PDFViewCtrl;

public class ReaderPDFViewCtrl extends PDFViewCtrl {

    private Paint mPaint;
    private Path mSelPath;
    /**
     * Holds the last selection passed to highlightWithSelection, so onLayout can reselect it and
     * rebuild the outline.
     */
    private Selection sel;
    /**
     * Set by onLongPress and cleared by the next onSingleTapUp, so the tap that follows a long
     * press is not forwarded.
     */
    private boolean isLongPress;

    private PDFViewCtrlDelegate delegate;

    public PDFViewCtrlDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(PDFViewCtrlDelegate delegate) {
        this.delegate = delegate;
    }

    public ReaderPDFViewCtrl(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public ReaderPDFViewCtrl(Context context, AttributeSet set, int i) {
        super(context, set, i);
        init();
    }

    /**
     * The outline comes from the control's current selection pages, not from sel itself, so sel
     * should already be the active selection. The Path is reset first so old quads are not
     * stacked.
     */
    public void highlightWithSelection(Selection sel) {
        this.sel = sel;
        mSelPath.reset();
        makeSearchResult(1);
    }

    public void clearHighlightSelection() {
        sel = null;
        mSelPath.reset();
        clearSelection();
        invalidate();
    }

    private void init() {
        mSelPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // The fill is purple with alpha 100 of 255, so the page text stays visible under the
        // highlight.
        if (mSelPath != null && !mSelPath.isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(100, 0, 255));
            mPaint.setAlpha(100);
            c.drawPath(mSelPath, mPaint);
        }
    }

    @Override
    protected boolean onSingleTapUp(MotionEvent motionEvent) {
        boolean result = super.onSingleTapUp(motionEvent);
        if (isLongPress) {
            isLongPress = false;
        } else {
            if (delegate != null) {
                delegate.onSingleTapUp(motionEvent);
            }
        }
        return result;
    }

    @Override
    protected void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        isLongPress = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Page-to-screen positions shift with layout, so an existing highlight is rebuilt from
        // sel. With an empty Path nothing is reselected.
        if (!mSelPath.isEmpty()) {
            mSelPath.reset();
            selectWithSelection(sel);
            makeSearchResult(1);
        }
        invalidate();
    }

    /**
     * Only a result of 1 builds quads, but any value still requests rendering and a redraw. Each
     * quad is 8 doubles holding four corners in page space; with 16 doubles, sz is 2 and the
     * second quad reads indexes 8 to 15. Each corner is mapped to the screen, shifted by the
     * scroll offsets and joined into a closed shape.
     */
    private void makeSearchResult(int result) {
        if (result == 1) {
            float sx = getScrollX();
            float sy = getScrollY();
            int sel_pg_begin = this.getSelectionBeginPage();
            int sel_pg_end = this.getSelectionEndPage();
            for (int pg = sel_pg_begin; pg <= sel_pg_end; ++pg) {
                Selection sel = this.getSelection(pg);
                double[] quads = sel.getQuads();
                int sz = quads.length / 8;
                if (sz != 0) {
                    for (int i = 0, k = 0; i < sz; ++i, k += 8) {
                        double[] pts = this.convPagePtToScreenPt(quads[k], quads[k + 1], pg);
                        float x = (float) pts[0] + sx;
                        float y = (float) pts[1] + sy;
                        mSelPath.moveTo(x, y);
                        pts = this.convPagePtToScreenPt(quads[k + 2], quads[k + 3], pg);
                        x = (float) pts[0] + sx;
                        y = (float) pts[1] + sy;
                        mSelPath.lineTo(x, y);
                        pts = this.convPagePtToScreenPt(quads[k + 4], quads[k + 5], pg);
                        x = (float) pts[0] + sx;
                        y = (float) pts[1] + sy;
                        mSelPath.lineTo(x, y);
                        pts = this.convPagePtToScreenPt(quads[k + 6], quads[k + 7], pg);
                        x = (float) pts[0] + sx;
                        y = (float) pts[1] + sy;
                        mSelPath.lineTo(x, y);
                        mSelPath.close();
                    }
                }
            }
        }
        requestRendering();
        invalidate();
    }

    public static interface PDFViewCtrlDelegate {
        void onSingleTapUp(MotionEvent motionEvent);
    }
}
