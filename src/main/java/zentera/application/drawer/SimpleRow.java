/*
 * Base for drawer rows made of one icon and one text, both given as resource ids. Subclasses may
 * supply their own layout, which must contain views with the ids left_row_icon and left_row_text;
 * otherwise they get left_simple_row. getView inflates that layout fresh, fills both views and
 * leaves click handling to subclasses.
 */
package zentera.application.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zentera.application.R;
import zentera.application.ZenteRaActivity;

/**
 *
 * Simple row displayed in the tow with an icon and a text
 */
public abstract class SimpleRow extends LeftRow {
    private int iconRes;
    private int textRes;
    private int layout;

    protected SimpleRow(ZenteRaActivity activity, int iconRes, int textRes, int layout) {
        super(activity);
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.layout = layout;
    }

    protected SimpleRow(ZenteRaActivity activity, int iconRes, int textRes) {
        super(activity);
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.layout = R.layout.left_simple_row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         View view = getLayoutInflater().inflate(layout, parent, false);
         ImageView icon = (ImageView) view.findViewById(R.id.left_row_icon);
         TextView text = (TextView) view.findViewById(R.id.left_row_text);

         icon.setImageResource(iconRes);
         text.setText(textRes);

        return view;
    }
}
