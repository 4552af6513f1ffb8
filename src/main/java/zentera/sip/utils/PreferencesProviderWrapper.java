package zentera.sip.utils;

import android.content.Context;

/**
 * The SIP preferences as the call screens read them.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {

    public PreferencesProviderWrapper(Context context) {
        super(context);
    }
}
