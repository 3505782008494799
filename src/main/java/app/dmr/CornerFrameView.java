/*
 * Draws a viewfinder-style frame: an L-shaped mark inset at each corner, plus a short
 * accent-colored bar centered along the top.
 */
package app.dmr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class CornerFrameView extends View {
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public CornerFrameView(MainActivity a, Context c) { super(c); activity = a; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(MainActivity.dp(a, 2)); }
    @Override public final void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // m is the inset from each edge and s is the arm length of each corner mark; with a 400 px
        // width and 1 px per dp, the top-right mark runs from x 386 back to 362.
        int m = MainActivity.dp(activity, 14), s = MainActivity.dp(activity, 24);
        // The corner marks are white, with alpha 95 in the dark theme and 70 otherwise.
        paint.setColor(MainActivity.withAlpha(activity, 0xFFFFFF, MainActivity.isDarkTheme() ? 95 : 70));
        canvas.drawLine(m, m, m + s, m, paint); canvas.drawLine(m, m, m, m + s, paint);
        canvas.drawLine(w - m, m, w - m - s, m, paint); canvas.drawLine(w - m, m, w - m, m + s, paint);
        canvas.drawLine(m, h - m, m + s, h - m, paint); canvas.drawLine(m, h - m, m, h - m - s, paint);
        canvas.drawLine(w - m, h - m, w - m - s, h - m, paint); canvas.drawLine(w - m, h - m, w - m, h - m - s, paint);
        paint.setColor(MainActivity.withAlpha(activity, MainActivity.accentColor(), MainActivity.isDarkTheme() ? 190 : 150));
        // The accent bar spans 10 dp on each side of the horizontal center, on the same line as
        // the top arms of the corner marks.
        canvas.drawLine(w / 2 - MainActivity.dp(activity, 10), m, w / 2 + MainActivity.dp(activity, 10), m, paint);
    }
}
