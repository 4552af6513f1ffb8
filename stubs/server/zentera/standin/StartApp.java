// The start: the stand-in servers on 127.0.0.1, then the app's launcher activity on Robolectric (the host), printing the screen it reaches.
package zentera.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zentera.application.FirstActivity;

/** Run with {@code mvn -B -ntp test -Dtest=StartApp} (see README); not part of the test suite. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServers.start();
		DeviceCodecs.install();
		Application app = RuntimeEnvironment.getApplication();
		// the user allows what the app asks for
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);

		Activity screen = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// The loop ends only after 100 passes (about 10 seconds of sleeps) with no new activity
		// started; each new screen resets the count to 0.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(c, next).setup().get();
				i = 0;
			}
			Thread.sleep(100);
		}

		StringBuilder out = new StringBuilder("\n=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + "\n");
		print(screen.getWindow().getDecorView(), out);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(shadowOf(dialog).getMessage()).append('\n');
		System.out.println(out);
		StandInServers.stop();
	}

	private static void print(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				out.append(v.getClass().getSimpleName()).append(": ").append(s).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), out);
	}
}
