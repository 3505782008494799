/*
 * Routes one dialog key listener to one of two MainActivity handlers chosen at construction. The
 * text constructor sets mode 1 and keeps the query as payload. The multi-choice constructor sets
 * mode 0, keeps the selection array as payload and puts the theme id in text; onKey forwards the
 * stored values with the dialog, key code and event.
 */
package app.dmr;

import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.pelredex.dmr.MainActivity;

import java.io.Serializable;

public final class DialogKeyListener implements DialogInterface.OnKeyListener
{
    /**
     * Only the constructors set this, to 0 or 1; 0 picks the multi-choice handler and any other
     * value the text handler.
     */
    public final int mode;
    public final MainActivity activity;
    public final int index;
    public final String text;
    public final Serializable payload;
    

	public DialogKeyListener(MainActivity activity, int index, String text, String query)
	{
        this.mode = 1;
        
        this.activity = activity;
        this.index = index;
        this.text = text;
        this.payload = query;
    }
    
    public DialogKeyListener(MainActivity activity, int index, boolean[] selected, String themeId)
    {
        this.mode = 0;
        this.activity = activity;
        this.index = index;
        this.payload = selected;
        this.text = themeId;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // The casts below cannot fail because each constructor pairs its mode with the matching
        // payload type.
        switch (mode)
        {
            case 0:
            {
                boolean[] selected = (boolean[]) this.payload;
                String themeId = this.text;
                return MainActivity.onMultiChoiceDialogKey(activity, index, selected, themeId, dialog, keyCode, event);
            }
            default:
            {
                String query = (String) this.payload;
                return MainActivity.onTextDialogKey(activity, index, this.text, query, dialog, keyCode, event);
            }
        }
	}
}
