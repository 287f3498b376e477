/*
 * Draws a TextView's text itself, line by line, using the TextView's own Layout. onDraw finds the
 * visible lines and strips trailing whitespace from each. Lines that end a paragraph are drawn
 * plainly at the left edge, and drawJustified spreads every other line to the content width.
 * Widths come from the view's TextPaint, so the result follows the view's text size and typeface.
 * When there is no Layout yet, drawing is left to TextView.
 */
package com.example.win.koo.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its lines justified: every line that does not end a paragraph is spread to
 * the full width, over its spaces when it has some, else between its characters.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // getLayout is null before the first layout pass, so TextView's own drawing covers that
        // frame.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The paint is shared with TextView, so its color and drawable state are set again before
        // every draw to match the view's current state.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        String text = getText().toString();
        int left = getTotalPaddingLeft();
        int top = getTotalPaddingTop();
        float width = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();

        canvas.save();
        // The clip matches TextView's content box; the scroll offsets are added because the canvas
        // is already translated by the scroll.
        canvas.clipRect(getScrollX() + getCompoundPaddingLeft(), getScrollY() + getExtendedPaddingTop(),
                getScrollX() + getWidth() - getCompoundPaddingRight(),
                getScrollY() + getHeight() - getExtendedPaddingBottom());
        int count = layout.getLineCount();
        // Only lines that overlap the visible window are drawn; getLineForVertical returns the
        // last line for a position below the text, and the loop also stops at count.
        int first = layout.getLineForVertical(Math.max(0, getScrollY() - top));
        int last = layout.getLineForVertical(getScrollY() + getHeight());
        for (int i = first; i <= last && i < count; i++) {
            String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
            // The last line and any line ending in a newline close a paragraph and stay ragged; a
            // line that ends only because of wrapping is justified.
            boolean paragraphEnd = i == count - 1 || line.endsWith("\n");
            int end = line.length();
            // Trailing spaces and the newline are removed so they neither widen the measured line
            // nor count as gaps; a line of only whitespace becomes empty.
            while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
                end--;
            }
            line = line.substring(0, end);
            float y = top + layout.getLineBaseline(i);
            if (paragraphEnd) {
                canvas.drawText(line, left, y, paint);
            } else {
                drawJustified(canvas, line, left, y, width, paint);
            }
        }
        canvas.restore();
    }

    private void drawJustified(Canvas canvas, String line, float x, float y, float width, TextPaint paint) {
        // Leading spaces (an indent) keep their own width.
        int from = 0;
        while (from < line.length() && line.charAt(from) == ' ') {
            from++;
        }
        int spaces = 0;
        for (int i = from; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                spaces++;
            }
        }
        if (spaces > 0) {
            float spaceWidth = paint.measureText(" ");
            // The free width is shared equally among the inner spaces. Example: width 300 and a
            // line measuring 240 with 3 spaces give gap 20, so each space takes its normal width
            // plus 20.
            float gap = (width - paint.measureText(line)) / spaces;
            x += paint.measureText(line, 0, from);
            int start = from;
            // The loop runs to line.length() inclusive so the last word, which has no space after
            // it, is also drawn.
            for (int i = from; i <= line.length(); i++) {
                if (i == line.length() || line.charAt(i) == ' ') {
                    canvas.drawText(line, start, i, x, y, paint);
                    x += paint.measureText(line, start, i) + spaceWidth + gap;
                    start = i + 1;
                }
            }
        } else {
            int chars = line.codePointCount(0, line.length());
            // With zero or one code point there is no gap between characters to widen; an emptied
            // whitespace line also ends here.
            if (chars < 2) {
                canvas.drawText(line, x, y, paint);
                return;
            }
            float sum = 0;
            // Code points rather than chars are measured and drawn, so a surrogate pair stays one
            // glyph.
            for (int i = 0; i < line.length(); i += Character.charCount(line.codePointAt(i))) {
                sum += paint.measureText(line, i, i + Character.charCount(line.codePointAt(i)));
            }
            // Example: width 200 and five characters totalling 160 leave 40 over 4 gaps, 10 each.
            float gap = (width - sum) / (chars - 1);
            for (int i = 0; i < line.length(); i += Character.charCount(line.codePointAt(i))) {
                int next = i + Character.charCount(line.codePointAt(i));
                canvas.drawText(line, i, next, x, y, paint);
                x += paint.measureText(line, i, next) + gap;
            }
        }
    }
}
