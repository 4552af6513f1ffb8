/*
 * A drawer row with a fixed icon and label. Each time its view is built, it attaches a click
 * listener that starts SeamoreStatusActivity from the hosting activity.
 */
package zentera.application.drawer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.R;
import zentera.application.SeamoreStatusActivity;
import zentera.application.ZenteRaActivity;

/**
 * The row of the ship's internet access (its captive portal); opens SeamoreStatusActivity.
 */
public class SeamoreRow extends SimpleRow {
    public SeamoreRow(ZenteRaActivity activity) {
        super(activity, R.drawable.ic_seamore_row, R.string.seamore_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The listener is set on every getView call, so a recycled view gets it again and keeps
        // only the latest one.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), SeamoreStatusActivity.class));
            }
        });
        return v;
    }
}
