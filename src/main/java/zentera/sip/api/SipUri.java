package zentera.sip.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SIP contacts such as {@code display<sip:user@domain>}, {@code "name" <sip:#391234@host>}
 * or {@code <sip:user@domain:5060;transport=tcp>}.
 */
public class SipUri {

    private static final Pattern SIP_CONTACT = Pattern.compile(
            "^\\s*\"?([^\"<]*?)\"?\\s*<?(?:sips?:)?([^@<>:;\"\\s]+)@([^:;>\\s]+)[^>]*>?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Fields are empty, never null, when the contact is not a SIP address. The domain has no port.
     */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String domain = "";
    }

    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (contact != null) {
            Matcher m = SIP_CONTACT.matcher(contact);
            if (m.matches()) {
                infos.displayName = m.group(1).trim();
                infos.userName = Uri.decode(m.group(2));
                infos.domain = m.group(3);
            }
        }
        return infos;
    }

    /**
     * The display name when the contact has one, else its user name.
     */
    public static String getDisplayedSimpleContact(String contact) {
        ParsedSipContactInfos infos = parseSipContact(contact);
        return TextUtils.isEmpty(infos.displayName) ? infos.userName : infos.displayName;
    }
}
