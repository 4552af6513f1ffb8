/*
 * Backs the drawer list with an array of LeftRow objects and passes each getView call to the row
 * at that position, so each row builds its own view. The array is held by reference, and removeRow
 * can only shrink it.
 */
package zentera.application.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.apache.commons.lang.ArrayUtils;

/**
 * An adapter for the list in the left side drawer.
 *
 */
public class DrawerAdapter extends BaseAdapter {
    private Context mContext;
    private LeftRow[] rows;

    public DrawerAdapter(Context context, LeftRow[] rows) {
        this.mContext = context;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LeftRow row = rows[position];
        return row.getView(position, convertView, parent);
    }


    /**
     * Returns the first SeamoreRow found by a linear scan of the array, or null when there is
     * none.
     */
    public LeftRow getCaptivePortalRow() {
        for (LeftRow row: rows)
            if (row instanceof SeamoreRow)
                return row;

        return null;
    }

    public void removeRow(LeftRow oldRow) {
        rows = (LeftRow[]) ArrayUtils.removeElement(rows, oldRow);
    }
}
