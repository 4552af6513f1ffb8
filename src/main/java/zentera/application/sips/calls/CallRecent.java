/*
 * Represents one entry of a recent-calls list and also supplies missed-call notification text
 * through Notificable. createFromCursor merges rows that share a positive Contact_ID into the
 * first such row, summing their unreaded counts; rows without a contact each stay separate. The
 * display name falls back from alias to the formatted value to the formatted called field.
 * Initials and the background drawable are cached on first use. The photo URI and hasPhoto are
 * loaded lazily by hasProfileImage or getProfileImageUri and travel through parcels, while the two
 * caches do not.
 */
package zentera.application.sips.calls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.notifications.Notificable;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.utilis.Utils;

public class CallRecent implements Parcelable, Notificable {

	/**
	 * 0 means no linked contact; set only by createFromCursor or the Parcel constructor.
	 */
	private long contactId;
	private String alias;
	private String called; // could be phone number or jid
	private String value; // could be phone number or jid
	private long timestamp;
	private long duration;
	private int status;
	/**
	 * Count of unread calls; for a merged contact it is the sum over all of that contact's rows,
	 * and it chooses singular or plural notification text.
	 */
	private int unreaded;

	/**
	 * Lazily filled caches that writeToParcel skips, so an unparceled object rebuilds them on
	 * demand.
	 */
	private Drawable backgroundColorDrawable;
	private String initials;
	private Uri photoUri;
	/**
	 * Boxed to hold three states: null means not loaded yet, and false or true is the result of
	 * loadPhotoUri.
	 */
	private Boolean hasPhoto;

	public CallRecent(String alias, String calledJid, String phoneValue, long callStartTimestamp,
			long callDuration, int callStatus, int unreadedCalls) {
		this.alias = alias;
		called = calledJid;
		value = phoneValue;
		timestamp = callStartTimestamp;
		duration = callDuration;
		status = callStatus;
		unreaded = unreadedCalls;
		photoUri = null;
		hasPhoto = null;
	}

	public CallRecent(Parcel in) {
		contactId = in.readLong();
		alias = in.readString();
		called = in.readString();
		value = in.readString();
		timestamp = in.readLong();
		duration = in.readLong();
		status = in.readInt();
		unreaded = in.readInt();

		// A null string stands for a null URI, mirroring writeToParcel.
		String tmpPhoto = in.readString();
		if (tmpPhoto != null)
			photoUri = Uri.parse(tmpPhoto);

		tmpPhoto = in.readString();
		// Boolean.valueOf yields true only for "true" (ignoring case), and a null string restores
		// the not-loaded state.
		if (tmpPhoto == null)
			hasPhoto = null;
		else
			hasPhoto = Boolean.valueOf(tmpPhoto);
	};

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCalled() {
		return called;
	}

	public void setCalled(String called) {
		this.called = called;
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * Linked contacts key by their id, so all of one contact's numbers share a key; unlinked
	 * entries key by the called string.
	 */
	public String getKeyForMap() {
		if (contactId > 0)
			return String.valueOf(contactId);
		else
			return called;
	}
	
	/**
	 * Java escape sequences in the alias are unescaped. If E164ToPhone returns null or empty, the
	 * raw value or called string is shown instead.
	 */
	public String getDisplayValue(Context context) {
		String displayValue;
		if (!StringUtils.isNullOrEmpty(getAlias()))
			displayValue = StringEscapeUtils.unescapeJava(getAlias());
		else if (!StringUtils.isNullOrEmpty(getValue())) {
			displayValue = Utils.E164ToPhone(context, getValue());
			if (StringUtils.isNullOrEmpty(displayValue))
				displayValue = getValue();
		}
		else {				
			displayValue = Utils.E164ToPhone(context, getCalled());
			if (StringUtils.isNullOrEmpty(displayValue))
				displayValue = getCalled();
		}
		return displayValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	// call how many times
	public int getUnreaded() {
		return unreaded;
	}
	
	public void setUnreaded(int unreaded) {
		this.unreaded = unreaded;
	}
	
	public long getContactId() {
		return contactId;
	}

	public int getCallTypeIcon() {

		if ((status & CallContract.STATUS_OUTGOING) != 0) {
			return R.drawable.ic_call_made_white_48dp;
		} else if ((status & CallContract.STATUS_MISSED) != 0) {
			return R.drawable.ic_call_missed_white_48dp;
		}
		else {
			return R.drawable.ic_call_received_white_48dp;
		}
	}

	public int getCallIconColor(Context context) {

		if (isMissed())
			return context.getResources().getColor(R.color.toctocapp_red);
		else
			return context.getResources().getColor(R.color.toctocapp_green);
	}

	public boolean isMissed() {
		return (status & CallContract.STATUS_MISSED) != 0;
	}

	public boolean isOutgoing() {
		return (status & CallContract.STATUS_OUTGOING) != 0;
	}
	
	public boolean isShowedInTab() {
		// Only the in-memory bit is tested; setShowedInTab below also changes only this object and
		// writes nothing to the database.
		return (status & CallContract.STATUS_NOTIFIED_IN_TAB) != 0;
	}
	
	public void setShowedInTab() {
		status = status | CallContract.STATUS_NOTIFIED_IN_TAB;
	}
	
	public String getInitilas(Context context) {
		
		// If getAliasPreview returns null, the cache stays empty and is recomputed on the next
		// call.
		if (initials == null)
			initials = Utils.getAliasPreview(context, alias);
		
		return initials;
	}

	public Drawable getBackgroundDrawable(Context context) {

		if (backgroundColorDrawable != null) {
			return backgroundColorDrawable;
		} else {

			// initials background color
			String alias = getInitilas(context);
			int count = 0;
			for (int i = 0; alias != null && i < alias.length(); i++) {
				count += ((int) alias.charAt(i));
			}

			backgroundColorDrawable = new ColorDrawable(context.getResources().getColor(
					Utils.getBackgroundColor(count)));
			return backgroundColorDrawable;
		}
	}
	
	/**
	 * A called value that is a jabber id uses its own profile image. Otherwise a linked contact's
	 * first non-null ZenteraUser_JID from ContactWithInfosActiveContract is used. With neither,
	 * photoUri stays null.
	 */
	private void loadPhotoUri(Context context) {

		if (zentera.application.utilis.Utils.isJabberId(getCalled()))
			photoUri = ZenteraUser.getProfileImageUri(context, getCalled());
		else if (getContactId() > 0){
			String [] projection = {"ZenteraUser_JID"};
			String selection = "Contact_ID = ? AND Info_CONTACTID = ? AND ZenteraUser_JID IS NOT NULL"; 
			String [] selectionArgs = {String.valueOf(getContactId()), String.valueOf(getContactId())};

			Cursor c = context.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI, projection, selection, selectionArgs, null);
			if (c != null){
				if (c.moveToNext()){
					String jidName = c.getString(c.getColumnIndex("ZenteraUser_JID"));				
					photoUri = ZenteraUser.getProfileImageUri(context, jidName);
				}
				c.close();
			}
		}

		// hasPhoto is true only if the file behind the URI exists, using the resolved real path
		// or, when that is empty, the URI path itself.
		if (photoUri == null)
			hasPhoto = false;
		else {
			String realPath = Utils.getRealPathFromURI(context, photoUri);		
			if (StringUtils.isNullOrEmpty(realPath))
				realPath = photoUri.getPath();
	
			File imgFile = new File(realPath);
		
			hasPhoto = imgFile.exists();
		}
	}
	
	public boolean isZentera() {
		return (status & CallContract.STATUS_ZENTERA_FREE) != 0;
	}
	
	public boolean isSip() {
		return (status & CallContract.STATUS_SIP) != 0;
	}

	public boolean hasProfileImage(Context context) {
		// loadPhotoUri always sets hasPhoto, so after it runs the unboxing in the return does not
		// see null.
		if (hasPhoto == null && photoUri == null)
			loadPhotoUri(context);
		
		return hasPhoto;
	}
	
	public Uri getProfileImageUri(Context context) {
		if (hasPhoto == null && photoUri == null)
			loadPhotoUri(context);
		
		return photoUri;
	}
	
	/**
	 * Example rows: contact 7 with unreaded 2, a row with no contact and unreaded 1, then contact
	 * 7 with unreaded 3. These give two entries in first-seen order: contact 7 with the first
	 * row's fields and unreaded 5, then the contactless row. A null cursor gives an empty array;
	 * otherwise the cursor is closed.
	 */
	public static CallRecent[] createFromCursor(Cursor c) {

		List<CallRecent> recents = new ArrayList<CallRecent>();

		if (c != null) {

			int contactIdIndex = c.getColumnIndex("Contact_ID");
			int aliastIndex = c.getColumnIndex("Contact_ALIAS");
			int calledIndex = c.getColumnIndex("called");
			int valueIndex = c.getColumnIndex("value");
			int timestampIndex = c.getColumnIndex("timestamp");
			int durationIndex = c.getColumnIndex("duration");
			int callStatusIndex = c.getColumnIndex("Call_STATUS");
			int unreadedIndex = c.getColumnIndex("unreaded");

			Map<Long, CallRecent> recentsGroups = new HashMap<Long, CallRecent>();
			while (c.moveToNext()) {

				// A null Contact_ID leaves 0 here; only ids above 0 are put in the map, so such
				// rows are never merged.
				long contactId = 0;
				CallRecent recent = null;
				if (!c.isNull(contactIdIndex)) {
					contactId = c.getLong(contactIdIndex);
					if (recentsGroups.containsKey(contactId))
						recent = recentsGroups.remove(contactId);
				}

				int unreaded = c.getInt(unreadedIndex);

				if (recent == null) {

					String alias = c.getString(aliastIndex);
					String called = c.getString(calledIndex);
					String value = c.getString(valueIndex);
					long timestamp = c.getLong(timestampIndex);
					long duration = c.getLong(durationIndex);
					int status = c.getInt(callStatusIndex);

					recent = new CallRecent(alias, called, value, timestamp, duration, status, unreaded);
					// Assigned directly because no constructor takes a contact id.
					recent.contactId = contactId;
					recents.add(recent);
					// group later rows of the same contact into this recent
					if (contactId > 0)
						recentsGroups.put(contactId, recent);
				} else {
					recent.unreaded += unreaded;
					recentsGroups.put(contactId, recent);
				}
			}
			c.close();
		}

		return recents.toArray(new CallRecent[recents.size()]);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public CallRecent createFromParcel(Parcel in) {
			return new CallRecent(in);
		}

		@Override
		public CallRecent[] newArray(int size) {
			return new CallRecent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor; photoUri and hasPhoto are written as
		// nullable strings.
		dest.writeLong(contactId);
		dest.writeString(alias);
		dest.writeString(called);
		dest.writeString(value);
		dest.writeLong(timestamp);
		dest.writeLong(duration);
		dest.writeInt(status);
		dest.writeInt(unreaded);
		dest.writeString(photoUri != null ? photoUri.toString() : null);
		dest.writeString(hasPhoto != null ? hasPhoto.toString() : null);
	}

	@Override
	public String toString() {
		return "CallRecent [contactId=" + contactId + ", alias=" + alias + ", called=" + called + ", value=" + value + ", timestamp=" + timestamp + ", duration=" + duration + ", status=" + status + ", unreaded=" + unreaded + ", backgroundColorDrawable=" + backgroundColorDrawable + "]";
	}

	// Notificable

	@Override
	public boolean showInNotification() {
		// always show CallRecent in notifications
		return true;
	}

	@Override
	public String getMessageForNotificationLine(Context context) {
		// For example, unreaded 3 gives the display name, ": " and missed_calls formatted with 3;
		// a count of 1 or less uses missed_call_1.
		String calledLabel = StringEscapeUtils.unescapeJava(getDisplayValue(context)) + ": ";

		if (unreaded > 1)
			calledLabel += context.getString(R.string.missed_calls, unreaded);
		else
			calledLabel += context.getString(R.string.missed_call_1);

		return calledLabel;
	}

	@Override
	public String getNotificationContentTitle(Context context) {
		return StringEscapeUtils.unescapeJava(getDisplayValue(context));
	}

	@Override
	public String getNotificationContentText(Context context) {
		// Uses the same count threshold as getMessageForNotificationLine.
		if (unreaded > 1)
			return context.getString(R.string.missed_calls, unreaded);
		else
			return context.getString(R.string.missed_call_1);
	}

	@Override
	public long getSortingTimestamp() {
		// For a merged contact this is the timestamp of the first row read for it.
		return timestamp;
	}

	@Override
	public int getNotifiedCount() {
		return unreaded;
	}


}
