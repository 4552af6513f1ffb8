/*
 * Builds group-chat IQ requests around a GroupPacketExension, sends each one synchronously through
 * XMPPManager.sendIQForResult, and reads the reply. Instance methods address the single group
 * given at construction. Static updateImage and CreateChatGroup take the manager and identifiers
 * as arguments instead. Set-style calls return true only when the reply type is result. Discovery
 * calls cast the reply to CustomIQRequest and read a value or child extension from its
 * GroupPacketExension. Any exception, including a failed cast, is logged and turned into false or
 * null.
 */
package zentera.application.chat.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

import zentera.application.BaseApplication;
import zentera.application.chat.extensions.BlockExtension;
import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.GroupPacketExension;
import zentera.application.chat.extensions.IQChildElementXMLGenerator;
import zentera.application.chat.extensions.MemberContainerExtension;
import zentera.application.chat.extensions.PermissionExtension;
import zentera.application.chat.extensions.PermissionRouleExtension;
import zentera.application.chat.extensions.PermissionTypeExtension;
import zentera.application.chat.extensions.WhenWhoExtension;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.GroupChatPermission;
import zentera.application.utilis.Log;

public class GroupChatService {
	private static final String TAG = "GroupChatService";
	/**
	 * Connection and group used by every instance method; both are fixed at construction and never
	 * reassigned.
	 */
	private XMPPManager mXmppManager;
	private GroupChat mGroupChat;

	public GroupChatService(XMPPManager mXmppManager, GroupChat mGroupChat) {
		this.mXmppManager = mXmppManager;
		this.mGroupChat = mGroupChat;
	}

	/**
	 * Addresses every request to the conference subdomain, so a configured domain X gives
	 * conference.X. The id is the current time in milliseconds as a string; CreateChatGroup
	 * replaces it with the caller's id.
	 */
	private static CustomIQRequest generateCustomIQRequest(
			IQ.Type type, IQChildElementXMLGenerator mIQChildElementXMLGenerator) {
		String chatDomain = ZenteraConfigurationManager
				.getOpenfireDomain(BaseApplication.application);
		String domain = "conference." + chatDomain;
		String id = String
				.valueOf(System.currentTimeMillis());
		CustomIQRequest customIqRequest = new CustomIQRequest(
				domain,
				id, 
				type,
				mIQChildElementXMLGenerator);
		return customIqRequest;
	}

	/**
	 * Sends a set IQ carrying the new name for this group. It returns true only for a result-type
	 * reply; any exception is logged and gives false.
	 */
	public boolean updateName(String newName) {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		groupPakcetExtension.setValue("name", newName);
		CustomIQRequest customIqRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);

		try {
			IQ result = mXmppManager.sendIQForResult(customIqRequest);

			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "updateName Exception "+ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Static, so no GroupChatService instance is needed: the group is named by jidname and
	 * jidDomain, and newMd5 is sent as the image value.
	 */
	public static boolean updateImage(XMPPManager mXmppManager, String jidname,
			String jidDomain, String newMd5) {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				jidname, jidDomain);
		groupPakcetExtension.setValue("image", newMd5);
		CustomIQRequest customIQRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);
		try {
			IQ iqResult = mXmppManager.sendIQForResult(customIQRequest);
			return iqResult.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "updateImage Exception "+ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Wraps all members in one container whose element name is the action ("invite" or "ban"),
	 * inside a set IQ. An empty array sends an empty container. A null array throws
	 * NullPointerException from the loop, which runs before the try.
	 */
	private boolean membersAction(ZenteraUser[] members, String action) {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getChatDomain());
		MemberContainerExtension inviteExtension = new MemberContainerExtension(
				action, null);
		for (ZenteraUser member : members)
			inviteExtension.addMember(member);
		groupPakcetExtension.addPacketExtension(inviteExtension);

		CustomIQRequest customIqRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);

		try {
			IQ result = mXmppManager.sendIQForResult(customIqRequest);

			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "updateAdmin addMembers "+ex.getLocalizedMessage());
		}
		return false;
	}

	public boolean addMembers(ZenteraUser[] members) {
		return membersAction(members, "invite");
	}

	public boolean banMembers(ZenteraUser[] members) {
		return membersAction(members, "ban");
	}

	public String discoverAdmin() {
		return discoverElement("admin");
	}

	public String discoverName() {
		return discoverElement("name");
	}

	public String discoverImage() {
		return discoverElement("image");
	}

	/**
	 * Shared by the three discover methods: it sends a get IQ naming one key and reads that key
	 * back from the reply's GroupPacketExension. It returns null when the reply is not a result,
	 * when the key is absent, or on any exception.
	 */
	private String discoverElement(String element) {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		// Only the key matters in the request; the reply's value is read under the same key below.
		groupPakcetExtension.setValue(element, "");
		CustomIQRequest customIqRequest = generateCustomIQRequest(IQ.Type.get,
				groupPakcetExtension);
		String foundElement = null;

		try {
			IQ iqResult = mXmppManager.sendIQForResult(customIqRequest);
			if (iqResult.getType().equals(IQ.Type.result)) {
				// A reply that is not a CustomIQRequest, or whose child is not a
				// GroupPacketExension, throws ClassCastException here, and the catch turns it into
				// null.
				groupPakcetExtension = (GroupPacketExension) ((CustomIQRequest) iqResult)
						.getIQChildElementXMLGenerator();
				foundElement = groupPakcetExtension.getValue(element);
			}
		} catch (Exception ex) {
			Log.e(TAG, "discoverName Exception "+ex.getLocalizedMessage());
		}
		return foundElement;
	}

	/**
	 * Same get-and-read pattern as discoverElement, but it returns the reply's "whenwho" child
	 * extension instead of a string value.
	 */
	public WhenWhoExtension discoverCreationInfo() {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		groupPakcetExtension
				.setValue("whenwho", "");
		CustomIQRequest customIqRequest = generateCustomIQRequest(IQ.Type.get,
				groupPakcetExtension);
		try {
			IQ resultIQ = mXmppManager.sendIQForResult(customIqRequest);
			if (resultIQ.getType().equals(IQ.Type.result)) {
				groupPakcetExtension = (GroupPacketExension) ((CustomIQRequest) resultIQ)
						.getIQChildElementXMLGenerator();
				return (WhenWhoExtension) groupPakcetExtension
						.getPacketExtension("whenwho");
			}
		} catch (Exception ex) {
			Log.e(TAG, "discoverCreationInfo Exception "+ex.getLocalizedMessage());
		}
		return null;

	}

	/**
	 * Returns the reply's "memberslist" child as a MemberContainerExtension, or null on a
	 * non-result reply or any exception.
	 */
	public MemberContainerExtension discoverMemberList() {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		groupPakcetExtension.setValue("memberslist", "");
		CustomIQRequest customIqRequest = generateCustomIQRequest(IQ.Type.get,
				groupPakcetExtension);

		try {
			IQ resultIQ = mXmppManager.sendIQForResult(customIqRequest);
			if (resultIQ.getType().equals(IQ.Type.result)) {
				groupPakcetExtension = (GroupPacketExension) ((CustomIQRequest) resultIQ)
						.getIQChildElementXMLGenerator();
				return (MemberContainerExtension) groupPakcetExtension
						.getPacketExtension("memberslist");
			}
		} catch (Exception ex) {
			Log.e(TAG, "discoverMemberList Exception "+ex.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Asks for each named permission by adding one PermissionTypeExtension per name, then returns
	 * the reply's "perms" child as-is. Unlike the other methods it logs failures at debug level.
	 */
	public PermissionExtension discoverPermission(String[] permissions) {
		Map<String, GroupChatPermission> permissionList = new HashMap<String, GroupChatPermission>();
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		PermissionExtension permissionExtension = new PermissionExtension();
		for (String permssion : permissions) {
			permissionExtension.addPacketExtension(new PermissionTypeExtension(
					permssion));
		}
		groupPakcetExtension.addPacketExtension(permissionExtension);
		CustomIQRequest customIqRequest = generateCustomIQRequest(IQ.Type.get,
				groupPakcetExtension);
		try {
			IQ result = mXmppManager.sendIQForResult(customIqRequest);
			if (result.getType().equals(IQ.Type.result)) {
				groupPakcetExtension = (GroupPacketExension) ((CustomIQRequest) result)
										.getIQChildElementXMLGenerator();
				permissionExtension =  (PermissionExtension) groupPakcetExtension.getPacketExtension("perms");
				return permissionExtension;
			}
		} catch (Exception e) {
			Log.d(TAG, "discoverPermission Exception "+ e.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Turns a permission reply into a map keyed by element name: each requested name found as a
	 * MemberContainerExtension child becomes a GroupChatPermission whose allowed users are that
	 * container's members. Example: requesting ["post", "invite"] when only "post" is present
	 * yields a one-entry map. A name that is not found is skipped, and duplicate names write the
	 * same key again.
	 */
	private Map<String, GroupChatPermission> extractPermissions(
			PermissionExtension permissionExtension, String[] permissions) {
		Map<String, GroupChatPermission> result = new HashMap<String, GroupChatPermission>();
		for (String permission : permissions) {
			MemberContainerExtension allowedPermission = (MemberContainerExtension) permissionExtension
					.getPacketExtension(permission);
			if (allowedPermission != null) {
				GroupChatPermission groupChatPermission = new GroupChatPermission(
						allowedPermission.getElementName());
				for (ZenteraUser jabberId : allowedPermission.getMembersList())
					groupChatPermission.addAllowedUser(jabberId);
				result.put(allowedPermission.getElementName(),
						groupChatPermission);
			}
		}
		return result;
	}

	/**
	 * Sends the whole permission set in a single set IQ; true only for a result-type reply.
	 */
	public boolean setPermissions(GroupChatPermission[] permissions) {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		groupPakcetExtension
				.addPacketExtension(generatePermissionExtension(permissions));
		CustomIQRequest customIQRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);
		try {
			IQ iqResult = mXmppManager.sendIQForResult(customIQRequest);
			return iqResult.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "setPermissions Exception "+ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Each permission becomes a type extension built from its name and the value of
	 * permission.reset(). An "allow" rule is added only when there are allowed users, and a "deny"
	 * rule only when there are denied users. Example: allowed [a, b] and no denied users gives one
	 * allow rule holding two users. A permission with neither list is sent with no rules.
	 */
	private PermissionExtension generatePermissionExtension(
			GroupChatPermission[] permissions) {
		PermissionExtension permissionExtension = new PermissionExtension();
		for (GroupChatPermission permission : permissions) {
			PermissionTypeExtension permissionTypeExtension = new PermissionTypeExtension(
					permission.getName(), permission.reset());
			if (permission.getAllowedUser().length > 0) {
				PermissionRouleExtension permissionRouleExtension = new PermissionRouleExtension(
						"allow");
				for (ZenteraUser allowedUsers : permission.getAllowedUser()) {
					permissionRouleExtension.addUser(allowedUsers);
				}
				permissionTypeExtension.addRoule(permissionRouleExtension);
			}
			if (permission.getDeniedUser().length > 0) {
				PermissionRouleExtension permissionRouleExtension = new PermissionRouleExtension(
						"deny");
				for (ZenteraUser deniedUsers : permission.getDeniedUser()) {
					permissionRouleExtension.addUser(deniedUsers);
				}
				permissionTypeExtension.addRoule(permissionRouleExtension);
			}
			permissionExtension.addPacketExtension(permissionTypeExtension);
		}
		return permissionExtension;
	}

	/**
	 * Creates a group and returns the "jid" value from a result reply, or null otherwise. The name
	 * is optional, and the members list is sent only when non-empty. members must not be null,
	 * because members.length is read before the try.
	 */
	public static String CreateChatGroup(Context context,
			XMPPManager mXMPPMAManager, String name, ZenteraUser[] members,
			long requestID) {
		// Built with no group jid, since the group does not exist until the server replies.
		GroupPacketExension sendingGroupPacketExension = new GroupPacketExension();
		if (name != null)
			sendingGroupPacketExension.setValue("name", name);
		if (members.length > 0) {// adding members
			MemberContainerExtension mMemberContainerExtension = new MemberContainerExtension(
					"memberslist", null);
			for (int i = 0; i < members.length; i++) {
				mMemberContainerExtension.addMember(members[i]);
			}
			sendingGroupPacketExension
					.addPacketExtension(mMemberContainerExtension);
		}
		CustomIQRequest createIqRequest = generateCustomIQRequest(IQ.Type.set,
				sendingGroupPacketExension);
		// Overrides the timestamp id with the caller's requestID.
		createIqRequest.setStanzaId(String.valueOf(requestID));
		// The same extension object serves as the IQ child element and is also attached as a
		// stanza extension.
		createIqRequest.addExtension(sendingGroupPacketExension);

		Log.d(TAG, "CreateChatGroup request "+ createIqRequest.toXML());
		
		try {
			// The cast sits inside the try, so a reply of another IQ type ends in the catch and
			// returns null.
			CustomIQRequest result = (CustomIQRequest) mXMPPMAManager.sendIQForResult(createIqRequest);
			Log.d(TAG, "CreateChatGroup result "+result.toXML());
			if (result.getType().equals(IQ.Type.result)) {
				IQChildElementXMLGenerator mIQChildElementXMLGenerator = result
						.getIQChildElementXMLGenerator();
				GroupPacketExension mGroupPacketExension = (GroupPacketExension) mIQChildElementXMLGenerator;
				// A null generator in a result reply also leads to a null return.
				if (mGroupPacketExension != null)
					return mGroupPacketExension.getValue("jid");
			}
		} catch (Exception e) {
			Log.e(TAG, "sendIQForResult Exception "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a BlockExtension carrying the block flag; true only for a result-type reply.
	 */
	public boolean modifyLockChat(boolean block) {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		groupPakcetExtension.addPacketExtension(new BlockExtension(block));
		CustomIQRequest customIQRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);

		try {
			IQ result = mXmppManager.sendIQForResult(customIQRequest);
			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "modifyLockChat Exception "+ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Sends a set IQ with an empty "quit" value for this group, logging the request XML and the
	 * reply XML. A reply whose toXML throws is caught and gives false.
	 */
	public boolean quitFromGroup() {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		groupPakcetExtension.setValue("quit", "");
		CustomIQRequest customIQRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);

		try {
			Log.d(TAG, "quitFromGroup "+customIQRequest.toXML());
			IQ result = mXmppManager.sendIQForResult(customIQRequest);
			Log.d(TAG, "quitFromGroup result "+result.toXML());
			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "modifyLockChat Exception "+ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * The value sent depends on the local flag when the call is made. Example: if notifications
	 * are allowed, it sends enabled="false". It returns true only for a result-type reply.
	 */
	public boolean changeNotificationStatus() {
		GroupPacketExension groupPakcetExtension = new GroupPacketExension(
				mGroupChat.getJidName(), mGroupChat.getDomain());
		GenericExtensionsWithAttributes mGenericExtensionsWithAttributes = new GenericExtensionsWithAttributes(
				"push", null);
		// request the opposite of the current notification state
		mGenericExtensionsWithAttributes
				.addAttribute(
						"enabled",
						mGroupChat.areNotificationsAllowed() ?
								"false" : "true");
		groupPakcetExtension
				.addPacketExtension(mGenericExtensionsWithAttributes);
		CustomIQRequest customIQRequest = generateCustomIQRequest(IQ.Type.set,
				groupPakcetExtension);
		try {
			IQ result = mXmppManager.sendIQForResult(customIQRequest);
			return result.getType().equals(IQ.Type.result);
		} catch (Exception ex) {
			Log.e(TAG, "modifyLockChat Exception "+ex.getLocalizedMessage());
		}
		return false;
	}

}
