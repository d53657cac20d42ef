/*
 * Replacement span that paints its text range over a rounded rectangle in one color and draws the
 * text in another. getSize reserves the text width plus one corner radius on each side. draw fills
 * the rectangle and then draws the text with the same Paint.
 */
package biz.lanverel.openimagegallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;

/**
 * Draws text on a rounded background
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private float cornerRadius;
    private int backgroundColor;
    private int textColor;

    public RoundedBackgroundSpan(Context context, int backgroundColor, int textColor) {
        super();
        // Converts 8 dp to pixels with integer math before storing a float. At 480 dpi, 8*480/160
        // = 24; at 213 dpi, 1704/160 truncates to 10.
        cornerRadius = 8 * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetrics) {
        // For example, text 50 px wide with a 24 px radius reports 98 px.
        return (int) (cornerRadius + paint.measureText(charSequence.subSequence(start, end).toString()) + cornerRadius);
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float textWidth = paint.measureText(charSequence.subSequence(start, end).toString());
        float right = x + textWidth + cornerRadius;
        // The rectangle runs from cornerRadius left of x to cornerRadius right of the text end,
        // while the text itself starts at x.
        RectF r = new RectF(x - cornerRadius, top, right, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        // The same Paint is recolored for the text after the fill and keeps the text color when
        // draw returns.
        paint.setColor(textColor);
        canvas.drawText(charSequence, start, end, x, y, paint);
    }
}
