/*
 * Builds a namespaced "uid" element that carries only attributes. Each attribute is added only
 * when its argument is meaningful, and the getters read the same attribute keys back.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.util.StringUtils;

public class UidExtension extends GenericExtensionsWithAttributes {

	public UidExtension(long uId, String uidDomain, long sts, String who) {
		super("uid", "http://toctocapp.com/uid");
		// A zero or negative sts or uId, or a null or empty domain or who, leaves that attribute
		// out entirely.
		if (sts > 0) {
			addAttribute("sts", String.valueOf(sts));
		}
		if (uId > 0) {
			addAttribute("uid-id", String.valueOf(uId));
		}
		if (!StringUtils.isNullOrEmpty(uidDomain)) {
			addAttribute("uid-dom", uidDomain);
		}
		if (!StringUtils.isNullOrEmpty(who)) {
			addAttribute("who", who);
		}
	}

	public long getSts() {
		return getNumericAttribute("sts");
	}

	public long getUid() {
		return getNumericAttribute("uid-id");
	}

	public String getUidDomain() {
		return getAttribute("uid-dom");
	}

	public String getWho() {
		return getAttribute("who");
	}
}
