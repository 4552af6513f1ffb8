/*
 * Base type for a drawer row, holding the owning activity, which the constructor rejects if null.
 * Subclasses use it to get the layout inflater, to build views and to start other screens.
 */
package zentera.application.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zentera.application.ZenteRaActivity;

/**
 * Generic construct for an row
 *
 */
public abstract class LeftRow {
    private ZenteRaActivity mActivity;

    protected LeftRow(ZenteRaActivity activity) {
        if (activity == null)
            throw new IllegalArgumentException("activity must not be null");

        mActivity = activity;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public ZenteRaActivity getActivity() {
        return mActivity;
    }

    public LayoutInflater getLayoutInflater() {
        return mActivity.getLayoutInflater();
    }

}
