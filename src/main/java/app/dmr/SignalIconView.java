/*
 * Custom view that draws a white anti-aliased glyph scaled to its own size: a filled capsule in
 * the upper part, a U-shaped arc under it, a short vertical stem and a horizontal base line. Every
 * coordinate is a fraction of the width or height, so the shape stretches with the view.
 */
package app.dmr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class SignalIconView extends View {
    public final MainActivity activity;

    public SignalIconView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2.0f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float radius = width * 0.27f;
        float top = height * 0.06f;
        float bottom = height * 0.59f;
        canvas.drawRoundRect(cx - radius, top, cx + radius, bottom, radius, radius, paint);
        // The capsule is drawn before switching to stroke style so it stays filled; the arc and
        // lines after it use a round-capped 3 dp stroke.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(MainActivity.dpToPx(activity, 3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // Example for a 100 by 100 view: radius 27, capsule x 23 to 77 and y 6 to 59, arc box x
        // 5.45 to 94.55 and y 24.9 to 83.3.
        float arcOffset = 1.65f * radius;
        RectF rect = new RectF(cx - arcOffset, top + 0.7f * radius, cx + arcOffset, bottom + 0.9f * radius);
        // A start of 0 with a 180 degree sweep runs clockwise from the right edge, so only the
        // lower half is drawn.
        canvas.drawArc(rect, 0.0f, 180.0f, false, paint);
        
        // In the same example the stem runs from y 86 to 88 and the base spans x 18.95 to 81.05.
        float stemEnd = height * 0.88f;
        canvas.drawLine(cx, bottom + 1.0f * radius, cx, stemEnd, paint);
        
        float baseHalf = 1.15f * radius;
        canvas.drawLine(cx - baseHalf, stemEnd, cx + baseHalf, stemEnd, paint);
    }
}
