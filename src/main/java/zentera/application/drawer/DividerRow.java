/*
 * Drawer row that renders a fixed divider layout; it has no data or click handling and inflates a
 * new view on every call.
 */
package zentera.application.drawer;

import android.view.View;
import android.view.ViewGroup;

import zentera.application.R;
import zentera.application.ZenteRaActivity;

public class DividerRow extends LeftRow {

    public DividerRow(ZenteRaActivity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getLayoutInflater().inflate(R.layout.left_row_divider, parent, false);
    }

}
