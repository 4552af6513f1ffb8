/*
 * Parses a group element into a GenericPacketExension-style GroupPacketExension, and is shared by
 * GroupProvider for message extensions and IQGroupProvider for IQs. parseGroupExtension first
 * reads the group jid attribute, then walks the child events. It hands the whenwho, memberslist,
 * perms and members subtrees to helpers, and stores the text of any other child as a named value.
 * Each helper is entered on its own start tag and consumes events up to its own end tag. The perms
 * and members helpers delegate every child to manageMemberList. The parser is left on the group's
 * end tag.
 */
package zentera.application.chat.providers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zentera.application.chat.extensions.GroupPacketExension;
import zentera.application.chat.extensions.MemberContainerExtension;
import zentera.application.chat.extensions.MembersExtension;
import zentera.application.chat.extensions.PermissionExtension;
import zentera.application.chat.extensions.WhenWhoExtension;
import zentera.application.chat.extensions.WrapperExtension;
import zentera.application.contacts.ZenteraUser;

/**
 * A group parser based on Streaming parser, shared between the extension provider and the IQ provider
 * 
 */
public class GroupExtensionParser {
	private static final String TAG = "GroupExtensionParser";
	/**
	 * Replaced at the start of every parseGroupExtension call; the providers here create a new
	 * parser for each stanza.
	 */
	private GroupPacketExension mGroupPacketExension;

	public GroupPacketExension parseGroupExtension(XmlPullParser parser)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		boolean done = false;

		mGroupPacketExension = new GroupPacketExension();
		String name = null;

		// group jid attribute
		String fullJid = parser.getAttributeValue(null, "jid");
		// A missing or blank jid leaves the id unset; "team@host/res" gives local part "team" and
		// domain "host".
		if (fullJid != null && !fullJid.trim().isEmpty()) {
			String nameJid = XmppStringUtils.parseLocalpart(fullJid);
			String domain = XmppStringUtils.parseDomain(fullJid);
			mGroupPacketExension.setJabberId(nameJid, domain);
		}

		while (!done) {
			int eventType = parser.next();

			// Because each helper returns only after its own end tag, the outer loop resumes after
			// the whole subtree and never sees the subtree's inner tags.
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("whenwho")) {
					mGroupPacketExension
							.addPacketExtension(manageWhenWhoExtension(parser));

				} else if (parser.getName().equals("memberslist")) {
					mGroupPacketExension
							.addPacketExtension(manageMemberList(parser));

				} else if (parser.getName().equals("perms")) {
					mGroupPacketExension
							.addPacketExtension(managePermissionExtension(parser));

				} else if (parser.getName().equals("members")) {
					mGroupPacketExension
							.addPacketExtension(manageMembersExtension(parser));

				} else {
					// Any other tag is remembered so that its following text is stored under its
					// name, trimmed.
					name = parser.getName();
				}

			} else if (eventType == XmlPullParser.TEXT && name != null
					&& parser.getText() != null
					&& !parser.getText().isEmpty()) {
				mGroupPacketExension.setValue(name, parser.getText().trim());

			} else if (eventType == XmlPullParser.END_TAG) {
				// Cleared at every end tag so that whitespace between siblings is not attached to
				// the child just closed.
				name = null;
				if (parser.getName() != null
						&& parser.getName().equals(elementName)) {
					done = true;
				}
			}
		}

		return mGroupPacketExension;
	}

	/**
	 * <p>
	 * <b>KEYWORD</b>Manage the creation of extension when xml is a
	 * when&who</br>
	 * </p>
	 * 
	 * @category INTERNAL USE ONLY
	 * 
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SmackException
	 */
	private WhenWhoExtension manageWhenWhoExtension(XmlPullParser parser)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		WhenWhoExtension whenWhoExtension = new WhenWhoExtension();
		boolean done = false;
		// who stays null and when stays 0 if the matching child is absent.
		ZenteraUser who = null;
		long when = 0;
		do {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("when")) {
					// Steps directly onto the content event, which must hold a plain long such as
					// "42", or Long.valueOf throws NumberFormatException.
					parser.next();
					when = Long.valueOf(parser.getText().trim());
				} else if (parser.getName().equals("who")) {
					// The alias is read before next() moves off the start tag; the jid text is
					// then split into local part and domain, and the alias becomes the user's
					// value.
					String alias = parser.getAttributeValue(null, "alias");
					parser.next();
					String fullJid = parser.getText().trim();
					who =  new ZenteraUser(XmppStringUtils.parseLocalpart(fullJid), XmppStringUtils.parseDomain(fullJid));
					who.setValue(alias);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName() != null
						&& parser.getName().equals(elementName)) {
					done = true;
				}

			}
		} while (!done);

		whenWhoExtension.setWhen(when);
		whenWhoExtension.setWho(who);

		return whenWhoExtension;
	}

	/**
	 * <p>
	 * <b>KEYWORD</b>Manage the MemberContainerExtension of groups</br>
	 * </p>
	 * 
	 * @category INTERNAL USE ONLY
	 * 
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SmackException
	 */
	private MemberContainerExtension manageMemberList(XmlPullParser parser)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		// Named after the tag it was entered on, because it serves memberslist directly and every
		// child of perms and members.
		MemberContainerExtension membersListExtension = new MemberContainerExtension(
				elementName, null);
		boolean done = false;
		String alias = null;
		do {

			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Each entry's alias pairs with the jid text that follows; clearing it at end tags
				// gives a later entry without an alias null, not a stale name.
				alias = parser.getAttributeValue(null, "alias");
			} else if (eventType == XmlPullParser.TEXT) {
				// Whitespace-only text between entries is skipped; "bob@host" with alias "Bob"
				// yields a user with local part bob, domain host and value Bob.
				String fullJid = parser.getText();
				if (fullJid != null && !fullJid.trim().isEmpty()) {
					fullJid = fullJid.trim();
					ZenteraUser jabberId = new ZenteraUser(
							XmppStringUtils.parseLocalpart(fullJid),
							XmppStringUtils.parseDomain(fullJid));
					jabberId.setValue(alias);
					membersListExtension.addMember(jabberId);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				alias = null;
				if (parser.getName() != null
						&& parser.getName().equals(elementName)) {
					done = true;
				}

			}

		} while (!done);
		return membersListExtension;
	}

	/**
	 * <p>
	 * <b>KEYWORD</b>Manage the Extension when there is a permissionList</br>
	 * </p>
	 * 
	 * @category INTERNAL USE ONLY
	 * 
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SmackException
	 */
	private PermissionExtension managePermissionExtension(XmlPullParser parser)
			throws XmlPullParserException, IOException, SmackException {
		String elementName = parser.getName();
		boolean done = false;
		// Every child start tag is parsed as a member list, so a perms element with two children
		// yields two member containers.
		PermissionExtension permissionExtension = new PermissionExtension();
		do {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				permissionExtension
						.addPacketExtension(manageMemberList(parser));
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName() != null
						&& parser.getName().equals(elementName)) {
					done = true;
				}
			}
		} while (!done);

		return permissionExtension;
	}

	/**
	 * <p>
	 * <b>KEYWORD</b>Manage the Extension when there is a member list in stanza</br>
	 * </p>
	 * 
	 * @category INTERNAL USE ONLY
	 * 
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SmackException
	 */
	private WrapperExtension manageMembersExtension(XmlPullParser parser)
			throws XmlPullParserException, IOException, SmackException {
		// Uses the same pattern as the permission helper, but the containers are collected into a
		// MembersExtension that is returned as its WrapperExtension type.
		String elementName = parser.getName();
		MembersExtension memberExtension = new MembersExtension();

		boolean done = false;
		do {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				memberExtension.addPacketExtension(manageMemberList(parser));
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName() != null
						&& parser.getName().equals(elementName)) {
					done = true;
				}
			}
		} while (!done);
		return memberExtension;
	}

}
