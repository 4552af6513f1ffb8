/*
 * Base for the rows of the notification dialog list: each subclass keeps the hosting activity and
 * builds its own view for a position.
 */
package zentera.application.ui.chat.properties.notifications;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class AdapterRow {

	protected Activity mActivity;


	protected AdapterRow(Activity activity) {
		mActivity = activity;
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	
}
