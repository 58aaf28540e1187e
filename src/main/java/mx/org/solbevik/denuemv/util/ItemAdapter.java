/*
 * Backs a ListView with any ArrayList: the count, item and id come straight from the list, and
 * each row's contents are filled by the subclass's bindItem.
 */
package mx.org.solbevik.denuemv.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adaptador de lista genérico: cada fila se infla de nuevo desde rowLayout (sin reciclar) y se
 * llena en bindItem.
 */
public abstract class ItemAdapter extends BaseAdapter {
    private Context context;
    private int rowLayout;
    private ArrayList<?> items;

    public ItemAdapter(Context context, int rowLayout, ArrayList<?> items) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.items = items;
    }

    public abstract void bindItem(Object item, View row, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just indexes, so they shift when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing parent with attachToRoot false applies its layout params to the row without
        // adding it; the list adds the returned row itself.
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        bindItem(items.get(position), row, position);
        return row;
    }
}
