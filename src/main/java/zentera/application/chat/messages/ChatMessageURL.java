/*
 * Represents a chat message whose text holds a link, plus an optional preview made of a title, a
 * description and thumbnail bytes. The preview travels in three forms. A Parcel carries it through
 * writeToParcel and the Parcel constructor, in the same order. A database row carries it as a JSON
 * "text" with body and m2 entries plus a "thumb" column, written by createContentValues and read
 * back by the JSON constructor. An XMPP extension named m2 carries it through prepareForXML. When
 * the message has no preview, either getView starts a TextCrawler fetch for the first link. A
 * MessageLinkPreviewCallback, held in the static urlMap under the message id, stores the result in
 * the message, saves it and fills the widgets last bound to it.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ChatMessageURL extends ChatMessageText {
	private static final String TAG = "ChatMessageURL";
	/**
	 * Compressed preview image bytes, or null when there is none; saved in the "thumb" column and
	 * sent base64-encoded in the m2 extension.
	 */
	private byte[] thumb;
	private String description;
	private String title;
	/**
	 * The extension added by the last prepareForXML call, kept so the next call can remove it
	 * before adding a fresh one.
	 */
	private GenericExtensionsWithAttributes m2Extension;
	/**
	 * Static, so it is shared by every instance and keyed by getId(). An entry exists while a
	 * preview callback is registered, which lets a rebuilt row reuse the pending callback instead
	 * of starting a second fetch.
	 */
	private static Map<Long, MessageLinkPreviewCallback> urlMap = new HashMap<Long, MessageLinkPreviewCallback>();
	private static String JSON_TITLE = "title";
	private static String JSON_DESCRIPTION = "description";
	public static String JSON_BODY = "body";

	/**
	 * Rebuilds messages through the Parcel constructor, which reads the fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ChatMessageURL createFromParcel(Parcel source) {
			return new ChatMessageURL(source);
		}

		@Override
		public ChatMessageURL[] newArray(int size) {
			return new ChatMessageURL[size];
		}
	};


	/**
	 * Takes the preview fields directly; cloneForForwarding uses this form to carry an existing
	 * preview over.
	 */
	public ChatMessageURL(long uid, String uidDomain, ContextualizableJid contextJid, ZenteraUser interlocutorJid,
			String body, long creationTimeStamp, long sortingTimestamp, int status, String userLocation, long ttl, Long ttlBaseTS,
			byte[] thumb, String title, String description) {
		super(uid, uidDomain, contextJid, interlocutorJid, body, creationTimeStamp, sortingTimestamp, status, userLocation, ttl, ttlBaseTS);
		this.thumb = thumb;
		this.title = title;
		this.description = description;
	}

	/**
	 * Reads the text, title and description from the JSON stored in the body.
	 */
	ChatMessageURL(long uid, String uidDomain, ContextualizableJid contextJid, ZenteraUser interlocutorJid,
			String body, long creationTimeStamp, long sortingTimestamp, int status, String userLocation, long ttl, Long ttlBaseTS, byte[] thumb,
			String genericInfo) {
		super(uid, uidDomain, contextJid, interlocutorJid, body, creationTimeStamp, sortingTimestamp, status, userLocation, ttl, ttlBaseTS);
		this.thumb = thumb;
		// The body must be JSON; for example {"body":"see x","m2":{"title":"T"}} gives text "see
		// x", title "T" and description null. If the body is not valid JSON, the exception is
		// swallowed and title and description stay null.
		try {
			JSONObject json = new JSONObject(body);
			// A missing "body" key leaves text at whatever value it already holds.
			text = json.has(JSON_BODY) ? json.getString(JSON_BODY) : text;
			
			JSONObject m2Json = null;
			if (json.has("m2")) {
				m2Json = json.getJSONObject("m2");
			}
			if (m2Json != null) {
				title = m2Json.has(JSON_TITLE) ? m2Json.getString(JSON_TITLE) : null;
				description = m2Json.has(JSON_DESCRIPTION) ? m2Json.getString(JSON_DESCRIPTION) : null;
			}
		} catch (Exception e) {
		}

	}
	
	/** Parcelling part **/
	public ChatMessageURL(Parcel source) {
		super(source);
		// Must read in exactly the order writeToParcel writes (thumb, title, description), after
		// the superclass's fields.
		this.thumb = source.createByteArray();
		this.title = source.readString();
		this.description = source.readString();
	}
	


	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_URL;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByteArray(this.thumb);
		dest.writeString(this.title);
		dest.writeString(this.description);
	}


	@Override
	public ContentValues createContentValues() {
		// Adds thumb only when present, then overwrites "text" with a JSON wrapper that the JSON
		// constructor parses back. For text "hi" with only a title "A", "text" becomes
		// {"body":"hi","m2":{"title":"A"}}. With neither title nor description set, m2 is an empty
		// object.
		ContentValues cv = super.createContentValues();
		if (thumb != null) {
			cv.put("thumb", this.thumb);
		}

		try {
			JSONObject m2Object = new JSONObject();
			if (title != null)
				m2Object.put(JSON_TITLE, title);
			if (description != null)
				m2Object.put(JSON_DESCRIPTION, description);

			JSONObject textObject = new JSONObject();
			textObject.put(JSON_BODY, getText());
			textObject.put("m2", m2Object);

			// If building the JSON throws, this put is skipped and "text" keeps whatever
			// super.createContentValues put there.
			cv.put("text", textObject.toString());
		} catch (Exception e1) {
		}

		return cv;
	}

	@Override
	public ChatMessageURL saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception{
		// Returns this so callers get the subclass type back from the superclass save.
		super.saveInDatabase(context);
		return this;
	}

	/**
	 * Writes only the preview (the text with title and description, the thumbnail) into the row: the
	 * rest of it may have changed since this object was loaded (the server's ack, its uid).
	 */
	private void savePreview(Context context) {
		ContentValues preview = new ContentValues();
		// Reuses createContentValues only for its "text" value, so the preview JSON has the same
		// format as a full save.
		preview.put("text", createContentValues().getAsString("text"));
		if (thumb != null) {
			preview.put("thumb", thumb);
		}
		// Matches the row by getId(), so the message must already have a database id for the
		// preview to be stored.
		context.getContentResolver().update(ChatMessageContract.CONTENT_URI, preview, "_ID = ?", new String[] { String.valueOf(getId()) });
	}

	@Override
	public View getView(Activity mActivity, int position, View convertView,
			ViewGroup parent, ImageLoader imageLoader) {
		View rowView = super.getView(mActivity, position, convertView, parent,
				imageLoader);

		LinearLayout previewWrapper = (LinearLayout) rowView
				.findViewById(R.id.url_preview_wrapper);
		// A recycled convertView may still hold the preview inflated for another message, so the
		// wrapper is emptied before inflating again.
		previewWrapper.removeAllViews();

		// With a non-null root, inflate attaches the layout to previewWrapper and returns that
		// root, so the lookups below search the wrapper.
		View content = mActivity.getLayoutInflater().inflate(
				R.layout.message_url_preview_layout, previewWrapper);

		LinearLayout infoWrap = (LinearLayout) content
				.findViewById(R.id.info_wrap);
		LinearLayout titleWrap = (LinearLayout) infoWrap
				.findViewById(R.id.title_wrap);




		ImageView imageSet = (ImageView) content
				.findViewById(R.id.image_post_set);
		TextView titleTextView = (TextView) titleWrap.findViewById(R.id.title);
		TextView descriptionTextView = (TextView) content
				.findViewById(R.id.description);



		TextView messageText = (TextView) rowView.findViewById(R.id.message_text);

		ImageView bombIcon = (ImageView) rowView.findViewById(R.id.bomb_icon);
		// The bomb icon shows only for a positive TTL.
		bombIcon.setVisibility(this.getTTL() > 0 ? View.VISIBLE : View.GONE);

		
		// maxWidth is the room left for the title and description beside the image. For example,
		// getMaxWidth of 600 px and an image size of 120 px give 480. The message text is then set
		// to 120 + 480 + 2 × dp5, which matches the full preview width.
		int maxWidth = getMaxWidth(mActivity) - mActivity.getResources().getDimensionPixelSize(R.dimen.message_url_image_size);

		titleTextView.setMaxWidth(maxWidth);
		descriptionTextView.setMaxWidth(maxWidth);
		messageText.setWidth(mActivity.getResources().getDimensionPixelSize(R.dimen.message_url_image_size) + maxWidth + (2*mActivity.getResources().getDimensionPixelSize(R.dimen.dp5)));

		previewWrapper.setVisibility(View.VISIBLE);

		// Stays true only when title, description and thumb are all missing. Any one stored value
		// suppresses the fetch; for example, a stored title alone shows no image and starts no
		// fetch.
		boolean requireRequeste = true;
		if(!StringUtils.isNullOrEmpty(title)){

			titleTextView.setText(title);

			requireRequeste = false;
		}

		if(!StringUtils.isNullOrEmpty(this.description)){
			descriptionTextView.setText(this.description);

			requireRequeste = false;
		}

		if(thumb != null){
			requireRequeste = false;
			try {
				// A decode that throws hides the image view. A null bitmap leaves the view's
				// visibility as the layout set it.
				Bitmap img = ImageManager.Byte2Bitmap(thumb);
				if(img != null){
					imageSet.setVisibility(View.VISIBLE);
					imageSet.setImageBitmap(img);
				}
			} catch (Throwable e) {
				imageSet.setVisibility(View.GONE);
			}
		}


		if (requireRequeste) {
			// A fetch for this message is still pending because the row was rebuilt. The callback
			// is rebound to the new widgets so its result lands in the visible row.
			if (urlMap.containsKey(this.getId())) {
				MessageLinkPreviewCallback mMessageLinkPreviewCallback = urlMap
						.get(this.getId());

				mMessageLinkPreviewCallback.setWidgets(previewWrapper,
						titleTextView, descriptionTextView, imageSet);

			} else {
				String[] urls = Utils.pullLinks(getText());
				MessageLinkPreviewCallback mMessageLinkPreviewCallback = new MessageLinkPreviewCallback(
						mActivity, previewWrapper, titleTextView,
						descriptionTextView, imageSet);
				// Registered before the fetch starts so a rebuild during the fetch finds it. It is
				// registered even when the text has no link, in which case no fetch is made.
				urlMap.put(this.getId(), mMessageLinkPreviewCallback);
				if (urls.length > 0) {
					TextCrawler mTextCrawler = new TextCrawler();
					String realUrl = urls[0];
					if (!realUrl.startsWith("http://")
							&& !realUrl.startsWith("https://"))
						realUrl = "http://" + realUrl;
					mTextCrawler.makePreview(mMessageLinkPreviewCallback,
							realUrl , 1);
				}
			}

		}


		return rowView;
	}



	@Override
	public View getView(final ChatActivity chatActivity, int position,
			View convertView, ViewGroup parent, ImageLoader imageLoader, XMPPManager xmppManager) {
		View rowView = super.getView(chatActivity, position, convertView, parent,
				imageLoader, xmppManager);



		LinearLayout previewWrapper = (LinearLayout) rowView
				.findViewById(R.id.url_preview_wrapper);
		previewWrapper.removeAllViews();

		View content = chatActivity.getLayoutInflater().inflate(
				R.layout.message_url_preview_layout, previewWrapper);

		LinearLayout infoWrap = (LinearLayout) content
				.findViewById(R.id.info_wrap);
		LinearLayout titleWrap = (LinearLayout) infoWrap
				.findViewById(R.id.title_wrap);




		ImageView imageSet = (ImageView) content
				.findViewById(R.id.image_post_set);
		TextView titleTextView = (TextView) titleWrap.findViewById(R.id.title);
		TextView descriptionTextView = (TextView) content
				.findViewById(R.id.description);



		// Unlike the Activity overload, this one leaves the bomb icon alone and adds click and
		// long-click handling.
		TextView messageText = (TextView) rowView.findViewById(R.id.message_text);

		int maxWidth = getMaxWidth(chatActivity) - chatActivity.getResources().getDimensionPixelSize(R.dimen.message_url_image_size);

		titleTextView.setMaxWidth(maxWidth);
		descriptionTextView.setMaxWidth(maxWidth);
		messageText.setWidth(chatActivity.getResources().getDimensionPixelSize(R.dimen.message_url_image_size) + maxWidth + (2*chatActivity.getResources().getDimensionPixelSize(R.dimen.dp5)));

		previewWrapper.setVisibility(View.VISIBLE);

		boolean requireRequeste = true;
		if(!StringUtils.isNullOrEmpty(title)){

			titleTextView.setText(title);

			requireRequeste = false;
		}

		if(!StringUtils.isNullOrEmpty(this.description)){
			descriptionTextView.setText(this.description);

			requireRequeste = false;
		}

		if(thumb != null){
			requireRequeste = false;
			try {
				Bitmap img = ImageManager.Byte2Bitmap(thumb);
				if(img != null){
					imageSet.setVisibility(View.VISIBLE);
					imageSet.setImageBitmap(img);
				}
			} catch (Throwable e) {
				imageSet.setVisibility(View.GONE);
			}
		}


		// Computed outside the fetch branch because the click listener needs the links even when a
		// stored preview is shown.
		final String[] urls = Utils.pullLinks(getText());

		if (requireRequeste) {
			// Hides the empty preview while the fetch runs; onPos makes it visible only on
			// success.
			previewWrapper.setVisibility(View.GONE);
			if (urlMap.containsKey(this.getId())) {
				MessageLinkPreviewCallback mMessageLinkPreviewCallback = urlMap
						.get(this.getId());


				mMessageLinkPreviewCallback.setWidgets(previewWrapper,
						titleTextView, descriptionTextView, imageSet);

			} else {

				MessageLinkPreviewCallback mMessageLinkPreviewCallback = new MessageLinkPreviewCallback(
						chatActivity, previewWrapper, titleTextView,
						descriptionTextView, imageSet);
				urlMap.put(this.getId(), mMessageLinkPreviewCallback);
				if (urls.length > 0) {
					TextCrawler mTextCrawler = new TextCrawler();
					String realUrl = urls[0];
					if (!realUrl.startsWith("http://")
							&& !realUrl.startsWith("https://"))
						realUrl = "http://" + realUrl;
					mTextCrawler.makePreview(mMessageLinkPreviewCallback,
							realUrl , 1);
				}
			}

		}


		if (urls.length > 0) {
			previewWrapper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String realUrl = urls[0];
					if (!realUrl.startsWith("http://")
							&& !realUrl.startsWith("https://"))
						realUrl = "http://" + realUrl;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(realUrl));
					chatActivity.startActivity(browserIntent);

				}
			});
		}

		// Long-pressing the preview gives the same contextual action handling, tied to this row
		// position and message.
		CABLongClickListener mCABLongClickListener = new CABLongClickListener(
				chatActivity, chatActivity.getMessagesBaseAdapter(),
				position, this);
		previewWrapper.setOnLongClickListener(mCABLongClickListener);
		return rowView;
	}

	@Override
	public ChatMessage cloneForForwarding(Context context,
			ZenteraUser interlocutorJid, ContextualizableJid contexJid,
			boolean canSendDisplayed) {

		long ts = System.currentTimeMillis();
		// The forwarded copy's userLocation argument receives the chat domain of the context party
		// when there is one, otherwise of the interlocutor.
		String s = contexJid != null ? contexJid.getChatDomain() : interlocutorJid.getChatDomain();

		// Starts at 7 and adds the STATUS_NO_DISPLAYED bit when the recipient may not be sent
		// displayed markers.
		int status = 7;
		if (!canSendDisplayed) {
			status |= ChatMessageContract.STATUS_NO_DISPLAYED;
		}
		// The copy gets uid 0, a null uid domain, fresh timestamps and ttl -1. It keeps the
		// preview, so no new fetch is needed; the same thumb array is passed, not a copy.
		return new ChatMessageURL(0, null, contexJid, interlocutorJid, this.getText(), ts, ts, status, s, -1, null, this.thumb, title, description);
	}

	@Override
	public void prepareForXML(Context context) {
		// Removing the previous m2 extension first keeps repeated calls from stacking duplicate
		// extensions.
		if (this.m2Extension != null) {
			this.removeExtension(this.m2Extension);
		}

		super.prepareForXML(context);

		this.m2Extension = new GenericExtensionsWithAttributes(
				"m2", zentera.application.chat.extensions.AckExtension.NAME_SPACE.replace("/uid", "/m2"));
		this.m2Extension.addAttribute("type",
				"url");

		if (this.title != null)
			this.m2Extension.setValue("title",
					this.title);
		if (this.description != null)
			this.m2Extension.setValue(
					"description",
					this.description);

		if(this.thumb != null){
			String base64 = Utils.byte2string64(this.thumb);
			this.m2Extension.setValue("base64", base64);
		}

		this.addExtension(this.m2Extension);
	}

	/**
	 * Non-static, so each callback writes its results into the message instance that created it.
	 */
	private class MessageLinkPreviewCallback implements LinkPreviewCallback {

		private LinearLayout previewWrapper;
		private TextView mTitleTextView;
		private TextView mDescriptionTextView;
		private ImageView mImageSet;
		private Activity mActivity;

		public MessageLinkPreviewCallback(Activity mActivity, LinearLayout wrapper,
				TextView title, TextView description, ImageView imageSet) {
			this.mActivity = mActivity;
			setWidgets(wrapper, title, description, imageSet);

		}

		/**
		 * Called again from getView when a row is rebuilt, so later results go to the views
		 * currently on screen.
		 */
		public void setWidgets(LinearLayout wrapper, TextView title,
				TextView description, ImageView imageSet) {

			this.mTitleTextView = title;
			this.mDescriptionTextView = description;
			this.mImageSet = imageSet;
			this.previewWrapper = wrapper;

		}

		@Override
		public void onPre() {


		}

		@Override
		public void onPos(SourceContent sourceContent, boolean isNull) {
			try {
				// No result or an empty final URL drops the callback and hides the preview. The
				// fields stay empty, so the next getView starts a fresh fetch.
				if (isNull || StringUtils.isNullOrEmpty(sourceContent.getFinalUrl())) {
					// not found via html scraping
					urlMap.remove(ChatMessageURL.this.getId());

					previewWrapper.setVisibility(View.GONE);

				} else {
					previewWrapper.setVisibility(View.VISIBLE);
					// The text preview is saved at once; the thumbnail is saved later, once its
					// image has loaded.
					ChatMessageURL.this.description = sourceContent.getDescription();
					ChatMessageURL.this.title = sourceContent.getTitle();
					ChatMessageURL.this.savePreview(mActivity);

					mTitleTextView.setText(ChatMessageURL.this.title);
					mDescriptionTextView.setText(ChatMessageURL.this.description);

					if (sourceContent.getImages().size() > 0) {
						UrlImageViewHelper.setUrlDrawable(mImageSet, sourceContent.getImages().get(0), new UrlImageViewCallback() {
							@Override
							public void onLoaded(ImageView imageView, final Bitmap loadedBitmap, String url, boolean loadedFromCache) {
								if (loadedBitmap != null) {
									// Stores a compressed copy of the loaded image as thumb, so
									// the next save writes it to the "thumb" column.
									ChatMessageURL.this.thumb = ImageManager.Compression(mActivity, ImageManager.Bitmap2Bytes(loadedBitmap), 10*1024, (float)0) ;
									try {	
										ChatMessageURL.this.savePreview(mActivity);
										
										mActivity.runOnUiThread(new Runnable() {
									        @Override
									        public void run() {
									            // This code will always run on the UI thread, therefore is safe to modify UI elements.
									        	mImageSet.setImageBitmap(loadedBitmap);
									        }
									    });
									} 
									
									catch (Throwable e) {
									}

								}
								// Removed whether or not a bitmap arrived, which ends the pending
								// state for this message.
								urlMap.remove(ChatMessageURL.this.getId());
							}
						});
					}
					else{
						urlMap.remove(ChatMessageURL.this.getId());
					}
				}
			} 
			catch (Exception ex) {
				// Any failure logs, drops the callback and hides the preview, matching the
				// no-result path.
				Log.e(TAG, "onPos Exception " + ex.getLocalizedMessage(), ex);
				urlMap.remove(ChatMessageURL.this.getId());

				previewWrapper.setVisibility(View.GONE);
			}
		}
	}

}
