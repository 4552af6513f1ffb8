/*
 * Drawer row for SIP hosting registration that opens RegisterSipActivity on click. The on-ship
 * setting from configuration is checked both when the view is built and when the row is clicked.
 * While on board, the label is replaced by an N/A hint and the listener is removed, so the row
 * does nothing when tapped.
 */
package zentera.application.drawer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zentera.application.R;
import zentera.application.RegisterSipActivity;
import zentera.application.ZenteRaActivity;
import zentera.application.configuration.ZenteraConfigurationManager;

/**
 * SIP hosting registration SimpleRow
 */
public class SipHostingRow extends SimpleRow {
    public SipHostingRow(ZenteRaActivity activity) {
        super(activity, R.drawable.ic_call_white_24dp,
                R.string.sip_hosting);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This branch runs only if the on-ship state becomes true after getView built this
                // row, because the block below removes the listener while on board.
                if (ZenteraConfigurationManager.IMOnShip(getActivity())) {

                    getActivity().showDialog(getActivity().getString(R.string.attention),
                            getActivity().getString(R.string.operation_on_board_not_accepted), null,
                            getActivity().getString(android.R.string.ok));

                } else {

                    Intent intent = new Intent(getActivity(), RegisterSipActivity.class);
                    getActivity().startActivity(intent);

                }
            }
        });

        // This relies on the SimpleRow layout containing a view with the id left_row_text.
        TextView text = (TextView) v.findViewById(R.id.left_row_text);

        if(ZenteraConfigurationManager.IMOnShip(getActivity())) {
            text.setText("");
            text.setHint("N/A");
            v.setOnClickListener(null);
        }

        return v;

    }
}
