/*
 * Paints a full-screen background in layers: a solid theme color, a radial glow centered just
 * above the top edge, an extra bottom gradient in neon style, a one-pixel grid, and neon
 * scanlines. Shaders are cached in fields and rebuilt when the bounds size changes. One Paint
 * serves both the grid and the scanlines, so draw resets its style on each call.
 */
package app.dmr;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import cn.pelredex.dmr.MainActivity;

public final class GridBackgroundDrawable extends Drawable
{
	public final MainActivity activity;
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint linearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public RadialGradient radialShader;
	public LinearGradient linearShader;
	/**
	 * -1 never equals a real size, so the first draw always builds the shaders.
	 */
	public int lastWidth = -1;
	public int lastHeight = -1;

	public GridBackgroundDrawable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		canvas.drawColor(MainActivity.backgroundColor());
		int w = bounds.width();
		int h = bounds.height();
		// The radial glow and the bottom gradient are rebuilt only when the size changes
		if (radialShader == null || lastWidth != w || lastHeight != h)
		{
			// Clearing the bottom gradient here makes the neon branch rebuild it for the new
			// height.
			linearShader = null;
			// Example: for 1080 by 1920 bounds the glow centers at (540, -115.2) with radius
			// 1113.6, so only its lower part is visible.
			float centerY = -h * 0.06f;
			float radius = Math.max(w, h) * 0.58f;
			radialShader = new RadialGradient(w / 2f, centerY, radius,
				new int[] { MainActivity.withAlpha(activity, MainActivity.glowColor(), MainActivity.isDarkTheme() ? 34 : 14),
						MainActivity.withAlpha(activity, MainActivity.glowColor(), 0) }, null, Shader.TileMode.CLAMP);
			lastWidth = w;
			lastHeight = h;
		}
		radialPaint.setShader(radialShader);
		canvas.drawRect(bounds, radialPaint);

		if (MainActivity.isNeonStyle(activity))
		{
			if (linearShader == null)
			{
				// The gradient runs from 48% of the height to the bottom edge; with h = 1920 it
				// spans y 921.6 to 1920.
				linearShader = new LinearGradient(0f, h * 0.48f, 0f, h,
					new int[] { 0x0000E5FF, 0x1100E5FF, 0x2A00E5FF }, null, Shader.TileMode.CLAMP);
			}
			linearPaint.setShader(linearShader);
			canvas.drawRect(bounds, linearPaint);
		}

		// The scanline pass leaves this paint in FILL style, so style and width must be set again
		// before the grid.
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1f);
		strokePaint.setColor(MainActivity.isNeonStyle(activity) ? MainActivity.withAlpha(activity, 0xFF00E5FF, 18) : MainActivity.withAlpha(activity, MainActivity.gridLineColor(), MainActivity.isDarkTheme() ? 10 : 7)); 
		int step = MainActivity.dpToPx(activity, MainActivity.isNeonStyle(activity) ? 24 : 36);
		// Lines start at the left and top edges and repeat every step pixels, up to and including
		// the right and bottom edges.
		for (int x = bounds.left; x <= bounds.right; x += step)
		{
			canvas.drawLine(x, bounds.top, x, bounds.bottom, strokePaint);
		}
		for (int y = bounds.top; y <= bounds.bottom; y += step)
		{
			canvas.drawLine(bounds.left, y, bounds.right, y, strokePaint);
		}

		// Scanline overlay
		if (MainActivity.isNeonStyle(activity))
		{
			strokePaint.setStyle(Paint.Style.FILL);
			strokePaint.setColor(MainActivity.withAlpha(activity, 0xFF00E5FF, 5));
			// Each scanline is a filled rectangle 1 px tall, repeated every 4 dp down the bounds.
			for (int y = bounds.top; y <= bounds.bottom; y += MainActivity.dpToPx(activity, 4))
			{
				canvas.drawRect(bounds.left, y, bounds.right, y + 1, strokePaint);
			}
		}
	}

	@Override
	public final void setAlpha(int alpha) { }

	@Override
	public final void setColorFilter(ColorFilter colorFilter) { }

	/**
	 * setAlpha and setColorFilter are ignored.
	 */
	@Override
	public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
