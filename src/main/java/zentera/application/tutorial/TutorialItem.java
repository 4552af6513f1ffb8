/*
 * Contract for a tutorial step: a key, a view for a position, a show check and a dismiss callback.
 */
package zentera.application.tutorial;

import android.content.Context;
import android.view.View;

public interface TutorialItem {
	public String getTutorialKey();
	public View getTutorialView(Context context, int currentPosition);
	public boolean mustShowTotorial();
	public void onDismissTutorial();
	public int getCurrentPosition();
}
