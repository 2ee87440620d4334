/*
 * Draws a rounded bar the full size of the view: the main color when the status is not 1, and when
 * it is 1, a grey track with a main-color fill whose width is the progress share of the width.
 * setStatus and setProgress store their value and invalidate, so onDraw repaints with it.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.feilun.main.R;

/**
 * The background of an app's install button: a plain button while idle (status -1), a bar filled
 * to the download's progress while it is active (status 1).
 */
public class UIDownloadView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int status = -1;
    private double progress;

    public UIDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    /** The part done, 0 to 1. */
    public void setProgress(double progress) {
        // Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives the bar round ends.
        float radius = getHeight() / 2f;
        bounds.set(0, 0, getWidth(), getHeight());
        paint.setColor(getContext().getColor(status == 1 ? R.color.grey_color : R.color.main_color));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        if (status == 1) {
            // Reuses the rect with a shorter right edge: at progress 0.25 on a 200 px wide view,
            // the fill ends at 50.
            bounds.right = (float) (getWidth() * progress);
            paint.setColor(getContext().getColor(R.color.main_color));
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }
}
