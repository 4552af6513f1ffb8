/*
 * Shows one message's property notifications as a dialog row and builds those rows from the
 * database. findNotificationsProperty queries the notifications of a chat that are older than a
 * given timestamp, newest first. createPropertyNotificationRow reads that cursor and merges rows
 * for the same message and sender into one PropertyNotificationRow, whose key list, property IDs
 * and timestamp range grow with each cursor row; it also reports whether the limit was exceeded.
 * getView then draws the alias, avatar or initials, mood border, date, message preview and an icon
 * for each of favorite, like and dontlike.
 */
package zentera.application.ui.chat.properties.notifications;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.database.DatabaseHelper;
import zentera.application.mood.MoodManager;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Utils;

public class PropertyNotificationRow extends AdapterRow {
	/**
	 * Distinct property keys seen for this message; getView shows an icon for favorite, like and
	 * dontlike.
	 */
	public List<String> properties = new ArrayList<String>();
	/**
	 * Distinct property IDs as strings; LoadPreviuosRow hands them to NotificationProperty after
	 * loading.
	 */
	public List<String> propertyIDS = new ArrayList<String>();
	private ImageLoader mImageLoader;
	public String alias;
	public long uid;
	public String uidDomain;
	public String userJid;
	public String contextJid;
	public int notificationStatus;
	public String messagePreview;
	public int messageType;
	public MoodManager.Moods mMood;
	/**
	 * Latest timestamp among the merged cursor rows; shown as the row's date.
	 */
	public long maxTimestamp;
	/**
	 * Earliest timestamp among the merged cursor rows; the adapter pages in older results from the
	 * minimum of these.
	 */
	public long minTimestamp;

	public PropertyNotificationRow(Activity activty, ImageLoader imageLoader, String alias, long uid, String uidDomain,
			String userJid, String contextJid, int notificationStatus, String messagePreview, int messageType,
			MoodManager.Moods mood, long maxTimestamp, long minTimestamp) {
		super(activty);
		mImageLoader = imageLoader;
		this.alias = alias;
		this.uid = uid;
		this.uidDomain = uidDomain;
		this.userJid = userJid;
		this.contextJid = contextJid;
		this.notificationStatus = notificationStatus;
		this.messagePreview = messagePreview;
		this.messageType = messageType;
		this.mMood = mood;
		this.maxTimestamp = maxTimestamp;
		this.minTimestamp = minTimestamp;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.notification_dialog_row_layout, parent, false);
		View rootView = view.findViewById(R.id.root_view);
		// Bit 2 of the status picks the colour: status 1 gives 1&2=0 and white, and status 3 gives
		// 2 and light grey.
		rootView.setBackgroundColor(
				mActivity.getResources().getColor((notificationStatus & 2) == 0?R.color.toctocapp_white:R.color.toctocapp_light_grey));
		CircleImageView mProfileImageView = (CircleImageView) view.findViewById(R.id.contact_profile_image);
		TextView initialsTextView = (TextView) view.findViewById(R.id.initials);
		TextView aliasTextView = (TextView) view.findViewById(R.id.user_alias);
		ImageView favoriteIcon = (ImageView) view.findViewById(R.id.ic_favorite);
		ImageView likeIcon = (ImageView) view.findViewById(R.id.ic_like);
		ImageView unlikeIcon = (ImageView) view.findViewById(R.id.ic_dontlike);
		TextView dateTextView = (TextView) view.findViewById(R.id.message_date);
		TextView messageTextView = (TextView) view.findViewById(R.id.message_text);
		
		// The alias and the preview text are decoded from Java-style escape sequences before they
		// are shown.
		aliasTextView.setText(StringEscapeUtils.unescapeJava(getAlias()));
		dateTextView.setText(DateUtilities.getDateForProperty(mActivity, maxTimestamp));
        // With a stored profile image, the initials are hidden and the image is loaded at list
        // size; otherwise the initials are shown over a colour derived from the alias.
        if(ZenteraUser.hasProfileImage(mActivity, userJid))
        {
        	initialsTextView.setVisibility(View.GONE);
        	mImageLoader.DisplayImage(ZenteraUser.getProfileImageUri(mActivity, userJid), mProfileImageView,
        			mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), 
        			mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), 
        			null);
        }else
        {
        	initialsTextView.setVisibility(View.VISIBLE);
        	initialsTextView.setText(Utils.getAliasPreview(mActivity, getAlias()));
        	mProfileImageView.setImageDrawable(getBackgroundDrawable());
        }

    	mProfileImageView.setBorderColor(mActivity.getResources().getColor(mMood.colorRes));
        
        messageTextView.setText(getMessageText());
        favoriteIcon.setVisibility(properties.contains("favorite")?View.VISIBLE:View.GONE);
        likeIcon.setVisibility(properties.contains("like")?View.VISIBLE:View.GONE);
        unlikeIcon.setVisibility(properties.contains("dontlike")?View.VISIBLE:View.GONE);
        
		// The tag carries the message uid and domain for any code that reads it from the root
		// view.
		rootView.setTag(new RowTag(uid, uidDomain));
		return view;
	}

	/**
	 * Formats an E.164 alias as a phone number and falls back to the raw alias when formatting
	 * returns null or empty.
	 */
	private String getAlias() {
		String dispValue = Utils.E164ToPhone(mActivity, alias);
		if(StringUtils.isNullOrEmpty(dispValue)){
			dispValue = alias;
		}
		return dispValue;
	}

	/**
	 * Cached per row, so the colour is computed once and stays the same across getView calls.
	 */
	private Drawable backgroundColorDrawable;
	private Drawable getBackgroundDrawable() {
		if (backgroundColorDrawable != null) {
			return backgroundColorDrawable;
		}
		// The colour index is the sum of the preview's character codes: "AB" gives 65+66=131, and
		// a null or empty preview gives 0.
		String contactPreview = Utils.getAliasPreview(mActivity, getAlias());
		int sum = 0;
		for (int i = 0; contactPreview != null && i < contactPreview.length(); i++) {
			char ch = contactPreview.charAt(i);
			sum += ch;
		}
		return backgroundColorDrawable = new ColorDrawable(mActivity.getResources().getColor(Utils.getBackgroundColor(sum)));
	}
	
	/**
	 * Image, video and audio show a localized label; any other type shows the unescaped preview,
	 * or an empty string when the preview is null or empty.
	 */
	private String getMessageText() {
		switch (messageType) {
		case ChatMessageContract.TYPE_IMAGE:
			return mActivity.getString(R.string.image);
		case ChatMessageContract.TYPE_VIDEO:
			return mActivity.getString(R.string.video);
		case ChatMessageContract.TYPE_AUDIO:
			return mActivity.getString(R.string.audio);
		default:
			return !StringUtils.isNullOrEmpty(messagePreview)?StringEscapeUtils.unescapeJava(messagePreview):"";
		}
	}
	
	public static class RowTag{
		public final long uid;
		public final String uidDomain;
		public RowTag(long uid, String uidDomain) {
			this.uid = uid;
			this.uidDomain = uidDomain;
		}
	}

	/**
	 * Holds the parsed rows in list order and whether the cursor held more than QUERY_LIMIT rows.
	 */
	public static class CursorParseResult {
		public final PropertyNotificationRow[] mPropertyNotificationRow;
		public final boolean others;

		public CursorParseResult(PropertyNotificationRow[] mPropertyNotificationRow, boolean others) {
			this.mPropertyNotificationRow = mPropertyNotificationRow;
			this.others = others;
		}
	}

	/**
	 * Groups cursor rows by message uid, domain and sender jid, keeping first-seen order; with
	 * reverse set, each new group goes to the front instead. The cursor is closed here, so callers
	 * must not use it afterwards.
	 */
	public static CursorParseResult createPropertyNotificationRow(Activity mActivty, Cursor c, ImageLoader mImageLoader, boolean reverse) {
		List<PropertyNotificationRow> mList = new ArrayList<PropertyNotificationRow>();
		boolean foundOther = false;

		
		// A null cursor yields an empty array with others set to false.
		if (c != null) {
			int uidMessageIndex = c.getColumnIndex("uidMessage");
			int uidDomainIndex = c.getColumnIndex("uid_domain");
			int jabberIdIndex = c.getColumnIndex("jabberid");
			int contextJidIndex = c.getColumnIndex("context_jid");
			int propertyKeyIndex = c.getColumnIndex("propertyKey");
			int propertyValueIndex = c.getColumnIndex("properyValue");
			int timestampIndex = c.getColumnIndex("timestamp");
			int propertyIdIndex = c.getColumnIndex("propertyID");
			int messageStatusIndex = c.getColumnIndex("status");
			int messageTextIndex = c.getColumnIndex("text");
			int messageTypeIndex = c.getColumnIndex("type");
			int userAliasIndex = c.getColumnIndex("alias");
			int userStatusIndex = c.getColumnIndex("user_status");
			int userMoodIndex = c.getColumnIndex("mood");
			Map<String, PropertyNotificationRow> propertiesMap = new HashMap<String, PropertyNotificationRow>();
			
			
			// Counts cursor rows, not groups, so 30 rows that share one message yield a single
			// row.
			int counter = 0;
			while (c.moveToNext()) {
				// The check comes before reading, so the 31st row, which the query's QUERY_LIMIT +
				// 1 allows, only sets foundOther and is not parsed.
				if(counter == QUERY_LIMIT){
					foundOther = true;
					break;
				}
				++counter;
				long uidMessage = c.getLong(uidMessageIndex);
				String uidDomain = c.getString(uidDomainIndex);
				String jabberId = c.getString(jabberIdIndex);
				String contextJid = c.getString(contextJidIndex);
				String propertyKey = c.getString(propertyKeyIndex);
				@SuppressWarnings("unused")
				String propertyValue = c.getString(propertyValueIndex);
				long timestamp = c.getLong(timestampIndex);
				long propertyId = c.getLong(propertyIdIndex);
				int messageStatus = c.getInt(messageStatusIndex);
				String messageText = c.getString(messageTextIndex);
				int messageType = c.getInt(messageTypeIndex);
				String userAlias = c.getString(userAliasIndex);
				@SuppressWarnings("unused")
				String userStatus = c.getString(userStatusIndex);
				String userMoodKey = c.getString(userMoodIndex);
				MoodManager.Moods mMood = MoodManager.findMood(userMoodKey);
				
				String keyForMap = getKeyForMap(uidMessage, uidDomain, jabberId);
				PropertyNotificationRow mProperty = propertiesMap.get(keyForMap);
				// The first cursor row of a group sets both timestamps, and later rows widen the
				// range: 500, then 300, then 700 give min 300 and max 700.
				if(mProperty == null)
				{					
					mProperty = new PropertyNotificationRow(mActivty, mImageLoader,userAlias, uidMessage, uidDomain, jabberId, contextJid, 
							messageStatus, messageText, messageType, mMood,
							timestamp, timestamp);
					if(reverse){
						mList.add(0, mProperty);
					}else{
						mList.add(mProperty);
					}
					propertiesMap.put(keyForMap, mProperty);	
				}else
				{
					mProperty.maxTimestamp = Math.max(mProperty.maxTimestamp, timestamp);
					mProperty.minTimestamp = Math.min(mProperty.minTimestamp, timestamp);
				}
				
				// Duplicates are skipped, so each key and each ID appears once per group.
				if(!mProperty.properties.contains(propertyKey))
				{
					mProperty.properties.add(propertyKey);
				}
				
				if(!mProperty.propertyIDS.contains(String.valueOf(propertyId))){
					mProperty.propertyIDS.add(String.valueOf(propertyId));
				}
				
			}
			// Reached after a normal end or after the break at the limit.
			c.close();
		}
		return new CursorParseResult(mList.toArray(new PropertyNotificationRow[mList.size()]), foundOther);
	}
	
	private static final int QUERY_LIMIT = 30;
	
	/**
	 * Builds the grouping key: uid 42, domain x and jid y@z give "42@x-y@z", and a null domain
	 * appears as the text null.
	 */
	private static String getKeyForMap(long uidMessage, String uidDomain, String jabberId) {
		return String.format("%d@%s-%s", uidMessage, uidDomain, jabberId);
	}
	
	/**
	 * Runs a distinct query for notifications not sent by the current user and older than sts,
	 * newest first.
	 */
	public static Cursor findNotificationsProperty(Context context, Chattable chattable, long sts) {
		String selection =	"jabberid != ? AND " ;
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(ZenteraConfigurationManager.getJabberId(context));
		
		// A context chat matches on context_jid; any other chat needs a null context and a sender
		// jid equal to the chat's jid, in addition to excluding the user's own jid.
		if(chattable.isContextJid()){
			selection += "context_jid = ? " ;
			selectionArgs.add(chattable.getJidName());
		}else{
			selection += "context_jid IS NULL AND jabberid = ? ";
			selectionArgs.add(chattable.getJidName());
		}
		
		// Only rows strictly older than sts match, so rows at the earliest loaded timestamp are
		// not fetched again.
		selection += " AND timestamp < ? " ;
		selectionArgs.add(String.valueOf(sts));
		
		SQLiteDatabase mSQLiteDatabase = DatabaseHelper.getInstance(context).getDatabase();
		// one row past the limit shows whether older notifications remain
		Cursor c = mSQLiteDatabase.query(true, 
				"properties_notifcations_messages",
				null, 
				selection, 
				selectionArgs.toArray(new String[selectionArgs.size()]), 
				null, null, 
				"timestamp DESC ", 
				String.valueOf(QUERY_LIMIT + 1));
		return c;
	}


}
