/*
 * Static helpers store and read SIP stack preferences by key. Each call builds a fresh
 * PreferencesWrapper on the given context, so nothing is cached between calls.
 */
package zentera.sip.api;

import android.content.Context;

import zentera.sip.utils.PreferencesWrapper;

/**
 * Preferences of the SIP stack, read by SipService when it starts.
 */
public class SipConfigManager {

    public static void setPreferenceStringValue(Context context, String key, String value) {
        new PreferencesWrapper(context).setPreferenceStringValue(key, value);
    }

    public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
        new PreferencesWrapper(context).setPreferenceBooleanValue(key, value);
    }

    public static void setPreferenceIntegerValue(Context context, String key, int value) {
        new PreferencesWrapper(context).setPreferenceIntegerValue(key, value);
    }

    /**
     * This reads from the same PreferencesWrapper store that the setters write to.
     */
    public static String getPreferenceStringValue(Context context, String key) {
        return new PreferencesWrapper(context).getPreferenceStringValue(key);
    }
}
