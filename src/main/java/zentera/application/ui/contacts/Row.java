/*
 * Base for contact list rows: it holds the activity that each subclass inflates layouts and reads
 * resources from, and declares getView.
 */
package zentera.application.ui.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class Row {

	protected Activity mActivity;
	
	
	protected Row(Activity activity) {
		mActivity = activity;
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent) ;

}
