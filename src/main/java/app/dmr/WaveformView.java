/*
 * Draws 32 animated bars that move toward the values in ReflectorRegistry.spectrum while active
 * and toward zero otherwise. Each onDraw copies the shared array under its lock, then updates the
 * levels and peaks arrays in place. It paints gradient bars and peak caps, and schedules its own
 * next frame. Animation therefore continues only while the view is active or some bar is still
 * above zero, and setActive starts and stops it.
 */
package app.dmr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.Arrays;

/**
 * 实时频谱显示视图
 * <ul>
 *   <li>32 根矩形条带圆角、HSV 彩虹渐变颜色</li>
 *   <li>半透明白色峰值帽线</li>
 *   <li>相邻条带间距</li>
 * </ul>
 */
public final class WaveformView extends View {
    /**
     * Length of levels and peaks, and the count copied from ReflectorRegistry.spectrum, which
     * must hold at least this many values.
     */
    static final int NUM_BARS = 32;

    /**
     * The gap is this fraction of the width, but never less than 2 px.
     */
    private static final float GAP_RATIO = 0.006f;

    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final float[] levels = new float[NUM_BARS];
    public final float[] peaks = new float[NUM_BARS];

    public boolean active;

    public WaveformView(Context context) {
        super(context);
        barPaint.setStyle(Paint.Style.FILL);
        peakPaint.setStyle(Paint.Style.FILL);
        peakPaint.setColor(0x55FFFFFF);    // 半透明白色峰值帽
        setWillNotDraw(false);
    }

    public final float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int W = getWidth(), H = getHeight();
        if (W <= 0 || H <= 0) return;

        // 获取频谱数据（活跃时复制一份，非活跃时为 null）
        float[] spec = null;
        if (active) {
            spec = new float[NUM_BARS];
            // Holding the array's lock during the copy means a writer that takes the same lock
            // cannot change it mid-copy.
            synchronized (ReflectorRegistry.spectrum) {
                System.arraycopy(ReflectorRegistry.spectrum, 0, spec, 0, NUM_BARS);
            }
        }

        final float gap = Math.max(2f, W * GAP_RATIO);
        // For example, at width 1080 the gap is max(2, 6.48) = 6.48 and barW = (1080 - 6.48 * 33)
        // / 32 ≈ 27.07.
        float barW = (W - gap * (NUM_BARS + 1)) / NUM_BARS;
        if (barW < 1) barW = 1;
        final float bottom = H - dp(7);                          // 底部 7dp
        final float maxH = H - dp(14);                         // 最大柱高

        boolean anyLive = false;
        for (int i = 0; i < NUM_BARS; i++) {
            // 1) 原始目标值：活跃时=频谱幅度，非活跃=0
            final float raw = (spec != null) ? spec[i] : 0f;

            // 2) 平滑：快速攀升、慢降
            if (raw > levels[i]) {
                // A rise covers 55% of the distance each frame, and a fall multiplies by 0.86, so
                // 0.5 drops to 0.43. Values below 0.004 snap to 0 so the decay ends.
                levels[i] += (raw - levels[i]) * 0.55f;
            } else {
                levels[i] *= 0.86f;
            }
            if (levels[i] < 0.004f) levels[i] = 0;

            // 3) 柱高 — 活跃时最低 2dp，非活跃时最低 1dp
            final float frac = Math.min(1f, levels[i] * 1.5f);
            float h = frac * maxH;
            if (h < (active ? dp(2) : dp(1))) h = active ? dp(2) : dp(1);

            final float x = gap + i * (barW + gap);

            // 4) 彩虹渐变色带（HSV 色轮：蓝 → 绿 → 黄 → 红）
            final float hue = 200f - i * 200f / (NUM_BARS - 1);
            final int cTop = Color.HSVToColor(new float[]{hue, 0.82f, 1.0f});
            final int cBot = Color.HSVToColor(new float[]{hue, 0.55f, 0.9f});
            barPaint.setShader(new LinearGradient(
                    x, bottom - h, x, bottom,
                    new int[]{cBot, cTop}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(x, bottom - h, x + barW, bottom, barW / 2f, barW / 2f, barPaint);

            // 5) 峰值帽线（白色半透明）
            if (levels[i] > peaks[i]) peaks[i] = levels[i];
            else peaks[i] = Math.max(0f, peaks[i] - 0.020f);
            if (peaks[i] > 0.020f) {
                final float py = bottom - Math.min(1f, peaks[i] * 1.5f) * maxH;
                canvas.drawRoundRect(x, py - dp(1.5f), x + barW, py, dp(1), dp(1), peakPaint);
            }

            if (levels[i] > 0.001f) anyLive = true;
        }
        // Frames come every 66 ms while any bar is above zero and every 90 ms when active but
        // flat.
        if (active || anyLive) {
            // 活跃时持续刷新，关闭后刷新到柱子落到零
            postInvalidateDelayed(anyLive ? 66 : 90);
        }
    }

    public void setActive(boolean v) {
        if (active == v) return;
        active = v;
        if (!v) {
            // Clearing peaks removes the caps at once, while levels keep decaying over later
            // frames.
            Arrays.fill(peaks, 0);
        }
        // This restarts the self-posting redraw chain, which stops on its own once the view is
        // inactive and flat.
        invalidate();
    }
}
