package zentera.sip.models;

import android.net.Uri;

/**
 * The phone book entry of a caller.
 */
public class CallerInfo {
    public Uri contactContentUri;
}
