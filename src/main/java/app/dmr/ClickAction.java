/*
 * Routes a view click, with its Runnable, to MainActivity.runClickAction when kind is 0, or to
 * runSecondaryClickAction for any other kind.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class ClickAction implements View.OnClickListener {
    public final int kind; public final Runnable action;
    public ClickAction(Runnable action, int kind) { this.kind = kind; this.action = action; }
    @Override public void onClick(View v) { switch (kind) { case 0: MainActivity.runClickAction(action, v); break; default: MainActivity.runSecondaryClickAction(action, v); break; } }
}
