/*
 * Drawer row with a money icon and a recharge label that starts RechargeActivity on click. It adds
 * a listener to the SimpleRow view that first checks connectivity through NetworkManager. While
 * offline it shows a networking-needed dialog and does not open the screen.
 */
package zentera.application.drawer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.R;
import zentera.application.RechargeActivity;
import zentera.application.ZenteRaActivity;
import zentera.application.network.NetworkManager;

public class RechargeRow extends SimpleRow {
    public RechargeRow(ZenteRaActivity activity) {
        super(activity, R.drawable.ic_attach_money_orange_24dp, R.string.recharge);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The listener does not use this variable, because its own View parameter shadows the
        // name.
        final View v = super.getView(position, convertView, parent);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetworkManager.isOnLine(getActivity())) {
                    getActivity().showDialog(getActivity().getString(R.string.attention),
                            getActivity().getString(R.string.networking_needed), null,
                            getActivity().getString(android.R.string.ok), false);
                } else {
                    Intent intent = new Intent(getActivity(), RechargeActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        return v;
    }
}
