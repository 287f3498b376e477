/*
 * A custom view that draws a base ring, an arc proportional to progress and the percent text. The
 * drawing is sized to fit the smaller padded side and centred in the padded area. setProgress
 * redraws at once. setBook only records which book the row shows, which DownloadTask compares
 * before publishing progress to this view.
 */
package com.example.win.koo.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.win.koo.bean.Book;

/**
 * Download progress of one shelf row: a ring whose arc grows with the progress (0..100) and the
 * percent text in the middle. It also keeps the row's book.
 */
public class DonutProgress extends View {

    private int progress = 0;
    private Book book;
    private Paint ringPaint;
    private Paint arcPaint;
    private Paint textPaint;
    private RectF ringRect = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#CCCCCC"));
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor("#3E8E41"));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // size is the smaller padded side; nothing is drawn until the view has room.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // For example, a 100-pixel square without padding gives stroke 10 and radius 45, so the
        // ring's stroke spans pixels 0 to 100 exactly.
        float stroke = size / 10;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The full ring is drawn first and the arc on top of it; progress 25 sweeps 90 degrees, a
        // quarter of the ring.
        canvas.drawOval(ringRect, ringPaint);
        // The arc starts at the top and runs clockwise.
        canvas.drawArc(ringRect, -90, progress * 360f / 100, false, arcPaint);
        textPaint.setTextSize(size / 4);
        // Shifts the baseline by half of ascent plus descent so the middle of the text sits on cy.
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", cx, textY, textPaint);
    }
}
