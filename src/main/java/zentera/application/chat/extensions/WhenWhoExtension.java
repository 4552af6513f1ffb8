/*
 * Serializes a namespace-less "whenwho" element with optional "when" and "who" children, filled in
 * through the setters before toXML is called.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.contacts.ZenteraUser;

public class WhenWhoExtension implements ExtensionElement {
	private long when;

	private ZenteraUser who;

	@Override
	public String getElementName() {
		return "whenwho";
	}

	@Override
	public String getNamespace() {
		return null;
	}

	/**
	 * @param when
	 *            the when to set
	 */
	public void setWhen(long when) {
		this.when = when;
	}

	/**
	 * @return the when
	 */
	public long getWhen() {
		return when;
	}

	/**
	 * @return the who
	 */
	public ZenteraUser getWho() {
		return who;
	}

	/**
	 * @param who
	 *            the who to set
	 */
	public void setWho(ZenteraUser who) {
		this.who = who;
	}

	@Override
	public String toXML() {
		String xml = "<" + getElementName() + ">";

		// The field defaults to 0, so an unset time, or any value of 0 or less, omits the "when"
		// child.
		if (when > 0) {
			xml += "<when>" + when + "</when>";
		}

		if (who != null) {
			xml += "<who";
			// The alias attribute comes from the user's value when it is non-empty, while the
			// element text is the user's string form, escaped.
			if (!StringUtils.isNullOrEmpty(who.getValue())) {
				xml += " alias=\"" + StringUtils.escapeForXML(who.getValue()) + "\" ";
			}
			xml += ">" + StringUtils.escapeForXML(String.valueOf(who)) + "</who>";
		}

		xml += "</" + getElementName() + ">";
		return xml;
	}

}
