/*
 * Supplies the content view for a DialogPlus dialog that shows the notification list. getView
 * reads the adapter's row count once, at that moment, and picks between an empty-state layout and
 * a layout whose ListView is bound to the notification adapter. Only the second layout assigns
 * listView. Header and footer views are added to that ListView and kept so they can be returned
 * later, while the click listener and background resource are kept in fields.
 */
package zentera.application.ui.chat.properties.notifications;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.orhanobut.dialogplus.HolderAdapter;
import com.orhanobut.dialogplus.OnHolderListener;

import zentera.application.R;

public class NotificationsDialogViewHolder implements HolderAdapter {
    private ListView listView;
    private View headerView;
    private View footerView;
    private View inflatedView;
    private int backgroundResource;
    private OnHolderListener listener;
    private Activity mActivity;
    private NotificationDialogAdapter mAdapter;

    public NotificationsDialogViewHolder(Activity activity, NotificationDialogAdapter adapter) {
    	mActivity = activity;
    	mAdapter = adapter;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // Relies on listView, which getView assigns only when the adapter had rows, so getView
        // must already have run with a non-empty adapter.
        listView.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(OnHolderListener listener) {
        this.listener = listener;
    }

    @Override
    public void addHeader(View view) {
        // A null view is ignored, and the header kept earlier stays.
        if (view != null) {
            listView.addHeaderView(view);
            headerView = view;
        }
    }

    @Override
    public void addFooter(View view) {
        if (view != null) {
            listView.addFooterView(view);
            footerView = view;
        }
    }

    @Override
    public View getHeader() {
        return headerView;
    }

    @Override
    public View getFooter() {
        return footerView;
    }

    @Override
    public void setBackgroundResource(int colorResource) {
        this.backgroundResource = colorResource;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {

    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
    	// The count is read only at inflation time; rows added later do not swap in the list
    	// layout.
    	if(mAdapter.getCount() == 0){
    		inflatedView = inflater.inflate(R.layout.notifications_not_found_content_view_layout, parent, false);
    	}else {
    		inflatedView = inflater.inflate(R.layout.notifications_content_view_layout, parent, false);
            listView = (ListView) inflatedView.findViewById(R.id.notification_list);
            listView.setAdapter(mAdapter);
    	}
        return inflatedView;
    }

    @Override
    public View getInflatedView() {
        return inflatedView;
    }
}
