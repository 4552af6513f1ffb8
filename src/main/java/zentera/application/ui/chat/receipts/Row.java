/*
 * Declares the one getView contract each receipt list row implements.
 */
package zentera.application.ui.chat.receipts;

import android.view.View;
import android.view.ViewGroup;

@Deprecated
public abstract class Row {
	
	public abstract View getView(int position, View convertView, ViewGroup parent) ;

}
