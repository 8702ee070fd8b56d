/*
 * Draws one antialiased shape in a single colour, sized from the view's current width and height
 * on every draw; only the exact name "back" gives the triangle, and any other name, or null, gives
 * the circle.
 */
package com.ixbevan.borough;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** A plain icon: one solid shape in the colour, a left-pointing triangle for "back", else a circle. */
final class UiIcon extends View {
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    UiIcon(Context context, String name, int color) {
        super(context);
        this.name = name;
        paint.setColor(color);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if ("back".equals(name)) {
            Path path = new Path();
            // For a 100 by 100 view the tip sits at (20, 50) and the base runs from (80, 15) to
            // (80, 85).
            path.moveTo(w * 0.2f, h / 2); path.lineTo(w * 0.8f, h * 0.15f); path.lineTo(w * 0.8f, h * 0.85f); path.close();
            canvas.drawPath(path, paint);
        } else {
            // The radius is 40% of the shorter side, so the circle stays round and inside a
            // non-square view.
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) * 0.4f, paint);
        }
    }
}
