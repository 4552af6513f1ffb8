/*
 * Shows a grid of the image and video messages exchanged with one contact, a set of contacts or a
 * group, and opens a full-screen viewer when a cell is tapped. onCreate reads the contact and the
 * chattable list from the intent, installs and fills the custom action bar, then starts
 * LoadMediaTask on the thread pool. The task reads the matching messages in the background and
 * hands each row to the UI thread, which appends it to messageIds and lastWeekImages at the same
 * index. The adapter draws from lastWeekImages, while the tap handler builds its id window from
 * messageIds, so the two lists must stay aligned.
 */
package zentera.application;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.ChatMessageMediaInfo;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.contacts.Contact;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;

public class MediaActivity extends ZenteRaActivity {

	private static final String TAG = "MediaActivity";

	// the chattable array list
	private List<Chattable> chattablesList = new ArrayList<Chattable>();
	// the action bar data
	private TextView mContactNameTextView;
	private TextView mContactStatusMsgTextView;
	private ImageView avatarImage;
	private TextView aliasPreview;
	private Contact contact;
	// file grid view
	private GridView lastWeekGridView;

	/**
	 * Content URIs of the device image and video stores; they are only concatenated into the
	 * logged UNION statement as a literal URI column.
	 */
	private static final Uri imagesAlbumUri = Uri.parse("content://media/external/images/media");
	private static final Uri videoAlbumUri = Uri.parse("content://media/external/video/media");

	private ImageLoader mImageLoader;

	/**
	 * Message ids in display order, filled alongside lastWeekImages so that a grid position is
	 * also an index into this list.
	 */
	private ArrayList<Long> messageIds = new ArrayList<Long>();

	private List<AdapterRow> lastWeekImages = new ArrayList<AdapterRow>();

	private GridViewAdapter lastWeekAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_media);
		
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		contact = (Contact) getIntent().getParcelableExtra("extra-contact");
		chattablesList = getIntent().getParcelableArrayListExtra("extra-chattable-array-list");

		// Without at least one chattable there is nothing to query or to title the bar with, so
		// the activity closes before any view or loader is created.
		if (chattablesList == null || chattablesList.isEmpty()) {
			finish();
			return;
		}

		mImageLoader = new ImageLoader(this);
		lastWeekAdapter = new GridViewAdapter();

		// findViews must come first: it assigns the grid and action bar views that setAdapter and
		// bindViews use.
		findViews();
		lastWeekGridView.setAdapter(lastWeekAdapter);

		bindViews();

		// load the media
		new LoadMediaTask().executeOnExecutor(LoadMediaTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@Override
	public void onStop() {
		// clear the images cache
		super.onStop();
		// Drops the loader's cached bitmaps whenever the activity leaves the screen; grid cells
		// reload their images through the loader when they are drawn again.
		mImageLoader.clearCache();
		System.gc();
	}

	/**
	 * Fills the action bar from the passed contact if there is one, otherwise from the first
	 * chattable. Java escape sequences in the stored alias and status are turned back into
	 * characters before display. The avatar is read as a square of the action bar image size; if
	 * there is no profile image or reading it throws, img stays null and the initials are shown
	 * over the background drawable instead.
	 */
	private void bindViews() {
		if (contact != null) {
			mContactNameTextView.setText(StringEscapeUtils.unescapeJava(contact.getAlias()));
			mContactStatusMsgTextView.setText(StringEscapeUtils.unescapeJava(contact.getZenteraStatus()));

			aliasPreview.setText(contact.getInitilas(this));

			Bitmap img = null;
			if (contact.hasProfileImage(this)) {
				try {
					img = ImageManager.ReadSquareImage(this, contact.getProfileImageUri(this), getResources()
							.getDimensionPixelSize(R.dimen.action_bar_image_size));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (img != null) {
				aliasPreview.setVisibility(View.GONE);
				avatarImage.setImageBitmap(img);
			} else {
				aliasPreview.setVisibility(View.VISIBLE);
				avatarImage.setImageDrawable(contact.getBackgroundDrawable(this));
			}
		} else {

			// With no contact, the first chattable stands for the chat, and its subtitle is
			// computed with messageService.
			Chattable mChattable = chattablesList.get(0);
			mContactNameTextView.setText(StringEscapeUtils.unescapeJava(mChattable.getAlias(this)));
			mContactStatusMsgTextView.setText(StringEscapeUtils.unescapeJava(mChattable
					.getChatActionBarSubtitle(this, messageService)));

			aliasPreview.setText(mChattable.getInitilas(this));

			Bitmap img = null;
			if (mChattable.hasProfileImage(this)) {
				try {
					img = ImageManager.ReadSquareImage(this, mChattable.getProfileImageUri(this), getResources()
							.getDimensionPixelSize(R.dimen.action_bar_image_size));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (img != null) {
				aliasPreview.setVisibility(View.GONE);
				avatarImage.setImageBitmap(img);
			} else {
				aliasPreview.setVisibility(View.VISIBLE);
				avatarImage.setImageDrawable(mChattable.getBackgroundDrawable(this));
			}
		}
	}

	private void findViews() {

		// Inflated without a parent and handed to the action bar as its custom view; the four
		// views below are looked up inside it, not in the activity layout.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_custom_view, null);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(actionBarLayout);

		avatarImage = (ImageView) actionBarLayout.findViewById(R.id.action_bar_image);
		mContactNameTextView = (TextView) actionBarLayout.findViewById(R.id.action_bar_title);
		mContactStatusMsgTextView = (TextView) actionBarLayout.findViewById(R.id.action_bar_subtitle);
		aliasPreview = (TextView) actionBarLayout.findViewById(R.id.action_bar_initials);

		lastWeekGridView = (GridView) findViewById(R.id.last_week_grid_view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs the media query off the main thread and publishes one AdapterRow per message, so the
	 * grid fills progressively as rows arrive.
	 */
	private class LoadMediaTask extends AsyncTask<Void, AdapterRow, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			final Cursor c;

			String mediaUriStr;

			// query builder
			String selection = "ChatMessage_TYPE IN (?,?) AND ";
			// A message qualifies if status bit 1 is set, or if that bit is clear and its ttl is
			// zero or less; it must also have mediaServer equal to 1.
			selection += "( ChatMessage_STATUS & 1 <> 0 OR ";
			selection += "ttl <= 0 AND ChatMessage_STATUS & 1 = 0 ) AND ";
			selection += "mediaServer = 1 AND ";

			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(String.valueOf(ChatMessageContract.TYPE_IMAGE));
			selectionArgs.add(String.valueOf(ChatMessageContract.TYPE_VIDEO));

			Chattable mChattable = chattablesList.get(0);

			// A group chat is matched by its own jid as context_jid; otherwise context_jid must be
			// null and the interlocutor may be any chattable in the list.
			if (mChattable instanceof GroupChat) {
				selection += "context_jid = ? ";
				selectionArgs.add(mChattable.getJidName());
			} else { // not a group chat
				selection += "context_jid IS NULL AND ";
				selection += "(";
				for (Chattable chattable : chattablesList) {
					selection += "interlocutor_jid = ? OR ";
					selectionArgs.add(chattable.getJidName());
				}
				// Closes the chain of ORs: with two chattables the clause reads (interlocutor_jid
				// = ? OR interlocutor_jid = ? OR  0 = 1 ), and the always-false tail leaves the
				// result unchanged.
				selection += " 0 = 1 )";
			}

			// allSelectionArgs receives selectionArgs once per subquery, matching the placeholders
			// of the two copies of selection in the UNION.
			List<String> allSelectionArgs = new ArrayList<String>();

			String internalQueryImages = "SELECT *, '" + imagesAlbumUri;
			internalQueryImages += "' AS URI FROM messages_with_users_and_info_and_contact";
			internalQueryImages += " WHERE (" + selection + ") AND ";
			internalQueryImages += "ChatMessage_TYPE = 3";

			allSelectionArgs.addAll(selectionArgs);

			String internalQueryVideos = "SELECT *, '" + videoAlbumUri;
			internalQueryVideos += "' AS URI FROM messages_with_users_and_info_and_contact";
			internalQueryVideos += " WHERE (" + selection + ") AND ";
			internalQueryVideos += "ChatMessage_TYPE = 6";

			allSelectionArgs.addAll(selectionArgs);

			// Only the log receives this composed statement; the cursor below comes from the
			// content resolver with selection, selectionArgs and sortingTimestamp DESC, so rows
			// arrive newest first.
			String query = "SELECT * FROM (";
			query += internalQueryImages + " UNION " + internalQueryVideos;
			query += ") T" + " ORDER BY sortingTimestamp DESC ";

			Log.d(TAG, "LoadMediaTask query " + query);

			c = getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null, selection,
					selectionArgs.toArray(new String[selectionArgs.size()]),
					"sortingTimestamp DESC ");

			if (c != null) {
				// Column indexes are looked up once and reused for every row.
				int messageIdIndex = c.getColumnIndex("ChatMessage_ID");
				int mediaUriIndex = c.getColumnIndex("mediaUri");
				int messageTypeIndex = c.getColumnIndex("ChatMessage_TYPE");

				while (c.moveToNext()) {

					long messageId = c.getLong(messageIdIndex);
					mediaUriStr = null;
					if (c.getString(mediaUriIndex) != null) {
						mediaUriStr = c.getString(mediaUriIndex);
					}

					Log.d(TAG, "LoadMediaTask mediaUriStr " + mediaUriStr);

					Uri mediaUri = mediaUriStr != null ? Uri.parse(mediaUriStr) : null;

					// mark the media as no longer hosted when the file is missing
					if (mediaUri == null || !FileSystemUtils.fileExtistes(MediaActivity.this, mediaUri)) {
						// Sets mediaServer to 0 for a message whose media uri is null or whose
						// file is absent, so later loads no longer select it; the row is still
						// published this time.
						saveMediaServerInMessage(messageId);
					}

					int messageType = c.getInt(messageTypeIndex);
					// publishProgress hands the row to onProgressUpdate on the UI thread, where
					// the lists the adapter reads are changed.
					publishProgress(new AdapterRow(messageId, mediaUri, messageType));
				}
				c.close();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(AdapterRow... rows) {
			// Appending to both lists in the same step keeps grid position i pointing to
			// messageIds.get(i), which composeArray relies on.
			for (AdapterRow row : rows) {
				messageIds.add(row.messageId);
				lastWeekImages.add(row);
				lastWeekAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * One grid cell: the message id, its parsed media uri (null when the message has none) and its
	 * message type, compared against TYPE_VIDEO to choose the video thumbnail path.
	 */
	public class AdapterRow {
		long messageId;
		Uri mediaUri;
		int mediaType;

		public AdapterRow(long messageId, Uri mediaUri, int mediaType) {
			this.messageId = messageId;
			this.mediaUri = mediaUri;
			this.mediaType = mediaType;
		}
	}

	/**
	 * Reloads the message by id, casts it to ChatMessageMedia, sets its mediaServer to 0 and saves
	 * its media info. If no row matches, nothing is written, and any exception, including a failed
	 * cast, is dropped.
	 */
	private void saveMediaServerInMessage(long messageId) {
		try {
			String selection = "ChatMessage_ID = ? ";
			String[] selectionArgs = new String[] { String.valueOf(messageId) };
			Cursor c = getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, null,
					selection, selectionArgs, null);
			ChatMessage messages[] = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
			if (messages.length > 0) {
				((ChatMessageMedia) messages[0]).setMediaServer((short) 0);
				ChatMessageMediaInfo mChatMessageMediaInfo = ((ChatMessageMedia) messages[0])
						.createMessageMediaInfo();
				mChatMessageMediaInfo.saveInDatabase(this);
			}
		} catch (Exception e) {
		}
	}

	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lastWeekImages.size();
		}

		@Override
		public Object getItem(int position) {
			return lastWeekImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions; rows are only ever appended, so an existing position keeps its
			// row.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled cell may still show another row's image and icon, so every field below is
			// set again on each bind.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.chat_media_grid_item, parent, false);
			}

			final AdapterRow row = lastWeekImages.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			ImageView mediaType = (ImageView) convertView.findViewById(R.id.media_type);

			// video items show the media type icon
			mediaType.setVisibility(row.mediaType == ChatMessageContract.TYPE_VIDEO ? View.VISIBLE : View.GONE);

			// Both loader calls request a square of media_grid_size and fall back to no_media;
			// rows without a uri show no_media directly.
			if (row.mediaUri != null) {
				if (row.mediaType == ChatMessageContract.TYPE_VIDEO) {
					mImageLoader.DisplayImageForVideo(row.mediaUri, image,
							getResources().getDimensionPixelSize(R.dimen.media_grid_size), getResources()
									.getDimensionPixelSize(R.dimen.media_grid_size), R.drawable.no_media);
				} else {
					mImageLoader.DisplayImage(row.mediaUri, image,
							getResources().getDimensionPixelSize(R.dimen.media_grid_size), getResources()
									.getDimensionPixelSize(R.dimen.media_grid_size), R.drawable.no_media);
				}
			} else {
				image.setImageResource(R.drawable.no_media);
			}

			// The listener is replaced each time the cell is bound, so it captures the position of
			// the row the cell currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Converts the boxed id window to a long array for the bundle;
					// extra-start-index tells the viewer which entry in that array was tapped.
					CompositionResult result = composeArray(position);

					long[] array = new long[result.mArrayList.size()];
					int i = 0;
					for (Long element : result.mArrayList) {
						array[i++] = element;
					}
					Intent intent = new Intent(MediaActivity.this, ImagesViewerActivity.class);
					Bundle mybundle = new Bundle();
					mybundle.putLongArray("extra-message-ids-array", array);
					intent.putExtra("extra-generic-bundle", mybundle);
					intent.putExtra("extra-start-index", result.newPosition);

					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Id window sent to the viewer, and the tapped item's index within it.
		 */
		private class CompositionResult {
			ArrayList<Long> mArrayList;
			int newPosition;

		}

		// collects up to 50 message ids around the given position
		private CompositionResult composeArray(int actual) {

			// Grows outward from the tapped position, adding one id before and one after on each
			// pass; newPosition counts the ids put in front, which gives the tapped id's new
			// index. The loop ends when both sides run out or the list reaches 50 or more, which
			// with neighbours on both sides happens at 51 ids. Example: five ids, tap at 1: pass 1
			// adds ids 0 and 2, pass 2 only id 3, pass 3 id 4, pass 4 finds neither, giving
			// [0,1,2,3,4] with newPosition 1.
			int offSet = 1;
			int arraySize = 50;
			int newPosition = 0;

			boolean bottomDone = false;
			boolean topDone = false;

			ArrayList<Long> composed = new ArrayList<Long>();
			composed.add(messageIds.get(actual));

			do {
				if (actual - offSet >= 0) {
					composed.add(0, messageIds.get(actual - offSet));
					newPosition++;
				} else {
					bottomDone = true;
				}

				if (actual + offSet < messageIds.size()) {
					composed.add(messageIds.get(actual + offSet));
				} else {
					topDone = true;
				}

				// Reaching the size cap marks both sides done, so the loop exits after this pass.
				if (composed.size() >= arraySize) {
					bottomDone = true;
					topDone = bottomDone;
				}
				offSet++;

			} while (!(bottomDone && topDone));

			CompositionResult result = new CompositionResult();
			result.newPosition = newPosition;
			result.mArrayList = composed;
			return result;
		}
	}
}
