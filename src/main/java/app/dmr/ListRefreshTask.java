/*
 * Defers a call to MainActivity.refreshList until the Runnable is run, keeping every argument it
 * needs in final fields. The lists, array, adapter and views are held by reference, not copied, so
 * the refresh sees their contents at run time rather than at construction. Only position is a
 * fixed value.
 */
package app.dmr;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.pelredex.dmr.MainActivity;

import java.util.ArrayList;

public final class ListRefreshTask implements Runnable {
    public final EditText input;
    public final ArrayList list;
    public final ArrayList items;
    public final String[] names;
    public final int position;
    public final ArrayAdapter adapter;
    public final ListView listView;

    public ListRefreshTask(EditText input, ArrayList list, ArrayList items, String[] names, int position, ArrayAdapter adapter, ListView listView) {
        this.input = input;
        this.list = list;
        this.items = items;
        this.names = names;
        this.position = position;
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    public final void run() {
        MainActivity.refreshList(input, list, items, names, position, adapter, listView);
    }
}
