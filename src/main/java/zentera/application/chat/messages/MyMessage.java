/*
 * A mutable message stanza whose toXML writes a message element in a fixed order. The element
 * carries the stanza's common attributes and an optional type attribute, then optional subject,
 * body and thread children, then the error (only for error messages), then every extension. Each
 * optional part is skipped when its field is null.
 */
package zentera.application.chat.messages;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A message stanza that can be subclassed (Smack's Message is final): type, subject, body and
 * thread, written as a message element with the stanza's extensions.
 */
public class MyMessage extends Stanza {

	public static final String ELEMENT = "message";

	public enum Type {
		normal, chat, groupchat, headline, error
	}

	private Type mType;
	private String mSubject;
	private String mBody;
	private String mThread;

	public MyMessage() {
		super();
	}

	public Type getType() {
		// An unset type reads as normal here, but toXML writes the raw field, so an unset type is
		// left out of the XML rather than written as normal.
		return mType == null ? Type.normal : mType;
	}

	public void setType(Type type) {
		mType = type;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public String getThread() {
		return mThread;
	}

	public void setThread(String thread) {
		mThread = thread;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder buf = new XmlStringBuilder();
		buf.halfOpenElement(ELEMENT);
		addCommonAttributes(buf);
		buf.optAttribute("type", mType);
		buf.rightAngleBracket();
		buf.optElement("subject", mSubject);
		buf.optElement("body", mBody);
		buf.optElement("thread", mThread);
		// The error details are added only when the type was set explicitly to error. The getter's
		// default of normal never reaches this branch.
		if (mType == Type.error) {
			appendErrorIfExists(buf);
		}
		buf.append(getExtensionsXML());
		buf.closeElement(ELEMENT);
		return buf;
	}
}
