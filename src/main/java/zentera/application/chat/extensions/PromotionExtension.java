/*
 * Serializes a namespace-less "promotion" element whose children are the name/value pairs stored
 * through the inherited DefaultExtensionElement, followed by an optional nested options element.
 * Only pairs with non-blank values are written, and the options element, when set, always comes
 * after them.
 */
package zentera.application.chat.extensions;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class PromotionExtension extends DefaultExtensionElement {

	private PromotionOptionsExtension mPromotionOptionsExtension;

	public PromotionExtension() {
		// The namespace passed up is null, and getNamespace below also returns null, so the xmlns
		// branch in toXML is never taken.
		super("promotion", null);
	}

	/**
	 * @param promotionOptionsExtension
	 *            the mPromotionOptionsExtension to set
	 */
	public void setOptions(PromotionOptionsExtension promotionOptionsExtension) {
		mPromotionOptionsExtension = promotionOptionsExtension;
	}

	/**
	 * @return the mPromotionOptionsExtension
	 */
	public PromotionOptionsExtension getPromotionOptionsExtension() {
		return mPromotionOptionsExtension;
	}

	@Override
	public String toXML() {
		String xml = "<" + getElementName();
		if (getNamespace() != null) {
			xml += " xmlns=\"" + getNamespace() + "\" ";
		}
		xml += ">";

		for (String key : getNames()) {
			String value = getValue(key);
			// A value of "  " trims to empty and is dropped, so no "<key></key>" pair appears for
			// blank entries.
			if (value != null && !value.trim().isEmpty()) {
				xml += "<" + key + ">" + StringUtils.escapeForXML(value) + "</" + key + ">";
			}
		}

		// Options stay optional: with none set, the element holds only the value children.
		if (mPromotionOptionsExtension != null) {
			xml += mPromotionOptionsExtension.toXML();
		}

		xml += "</" + getElementName() + ">";
		return xml;
	}

	@Override
	public String getElementName() {
		return "promotion";
	}

	@Override
	public String getNamespace() {
		return null;
	}

}
