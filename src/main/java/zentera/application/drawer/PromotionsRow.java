/*
 * Drawer row with a gift-card icon and a promotions label that opens PromotionsActivity when
 * clicked. It reuses the base SimpleRow view and attaches a click listener. Connectivity is
 * checked when the row is tapped, not when the view is built, so a tap while offline shows a
 * networking-needed dialog instead of starting the screen.
 */
package zentera.application.drawer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.PromotionsActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.network.NetworkManager;

public class PromotionsRow extends SimpleRow {
    public PromotionsRow(ZenteRaActivity activity) {
        super(activity, R.drawable.ic_card_giftcard_orange_24dp,
                R.string.promotions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This check runs on every click, so the row stays clickable while offline.
                if (!NetworkManager.isOnLine(getActivity())) {
                    getActivity().showDialog(getActivity().getString(R.string.attention),
                            getActivity().getString(R.string.networking_needed), null,
                            getActivity().getString(android.R.string.ok), false);
                } else {
                    Intent intent = new Intent(getActivity(), PromotionsActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        return v;
    }
}
