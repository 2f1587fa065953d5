/*
 * Draws progress as a ring. onDraw paints a grey full circle, then a green arc for the progress
 * fraction, then the progress value as centred text, and sizes all of them from the view width.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 电量圆环: the progress (0 to 100) as a ring, its percentage in the middle.
 */
public class RoundProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float width = getWidth();
        // The stroke is a twelfth of the width and the oval is inset by that amount, so a width of
        // 120 gives a 10 px ring.
        float ring = width / 12;
        RectF oval = new RectF(ring, ring, width - ring, getHeight() - ring);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF43A047);
        // The sweep starts at -90, which is twelve o'clock; a progress of 80 with a max of 100
        // sweeps 360 * 80 / 100 = 288 degrees.
        canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(width / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getProgress() + "%", width / 2, getHeight() / 2 + width / 15, paint);
    }
}
