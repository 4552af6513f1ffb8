/*
 * Stores the SIP settings in one SharedPreferences file, which each instance opens on
 * construction. Codec names are kept as a single string joined with "|", and setCodecList and
 * getCodecList turn it back into a list. Each codec's priority sits under its own key, built from
 * the codec name and band by codecKey.
 */
package zentera.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SIP stack's preferences, codec priorities included. The codec list is the one the stack
 * reported when it last started.
 */
public class PreferencesWrapper {

    private static final String PREFS_NAME = "zentera_sip";
    private static final String CODECS_LIST = "codecs_list";
    private static final String CODECS_SEPARATOR = "|";

    private final SharedPreferences mPrefs;

    /**
     * MODE_MULTI_PROCESS makes the file be reloaded when another process has changed it.
     */
    public PreferencesWrapper(Context context) {
        // written by the screens, read by SipService in its own process
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public void setPreferenceStringValue(String key, String value) {
        // apply writes asynchronously; a read in this process sees the value at once, while the
        // disk write may lag.
        mPrefs.edit().putString(key, value).apply();
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceIntegerValue(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getPreferenceStringValue(String key) {
        // Missing keys read as null for strings and as false for booleans.
        return mPrefs.getString(key, null);
    }

    public boolean getPreferenceBooleanValue(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public List<String> getCodecList() {
        // TextUtils.split takes a regex, so the separator is escaped. An empty string gives an
        // empty list rather than a single empty name.
        String codecs = mPrefs.getString(CODECS_LIST, "");
        return codecs.isEmpty() ? Collections.<String>emptyList()
                : Arrays.asList(TextUtils.split(codecs, "\\" + CODECS_SEPARATOR));
    }

    public void setCodecList(List<String> codecs) {
        setPreferenceStringValue(CODECS_LIST, TextUtils.join(CODECS_SEPARATOR, codecs));
    }

    /**
     * type is "wb" (wide band) or "nb" (narrow band).
     */
    public void setCodecPriority(String codec, String type, String priority) {
        setPreferenceStringValue(codecKey(codec, type), priority);
    }

    public short getCodecPriority(String codec, String type, short defaultValue) {
        String priority = mPrefs.getString(codecKey(codec, type), null);
        // A stored value that is not a short makes Short.parseShort throw NumberFormatException.
        return priority == null ? defaultValue : Short.parseShort(priority);
    }

    private static String codecKey(String codec, String type) {
        // The codec is lowercased and '/' becomes '_': "G722/16000" with "wb" gives
        // "codec_g722_16000_wb".
        return "codec_" + codec.toLowerCase().replace('/', '_') + "_" + type;
    }
}
