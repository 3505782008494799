/*
 * Draws a horizontal segmented level meter on a rounded card, lit from the center outward by the
 * louder of the transmit level and a recent receive level, both held in P25Util. While attached,
 * the view registers itself as P25Util.levelListener and posts frameTick 16 ms ahead, with
 * scheduled stopping a second post from being queued. Detaching clears the listener, the pending
 * tick and the flag. Each onDraw reads the shared levels afresh, so nothing is cached between
 * frames.
 */
package app.dmr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class LevelMeterView extends View {
    /**
     * Set while a frameTick post is pending, so repeated scheduleRedraw calls queue only one post.
     */
    public volatile boolean scheduled;
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[] hsv = new float[3];
    public final Protocol.AutoStopRunnable frameTick = new Protocol.AutoStopRunnable(6, this);
    public LevelMeterView(MainActivity a, Context c) {
        super(c); activity = a; setWillNotDraw(false);
        GradientDrawable bg = MainActivity.createCardBackground(a); bg.setCornerRadius(MainActivity.dp(a, 14)); setBackground(bg);
        setElevation(MainActivity.dp(a, 1));
    }
    public final synchronized void scheduleRedraw() {
        // Nothing is queued while the view is not visible.
        if (scheduled || getVisibility() != View.VISIBLE) return;
        scheduled = true; postDelayed(frameTick, 16L);
    }
    /**
     * A WorkerTask bound to this view is installed as the level listener before the first redraw
     * is requested.
     */
    @Override public final void onAttachedToWindow() { super.onAttachedToWindow(); P25Util.levelListener = new app.task.WorkerTask(18, this); scheduleRedraw(); }
    /**
     * Removing the listener and the pending tick, then resetting scheduled, lets a later reattach
     * schedule a redraw again.
     */
    @Override public final void onDetachedFromWindow() { P25Util.levelListener = null; removeCallbacks(frameTick); scheduled = false; super.onDetachedFromWindow(); }
    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        float pad = MainActivity.dp(activity, MainActivity.isCompact(activity) ? 8 : 10), arc = MainActivity.dp(activity, 28);
        // right stays at least arc past left, so the track never inverts on a very narrow view.
        float left = pad, right = Math.max(left + arc, w - pad);
        boolean meterActive = P25Util.isMeterActive();
        // rxLevelDb counts only if updated within the last 140 ms; otherwise it falls to the -120 dB
        // floor.
        boolean recentRx = System.currentTimeMillis() - P25Util.rxLevelTime < 140;
        // Example: with the meter active at -20 dB and the receive level stale, level = max(-20,
        // -120) = -20.
        float level = Math.max(meterActive ? P25Util.txLevelDb : -120f, recentRx ? P25Util.rxLevelDb : -120f);
        boolean active = meterActive || recentRx;
        float cy = h / 2f, barH = MainActivity.dp(activity, MainActivity.isCompact(activity) ? 8 : 9), top = cy - barH / 2f, bottom = cy + barH / 2f;
        paint.setShader(null); paint.setColor(MainActivity.withAlpha(activity, MainActivity.trackColor(), !MainActivity.isDarkTheme() ? 12 : 20));
        canvas.drawRoundRect(left, top, right, bottom, MainActivity.dp(activity, 2), MainActivity.dp(activity, 2), paint);
        // map -60..0 dB to 0..1
        float signal = active ? Math.min(1f, Math.max(0f, (level + 60f) / 60f)) : 0f;
        int gap = Math.max(1, MainActivity.dp(activity, 1));
        int areaWidth = Math.round(right - left);
        int bars = MainActivity.isCompact(activity) ? 22 : 26;
        // Floor division leaves spare width: with areaWidth 300, a 1 px gap and 26 bars, cellWidth
        // is 10, contentWidth is 285, and startX shifts by 7.5 to center the row.
        int cellWidth = Math.max(2, (areaWidth - gap * (bars - 1)) / bars);
        int contentWidth = cellWidth * bars + gap * (bars - 1);
        float startX = left + Math.max(0, (areaWidth - contentWidth) / 2f);
        float center = (bars - 1) / 2f, half = bars / 2f, activeHalf = half * signal;
        // Lit cells become more saturated and slightly darker as the signal rises: saturation goes
        // from 0.76 to 0.94 and value from 0.98 to 0.90.
        float innerSat = 0.76f + signal * 0.18f, innerVal = 0.98f - signal * 0.08f;
        float radius = MainActivity.dp(activity, MainActivity.isCompact(activity) ? 1 : 2);
        float shadowOffset = MainActivity.dp(activity, 1) / 2f, edge = MainActivity.dp(activity, 1);
        float highlightBottom = top + Math.max(MainActivity.dp(activity, 1), barH * .28f);
        for (int i = 0; i < bars; i++) {
            // dist is 0 at the center and reaches about 0.96 at the ends for 26 bars, because the
            // end bar is 12.5 cells from the center and half is 13.
            float dist = Math.abs(i - center) / half;
            // Example: at -30 dB the signal is 0.5 and activeHalf is 6.5, so cells 6 through 19
            // glow, 14 of the 26.
            boolean glow = active && Math.abs(i - center) <= activeHalf;
            float x = startX + i * (cellWidth + gap);
            paint.setColor(MainActivity.withAlpha(activity, Color.BLACK, !MainActivity.isDarkTheme() ? 30 : 96));
            // A shadow half a dp larger on every side is drawn first, and the cell covers it.
            canvas.drawRoundRect(x - shadowOffset, top - shadowOffset, x + cellWidth + shadowOffset, bottom + shadowOffset, radius + shadowOffset, radius + shadowOffset, paint);
            // hue runs from green in the center to red at the edges
            hsv[0] = 110f - dist * 120f; if (hsv[0] < 0f) hsv[0] = 0f;
            if (glow) { hsv[1] = innerSat; hsv[2] = innerVal; paint.setColor(Color.HSVToColor(hsv)); }
            else { hsv[1] = .55f; hsv[2] = .58f; paint.setColor(MainActivity.withAlpha(activity, Color.HSVToColor(hsv), !MainActivity.isDarkTheme() ? 84 : 120)); }
            canvas.drawRoundRect(x, top, x + cellWidth, bottom, radius, radius, paint);
            paint.setColor(MainActivity.withAlpha(activity, Color.WHITE, glow ? (!MainActivity.isDarkTheme() ? 112 : 92) : (!MainActivity.isDarkTheme() ? 34 : 28)));
            // A top highlight strip at least 1 dp tall, or 28% of the bar height, that stops 1 dp
            // above the bottom.
            canvas.drawRoundRect(x + edge, top + MainActivity.dp(activity, 1), x + cellWidth - edge, Math.min(bottom - MainActivity.dp(activity, 1), highlightBottom), MainActivity.dp(activity, 1), MainActivity.dp(activity, 1), paint);
            paint.setColor(MainActivity.withAlpha(activity, Color.BLACK, glow ? 52 : 30));
            // A darker strip near the bottom, about 1 dp tall when the bar is at least 4 dp high,
            // which is heavier on lit cells.
            canvas.drawRoundRect(x + edge, Math.max(top + MainActivity.dp(activity, 2), bottom - MainActivity.dp(activity, 2)), x + cellWidth - edge, bottom - MainActivity.dp(activity, 1), MainActivity.dp(activity, 1), MainActivity.dp(activity, 1), paint);
        }
    }
}
