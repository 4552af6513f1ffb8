/*
 * Models one chat message as it moves between an Android content provider, an Android Parcel, an
 * XMPP stanza built on the Smack Message superclass, and the views of a chat list row. The cursor
 * factories build a concrete subclass from each row's stored type code. Within one read they share
 * a single user, group, contact and info object per key, and they decrypt the text of any row
 * whose ttl is positive, which is the same condition under which createContentValues encrypts text
 * before storing it. The int status field is a bit set: the set... methods change it, the is...
 * methods read it, and -1 is a separate error value that most readers test for before masking.
 * prepareForXML has to run before the stanza goes out, because it copies the stored fields into
 * the Smack headers, body and extensions, while the rendering helpers derive row widths, countdown
 * icons, times and notification texts from those same fields.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

import zentera.application.BaseApplication;
import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.WrapperExtension;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.PropertiesNotificationUnreadContract;
import zentera.application.chat.messages.properties.Property;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.messages.timers.DeletingMessageTask;
import zentera.application.chat.packetlistener.AckPacketListener;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ShipUser;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.ZenteraUserStaff;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.notifications.Notificable;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.ui.gif.GifAnimationDrawable;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Subclasses supply the stored type code, the row views, the upload or download task, the compact
 * representation and the forwarding clone. This base class owns persistence, status flags, stanza
 * preparation and notification text.
 */
public abstract class ChatMessage extends MyMessage implements Parcelable, Notificable {

	private static final String TAG = "ChatMessage";

	/**
	 * Tells generateTask which direction the work runs in for messages that carry media.
	 */
	public enum TaskType {
		DOWNLOAD, UPLOAD
	}

	/**
	 * Immutable snapshot that prepareProperties sets as the tag of the row item view. Code that
	 * only holds the view can read the message key, list position and direction back from it.
	 */
	public class MessageInfoResume {
		public final long uid;
		public final String uidDomain;
		public final int position;
		public final boolean outbound;

		public MessageInfoResume(long uid, String uidDomain, int position, boolean outbound) {
			this.uid = uid;
			this.uidDomain = uidDomain;
			this.position = position;
			this.outbound = outbound;
		}

	}

	/**
	 * Provider row id. The value 0 means the message has not been inserted yet: saveInDatabase
	 * then inserts instead of updating, and createContentValues leaves the _ID column out.
	 */
	protected long _ID;
	/**
	 * Together with uidDomain this forms the network key, written as "uid@domain" for property
	 * lookups and for the AckPacketListener sorting-timestamp map. Several methods take uid > 0
	 * plus a non-empty domain as the test that the key exists.
	 */
	protected long uid;
	protected String uidDomain;
	/**
	 * Group conversation this message belongs to, or null for a one-to-one chat. getMainChattable
	 * and prepareForXML prefer it over the interlocutor when it is set.
	 */
	protected ContextualizableJid contextJid;
	protected ZenteraUser interlocutorJid;
	protected String text;
	/**
	 * prepareForXML uses the creation timestamp as the stanza id and the subject date. The sorting
	 * timestamp is what findMaxSTS maximises and what setupDate shows by default.
	 */
	protected long creationTimeStamp;
	protected long sortingTimestamp;
	// bit flags: 1 outbound, 2 readed, 4 sending, 8 acked, 0x10 receipted, 0x20 readed by receiver,
	// 0x80 delivery failed, 0x100 first, 0x200 cancelled by user, 0x800 not displayable; -1 generic error
	public int status;
	protected String userLocation;
	/**
	 * getRemainingTime compares this value with elapsed milliseconds, so it is held in
	 * milliseconds. Any positive value also turns on text encryption in storage, the self-des
	 * stanza extension and the bomb icon.
	 */
	protected Long ttl;
	/**
	 * Moment the countdown started. While it is null or 0, getRemainingTime returns -1 and no
	 * countdown is shown.
	 */
	private Long ttlBaseTs;

	/**
	 * Built from the configured key in both constructors and used only by createContentValues for
	 * encryption. The static factories create their own instance for decryption.
	 */
	private MCrypt mMCrypt;

	/**
	 * Holds the interlocutor's jid name even when interlocutorJid itself is null, so
	 * createContentValues can still fill the column and refreshChattables can look the user up
	 * later.
	 */
	protected String interlocutorJidStr;
	/**
	 * Alias cached at construction or when set, used by getInterlocutorAlias when no ZenteraUser is
	 * attached.
	 */
	private String interlocutorAlias;

	/**
	 * Group counterpart of interlocutorJidStr. It lets refreshChattables resolve the GroupChat
	 * lazily for messages built without one.
	 */
	protected String contextJidStr;

	private Message.Type type;

	/**
	 * Caches the jid names and the alias from the given objects so they stay usable when the
	 * objects are absent later. A null interlocutor or context leaves the matching cached strings
	 * null.
	 */
	protected ChatMessage(long uid, String uidDomain, ContextualizableJid contextJid, ZenteraUser interlocutorJid, String text,
			long creationTimeStamp, long sortingTimestamp, int status, String userLocation, Long ttl, Long ttlBaseTs) {
		super();
		this.uid = uid;
		this.uidDomain = uidDomain;
		this.contextJid = contextJid;
		this.interlocutorJid = interlocutorJid;
		this.text = text;
		this.creationTimeStamp = creationTimeStamp;
		this.sortingTimestamp = sortingTimestamp;
		this.status = status;
		this.userLocation = userLocation;
		this.ttl = ttl;
		this.ttlBaseTs = ttlBaseTs;
		this.mMCrypt = new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));

		if (interlocutorJid != null) {
			this.interlocutorJidStr = interlocutorJid.getJidName();
			this.interlocutorAlias = interlocutorJid.getAlias(BaseApplication.application);
		}

		if (contextJid != null) {
			this.contextJidStr = contextJid.getJidName();
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing either side without
	 * the other shifts every later field. interlocutorAlias is not carried across, so a copy
	 * without an interlocutorJid has no cached alias for getInterlocutorAlias.
	 */
	public ChatMessage(Parcel source) {
		_ID = source.readLong();
		uid = source.readLong();
		uidDomain = source.readString();
		contextJid = source.readParcelable(ContextualizableJid.class.getClassLoader());
		interlocutorJid = source.readParcelable(ZenteraUser.class.getClassLoader());
		text = source.readString();
		creationTimeStamp = source.readLong();
		sortingTimestamp = source.readLong();
		status = source.readInt();
		userLocation = source.readString();
		// A ttl that was null before parceling comes back as 0, because writeToParcel writes 0 in
		// its place. getTTL reports 0 either way.
		ttl = source.readLong();
		String ttlBaseStr = source.readString();
		// ttlBaseTs travels as a decimal string so that null survives the round trip. For example,
		// "1500" is parsed back to 1500 and a null string stays null.
		ttlBaseTs = ttlBaseStr != null ? Long.valueOf(ttlBaseStr) : null;
		contextJidStr = source.readString();
		interlocutorJidStr = source.readString();
		this.mMCrypt = new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_ID);
		dest.writeLong(uid);
		dest.writeString(uidDomain);
		dest.writeParcelable(contextJid, flags);
		dest.writeParcelable(interlocutorJid, flags);
		dest.writeString(text);
		dest.writeLong(creationTimeStamp);
		dest.writeLong(sortingTimestamp);
		dest.writeInt(status);
		dest.writeString(userLocation);
		// The null case becomes 0 here, since a Parcel long cannot carry null.
		dest.writeLong(ttl != null ? ttl : 0);
		dest.writeString(ttlBaseTs != null ? String.valueOf(ttlBaseTs) : null);
		dest.writeString(contextJidStr);
		dest.writeString(interlocutorJidStr);
	}

	/**
	 * Fills the Smack stanza headers, body and extensions from the stored fields. It is meant to
	 * be called again before each send, because status and ttl may have changed in between.
	 */
	public void prepareForXML(Context context) {

		// Extensions added by an earlier call are removed first, so repeated calls do not stack
		// duplicates. Each one is re-added below only if its condition still holds.
		if (mSelfDesExtension != null) {
			super.removeExtension(mSelfDesExtension);
		}

		if (mTcExtension != null) {
			super.removeExtension(mTcExtension);
		}

		// The stanza id is the creation timestamp in decimal: a creationTimeStamp of 12345 gives
		// the id "12345".
		setStanzaId(String.valueOf(creationTimeStamp));

		setFrom(ZenteraConfigurationManager.getJabberId(context) + "@" + ZenteraConfigurationManager.getOpenfireDomain(context));
		// getMainChattable may query the provider through refreshChattables and is called twice
		// here. Either the group or the interlocutor has to resolve, because a null result cannot
		// supply the jid name.
		setTo(getMainChattable().getJidName() + "@" + getMainChattable().getChatDomain());
		// A group context turns the stanza into groupchat type. Otherwise it is a plain chat.
		setType(contextJid != null ? Type.groupchat : Type.chat);
		String textMessage = this.text;
		if (!StringUtils.isNullOrEmpty(textMessage)) {
			// The regex matches a backslash followed by n, so stored text holding a literal
			// backslash-n pair such as a\nb is sent as two lines. Null or empty text is sent as an
			// empty body.
			setBody(textMessage.replaceAll("\\\\n", "\n"));
		} else {
			setBody("");
		}
		// The subject is the configured phone number, a colon, and the creation time formatted by
		// Utils.date2string.
		setSubject(ZenteraConfigurationManager.getPhoneNumber(context) + ":" + Utils.date2string(new Date(creationTimeStamp)));

		// A positive ttl is sent as a decimal attribute on the self-des extension: a ttl of 60000
		// gives ttl="60000".
		if (getTTL() > 0) {
			mSelfDesExtension = new GenericExtensionsWithAttributes("self-des", "http://toctocapp.com/uid");
			mSelfDesExtension.addAttribute("ttl", String.valueOf(getTTL()));
			super.addExtension(mSelfDesExtension);
		}

		// isDisplayedAllowed is false both when the 0x800 bit is set and when status is -1, and in
		// either case an empty nodisp child is wrapped into the tc extension.
		if (!isDisplayedAllowed()) {
			mTcExtension = new WrapperExtension("tc", "http://toctocapp.com/tc");
			mTcExtension.addPacketExtension(new SimpleGenericExentsion("nodisp", null, null));
			super.addExtension(mTcExtension);
		}
	}

	/**
	 * Builds the provider row for this message. Optional columns are only put when they have a
	 * value, and the text is encrypted only for messages that have a ttl.
	 */
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();

		// Omitting _ID while it is 0 lets the provider assign a new row id on insert.
		if (_ID != 0) {
			cv.put("_ID", _ID);
		}

		cv.put("uid", uid);
		if (uidDomain != null) {
			cv.put("uid_domain", uidDomain);
		}

		// The live object's jid name is preferred over the cached string. When both are null the
		// column is not put at all.
		if (contextJid != null) {
			cv.put("context_jid", contextJid.getJidName());
		} else {
			if (contextJidStr != null) {
				cv.put("context_jid", contextJidStr);
			}
		}

		if (interlocutorJid != null) {
			cv.put("interlocutor_jid", interlocutorJid.getJidName());
		} else {
			if (interlocutorJidStr != null) {
				cv.put("interlocutor_jid", interlocutorJidStr);
			}
		}

		String dbText = this.text;
		// Only messages with a positive ttl are encrypted, which matches the factories, since they
		// decrypt only when the stored ttl is positive. If encryption throws, the failure is
		// logged and dbText still holds the plain text that gets stored.
		if (ttl != null && ttl > 0) {
			try {
				dbText = mMCrypt.encryptString(dbText);
			} catch (Exception e) {
				Log.e(TAG, "createContentValues exception " + e.getLocalizedMessage());
			}
		}
		cv.put("text", dbText);
		cv.put("creationTimestamp", creationTimeStamp);
		cv.put("sortingTimestamp", sortingTimestamp);
		cv.put("status", status);
		// The subclass type code stored here is what the cursor factories switch on to pick the
		// class to rebuild.
		cv.put("type", getMessageType());
		cv.put("user_location", userLocation);

		if (ttl != null) {
			cv.put("ttl", ttl);
		}

		if (ttlBaseTs != null) {
			cv.put("ttl_base_ts", ttlBaseTs);
		}
		return cv;
	}

	/**
	 * Inserts when _ID is 0 and updates by _ID otherwise, and returns this for chaining. After an
	 * insert the new row id is kept in _ID, so a second call takes the update path.
	 */
	public ChatMessage saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception {
		if (_ID != 0) {
			updateInDatabase(context);
		} else {
			Uri resultUri = context.getContentResolver().insert(ChatMessageContract.CONTENT_URI, createContentValues());

			// A null Uri means the provider did not insert the row, and this is turned into an
			// exception instead of leaving _ID at 0.
			if (resultUri == null) {
				throw new IllegalStateException("saveInDatabase uri returned null");
			}

			// The new row id is the last path segment of the returned Uri: ".../42" gives _ID 42.
			// A segment that is not numeric makes Long.valueOf throw NumberFormatException.
			_ID = Long.valueOf(resultUri.getLastPathSegment());
		}

		return this;
	}

	/**
	 * Rewrites every column produced by createContentValues on the row with this _ID and returns
	 * the count of rows changed, which saveInDatabase ignores.
	 */
	private int updateInDatabase(Context context) {

		String selection = "_ID = ?";
		String[] selectionArgs = { String.valueOf(_ID) };

		return context.getContentResolver().update(ChatMessageContract.CONTENT_URI, createContentValues(), selection, selectionArgs);
	}

	/**
	 * Deletes every row carrying this network key, so any copies stored under different _ID values
	 * go too. The key must be present; otherwise it throws before touching the provider.
	 */
	public void deleteByUid(Context context) throws IllegalStateException {

		if (uid <= 0 || StringUtils.isNullOrEmpty(uidDomain)) {
			throw new IllegalStateException("Invalid message with uid " + uid + " and uidDomain " + uidDomain);
		}

		String selection = "uid = ? AND uid_domain = ? ";
		String[] selectionArgs = { String.valueOf(uid), uidDomain };

		context.getContentResolver().delete(ChatMessageContract.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Deletes only the row with this _ID. The in-memory _ID is not reset, so a later
	 * saveInDatabase takes the update path.
	 */
	public ChatMessage deleteFromDatabase(Context context) {
		String selection = "_ID = ?";
		String[] selectionArgs = { String.valueOf(_ID) };

		context.getContentResolver().delete(ChatMessageContract.CONTENT_URI, selection, selectionArgs);

		return this;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUidDomain() {
		return uidDomain;
	}

	public void setUidDomain(String uidDomain) {
		this.uidDomain = uidDomain;
	}

	public String getContextJidStr() {
		return this.contextJidStr;
	}

	public ContextualizableJid getContextJid() {
		return this.contextJid;
	}

	public void setContextJid(ContextualizableJid contextJid) {
		this.contextJid = contextJid;
	}

	/**
	 * Resolves the group and the interlocutor objects lazily from the cached jid strings, but only
	 * for the side that is still null. Each missing side costs one provider query on the calling
	 * thread. The first matching row wins, and if none matches the field stays null.
	 */
	public void refreshChattables() {

		if (this.contextJid == null && this.contextJidStr != null) {

			Cursor c = BaseApplication.application.getContentResolver().query(GroupChatContract.CONTENT_URI, null, "jabberid = ? ",
					new String[] { this.contextJidStr }, null, null);
			GroupChat[] groupChats = GroupChat.createGroupChats(c);
			if (groupChats.length > 0) {
				this.contextJid = groupChats[0];
			}
		}

		if (this.interlocutorJid == null && this.interlocutorJidStr != null) {
			Cursor c = BaseApplication.application.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null,
					"zenteraUser_with_info_JID = ? ", new String[] { this.interlocutorJidStr }, null, null);

			ZenteraUser[] zenteraUsers = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
			if (zenteraUsers.length > 0) {
				this.interlocutorJid = zenteraUsers[0];
			}
		}
	}

	/**
	 * Returns the group when there is one and the interlocutor otherwise, after trying to resolve
	 * both. It returns null only when neither resolves.
	 */
	public Chattable getMainChattable() {
		refreshChattables();

		return contextJid != null ? contextJid : interlocutorJid;
	}

	public ZenteraUser getInterlocutorJid() {
		return interlocutorJid;
	}

	public String getInterlocutorJidStr() {
		return interlocutorJidStr;
	}

	/**
	 * Takes the live user's alias when one is attached. Without one, it formats the cached alias
	 * through Utils.E164ToPhone and falls back to the raw cached alias, and finally to "", when
	 * that result is empty.
	 */
	public String getInterlocutorAlias() {
		String text;
		if (interlocutorJid != null) {
			text = interlocutorJid.getAlias(BaseApplication.application);
		} else {
			text = Utils.E164ToPhone(BaseApplication.application, interlocutorAlias);
			if (StringUtils.isNullOrEmpty(text) == true) {
				text = (interlocutorAlias != null) ? interlocutorAlias : "";
			}
		}
		return text;
	}

	/**
	 * Passing null clears only the object. The cached jid name and alias from the previous user
	 * stay in place.
	 */
	public void setInterlocutorJid(ZenteraUser interlocutorJid) {
		this.interlocutorJid = interlocutorJid;
		if (this.interlocutorJid != null) {
			this.interlocutorJidStr = this.interlocutorJid.getJidName();
			this.interlocutorAlias = this.interlocutorJid.getAlias(BaseApplication.application);
		}
	}

	/**
	 * Never returns null, so callers such as the notification and width code can measure or
	 * unescape the text without a null check.
	 */
	public String getText() {
		return text != null ? text : "";
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(long creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public long getSortingTimestamp() {
		return sortingTimestamp;
	}

	public void setSortingTimestamp(long sortingTimestamp) {
		this.sortingTimestamp = sortingTimestamp;
	}

	public long getTTLBaseTS() {
		return ttlBaseTs != null ? ttlBaseTs : 0;
	}

	public void setTTLBaseTS(Long v) {
		this.ttlBaseTs = v;
	}

	public String getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(String userLocation) {
		this.userLocation = userLocation;
	}

	public long getTTL() {
		return (ttl != null) ? ttl : 0;
	}

	public void setTTL(Long ttl) {
		this.ttl = ttl;
	}

	/**
	 * Time left on the countdown. With a ttl of 60000 and a base set 10000 ms ago it returns
	 * 50000. Without a base it returns -1, and once the countdown has expired it turns negative.
	 */
	public long getRemainingTime() {
		if (ttlBaseTs != null && ttlBaseTs > 0 && ttl != null) {
			return ttl - (System.currentTimeMillis() - ttlBaseTs);
		}

		return -1L;

	}

	public long getId() {
		return _ID;
	}

	public void setId(long _ID) {
		this._ID = _ID;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * -1 is the error value, not a bit combination. Most is... readers test for it before masking,
	 * and the set... methods replace it with a fixed value instead of OR-ing into it.
	 */
	public ChatMessage setGenericError() {
		this.status = -1;

		return this;
	}

	public boolean isCancelledByUser() {
		return (status & ChatMessageContract.STATUS_CANCELLED_BY_USER) != 0;
	}

	/**
	 * Overwrites the whole status with 0x200 | 2 | 1 = 0x203, so any sending, acked or receipted
	 * bits set before are dropped.
	 */
	public ChatMessage setCancelledByUser() {
		this.status = 0x200 | 2 | 1;

		return this;
	}

	/**
	 * A normal status keeps its other bits, loses the cancelled bit and gains sending, read and
	 * outbound. From -1 it becomes exactly 4 | 2 | 1 = 7.
	 */
	public ChatMessage setSending() {
		if (status != -1) {
			status &= ~ChatMessageContract.STATUS_CANCELLED_BY_USER; // to remove cancel by user
			status |= ChatMessageContract.STATUS_SENDING;
			status |= ChatMessageContract.STATUS_READED;
			status |= ChatMessageContract.STATUS_OUTBOUND;
		} else {
			status = 4 | 2 | 1;
		}

		return this;
	}

	/**
	 * From -1 the status becomes exactly 2, which also drops the outbound meaning that -1 carried
	 * for isOutbound.
	 */
	public ChatMessage setReaded() {
		if (status != -1) {
			status |= ChatMessageContract.STATUS_READED;
		} else {
			status = ChatMessageContract.STATUS_READED;
		}

		return this;
	}

	/**
	 * From -1 this gives 8 | 2 | 1 = 11. Otherwise it ORs in acked, outbound and read, and clears
	 * the cancelled bit.
	 */
	public ChatMessage setAcked() {
		if (status != -1) {
			status &= ~ChatMessageContract.STATUS_CANCELLED_BY_USER; // to remove cancel by user
			status |= ChatMessageContract.STATUS_ACKED;
			status |= ChatMessageContract.STATUS_OUTBOUND;
			status |= ChatMessageContract.STATUS_READED;
		} else {
			status = 8 | 2 | 1;
		}
		return this;
	}

	/**
	 * A receipt implies the ack, so both bits are set together. From -1 the status becomes 0x10 |
	 * 8 | 2 | 1 = 27.
	 */
	public ChatMessage setReceipted() {
		if (status != -1) {
			status &= ~ChatMessageContract.STATUS_CANCELLED_BY_USER; // to remove cancel by user
			status |= ChatMessageContract.STATUS_RECEIPTED;
			status |= ChatMessageContract.STATUS_ACKED;
			status |= ChatMessageContract.STATUS_OUTBOUND;
			status |= ChatMessageContract.STATUS_READED;
		} else {
			status = 0x10 | 8 | 2 | 1;
		}
		return this;
	}

	/**
	 * Read by the receiver implies receipted, acked and read, and all of them are set at once.
	 * From -1 this gives 0x10 | 8 | 2 | 0x20 | 1 = 59.
	 */
	public ChatMessage setReadedFromUser() {
		if (status != -1) {
			status |= ChatMessageContract.STATUS_RECEIPTED;
			status |= ChatMessageContract.STATUS_ACKED;
			status |= ChatMessageContract.STATUS_READED;
			status |= ChatMessageContract.STATUS_READED_FROM_RECEIVER;
			status |= ChatMessageContract.STATUS_OUTBOUND;
		} else {
			status = 0x10 | 8 | 2 | 0x20 | 1;
		}
		return this;
	}

	/**
	 * Clears the cancelled bit and sets the failure bit. From -1 only the failure bit remains, so
	 * the message no longer counts as outbound.
	 */
	public ChatMessage setNegativeAck() {
		if (status != -1) {
			status &= ~ChatMessageContract.STATUS_CANCELLED_BY_USER; // to remove cancel by user
			status |= ChatMessageContract.STATUS_NEGATIVE_ACK;
		} else {
			status = ChatMessageContract.STATUS_NEGATIVE_ACK;
		}

		return this;
	}

	/**
	 * Incoming messages always show a time, outbound ones only once acked or receipted. Status -1
	 * counts as outbound but neither acked nor receipted, so it shows no time.
	 */
	public boolean hasTime() {
		return !isOutbound() || isAcked() || isReceipied();
	}

	public boolean isFirst() {
		return status != -1 && (status & ChatMessageContract.STATUS_FIRST_FOR_CONTEXT) != 0;
	}

	public void setFirst() {
		status |= ChatMessageContract.STATUS_FIRST_FOR_CONTEXT;
	}

	public boolean isSending() {
		return status != -1 && (status & ChatMessageContract.STATUS_SENDING) != 0;
	}

	public boolean isDeliveryFailed() {
		return status != -1 && (status & ChatMessageContract.STATUS_NEGATIVE_ACK) != 0;
	}

	public boolean isDisplayedAllowed() {
		return status != -1 && (status & ChatMessageContract.STATUS_NO_DISPLAYED) == 0;
	}

	public void removeDeliveryFailed() {
		status &= ~ChatMessageContract.STATUS_NEGATIVE_ACK;
	}

	public boolean isAcked() {
		return status != -1 && (status & ChatMessageContract.STATUS_ACKED) != 0;
	}

	/**
	 * A plain numeric comparison rather than a bit test: status 11 gives true, 7 gives false, and
	 * -1 gives false.
	 */
	public boolean isAlmostAcked() {
		return status >= 8;
	}

	public boolean isReceipied() {
		return status != -1 && (status & ChatMessageContract.STATUS_RECEIPTED) != 0;
	}

	public boolean isReadedByReceiver() {
		return status != -1 && (status & ChatMessageContract.STATUS_READED_FROM_RECEIVER) != 0;
	}

	/**
	 * No -1 guard here, and -1 has every bit set including the read bit, so an error message never
	 * counts as unread.
	 */
	public boolean isUnreaded() {
		return (status & ChatMessageContract.STATUS_READED) == 0;
	}

	/**
	 * Status -1 counts as outbound here, unlike most readers, which return false for -1.
	 */
	public boolean isOutbound() {
		return status == -1 || (status & ChatMessageContract.STATUS_OUTBOUND) != 0;
	}

	/**
	 * Reloads only the status column for this _ID, picking up changes written by other components.
	 * If the cursor is null or no row matches, the in-memory status is left alone.
	 */
	public void updateStatus(Context context) {

		String[] projection = { "status" };
		String selection = "_ID = ? ";
		String[] selectionArgs = { String.valueOf(_ID) };

		Cursor c = context.getContentResolver().query(ChatMessageContract.CONTENT_URI, projection, selection, selectionArgs, null);

		if (c != null) {
			if (c.moveToNext()) {
				status = c.getInt(c.getColumnIndex("status"));
			}
			c.close();
		}

	}

	public boolean isMediaMessage() {
		return false;
	};

	public boolean requireCompactRapresentation() {
		return false;
	}

	@Override
	public XmlStringBuilder toXML() {
		return super.toXML();
	}

	/**
	 * Equality rests on _ID alone, so two messages that have not been saved yet, both with _ID 0,
	 * compare equal whatever their content.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof ChatMessage) {
			ChatMessage chatMessage = (ChatMessage) obj;
			if (chatMessage._ID == this._ID) {
				equals = true;
			}
		}

		return equals;
	}

	public static long findMaxSTS(Context context) {
		return findMaxSTS(context, null);
	}

	/**
	 * Highest stored sorting timestamp among messages that have a network key, optionally limited
	 * to one conversation. A group narrows to context_jid; a person narrows to rows with no
	 * context and that interlocutor, so group rows from the same user are left out. The result
	 * stays 0 if the cursor is null or has no row.
	 */
	public static long findMaxSTS(Context context, Chattable chattable) {
		long maxSTS = 0;

		String selection = "uid > 0 AND uid_domain IS NOT NULL";
		String[] selectionArgs = null;

		if (chattable != null) {

			if (chattable.isContextJid()) {
				selection += " AND context_jid = ? ";
			} else {
				selection += " AND context_jid IS NULL AND interlocutor_jid = ? ";
			}

			selectionArgs = new String[] { chattable.getJidName() };
		}

		String maxColumnName = "MAX(sortingTimestamp) AS maxSTS";

		Cursor c = context.getContentResolver().query(ChatMessageContract.CONTENT_URI, new String[] { maxColumnName }, selection, selectionArgs, null);

		if (c != null) {
			if (c.moveToNext()) {
				maxSTS = c.getLong(0);
			}
			c.close();
		}

		return maxSTS;
	}

	public abstract int getMessageType();

	public static ChatMessage[] createChatMessagesArrayWithUsersAndUnreadedMessages(Cursor c) {
		return createChatMessagesArrayWithUsersAndUnreadedMessages(c, false);
	}

	/**
	 * Builds a flat message array from a joined cursor holding message, user, contact, info, media
	 * and group columns. Rows with a type this method does not handle are skipped; signalation
	 * rows are kept only when signalation is true, and TYPE_SIGNALATION_FOR_TIMER is not among the
	 * handled types. The cursor is closed before returning.
	 */
	public static ChatMessage[] createChatMessagesArrayWithUsersAndUnreadedMessages(Cursor c, boolean signalation) {

		// Caches keyed by jid or id make every row that refers to the same user, group, contact or
		// info share one object, so infos attached on later rows accumulate on the shared user.
		Map<String, ZenteraUser> zenteraUsersMap = new HashMap<String, ZenteraUser>();
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		Map<Integer, Info> infosMap = new HashMap<Integer, Info>();
		Map<Integer, Contact> contactMap = new HashMap<Integer, Contact>();

		Map<String, ContextualizableJid> contextJidMaps = new HashMap<String, ContextualizableJid>();

		// A separate MCrypt with the configured key decrypts the text of rows whose ttl is
		// positive.
		MCrypt mCrypt = new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));

		if (c != null) {
			int messageIdIndex = c.getColumnIndex("ChatMessage_ID");
			int messageUidIndex = c.getColumnIndex("uid");
			int messageUidDomainIndex = c.getColumnIndex("uid_domain");
			int messageContextJidIndex = c.getColumnIndex("context_jid");

			int messageTextIndex = c.getColumnIndex("text");
			int messageCreationTsIndex = c.getColumnIndex("creationTimestamp");
			int messageSortingTsIndex = c.getColumnIndex("sortingTimestamp");
			int messageStatusIndex = c.getColumnIndex("ChatMessage_STATUS");
			int messageTypeIndex = c.getColumnIndex("ChatMessage_TYPE");
			int messageUserLocationIndex = c.getColumnIndex("user_location");
			int messageMd5MediaIndex = c.getColumnIndex("md5_media");
			int messageThumbIndex = c.getColumnIndex("thumb");
			int messageTTLIndex = c.getColumnIndex("ttl");
			int messageUreadedIndex = c.getColumnIndex("Message_unreaded_COUNT");
			int notificationUnreadIndex = c.getColumnIndex("unread_notification");
			int massageTTLBaseTsIndex = c.getColumnIndex("ttl_base_ts");

			int zenteraUserIdIndex = c.getColumnIndex("zenteraUser_with_info_ID");
			int zenteraUserJidIndex = c.getColumnIndex("zenteraUser_with_info_JID");
			int zenteraUserStatusIndex = c.getColumnIndex("zenteraUser_with_info_STATUS");
			int zenteraUserMoodIndex = c.getColumnIndex("zenteraUser_with_info_MOOD");
			int zenteraUserProfileImageIndex = c.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
			int zenteraUserAclIndex = c.getColumnIndex("zenteraUser_with_info_ACL");
			int zenteraUserNicknameIndex = c.getColumnIndex("zenteraUser_with_info_NICKNAME");

			int zenteraUserValueIndex = c.getColumnIndex("zenteraUser_with_info_VALUE");
			int zenteraUserDomainIndex = c.getColumnIndex("zenteraUser_with_info_DOMAIN");
			int zenteraUserTTLIndex = c.getColumnIndex("zenteraUser_with_info_TTL");

			int contactId_Index = c.getColumnIndex("Contact_ID");
			int contactAliasIndex = c.getColumnIndex("Contact_ALIAS");
			int contactIdRubricaDeviceIndex = c.getColumnIndex("Contact_IDRUBRICADEVICE");
			int contactStatusIndex = c.getColumnIndex("Contact_STATUS");

			int infoIdIndex = c.getColumnIndex("Info_ID");
			int infoValueIndex = c.getColumnIndex("Info_VALUE");
			int infoStatusIndex = c.getColumnIndex("Info_STATUS");
			int infoTypeIndex = c.getColumnIndex("Info_TYPE");
			int infoContactIDIndex = c.getColumnIndex("Info_CONTACTID");
			int infoIdDeviceIdIndex = c.getColumnIndex("Info_IDPPHONEINPHO");

			int mediaInfoIdIndex = c.getColumnIndex("MessageMediaInfo_ID");
			int mediaInfoMediaUriIndex = c.getColumnIndex("mediaUri");
			int mediaInfoMediaServerIndex = c.getColumnIndex("mediaServer");
			int mediaInfoMediaSizeIndex = c.getColumnIndex("mediaSize");
			int mediaInfoMediaLenghtIndex = c.getColumnIndex("mediaLenght");

			int mediaInfoViewWidthIndex = c.getColumnIndex("viewWidth");
			int mediaInfoViewHeightIndex = c.getColumnIndex("viewHeight");
			int mediaInfoVideoCompressionStartIndex = c.getColumnIndex("videoCompressionStart");
			int mediaInfoVideoCompressionEndIndex = c.getColumnIndex("videoCompressionEnd");
			int mediaInfoGenericIndex = c.getColumnIndex("genericInfo");

			int groupIdIndex = c.getColumnIndex("ChatGroup_ID");
			int groupNameIndex = c.getColumnIndex("name");
			int groupCreationDateIndex = c.getColumnIndex("creation_date");
			int groupStatusIndex = c.getColumnIndex("ChatGroup_STATUS");
			int groupJabberIdIndex = c.getColumnIndex("ChatGroup_JABBER_ID");
			int groupMd5Index = c.getColumnIndex("md5Image");
			int groupDomainIndex = c.getColumnIndex("ChatGroup_DOMAIN");
			int groupCreatorIndex = c.getColumnIndex("jid_creator");
			int groupTTLIndex = c.getColumnIndex("ChatGroup_TTL");

			while (c.moveToNext()) {

				ZenteraUser zenteraUser = null;
				ContextualizableJid contextJid = null;

				// A user object is built only when the user join produced a row. Otherwise the
				// message is created with a null interlocutor.
				if (!c.isNull(zenteraUserIdIndex)) {

					int zenteraUserId = c.getInt(zenteraUserIdIndex);
					String zenteraUserJid = c.getString(zenteraUserJidIndex);

					if (zenteraUsersMap.containsKey(zenteraUserJid)) {
						zenteraUser = zenteraUsersMap.get(zenteraUserJid);
					} else {
						String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
						String zenteraUserMood = c.getString(zenteraUserMoodIndex);
						String zenteraUserProfileImageMd5 = c.getString(zenteraUserProfileImageIndex);
						int zenteraUserAcl = c.getInt(zenteraUserAclIndex);
						String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
						String zenteraUserValue = c.getString(zenteraUserValueIndex);
						String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
						long zenteraUserTTL = c.getLong(zenteraUserTTLIndex);

						// Staff and ship users are built from the domain alone, and the other user
						// columns read above are ignored for them.
						if (Utils.isStaffJabberId(zenteraUserJid)) {
							zenteraUser = new ZenteraUserStaff(zenteraUserDomain);
						} else if (Utils.isShipUserJabberId(zenteraUserJid)) {
							zenteraUser = new ShipUser(zenteraUserDomain);
						} else {
							zenteraUser = new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, zenteraUserMood, zenteraUserProfileImageMd5,
									zenteraUserAcl, zenteraUserNickname, zenteraUserValue, zenteraUserTTL);
						}
						zenteraUser.setId(zenteraUserId);
						zenteraUsersMap.put(zenteraUserJid, zenteraUser);
					}

				}

				long messageId = c.getLong(messageIdIndex);
				long messageUid = c.getLong(messageUidIndex);
				String messageUidDomain = c.getString(messageUidDomainIndex);
				String messageContextJidStr = c.getString(messageContextJidIndex);
				String messageText = c.getString(messageTextIndex);
				long messageCreationTs = c.getLong(messageCreationTsIndex);
				long messageSortTs = c.getLong(messageSortingTsIndex);
				int messageStatus = c.getInt(messageStatusIndex);
				int messageType = c.getInt(messageTypeIndex);
				String messageUserLocation = c.getString(messageUserLocationIndex);
				String messageMd5 = c.getString(messageMd5MediaIndex);
				byte[] messageThumb = c.getBlob(messageThumbIndex);

				String base64 = null;
				// For contact messages the thumb blob becomes base64 text, which is passed to
				// ChatMessageContact in place of the message text.
				if (messageType == ChatMessageContract.TYPE_CONTACT && messageThumb != null) {
					base64 = Utils.byte2string64(messageThumb);
				}

				long messageTTL = c.getLong(messageTTLIndex);
				Long massageTTLBaseTS = c.getLong(massageTTLBaseTsIndex);
				// Decrypts text stored by createContentValues under a positive ttl. On failure the
				// stack trace is printed and the stored text is kept as it is.
				if (messageTTL > 0) {
					try {
						messageText = mCrypt.decryptString(messageText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The GroupChat is built from the joined group columns the first time a context
				// jid is seen, and reused afterwards. The fifth constructor argument is passed as
				// null.
				if (messageContextJidStr != null) {
					if (contextJidMaps.containsKey(messageContextJidStr)) {
						contextJid = contextJidMaps.get(messageContextJidStr);
					} else {

						int groupId = c.getInt(groupIdIndex);
						String groupName = c.getString(groupNameIndex);
						long groupCreationTimestamp = c.getLong(groupCreationDateIndex);
						short groupStatus = c.getShort(groupStatusIndex);
						String groupJabberId = c.getString(groupJabberIdIndex);
						String groupMd5Image = c.getString(groupMd5Index);
						String groupDomain = c.getString(groupDomainIndex);
						String groupCreator = c.getString(groupCreatorIndex);
						long groupTTL = c.getLong(groupTTLIndex);

						GroupChat groupChat = new GroupChat(groupName, groupCreationTimestamp, groupStatus, groupCreator, null, groupJabberId,
								groupMd5Image, groupDomain, groupTTL);
						groupChat.setId(groupId);

						contextJid = groupChat;
						contextJidMaps.put(messageContextJidStr, contextJid);

					}

				}

				Uri mediaInfoMediaUri = null;
				short mediaServer = 0;
				long mediaInfoSize = 0;
				int mediaInfoViewWidth = 0;
				int mediaInfoViewHeight = 0;

				long mediaInfoLenght = 0;

				long mediaInfoVideoCompressionStart = 0;
				long mediaInfoVideoCompressionEnd = 0;

				String genericInfo = null;

				// Media fields are read only when a media row was joined. Otherwise the zero and
				// null defaults above go to the constructors.
				if (!c.isNull(mediaInfoIdIndex)) {

					mediaInfoSize = c.getLong(mediaInfoMediaSizeIndex);
					mediaInfoLenght = c.getLong(mediaInfoMediaLenghtIndex);

					String mediaInfoMediaUriStr = c.getString(mediaInfoMediaUriIndex);

					if (mediaInfoMediaUriStr != null) {
						mediaInfoMediaUri = Uri.parse(mediaInfoMediaUriStr);
					}
					mediaServer = c.getShort(mediaInfoMediaServerIndex);
					mediaInfoViewWidth = c.getInt(mediaInfoViewWidthIndex);
					mediaInfoViewHeight = c.getInt(mediaInfoViewHeightIndex);

					mediaInfoVideoCompressionStart = c.getLong(mediaInfoVideoCompressionStartIndex);
					mediaInfoVideoCompressionEnd = c.getLong(mediaInfoVideoCompressionEndIndex);

					genericInfo = c.getString(mediaInfoGenericIndex);

				}

				// Each stored type code maps to one subclass, and each subclass constructor takes
				// only the fields it uses. Ghost messages, for instance, keep only context,
				// timestamps and status.
				ChatMessage chatMessage;
				if (messageType == ChatMessageContract.TYPE_TEXT) {
					chatMessage = new ChatMessageText(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation, messageTTL, massageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_MOOD) {
					chatMessage = new ChatMessageMood(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation, messageTTL, massageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_IMAGE) {
					chatMessage = new ChatMessageImage(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
							mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, messageTTL, massageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_AUDIO) {
					chatMessage = new ChatMessageAudio(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
							mediaInfoLenght, messageTTL, massageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_VIDEO) {
					chatMessage = new ChatMessageVideo(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
							mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, mediaInfoLenght, mediaInfoVideoCompressionStart,
							mediaInfoVideoCompressionEnd, messageTTL, massageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_GHOST) {
					chatMessage = new ChatMessageGhost(contextJid, messageCreationTs, messageSortTs, messageStatus);
				} else if (messageType == ChatMessageContract.TYPE_DOMAIN_TRANSFER) {
					chatMessage = new ChatMessageDomainTransfer(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_DELETED_REMOTE) {
					chatMessage = new ChatMessageDeleted(messageUid, messageUidDomain, contextJid, zenteraUser, messageCreationTs, messageSortTs,
							messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_SIGNALATION && signalation) {
					chatMessage = new ChatMessageSignalation(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_CONTACT) {
					chatMessage = new ChatMessageContact(messageUid, messageUidDomain, contextJid, zenteraUser, base64, messageCreationTs,
							messageSortTs, messageStatus, messageUserLocation, messageTTL, massageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_URL) {
					chatMessage =
							new ChatMessageURL(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs, messageSortTs,
									messageStatus, messageUserLocation, messageTTL, massageTTLBaseTS, messageThumb, genericInfo);
				} else if (messageType == ChatMessageContract.TYPE_PDF) {
					chatMessage =
							new ChatMessagePDF(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs, messageSortTs,
									messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, messageThumb, mediaServer,
									messageTTL, massageTTLBaseTS);
				} else {
					// Skipping here also skips the contact and info attachment below for this row.
					continue;
				}
				// The constructors do not take the row id, so it is set directly after
				// construction. This is what makes later saves update instead of insert.
				chatMessage._ID = messageId;
				messages.add(chatMessage);

				// Contact and info data are attached only to rows that have a user and a joined
				// contact. Contacts are keyed by Contact_ID and infos by Info_ID, so a repeated id
				// reuses the first object built.
				if (zenteraUser != null) {
					if (!c.isNull(contactId_Index)) {

						int contactId = c.getInt(contactId_Index);
						String contactAlias = c.getString(contactAliasIndex);

						Contact contact = null;
						if (contactMap.containsKey(contactId)) {
							contact = contactMap.get(contactId);
						} else {

							int contactIdRubricaDevice = c.getInt(contactIdRubricaDeviceIndex);
							int contactStatus = c.getInt(contactStatusIndex);

							contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
							contact.setId(contactId);
							contactMap.put(contactId, contact);
						}

						int infoId = c.getInt(infoIdIndex);

						Info info = null;
						if (infosMap.containsKey(infoId)) {
							info = infosMap.get(infoId);
						} else {

							String infoValue = c.getString(infoValueIndex);
							int infoStatus = c.getInt(infoStatusIndex);
							String infoType = c.getString(infoTypeIndex);
							int infoContactId = c.getInt(infoContactIDIndex);
							int infoIdDevice = c.getInt(infoIdDeviceIdIndex);

							// An Info created here takes the alias of the contact as it was when
							// the Info was first built.
							info = new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
							info.setId(infoId);
							infosMap.put(infoId, info);
						}

						info.setContact(contact);

						zenteraUser.addInfo(info);
					}
				}
			}

			c.close();
		}

		return messages.toArray(new ChatMessage[messages.size()]);
	}

	/**
	 * Builds one Conversation per row, each holding its message plus the row's unread-message and
	 * unread-notification counts, using the same shared-object caches and decryption rule as the
	 * array factory. TYPE_SIGNALATION and TYPE_SIGNALATION_FOR_TIMER rows are always kept here.
	 */
	public static ConversationsSet createChatMessagesWithUsersAndUnreadedMessages(Cursor c) {

		ConversationsSet conversationSet = new ConversationsSet();

		Map<String, ZenteraUser> zenteraUsersMap = new HashMap<String, ZenteraUser>();
		Map<Integer, Info> infosMap = new HashMap<Integer, Info>();
		Map<Integer, Contact> contactMap = new HashMap<Integer, Contact>();
		Map<String, ContextualizableJid> contextJidMap = new HashMap<String, ContextualizableJid>();

		MCrypt mCrypt = new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));

		if (c != null) {

			int messageIdIndex = c.getColumnIndex("ChatMessage_ID");
			int messageUidIndex = c.getColumnIndex("uid");
			int messageUidDomainIndex = c.getColumnIndex("uid_domain");
			int messageContextJidIndex = c.getColumnIndex("context_jid");
			int messageTextIndex = c.getColumnIndex("text");
			int messageCreationTsIndex = c.getColumnIndex("creationTimestamp");
			int messageSortingTsIndex = c.getColumnIndex("sortingTimestamp");
			int messageStatusIndex = c.getColumnIndex("ChatMessage_STATUS");
			int messageTypeIndex = c.getColumnIndex("ChatMessage_TYPE");
			int messageUserLocationIndex = c.getColumnIndex("user_location");
			int messageMd5MediaIndex = c.getColumnIndex("md5_media");
			int messageThumbIndex = c.getColumnIndex("thumb");
			int messageTTLIndex = c.getColumnIndex("ttl");
			int messsageTTLBaseTSIndex = c.getColumnIndex("ttl_base_ts");
			int messsageUreadedCountIndex = c.getColumnIndex("Message_unreaded_COUNT");
			int messageUnreadNotifications = c.getColumnIndex("unread_notification");

			int zenteraUserIdIndex = c.getColumnIndex("zenteraUser_with_info_ID");
			int zenteraUserJidIndex = c.getColumnIndex("zenteraUser_with_info_JID");
			int zenteraUserStatusIndex = c.getColumnIndex("zenteraUser_with_info_STATUS");
			int zenteraUserMoodIndex = c.getColumnIndex("zenteraUser_with_info_MOOD");
			int zenteraUserProfileImageMd5Index = c.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
			int zenteraUserAclIndex = c.getColumnIndex("zenteraUser_with_info_ACL");
			int zenteraUserNicknameIndex = c.getColumnIndex("zenteraUser_with_info_NICKNAME");
			int zenteraUserValueIndex = c.getColumnIndex("zenteraUser_with_info_VALUE");
			int zenteraUserDomainIndex = c.getColumnIndex("zenteraUser_with_info_DOMAIN");
			int zenteraUserTLLIndex = c.getColumnIndex("zenteraUser_with_info_TTL");

			int contactIdIndex = c.getColumnIndex("Contact_ID");
			int contactAliasIndex = c.getColumnIndex("Contact_ALIAS");
			int contactIdRubricaDeviceIndex = c.getColumnIndex("Contact_IDRUBRICADEVICE");
			int contactStatusIndex = c.getColumnIndex("Contact_STATUS");

			int infoIdIndex = c.getColumnIndex("Info_ID");
			int infoValueIndex = c.getColumnIndex("Info_VALUE");
			int infoStatusIndex = c.getColumnIndex("Info_STATUS");
			int infoTypeIndex = c.getColumnIndex("Info_TYPE");
			int infoContactIDIndex = c.getColumnIndex("Info_CONTACTID");
			int infoIdDeviceIdIndex = c.getColumnIndex("Info_IDPPHONEINPHO");

			int mediaInfoIdIndex = c.getColumnIndex("MessageMediaInfo_ID");
			int mediaInfoMediaUriIndex = c.getColumnIndex("mediaUri");
			int mediaInfoMediaServerIndex = c.getColumnIndex("mediaServer");
			int mediaInfoMediaSizeIndex = c.getColumnIndex("mediaSize");
			int mediaInfoMediaLenghtIndex = c.getColumnIndex("mediaLenght");
			int mediaInfoViewWidthIndex = c.getColumnIndex("viewWidth");
			int mediaInfoViewHeightIndex = c.getColumnIndex("viewHeight");
			int mediaInfoVideoCompressionStartIndex = c.getColumnIndex("videoCompressionStart");
			int mediaInfoVideoCompressionEndIndex = c.getColumnIndex("videoCompressionEnd");
			int mediaInfoGenericIndex = c.getColumnIndex("genericInfo");

			int groupIdIndex = c.getColumnIndex("ChatGroup_ID");
			int groupNameIndex = c.getColumnIndex("name");
			int groupCreationDateIndex = c.getColumnIndex("creation_date");
			int groupStatusIndex = c.getColumnIndex("ChatGroup_STATUS");
			int groupJabberIdIndex = c.getColumnIndex("ChatGroup_JABBER_ID");
			int groupMd5Index = c.getColumnIndex("md5Image");
			int groupDomainIndex = c.getColumnIndex("ChatGroup_DOMAIN");
			int groupCreatorIndex = c.getColumnIndex("jid_creator");
			int groupTTLIndex = c.getColumnIndex("ChatGroup_TTL");

			while (c.moveToNext()) {

				ZenteraUser zenteraUser = null;
				if (!c.isNull(zenteraUserIdIndex)) {

					int zenteraUserId = c.getInt(zenteraUserIdIndex);
					String zenteraUserJid = c.getString(zenteraUserJidIndex);

					if (zenteraUsersMap.containsKey(zenteraUserJid)) {
						zenteraUser = zenteraUsersMap.get(zenteraUserJid);
					} else {

						String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
						String zenteraUserMood = c.getString(zenteraUserMoodIndex);
						String zenteraUserProfileImageMd5 = c.getString(zenteraUserProfileImageMd5Index);
						int zenteraUserAcl = c.getInt(zenteraUserAclIndex);
						String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
						String zenteraUserValue = c.getString(zenteraUserValueIndex);
						String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
						long zenteraUserTTL = c.getLong(zenteraUserTLLIndex);

						if (Utils.isStaffJabberId(zenteraUserJid)) {
							zenteraUser = new ZenteraUserStaff(zenteraUserDomain);
						} else if (Utils.isShipUserJabberId(zenteraUserJid)) {
							zenteraUser = new ShipUser(zenteraUserDomain);
						} else {
							zenteraUser =
									new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, zenteraUserMood, zenteraUserProfileImageMd5,
											zenteraUserAcl, zenteraUserNickname, zenteraUserValue, zenteraUserTTL);
						}

						zenteraUser.setId(zenteraUserId);
						zenteraUsersMap.put(zenteraUserJid, zenteraUser);
					}

				}

				long messageId = c.getLong(messageIdIndex);
				long messageUid = c.getLong(messageUidIndex);
				String messageUidDomain = c.getString(messageUidDomainIndex);
				String messageContextJidStr = c.getString(messageContextJidIndex);
				String messageText = c.getString(messageTextIndex);
				long messageCreationTs = c.getLong(messageCreationTsIndex);
				long messageSortingTs = c.getLong(messageSortingTsIndex);
				int messageStatus = c.getInt(messageStatusIndex);
				int messageType = c.getInt(messageTypeIndex);
				String messageUserLocation = c.getString(messageUserLocationIndex);
				String messageMd5 = c.getString(messageMd5MediaIndex);
				// The unread counts come straight from the joined columns, per row, and are handed
				// to the Conversation, not to the message.
				int messageUreadedCount = c.getInt(messsageUreadedCountIndex);
				int unreadNotifications = c.getInt(messageUnreadNotifications);
				byte[] messageThumb = c.getBlob(messageThumbIndex);
				long messageTTL = c.getLong(messageTTLIndex);
				Long messageTTLBaseTS = c.getLong(messsageTTLBaseTSIndex);

				String base64 = null;
				if (messageType == ChatMessageContract.TYPE_CONTACT && messageThumb != null) {
					base64 = Utils.byte2string64(messageThumb);
				}

				// Same rule as storage: a positive ttl means the text column is encrypted. A
				// decryption failure prints the stack trace and keeps the stored text.
				if (messageTTL > 0) {
					try {
						messageText = mCrypt.decryptString(messageText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Uri mediaInfoMediaUri = null;
				short mediaServer = 0;
				long mediaInfoSize = 0;
				int mediaInfoViewWidth = 0;
				int mediaInfoViewHeight = 0;

				long mediaInfoLenght = 0;

				long mediaInfoVideoCompressionStart = 0;
				long mediaInfoVideoCompressionEnd = 0;

				String genericInfo = null;

				if (!c.isNull(mediaInfoIdIndex)) {

					mediaInfoSize = c.getLong(mediaInfoMediaSizeIndex);
					mediaInfoLenght = c.getLong(mediaInfoMediaLenghtIndex);

					String mediaInfoMediaUriStr = c.getString(mediaInfoMediaUriIndex);

					if (mediaInfoMediaUriStr != null) {
						mediaInfoMediaUri = Uri.parse(mediaInfoMediaUriStr);
					}
					mediaServer = c.getShort(mediaInfoMediaServerIndex);
					mediaInfoViewWidth = c.getInt(mediaInfoViewWidthIndex);
					mediaInfoViewHeight = c.getInt(mediaInfoViewHeightIndex);

					mediaInfoVideoCompressionStart = c.getLong(mediaInfoVideoCompressionStartIndex);
					mediaInfoVideoCompressionEnd = c.getLong(mediaInfoVideoCompressionEndIndex);

					genericInfo = c.getString(mediaInfoGenericIndex);

				}

				ContextualizableJid contextJid = null;
				if (messageContextJidStr != null) {
					if (contextJidMap.containsKey(messageContextJidStr)) {
						contextJid = contextJidMap.get(messageContextJidStr);
					} else {

						int groupId = c.getInt(groupIdIndex);
						String groupName = c.getString(groupNameIndex);
						long groupCreationTimestamp = c.getLong(groupCreationDateIndex);
						short groupStatus = c.getShort(groupStatusIndex);
						String groupJabberId = c.getString(groupJabberIdIndex);
						String groupMd5Image = c.getString(groupMd5Index);
						String groupDomain = c.getString(groupDomainIndex);
						String groupCreator = c.getString(groupCreatorIndex);
						long groupTTL = c.getLong(groupTTLIndex);

						GroupChat groupChat = new GroupChat(groupName, groupCreationTimestamp, groupStatus, groupCreator, null, groupJabberId,
								groupMd5Image, groupDomain, groupTTL);
						groupChat.setId(groupId);

						contextJid = groupChat;
						contextJidMap.put(messageContextJidStr, contextJid);
					}

				}

				ChatMessage chatMessage;

				if (messageType == ChatMessageContract.TYPE_TEXT) {
					chatMessage = new ChatMessageText(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_MOOD) {
					chatMessage = new ChatMessageMood(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_IMAGE) {
					chatMessage = new ChatMessageImage(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
							mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, messageTTL, messageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_AUDIO) {
					chatMessage = new ChatMessageAudio(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
							mediaInfoLenght, messageTTL, messageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_VIDEO) {
					chatMessage = new ChatMessageVideo(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
							mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, mediaInfoLenght, mediaInfoVideoCompressionStart,
							mediaInfoVideoCompressionEnd, messageTTL, messageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_SIGNALATION) {
					chatMessage = new ChatMessageSignalation(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_SIGNALATION_FOR_TIMER) {
					chatMessage =
							new ChatMessageSignalationForTimer(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
									messageSortingTs, messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_GHOST) {
					chatMessage = new ChatMessageGhost(contextJid, messageCreationTs, messageSortingTs, messageStatus);
				} else if (messageType == ChatMessageContract.TYPE_DOMAIN_TRANSFER) {
					chatMessage = new ChatMessageDomainTransfer(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_DELETED_REMOTE) {
					chatMessage = new ChatMessageDeleted(messageUid, messageUidDomain, contextJid, zenteraUser, messageCreationTs, messageSortingTs,
							messageStatus, messageUserLocation);
				} else if (messageType == ChatMessageContract.TYPE_CONTACT) {
					chatMessage = new ChatMessageContact(messageUid, messageUidDomain, contextJid, zenteraUser, base64, messageCreationTs,
							messageSortingTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTS);
				} else if (messageType == ChatMessageContract.TYPE_URL) {
					chatMessage =
							new ChatMessageURL(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs, messageSortingTs,
									messageStatus, messageUserLocation, messageTTL, messageTTLBaseTS, messageThumb, genericInfo);
				} else if (messageType == ChatMessageContract.TYPE_PDF) {
					chatMessage =
							new ChatMessagePDF(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs, messageSortingTs,
									messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, messageThumb, mediaServer,
									messageTTL, messageTTLBaseTS);
				} else {
					continue;
				}

				chatMessage._ID = messageId;

				// If the set rejects the conversation by throwing, the failure is logged and the
				// row is skipped, including its contact and info attachment.
				final Conversation conversation = new Conversation(chatMessage, messageUreadedCount, unreadNotifications);
				try {
					conversationSet.add(conversation);
				} catch (Exception ex) {
					Log.e(TAG, "createChatMessagesWithUsersAndUnreadedMessages Exception " + ex.getLocalizedMessage());
					continue;
				}

				// Contact and info are attached only after the conversation has been accepted.
				// Because the user object is shared, later rows for the same user still enrich
				// conversations added earlier.
				if (zenteraUser != null && !c.isNull(contactIdIndex)) {

					String contactAlias = c.getString(contactAliasIndex);
					int contactId = c.getInt(contactIdIndex);

					Contact contact = null;
					if (contactMap.containsKey(contactId)) {
						contact = contactMap.get(contactId);
					} else {
						int contactIdRubricaDevice = c.getInt(contactIdRubricaDeviceIndex);
						int contactStatus = c.getInt(contactStatusIndex);

						contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
						contact.setId(contactId);
						contactMap.put(contactId, contact);
					}

					int infoId = c.getInt(infoIdIndex);

					Info info = null;
					if (infosMap.containsKey(infoId)) {
						info = infosMap.get(infoId);
					} else {

						String infoValue = c.getString(infoValueIndex);
						int infoStatus = c.getInt(infoStatusIndex);
						String infoType = c.getString(infoTypeIndex);
						int infoContactId = c.getInt(infoContactIDIndex);
						int infoIdDevice = c.getInt(infoIdDeviceIdIndex);

						info = new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
						info.setId(infoId);
						infosMap.put(infoId, info);
					}

					info.setContact(contact);

					zenteraUser.addInfo(info);
				}

			}

			c.close();
		}

		return conversationSet;
	}

	/**
	 * Lightweight loader for a chat screen that reads only message and media columns plus the
	 * contact alias. Each message gets its jid strings and a fallback alias instead of objects,
	 * leaving refreshChattables to resolve them when they are needed. The set's previous-exists
	 * flag ends up true exactly when the cursor had rows.
	 */
	public static ConversationForChatSet createChatMessagesWithUsersForChatNew(Cursor c) {

		ConversationForChatSet mConversationForChatSet = new ConversationForChatSet();
		// The null test comes first, so getCount is never called on a null cursor. foundFirst is
		// true only for a null or empty cursor.
		boolean foundFirst = c == null || c.getCount() == 0;

		if (c != null) {

			if (c.getCount() > 0) {

				mConversationForChatSet.setExitesPrevious(true);

				MCrypt mCrypt = new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));

				int messageIdIndex = c.getColumnIndex("_ID");
				int messageUidIndex = c.getColumnIndex("uid");
				int messageUidDomainIndex = c.getColumnIndex("uid_domain");
				int messageContextJidIndex = c.getColumnIndex("context_jid");
				int messageInterlocutorIndex = c.getColumnIndex("interlocutor_jid");
				int messageTextIndex = c.getColumnIndex("text");
				int messageCreationTsIndex = c.getColumnIndex("creationTimestamp");
				int messageSortingTsIndex = c.getColumnIndex("sortingTimestamp");
				int messageStatusIndex = c.getColumnIndex("status");
				int messageTypeIndex = c.getColumnIndex("type");
				int messageUserLocationIndex = c.getColumnIndex("user_location");
				int messageMd5MediaIndex = c.getColumnIndex("md5_media");
				int messageThumbIndex = c.getColumnIndex("thumb");
				int messageTTLIndex = c.getColumnIndex("ttl");
				int messsageTTLBaseTsIndex = c.getColumnIndex("ttl_base_ts");

				int mediaInfoIdIndex = c.getColumnIndex("mediaInfoID");
				int mediaInfoMediaUriIndex = c.getColumnIndex("mediaUri");
				int mediaInfoMediaServerIndex = c.getColumnIndex("mediaServer");
				int mediaInfoMediaSizeIndex = c.getColumnIndex("mediaSize");
				int mediaInfoMediaLenghtIndex = c.getColumnIndex("mediaLenght");

				int mediaInfoViewWidthIndex = c.getColumnIndex("viewWidth");
				int mediaInfoViewHeightIndex = c.getColumnIndex("viewHeight");
				int mediaInfoVideoCompressionStartIndex = c.getColumnIndex("videoCompressionStart");
				int mediaInfoVideoCompressionEndIndex = c.getColumnIndex("videoCompressionEnd");
				int mediaInfoGenericIndex = c.getColumnIndex("genericInfo");

				int contactAliasIndex = c.getColumnIndex("Contact_ALIAS");

				// These media holders live outside the loop, which is why the else branch below
				// resets them. Without that reset, a row without media would inherit the previous
				// row's values.
				Uri mediaInfoMediaUri = null;
				short mediaServer = 0;
				long mediaInfoSize = 0;
				int mediaInfoViewWidth = 0;
				int mediaInfoViewHeight = 0;

				long mediaInfoLenght = 0;

				long mediaInfoVideoCompressionStart = 0;
				long mediaInfoVideoCompressionEnd = 0;

				String genericInfo = null;

				// rows are read from the last to the first
				c.moveToLast();
				// Starts at the last row and walks backwards, so put sees rows in reverse query
				// order. A cursor sorted newest first therefore feeds the set oldest first.
				do {

					long messageId = c.getLong(messageIdIndex);
					long messageUid = c.getLong(messageUidIndex);
					String messageUidDomain = c.getString(messageUidDomainIndex);
					String messageContextJid = c.getString(messageContextJidIndex);
					String interlocutorJidStr = c.getString(messageInterlocutorIndex);
					String messageText = c.getString(messageTextIndex);
					long messageCreationTs = c.getLong(messageCreationTsIndex);
					long messageSortTs = c.getLong(messageSortingTsIndex);
					int messageStatus = c.getInt(messageStatusIndex);
					int messageType = c.getInt(messageTypeIndex);
					String messageUserLocation = c.getString(messageUserLocationIndex);
					String messageMd5 = c.getString(messageMd5MediaIndex);
					byte[] messageThumb = c.getBlob(messageThumbIndex);
					long messageTTL = c.getLong(messageTTLIndex);
					Long messageTTLBaseTs = c.getLong(messsageTTLBaseTsIndex);

					String contactAlias = c.getString(contactAliasIndex);

					// A decryption failure is swallowed here and the stored text is kept.
					if (messageTTL > 0) {
						try {
							messageText = mCrypt.decryptString(messageText);
						} catch (Exception e) {
						}
					}

					String base64 = null;
					if (messageType == ChatMessageContract.TYPE_CONTACT && messageThumb != null) {
						base64 = Utils.byte2string64(messageThumb);
					}

					if (!c.isNull(mediaInfoIdIndex)) {

						mediaInfoSize = c.getLong(mediaInfoMediaSizeIndex);
						mediaInfoLenght = c.getLong(mediaInfoMediaLenghtIndex);

						String mediaInfoMediaUriStr = c.getString(mediaInfoMediaUriIndex);

						mediaInfoMediaUri = null;
						if (mediaInfoMediaUriStr != null) {
							mediaInfoMediaUri = Uri.parse(mediaInfoMediaUriStr);
						}
						mediaServer = c.getShort(mediaInfoMediaServerIndex);
						mediaInfoViewWidth = c.getInt(mediaInfoViewWidthIndex);
						mediaInfoViewHeight = c.getInt(mediaInfoViewHeightIndex);

						mediaInfoVideoCompressionStart = c.getLong(mediaInfoVideoCompressionStartIndex);
						mediaInfoVideoCompressionEnd = c.getLong(mediaInfoVideoCompressionEndIndex);

						genericInfo = c.getString(mediaInfoGenericIndex);

					} else {
						mediaInfoMediaUri = null;
						mediaServer = 0;
						mediaInfoSize = 0;
						mediaInfoViewWidth = 0;
						mediaInfoViewHeight = 0;

						mediaInfoLenght = 0;

						mediaInfoVideoCompressionStart = 0;
						mediaInfoVideoCompressionEnd = 0;

						genericInfo = null;
					}

					ChatMessage chatMessage;
					if (messageType == ChatMessageContract.TYPE_TEXT) {
						chatMessage =
								new ChatMessageText(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_MOOD) {
						chatMessage =
								new ChatMessageMood(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_IMAGE) {
						chatMessage =
								new ChatMessageImage(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
										mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_AUDIO) {
						chatMessage =
								new ChatMessageAudio(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
										mediaInfoLenght, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_VIDEO) {
						chatMessage =
								new ChatMessageVideo(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
										mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, mediaInfoLenght, mediaInfoVideoCompressionStart,
										mediaInfoVideoCompressionEnd, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_SIGNALATION) {
						chatMessage =
								new ChatMessageSignalation(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_SIGNALATION_FOR_TIMER) {
						chatMessage =
								new ChatMessageSignalationForTimer(messageUid, messageUidDomain, null, null, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_DOMAIN_TRANSFER) {
						chatMessage =
								new ChatMessageDomainTransfer(messageUid, messageUidDomain, null, null, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_DELETED_REMOTE) {
						chatMessage =
								new ChatMessageDeleted(messageUid, messageUidDomain, null, null, messageCreationTs, messageSortTs, messageStatus,
										messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_CONTACT) {
						chatMessage =
								new ChatMessageContact(messageUid, messageUidDomain, null, null, base64, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_URL) {
						chatMessage =
								new ChatMessageURL(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs, messageThumb, genericInfo);
					} else if (messageType == ChatMessageContract.TYPE_PDF) {
						chatMessage =
								new ChatMessagePDF(messageUid, messageUidDomain, null, null, messageText, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, messageThumb, mediaServer,
										messageTTL, messageTTLBaseTs);
					} else {
						// In a do-while, continue jumps to the moveToPrevious condition, so
						// skipping an unknown type still advances the cursor.
						continue;
					}

					chatMessage._ID = messageId;
					// These strings are what refreshChattables and createContentValues fall back
					// on, since this loader leaves the group and the interlocutor objects null.
					chatMessage.contextJidStr = messageContextJid;
					chatMessage.interlocutorJidStr = interlocutorJidStr;
					// The contact alias becomes the fallback alias shown when no ZenteraUser is
					// attached.
					chatMessage.interlocutorAlias = contactAlias;

					mConversationForChatSet.put(chatMessage);

				} while (c.moveToPrevious());

			}

			c.close();
		}

		// Replaces the earlier true with the final answer: true when the cursor had rows, false
		// when it was null or empty.
		mConversationForChatSet.setExitesPrevious(!foundFirst);

		return mConversationForChatSet;
	}

	/**
	 * Full-join loader for a chat screen. It walks the cursor backwards like
	 * createChatMessagesWithUsersForChatNew, but attaches shared user, contact, info and group
	 * objects as the flat factories do. The previous-exists flag follows the same rule: true only
	 * when the cursor had rows.
	 */
	public static ConversationForChatSet createChatMessagesWithUsersForChat(Cursor c) {

		Map<String, ZenteraUser> zenteraUsersMap = new HashMap<String, ZenteraUser>();
		Map<String, ContextualizableJid> contextJidMaps = new HashMap<String, ContextualizableJid>();

		ConversationForChatSet mConversationForChatSet = new ConversationForChatSet();

		Map<Integer, Info> infosMap = new HashMap<Integer, Info>();
		Map<Integer, Contact> contactMap = new HashMap<Integer, Contact>();

		boolean foundFirst = c == null || c.getCount() == 0;

		if (c != null) {

			MCrypt mCrypt = new MCrypt(ZenteraConfigurationManager.GetNkey(BaseApplication.application));

			if (c.getCount() > 0) {

				mConversationForChatSet.setExitesPrevious(true);

				int messageIdIndex = c.getColumnIndex("ChatMessage_ID");
				int messageUidIndex = c.getColumnIndex("uid");
				int messageUidDomainIndex = c.getColumnIndex("uid_domain");
				int messageContextJidIndex = c.getColumnIndex("context_jid");

				int messageTextIndex = c.getColumnIndex("text");
				int messageCreationTsIndex = c.getColumnIndex("creationTimestamp");
				int messageSortingTsIndex = c.getColumnIndex("sortingTimestamp");
				int messageStatusIndex = c.getColumnIndex("ChatMessage_STATUS");
				int messageTypeIndex = c.getColumnIndex("ChatMessage_TYPE");
				int messageUserLocationIndex = c.getColumnIndex("user_location");
				int messageMd5MediaIndex = c.getColumnIndex("md5_media");
				int messageThumbIndex = c.getColumnIndex("thumb");
				int messageTTLIndex = c.getColumnIndex("ttl");
				int messsageTTLBaseTsIndex = c.getColumnIndex("ttl_base_ts");

				int zenteraUserIdIndex = c.getColumnIndex("zenteraUser_with_info_ID");
				int zenteraUserJidIndex = c.getColumnIndex("zenteraUser_with_info_JID");
				int zenteraUserStatusIndex = c.getColumnIndex("zenteraUser_with_info_STATUS");
				int zenteraUserMoodIndex = c.getColumnIndex("zenteraUser_with_info_MOOD");
				int zenteraUserProfileImageMd5Index = c.getColumnIndex("zenteraUser_with_info_PROFILE_IMAGE_MD5");
				int zenteraUserAclIndex = c.getColumnIndex("zenteraUser_with_info_ACL");
				int zenteraUserNicknameIndex = c.getColumnIndex("zenteraUser_with_info_NICKNAME");
				int zenteraUserValueIndex = c.getColumnIndex("zenteraUser_with_info_VALUE");
				int zenteraUserDomainIndex = c.getColumnIndex("zenteraUser_with_info_DOMAIN");
				int zenteraUserTTLIndex = c.getColumnIndex("zenteraUser_with_info_TTL");

				int contactIdIndex = c.getColumnIndex("Contact_ID");
				int contactAliasIndex = c.getColumnIndex("Contact_ALIAS");
				int contactIdRubricaDeviceIndex = c.getColumnIndex("Contact_IDRUBRICADEVICE");
				int contactStatusIndex = c.getColumnIndex("Contact_STATUS");

				int infoIdIndex = c.getColumnIndex("Info_ID");
				int infoValueIndex = c.getColumnIndex("Info_VALUE");
				int infoStatusIndex = c.getColumnIndex("Info_STATUS");
				int infoTypeIndex = c.getColumnIndex("Info_TYPE");
				int infoContactIDIndex = c.getColumnIndex("Info_CONTACTID");
				int infoIdDeviceIdIndex = c.getColumnIndex("Info_IDPPHONEINPHO");

				int mediaInfoIdIndex = c.getColumnIndex("MessageMediaInfo_ID");
				int mediaInfoMediaUriIndex = c.getColumnIndex("mediaUri");
				int mediaInfoMediaServerIndex = c.getColumnIndex("mediaServer");
				int mediaInfoMediaSizeIndex = c.getColumnIndex("mediaSize");
				int mediaInfoMediaLenghtIndex = c.getColumnIndex("mediaLenght");

				int mediaInfoViewWidthIndex = c.getColumnIndex("viewWidth");
				int mediaInfoViewHeightIndex = c.getColumnIndex("viewHeight");
				int mediaInfoVideoCompressionStartIndex = c.getColumnIndex("videoCompressionStart");
				int mediaInfoVideoCompressionEndIndex = c.getColumnIndex("videoCompressionEnd");
				int mediaInfoGenericIndex = c.getColumnIndex("genericInfo");

				int groupIdIndex = c.getColumnIndex("ChatGroup_ID");
				int groupNameIndex = c.getColumnIndex("name");
				int groupCreationDateIndex = c.getColumnIndex("creation_date");
				int groupStatusIndex = c.getColumnIndex("ChatGroup_STATUS");
				int groupJabberIdIndex = c.getColumnIndex("ChatGroup_JABBER_ID");
				int groupMd5Index = c.getColumnIndex("md5Image");
				int groupDomainIndex = c.getColumnIndex("ChatGroup_DOMAIN");
				int groupCreatorIndex = c.getColumnIndex("jid_creator");
				int groupTTLIndex = c.getColumnIndex("ChatGroup_TTL");

				int myCounter = 0;
				// rows are read from the last to the first
				c.moveToLast();
				do {

					ZenteraUser zenteraUser = null;
					ContextualizableJid contextJid = null;

					// Here contact and info data are attached to the user before the message is
					// built. The user is a shared object, so the result matches the other
					// factories.
					if (!c.isNull(zenteraUserIdIndex)) {

						int zenteraUserId = c.getInt(zenteraUserIdIndex);
						String zenteraUserJid = c.getString(zenteraUserJidIndex);

						if (zenteraUsersMap.containsKey(zenteraUserJid)) {
							zenteraUser = zenteraUsersMap.get(zenteraUserJid);
						} else {
							String zenteraUserStatus = c.getString(zenteraUserStatusIndex);
							String zenteraUserMood = c.getString(zenteraUserMoodIndex);
							String zenteraUserProfileImageMd5 = c.getString(zenteraUserProfileImageMd5Index);
							int zenteraUserAcl = c.getInt(zenteraUserAclIndex);
							String zenteraUserNickname = c.getString(zenteraUserNicknameIndex);
							String zenteraUserValue = c.getString(zenteraUserValueIndex);
							String zenteraUserDomain = c.getString(zenteraUserDomainIndex);
							long zenteraUserTTL = c.getLong(zenteraUserTTLIndex);

							if (Utils.isStaffJabberId(zenteraUserJid)) {
								zenteraUser = new ZenteraUserStaff(zenteraUserDomain);
							} else if (Utils.isShipUserJabberId(zenteraUserJid)) {
								zenteraUser = new ShipUser(zenteraUserDomain);
							} else {
								zenteraUser =
										new ZenteraUser(zenteraUserJid, zenteraUserDomain, zenteraUserStatus, zenteraUserMood,
												zenteraUserProfileImageMd5, zenteraUserAcl, zenteraUserNickname, zenteraUserValue, zenteraUserTTL);
							}

							zenteraUser.setId(zenteraUserId);
							zenteraUsersMap.put(zenteraUserJid, zenteraUser);
						}

						if (!c.isNull(contactIdIndex)) {

							String contactAlias = c.getString(contactAliasIndex);
							int contactId = c.getInt(contactIdIndex);

							Contact contact = null;
							if (contactMap.containsKey(contactId)) {
								contact = contactMap.get(contactId);
							} else {

								int contactIdRubricaDevice = c.getInt(contactIdRubricaDeviceIndex);
								int contactStatus = c.getInt(contactStatusIndex);

								contact = new Contact(contactAlias, contactIdRubricaDevice, contactStatus);
								contact.setId(contactId);
								contactMap.put(contactId, contact);
							}

							int infoId = c.getInt(infoIdIndex);

							Info info = null;
							if (infosMap.containsKey(infoId)) {
								info = infosMap.get(infoId);
							} else {

								String infoValue = c.getString(infoValueIndex);
								int infoStatus = c.getInt(infoStatusIndex);
								String infoType = c.getString(infoTypeIndex);
								int infoContactId = c.getInt(infoContactIDIndex);
								int infoIdDevice = c.getInt(infoIdDeviceIdIndex);

								info = new Info(infoValue, contact.getAlias(), infoType, infoContactId, infoIdDevice, infoStatus);
								info.setId(infoId);
								infosMap.put(infoId, info);
							}

							info.setContact(contact);

							zenteraUser.addInfo(info);
						}
					}

					long messageId = c.getLong(messageIdIndex);
					long messageUid = c.getLong(messageUidIndex);
					String messageUidDomain = c.getString(messageUidDomainIndex);
					String messageContextJid = c.getString(messageContextJidIndex);
					String messageText = c.getString(messageTextIndex);
					long messageCreationTs = c.getLong(messageCreationTsIndex);
					long messageSortTs = c.getLong(messageSortingTsIndex);
					int messageStatus = c.getInt(messageStatusIndex);
					int messageType = c.getInt(messageTypeIndex);
					String messageUserLocation = c.getString(messageUserLocationIndex);
					String messageMd5 = c.getString(messageMd5MediaIndex);
					byte[] messageThumb = c.getBlob(messageThumbIndex);
					long messageTTL = c.getLong(messageTTLIndex);
					Long messageTTLBaseTs = c.getLong(messsageTTLBaseTsIndex);

					// Positive ttl means the stored text is encrypted. A failure is ignored and
					// the stored text is kept.
					if (messageTTL > 0) {
						try {
							messageText = mCrypt.decryptString(messageText);
						} catch (Exception e) {
						}
					}

					String base64 = null;
					if (messageType == ChatMessageContract.TYPE_CONTACT && messageThumb != null) {
						base64 = Utils.byte2string64(messageThumb);
					}

					if (messageContextJid != null) {
						if (contextJidMaps.containsKey(messageContextJid)) {
							contextJid = contextJidMaps.get(messageContextJid);
						} else {

							int groupId = c.getInt(groupIdIndex);
							String groupName = c.getString(groupNameIndex);
							long groupCreationTimestamp = c.getLong(groupCreationDateIndex);
							short groupStatus = c.getShort(groupStatusIndex);
							String groupJabberId = c.getString(groupJabberIdIndex);
							String groupMd5Image = c.getString(groupMd5Index);
							String groupDomain = c.getString(groupDomainIndex);
							String groupCreator = c.getString(groupCreatorIndex);
							long groupTTL = c.getLong(groupTTLIndex);

							GroupChat groupChat = new GroupChat(groupName, groupCreationTimestamp, groupStatus, groupCreator, null, groupJabberId,
									groupMd5Image, groupDomain, groupTTL);
							groupChat.setId(groupId);

							contextJid = groupChat;
							contextJidMaps.put(messageContextJid, contextJid);

						}

					}

					Uri mediaInfoMediaUri = null;
					short mediaServer = 0;
					long mediaInfoSize = 0;
					int mediaInfoViewWidth = 0;
					int mediaInfoViewHeight = 0;

					long mediaInfoLenght = 0;

					long mediaInfoVideoCompressionStart = 0;
					long mediaInfoVideoCompressionEnd = 0;

					String genericInfo = null;

					if (!c.isNull(mediaInfoIdIndex)) {

						mediaInfoSize = c.getLong(mediaInfoMediaSizeIndex);
						mediaInfoLenght = c.getLong(mediaInfoMediaLenghtIndex);

						String mediaInfoMediaUriStr = c.getString(mediaInfoMediaUriIndex);

						if (mediaInfoMediaUriStr != null) {
							mediaInfoMediaUri = Uri.parse(mediaInfoMediaUriStr);
						}
						mediaServer = c.getShort(mediaInfoMediaServerIndex);
						mediaInfoViewWidth = c.getInt(mediaInfoViewWidthIndex);
						mediaInfoViewHeight = c.getInt(mediaInfoViewHeightIndex);

						mediaInfoVideoCompressionStart = c.getLong(mediaInfoVideoCompressionStartIndex);
						mediaInfoVideoCompressionEnd = c.getLong(mediaInfoVideoCompressionEndIndex);

						genericInfo = c.getString(mediaInfoGenericIndex);

					}

					ChatMessage chatMessage;
					if (messageType == ChatMessageContract.TYPE_TEXT) {
						chatMessage =
								new ChatMessageText(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_MOOD) {
						chatMessage =
								new ChatMessageMood(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_IMAGE) {
						chatMessage =
								new ChatMessageImage(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
										mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_AUDIO) {
						chatMessage =
								new ChatMessageAudio(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
										mediaInfoLenght, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_VIDEO) {
						chatMessage =
								new ChatMessageVideo(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, mediaServer,
										mediaInfoViewWidth, mediaInfoViewHeight, messageThumb, mediaInfoLenght, mediaInfoVideoCompressionStart,
										mediaInfoVideoCompressionEnd, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_SIGNALATION) {
						chatMessage =
								new ChatMessageSignalation(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_SIGNALATION_FOR_TIMER) {
						chatMessage =
								new ChatMessageSignalationForTimer(messageUid, messageUidDomain, contextJid, zenteraUser, messageText,
										messageCreationTs, messageSortTs, messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_DOMAIN_TRANSFER) {
						chatMessage =
								new ChatMessageDomainTransfer(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_DELETED_REMOTE) {
						chatMessage =
								new ChatMessageDeleted(messageUid, messageUidDomain, contextJid, zenteraUser, messageCreationTs, messageSortTs,
										messageStatus, messageUserLocation);
					} else if (messageType == ChatMessageContract.TYPE_CONTACT) {
						chatMessage =
								new ChatMessageContact(messageUid, messageUidDomain, contextJid, zenteraUser, base64, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs);
					} else if (messageType == ChatMessageContract.TYPE_URL) {
						chatMessage =
								new ChatMessageURL(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageTTL, messageTTLBaseTs, messageThumb, genericInfo);
					} else if (messageType == ChatMessageContract.TYPE_PDF) {
						chatMessage =
								new ChatMessagePDF(messageUid, messageUidDomain, contextJid, zenteraUser, messageText, messageCreationTs,
										messageSortTs, messageStatus, messageUserLocation, messageMd5, mediaInfoMediaUri, mediaInfoSize, messageThumb,
										mediaServer, messageTTL, messageTTLBaseTs);
					} else {
						// As in the lighter loader, continue moves to the previous row through the
						// do-while condition.
						continue;
					}

					myCounter++;

					chatMessage._ID = messageId;

					mConversationForChatSet.put(chatMessage);

				} while (c.moveToPrevious());

			}

			c.close();
		}

		mConversationForChatSet.setExitesPrevious(!foundFirst);
		return mConversationForChatSet;
	}

	/**
	 * Reads the unread notification count for the chattable's jid from the first matching row, and
	 * returns 0 if the cursor is null or empty. chattable must not be null, because its jid name
	 * is used as the selection argument.
	 */
	public static int getUnreadNotificationsCount(Context context, Chattable chattable) {

		int count = 0;

		String selection = "jabberid = ? ";

		Cursor c =
				context.getContentResolver().query(PropertiesNotificationUnreadContract.CONTENT_URI,
						new String[] { "unread_notification" }, selection, new String[] { chattable.getJidName() }, null);

		if (c != null) {
			if (c.moveToNext()) {
				count = c.getInt(c.getColumnIndex("unread_notification"));
			}

			c.close();
		}

		return count;
	}

	/**
	 * Joins the unescaped group alias and the interlocutor alias with "~", giving for example
	 * "Group~Alias". With only one of them the separator is left out, and with neither the app
	 * name is used.
	 */
	@Override
	public String getNotificationContentTitle(Context context) {
		String text = "";

		if (contextJid != null) {
			text += StringEscapeUtils.unescapeJava(contextJid.getAlias(context));
		}

		if (interlocutorJid != null) {
			if (!StringUtils.isNullOrEmpty(text)) {
				text += "~";
			}
			text += StringEscapeUtils.unescapeJava(interlocutorJid.getAlias(context));
		}

		if (StringUtils.isNullOrEmpty(text)) {
			text = context.getString(R.string.app_name);
		}

		return text;
	}

	/**
	 * Builds the same "group~interlocutor" sender label as the content title, and it is reused by
	 * the ticker text and the notification line.
	 */
	protected String getAliasMessageForNotification(Context context) {
		String from = "";

		if (contextJid != null) {
			from += StringEscapeUtils.unescapeJava(contextJid.getAlias(context));
		}

		if (interlocutorJid != null) {
			if (!StringUtils.isNullOrEmpty(from)) {
				from += "~";
			}
			from += StringEscapeUtils.unescapeJava(interlocutorJid.getAlias(context));
		}

		if (StringUtils.isNullOrEmpty(from)) {
			from = context.getString(R.string.app_name);
		}

		return from;
	}

	public String getNotificationTikerTitle(Context context) {
		return context.getString(R.string.new_message_from, getAliasMessageForNotification(context));
	}

	/**
	 * The text is always hidden for ttl messages and whenever the default-notification-text
	 * preference is off. Otherwise it is hidden only when a hide_notification_text property row
	 * exists for the main chattable's jid.
	 */
	protected boolean isNotificationMessageHide(Context context) {

		boolean result = true;

		if (getTTL() <= 0 && ZenteraConfigurationManager.getPreferenceBooleanValue(context, "default-notification-text-enabled", true)) {

			String selection = "jid = ? AND key = ? ";
			String[] selectionArgs = { getMainChattable().getJidName(), "hide_notification_text" };

			Cursor c = context.getContentResolver().query(ContextPropriertiesContract.CONTENT_URI, null, selection, selectionArgs, null);

			int count = 0;
			if (c != null) {
				count = c.getCount();
				c.close();
			}

			result = count > 0;
		}

		return result;
	}

	/**
	 * Produces "sender: text", or "sender: " followed by the sent-you-a-message string when
	 * hidden. With empty text only "sender: " remains.
	 */
	@Override
	public String getMessageForNotificationLine(Context context) {
		String text = getAliasMessageForNotification(context) + ": ";

		if (isNotificationMessageHide(context)) {
			text += context.getString(R.string.sent_you_message);
		} else if (!StringUtils.isNullOrEmpty(getText())) {
			text += StringEscapeUtils.unescapeJava(getText());
		}

		return text;
	}

	/**
	 * Escape sequences stored in the text are turned back into characters with unescapeJava before
	 * display.
	 */
	@Override
	public String getNotificationContentText(Context context) {
		if (isNotificationMessageHide(context)) {
			return context.getString(R.string.sent_you_message);
		}

		return StringEscapeUtils.unescapeJava(getText());
	}

	/**
	 * Only messages with a network key get a deleting task. Any other message returns null, and
	 * callers have to handle that.
	 */
	public DeletingMessageTask getDeletingMessageTask(Context context, XMPPManager mXMPPManager) {
		if (uid != 0 && !StringUtils.isNullOrEmpty(uidDomain)) {
			return new DeletingMessageTask(context, mXMPPManager, this);
		}

		return null;
	}

	/**
	 * The color index comes from the absolute hash of the displayed alias, so the same alias
	 * always maps to the same group-member color.
	 */
	protected int getInterlocutorColor(Context context) {
		String interlocutorString = getInterlocutorAlias();

		int ID = Math.abs(interlocutorString.hashCode());

		return context.getResources().getColor(Utils.getGroupMembersColor(ID));
	}

	/**
	 * Subclasses decide whether TaskType.DOWNLOAD or UPLOAD needs work and return the task that
	 * does it.
	 */
	public abstract WorkerTask generateTask(Context context, XMPPManager mXMPPManager, LocalNotificator localNotificator,
			TaskType taskType);

	public abstract View getView(Activity activity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader);

	public abstract View getView(final ChatActivity chatActivity, final int position, View convertView, ViewGroup parent, ImageLoader imageLoader,
			XMPPManager mXMPPManager);

	/**
	 * Checks for properties on "uid@domain" only when social chat is enabled and the key exists.
	 * With includeMySelf false, it returns true as soon as one property comes from another jabber
	 * id, so properties set only by the local user give false. With includeMySelf true, any
	 * property counts.
	 */
	public boolean hasProperties(Context context, boolean includeMySelf) {

		boolean result = false;

		if (ZenteraConfigurationManager.useSocialChat() && uid > 0 && !StringUtils.isNullOrEmpty(uidDomain)) {

			Property[] properties = Property.getProperties(String.format("%d@%s", uid, uidDomain));

			if (!includeMySelf) {
				for (Property s : properties) {
					if (!s.getJabberId().equalsIgnoreCase(ZenteraConfigurationManager.getJabberId(context))) {
						return true;
					}
				}
			} else {
				result = properties.length > 0;
			}
		}

		return result;
	}

	public abstract int getPropertiesDefaultColor(Context context);

	public abstract int getCompactIconRapresentation();

	public abstract String getCompactLabelRes(Context context);

	/**
	 * Width estimate without a text view, so no text width and no alias comparison is included.
	 */
	public int prepareProperties(Activity activity, int position, View convertView, View item) {
		return prepareProperties(activity, position, convertView, item, null, null, null);
	}

	/**
	 * Estimates the row width in pixels and wires the like, dislike, favorite and preferred views.
	 * It starts from an eighth of the display width (1080 gives 135), or a quarter (270) when the
	 * sender alias is longer than the message text. Property view widths, the bomb allowance, the
	 * measured text width and the outbound receipt width are then added on top.
	 */
	public int prepareProperties(Activity activity, int position, View convertView, View item, TextView textView, String messageText,
			String senderAlias) {

		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int taglia = size.x / 8;

		if (senderAlias != null && (messageText != null && senderAlias.length() > messageText.length())) {

			taglia = size.x / 4;
		}

		if (item != null) {
			// The item view gets this snapshot as its tag so that handlers can recover the message
			// from the view alone.
			MessageInfoResume messageInfoResume = new MessageInfoResume(uid, uidDomain, position, isOutbound());

			item.setTag(messageInfoResume);
		}

		// The map keys match the property keys stored with each Property. "preferred" has no count
		// view, so it contributes only its icon.
		HashMap<String, PropertyViews> mapViews = new HashMap<String, PropertyViews>();
		mapViews.put("dontlike", new PropertyViews(activity, "dontlike", (ImageView) convertView
				.findViewById(R.id.dontlike_icon), (TextView) convertView.findViewById(R.id.dontlike_count)));
		mapViews.put("like", new PropertyViews(activity, "like",
				(ImageView) convertView.findViewById(R.id.like_icon), (TextView) convertView.findViewById(R.id.like_count)));
		mapViews.put("favorite", new PropertyViews(activity, "favorite", (ImageView) convertView
				.findViewById(R.id.favorite_icon), (TextView) convertView.findViewById(R.id.favorite_count)));
		mapViews.put("preferred",
				new PropertyViews(activity, "preferred", (ImageView) convertView.findViewById(R.id.preferred_icon), null));

		if (uid > 0 && !StringUtils.isNullOrEmpty(uidDomain)) {

			Property[] properties = Property.getProperties(String.format("%d@%s", uid, uidDomain));

			for (Property p : properties) {

				// Properties whose key has no entry in the map are ignored. Each matching one
				// raises its count and shows its views.
				PropertyViews mPropertyViews = mapViews.get(p.getProperyKey());
				if (mPropertyViews != null) {

					mPropertyViews.upCount(p.isOutbound(activity), p.getMySelfColor(activity));

				}
			}

			// View sizes are summed only after all counts are in, because getViewSize depends on
			// what is visible and on the final count text.
			int superformatDelta = 0;
			for (String key : mapViews.keySet()) {
				PropertyViews mPropertyViews = mapViews.get(key);
				superformatDelta += mPropertyViews.getViewSize();
			}

			taglia += superformatDelta;

			// ttl messages reserve room for the bomb icon, namely one receipts-size slot plus the
			// bomb margin.
			if (getTTL() > 0) {
				taglia +=
						activity.getResources().getDimensionPixelSize(R.dimen.chat_message_receipts_size)
								+ activity.getResources().getDimensionPixelOffset(R.dimen.chat_bomb_icon_margin);
			}
		}

		if (textView != null) {

			Rect bounds = new Rect();
			Paint textPaint = textView.getPaint();

			// With no explicit text, the message's own text is measured. Only its bounding width
			// is used.
			String measured = messageText != null ? messageText : getText();
			textPaint.getTextBounds(measured, 0, measured.length(), bounds);
			int width = bounds.width();

			taglia += width;
		}

		// Outbound rows reserve extra width for the receipt icon.
		if (isOutbound()) {
			taglia += activity.getResources().getDimensionPixelSize(R.dimen.chat_message_receipts_size);
		}

		return taglia;
	}

	/**
	 * Holds the icon and count views for one property key while prepareProperties tallies that
	 * key's properties.
	 */
	private class PropertyViews {

		String key;
		ImageView icon;
		TextView countText;
		int count;
		Context mContext;

		/**
		 * Both views start hidden and the icon takes the subclass default color, which resets a
		 * recycled row view before counting.
		 */
		public PropertyViews(Context context, String key, ImageView icon, TextView countText) {
			this.mContext = context;
			this.count = 0;
			this.key = key;
			this.icon = icon;
			this.countText = countText;
			if (countText != null) {
				countText.setVisibility(View.GONE);
			}

			if (icon != null) {
				icon.setVisibility(View.GONE);

				icon.setColorFilter(getPropertiesDefaultColor(context));

			}
		}

		/**
		 * Each call adds one to the count and shows the views. The icon takes mySelfColor only
		 * when this property was set by the local user.
		 */
		public void upCount(boolean mySelf, int mySelfColor) {

			count++;

			if (countText != null) {

				countText.setVisibility(View.VISIBLE);

				// The count is shown in parentheses: after three calls the text reads "(3)".
				countText.setText(String.format("(%d)", count));
			}

			if (icon != null) {
				icon.setVisibility(View.VISIBLE);

				if (mySelf) {
					icon.setColorFilter(mySelfColor);
				}

			}

		}

		/**
		 * Returns 0 until something has been counted. After that it adds the icon dimension plus
		 * the measured count-text width and the bomb margin, each only for views that are visible.
		 */
		public int getViewSize() {
			int result = 0;
			if (count > 0) {

				if (icon != null && icon.getVisibility() == View.VISIBLE) {
					result += mContext.getResources().getDimensionPixelSize(R.dimen.chat_media_type_icon);
				}

				if (countText != null && countText.getVisibility() == View.VISIBLE && countText.getText() != null) {
					Rect bounds = new Rect();
					Paint textPaint = countText.getPaint();

					textPaint.getTextBounds(countText.getText().toString(), 0, countText.getText().length(), bounds);
					int width = bounds.width();

					result += width;

					result += mContext.getResources().getDimensionPixelOffset(R.dimen.chat_bomb_icon_margin);
				}
			}

			return result;
		}

	}

	/**
	 * Detaches the views from any deleting task registered under this _ID, so that a recycled row
	 * is not updated by another message's timer.
	 */
	public void unbindView() {

		if (uid > 0 && !StringUtils.isNullOrEmpty(uidDomain)) {

			DeletingMessageTask task = DeletingMessageTask.getTaskFromMap(_ID);

			if (task != null) {
				task.unbindViews();
			}
		}

	}

	@Override
	public abstract boolean showInNotification();

	/**
	 * Converts the remaining milliseconds to seconds and reports the largest positive unit that
	 * DateUtilities yields, days first, then hours, then minutes, with seconds as the last resort.
	 * The result reads like "2d", "5h", "3m" or "40s".
	 */
	protected String getRemainingTimeText() {

		long elapsedTime = getRemainingTime() / 1000;

		String text;

		long days = DateUtilities.getDays(elapsedTime);
		if (days > 0) {
			text = String.valueOf(days) + "d";
		} else {
			long h = DateUtilities.getHours(elapsedTime);
			if (h > 0) {
				text = String.valueOf(h) + "h";
			} else {
				long mins = DateUtilities.getMinutes(elapsedTime);
				if (mins > 0) {
					text = String.valueOf(mins) + "m";
				} else {
					text = String.valueOf(elapsedTime) + "s";
				}
			}
		}

		return text;

	}

	/**
	 * Shows the bomb icon for any ttl message. The animated bomb is shown only in the last five
	 * seconds, and only for incoming messages or outbound ones the server has acknowledged. The
	 * countdown view is hidden here and this method never shows it again.
	 */
	protected void setCountdownTimer(Context context, View bomb, CustomReverseCountChronometer mCountdownTimer, ImageView bombImageView,
			ImageView bombIcon) {

		mCountdownTimer.setVisibility(View.GONE);

		long remainingTime = getRemainingTime();

		bombIcon.setVisibility(getTTL() > 0 ? View.VISIBLE : View.GONE);

		// 5000 is the last five seconds in milliseconds. A remaining time of -1 (no countdown) or
		// 0 falls through to hiding the bomb.
		if (remainingTime > 0 && remainingTime <= 5000 && (!isOutbound() || isAcked() || isReceipied() || isReadedByReceiver())) {

			bomb.setVisibility(View.VISIBLE);

			try {
				// The division is integer division before Math.ceil: 4500 ms gives 4500 / 1000 =
				// 4, ceil 4, plus 1 = 5 as the second argument.
				GifAnimationDrawable gif =
						new GifAnimationDrawable(context.getResources().openRawResource(R.raw.bomba), (int) Math.ceil(remainingTime / 1000) + 1);

				gif.setOneShot(false);

				bombImageView.setImageDrawable(gif);
				gif.setVisible(true, false);
				gif.start();
			} catch (Exception ex) {
			}

		} else {
			bomb.setVisibility(View.GONE);
		}
	}

	@Override
	public int getNotifiedCount() {
		return 1;
	}

	/**
	 * Copies the main chattable's current ttl into this message. getMainChattable is called twice,
	 * and each call may query the provider.
	 */
	public void updateTTL(Context context) {

		if (getMainChattable() != null) {
			setTTL(getMainChattable().getTTL(context));
		}
	}

	/**
	 * Shows the time only when hasTime allows it. Otherwise the view is made INVISIBLE, not GONE,
	 * so the row keeps its layout space.
	 */
	protected void setupDate(Context context, TextView dateTextView) {

		if (hasTime()) {

			long ts = sortingTimestamp;

			dateTextView.setVisibility(View.VISIBLE);

			if (uid > 0 && !StringUtils.isNullOrEmpty(uidDomain)) {
				// A sorting timestamp recorded in AckPacketListener.stsMap for "uid@domain" takes
				// precedence over the stored one.
				if (AckPacketListener.stsMap.containsKey(uid + "@" + uidDomain)) {
					ts = AckPacketListener.stsMap.get(uid + "@" + uidDomain).longValue();
				}
			}

			dateTextView.setText(DateUtilities.getTime(new Date(ts)));

		} else {
			dateTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Long-press handler that starts the contextual action mode with this message as its first
	 * selection.
	 */
	protected static class CABLongClickListener implements View.OnLongClickListener {

		protected ChatActivity mChatActivity;
		protected ChatActivity.MessagesAdapter mMessagesListAdapter;
		protected int position;
		private ChatMessage mChatMessage;

		public CABLongClickListener(ChatActivity mChatActivity, ChatActivity.MessagesAdapter mMessagesListAdapter, int position,
				ChatMessage mChatMessage) {
			this.mChatActivity = mChatActivity;
			this.mMessagesListAdapter = mMessagesListAdapter;
			this.position = position;
			this.mChatMessage = mChatMessage;
		}

		@Override
		public boolean onLongClick(View v) {

			boolean result = true;

			// Returning false while an action mode is already active leaves the long press
			// unconsumed, so other handling can take it.
			if (mMessagesListAdapter.getActionMode() != null) {
				result = false;
			} else {

				ActionMode mActionMode = mChatActivity.startActionMode(mMessagesListAdapter.getActionModeCallback());

				mMessagesListAdapter.setNewSelection(mChatMessage, true);
				// The action mode title is the number of currently selected messages, which is "1"
				// right after the first selection.
				mActionMode.setTitle(String.valueOf(mMessagesListAdapter.getCurrentSelectionCount()));

				mMessagesListAdapter.setActionMode(mActionMode);

			}

			return result;
		}

	}

	@Override
	public String toString() {
		return "ChatMessage [_ID=" + _ID + ", uid=" + uid + ", uidDomain=" + uidDomain + ", contextJid=" + contextJid + ", interlocutorJid="
				+ interlocutorJid + ", text=" + text + ", creationTimeStamp=" + creationTimeStamp + ", sortingTimestamp=" + sortingTimestamp
				+ ", status=" + status + ", userLocation=" + userLocation + ", ttl=" + ttl + ", ttlBaseTs=" + ttlBaseTs + ", mMCrypt=" + mMCrypt
				+ ", mSelfDesExtension=" + mSelfDesExtension + "]";
	}

	/**
	 * Subclasses build a copy addressed to the given interlocutor or group. The forwarding flag
	 * tells them whether this is a forward.
	 */
	public abstract ChatMessage cloneForForwarding(Context context, ZenteraUser interlocutor, ContextualizableJid contextJid, boolean forwarding);

	/**
	 * Extensions added by the last prepareForXML call, kept so the next call can remove them from
	 * the stanza before adding fresh ones.
	 */
	private GenericExtensionsWithAttributes mSelfDesExtension;
	private WrapperExtension mTcExtension;

}
