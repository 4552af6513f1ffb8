/*
 * Asks the package manager for the activities that answer an intent action and wraps each one as a
 * name and an explicit intent. The map's keys are flattened component names, so the same activity
 * appears once.
 */
package zentera.sip.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Activities that other apps offer to the call screen through an intent action.
 */
public class ExtraPlugins {

    public static class DynActivityPlugin {
        public final String name;
        public final Intent intent;

        DynActivityPlugin(String name, Intent intent) {
            this.name = name;
            this.intent = intent;
        }
    }

    /**
     * The activities answering action, keyed by their flattened component name.
     */
    public static Map<String, DynActivityPlugin> getDynActivityPlugins(Context context, String action) {
        // A HashMap gives no order, so callers cannot rely on the order of plugins.
        Map<String, DynActivityPlugin> plugins = new HashMap<String, DynActivityPlugin>();
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), 0)) {
            ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            // The label is loaded here as text, and the intent is pinned to the component, so
            // launching it starts exactly that activity.
            plugins.put(cn.flattenToString(), new DynActivityPlugin(String.valueOf(ri.loadLabel(pm)), new Intent(action).setComponent(cn)));
        }
        return plugins;
    }
}
