/*
 * Single-method contract for objects that supply a list row view.
 */
package zentera.application.ui;

import android.view.View;
import android.view.ViewGroup;

public interface Visualizable {
	public View getView(int position, View convertView, ViewGroup parent);
}
