/*
 * Represents an image chat message. It adds a thumbnail and the preview's view size to the media
 * message fields, and carries them through a Parcel, database ContentValues and an outgoing XMPP
 * transferInfo extension. Two getView variants build the list row. The ChatActivity variant also
 * looks up any running upload or download task and, through prepareForTask, wires progress views,
 * receipt icons and click listeners. The blurred thumbnail bitmap and the chosen view size are
 * cached in fields between renders. A tap opens the image viewer on a window of nearby image and
 * video messages read from the content provider.
 */
package zentera.application.chat.messages;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ChatActivity;
import zentera.application.ImagesViewerActivity;
import zentera.application.R;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithMediaInfoContract;
import zentera.application.chat.messages.tasks.ImageDownloaderTask;
import zentera.application.chat.messages.tasks.ImageSenderTask;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.ui.CircularSeekBar;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ChatMessageImage extends ChatMessageMedia {
	/**
	 * Value returned by getMediaType to identify this media kind.
	 */
	public static final String MEDIA_TYPE = "image";
	private static final String TAG = "ChatMessageImage";
	/**
	 * Raw thumbnail bytes. They are written to the Parcel and to the "thumb" column, sent
	 * base64-encoded in the transferInfo extension, and decoded into thumbBitmap for display.
	 */
	private byte[] thumb;
	/**
	 * Blurred thumbnail decoded lazily on the first render and reused afterwards. It is not
	 * parcelled, so a copy rebuilt from a Parcel decodes it again.
	 */
	private Bitmap thumbBitmap;
	/**
	 * Preview width in pixels. Zero means unset, and getView then fills both dimensions through
	 * prepareViewSize before laying out the preview.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * Parcelable factory that rebuilds messages through the Parcel constructor below.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ChatMessageImage createFromParcel(Parcel source) {
			return new ChatMessageImage(source);
		}

		public ChatMessageImage[] newArray(int size) {
			return new ChatMessageImage[size];
		}
	};

	public ChatMessageImage(long uid, String uidDomain,
			ContextualizableJid contextJid, ZenteraUser interlocutorJid,
			String text, long creationTimeStamp, long sortingTimestamp,
			int status, String userLocation, String md5Media, Uri mediaUri,
			long fileSize, short mediaServer, int viewWidht, int viewHeight,
			byte[] thumb, long ttl, Long ttlBaseTS) {
		super(uid, uidDomain, contextJid, interlocutorJid, text,
				creationTimeStamp, sortingTimestamp, status, userLocation,
				md5Media, mediaUri, fileSize, mediaServer, ttl, ttlBaseTS);
		this.viewWidth = viewWidht;
		this.viewHeight = viewHeight;
		this.thumb = thumb;
	}

	/**
	 * The read order must mirror writeToParcel: superclass fields first, then width, height and
	 * thumbnail bytes. Any mismatch shifts every later field.
	 */
	public ChatMessageImage(Parcel source) {
		super(source);
		this.viewWidth = source.readInt();
		this.viewHeight = source.readInt();
		this.thumb = source.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_IMAGE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass fields go first so that the Parcel constructor can hand the same Parcel
		// to super(source) before reading the three image fields.
		super.writeToParcel(dest, flags);
		dest.writeInt(viewWidth);
		dest.writeInt(viewHeight);
		dest.writeByteArray(thumb);
	}

	@Override
	public ContentValues createContentValues() {
		ContentValues cv = super.createContentValues();
		// Adds the thumbnail bytes to the columns the superclass fills, so a stored image row
		// keeps its preview without the media file.
		cv.put("thumb", thumb);
		return cv;
	}

	@Override
	public ChatMessageImage saveInDatabase(Context context)
			throws IllegalStateException, NullPointerException, Exception {
		// The message row is saved before its media info row. If the superclass save throws, no
		// media info is written.
		super.saveInDatabase(context);
		ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
		mChatMessageMediaInfo.saveInDatabase(context);
		return this;
	}

	@Override
	public ChatMessageMediaInfo createMessageMediaInfo() {
		ChatMessageMediaInfo mChatMessageMediaInfo = super
				.createMessageMediaInfo();
		return mChatMessageMediaInfo;
	}

	@Override
	public void prepareForXML(Context context) {
		// Drops the extension left by an earlier call, so that preparing the same message twice
		// does not attach two transferInfo elements.
		if (mDefaultPacketExtension != null) {
			removeExtension(mDefaultPacketExtension);
			mDefaultPacketExtension = null;
		}
		if (mediaUri == null)
			throw new NullPointerException("mediaUri is null");
		// The thumbnail is encoded before validation, so a message missing its encoded thumbnail,
		// its size or its MD5 is rejected before super.prepareForXML runs.
		String base64 = Utils.byte2string64(thumb);
		if (base64 == null || fileSize == 0 || md5Media == null) {
			throw new IllegalStateException("Error in image message attributes "
					+ "base64 (" + (base64 != null) + ") fileSize " + fileSize
					+ " md5Media " + md5Media);
		}
		super.prepareForXML(context);

		// The receiver gets the base64 thumbnail, the media MD5, the byte size as a decimal string
		// and the type tag "img" inside this one extension element.
		mDefaultPacketExtension = new DefaultExtensionElement("transferInfo",
				"http://jabber.org/protocol/transferinfo");
		mDefaultPacketExtension.setValue("base64", base64);
		mDefaultPacketExtension.setValue("md5", md5Media);
		mDefaultPacketExtension
				.setValue("size", String.valueOf(fileSize));
		mDefaultPacketExtension.setValue("type", "img");
		addExtension(mDefaultPacketExtension);
	}

	@Override
	public View getView(Activity mActivity, int position, View convertView,
			ViewGroup parent, ImageLoader imageLoader) {
		// Builds a row without task or click wiring. Unlike the ChatActivity variant, it passes no
		// options icon to prepareProperties.
		View view = mActivity.getLayoutInflater().inflate(
				isOutbound() ? R.layout.message_image_outbound_row
						: R.layout.message_image_incoming_row, parent, false);
		final ImageView previewImageView = (ImageView) view
				.findViewById(R.id.chat_preview);
		final TextView messageTime = (TextView) view
				.findViewById(R.id.message_time);
		final LinearLayout captionWrapper = (LinearLayout) view
				.findViewById(R.id.time_wrapper);
		final TextView mediaCaption = (TextView) view
				.findViewById(R.id.media_caption);
		final View mediaMessageWrapper = view
				.findViewById(R.id.media_message_wrapper);
		final ImageView mediaServerImage = (ImageView) view
				.findViewById(R.id.media_with_server_image);
		final ProgressBar genericProgress = (ProgressBar) view
				.findViewById(R.id.generic_progress);
		final CircularSeekBar mCircularProgress = (CircularSeekBar) view
				.findViewById(R.id.circular_progresss);
		final TextView mFileSize = (TextView) view.findViewById(R.id.file_size);
		final TextView senderAlias = (TextView) view
				.findViewById(R.id.chat_message_sender_alias);
		final ImageView messageOptionsOutside = (ImageView) view
				.findViewById(R.id.message_options_outside);
		final LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.options_wrapper);
		final ImageView bombIcon = (ImageView) view
				.findViewById(R.id.bomb_icon);
		// The bomb icon marks a message with a positive time to live.
		bombIcon.setVisibility(getTTL() > 0 ? View.VISIBLE : View.GONE);
		genericProgress.setVisibility(View.GONE);
		final ImageView typeMediaIcon = (ImageView) view
				.findViewById(R.id.media_type_icon);
		typeMediaIcon.setImageResource(R.drawable.chat_image_icon);
		int padding = 0;
		if (isOutbound()) {
			prepareReceipts(mActivity,
					(ImageView) view.findViewById(R.id.message_receipts),
					MediaSenderTask.isMediaExecuting(getId()));
		} else {
			// Only incoming messages that have both a context JID and an interlocutor JID show the
			// sender alias, coloured per interlocutor.
			if (getContextJidStr() != null
					&& getInterlocutorJidStr() != null) {
				senderAlias.setVisibility(View.VISIBLE);
				senderAlias
						.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
				senderAlias
						.setTextColor(getInterlocutorColor(mActivity));
			}
		}
		setupDate(mActivity, messageTime);

		// When either stored dimension is zero, both are replaced by the default square size. The
		// thumbnail is passed when there is no media URI, and the URI otherwise.
		if (viewHeight == 0 || viewWidth == 0) {
			if (getMediaUri() == null)
				prepareViewSize(mActivity, thumb);
			else {
				prepareViewSize(mActivity, getMediaUri());
			}
		}
		// A null or whitespace-only caption hides the caption view and leaves the wrapper without
		// padding. Any visible text adds the chat background padding on all four sides.
		if (StringUtils.isNullOrEmpty(text)
				|| StringUtils.isNullOrEmpty(text.trim())) {
			mediaCaption.setVisibility(View.GONE);
		} else {
			mediaCaption.setVisibility(View.VISIBLE);
			mediaCaption.setText(StringEscapeUtils.unescapeJava(text));
			padding = mActivity.getResources().getDimensionPixelSize(
					R.dimen.chat_background_padding);
		}

		mediaMessageWrapper.setPadding(padding, padding, padding, padding);
		// The preview is sized exactly to the cached dimensions, and the caption wrapper takes the
		// same width and is pinned to the preview's bottom edge.
		previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(
				viewWidth, viewHeight));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				viewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, previewImageView.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		captionWrapper.setLayoutParams(lp);
		if (StringUtils.isNullOrEmpty(text)
				|| StringUtils.isNullOrEmpty(text.trim())) {
			mediaCaption.setVisibility(View.GONE);
		} else {
			mediaCaption.setVisibility(View.VISIBLE);
			mediaCaption.setText(StringEscapeUtils.unescapeJava(text));
		}
		// The thumbnail is decoded and blurred with radius 10 only once per object. The unblurred
		// bitmap is recycled right away because only the blurred copy is kept.
		if (thumbBitmap == null) {
			Bitmap tmpThumbBitmap = ImageManager.Byte2Bitmap(thumb);
			if (tmpThumbBitmap != null) {
				thumbBitmap = ImageManager.FastBlur(tmpThumbBitmap, 10);
				tmpThumbBitmap.recycle();
			}
		}
		// With no media URI, or with a positive time to live, only the blurred thumbnail is shown.
		// Otherwise the loader fetches the full image at view size, with the blurred thumbnail as
		// placeholder.
		if (getMediaUri() == null || getTTL() > 0) {
			previewImageView.setImageBitmap(thumbBitmap);
		} else {
			imageLoader.DisplayImage(getMediaUri(), previewImageView,
					viewWidth, viewHeight, thumbBitmap);

		}

		mediaServerImage.setVisibility(View.GONE);
		mFileSize.setText(Utils.parseFileSize(fileSize));
		mediaServerImage.setVisibility(View.GONE);
		mCircularProgress.setVisibility(View.GONE);
		// The size label shows only when mediaServer is 0 and the size is positive. For example, a
		// 0-byte file or mediaServer 1 hides it.
		mFileSize.setVisibility((mediaServer == 0 && fileSize > 0) ? View.VISIBLE
				: View.GONE);
		prepareProperties(mActivity, position, view, null);
		return view;
	}

	/**
	 * Full row builder used inside ChatActivity. On top of the basic layout, it binds any running
	 * transfer task, the action icon, the countdown timer and click and long-click handling.
	 */
	@Override
	public View getView(final ChatActivity chatActivity, int position,
			View convertView, ViewGroup parent, ImageLoader imageLoader,
			XMPPManager xmppManager) {
		View view = chatActivity.getLayoutInflater().inflate(
				isOutbound() ? R.layout.message_image_outbound_row
						: R.layout.message_image_incoming_row, parent, false);
		final ImageView previewImageView = (ImageView) view
				.findViewById(R.id.chat_preview);
		final TextView messageTime = (TextView) view
				.findViewById(R.id.message_time);
		final LinearLayout captionWrapper = (LinearLayout) view
				.findViewById(R.id.time_wrapper);
		final TextView mediaCaption = (TextView) view
				.findViewById(R.id.media_caption);
		final View mediaMessageWrapper = view
				.findViewById(R.id.media_message_wrapper);
		final ImageView mediaServerImage = (ImageView) view
				.findViewById(R.id.media_with_server_image);
		final ProgressBar genericProgress = (ProgressBar) view
				.findViewById(R.id.generic_progress);
		final CircularSeekBar mCircularProgress = (CircularSeekBar) view
				.findViewById(R.id.circular_progresss);
		final TextView mFileSize = (TextView) view.findViewById(R.id.file_size);
		final TextView senderAlias = (TextView) view
				.findViewById(R.id.chat_message_sender_alias);
		final CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer) view
				.findViewById(R.id.countdown_text);
		final RelativeLayout countLayout = (RelativeLayout) view
				.findViewById(R.id.countdown_wrapper);
		final ImageView timerImage = (ImageView) view
				.findViewById(R.id.timer_image);
		final ImageView bombIcon = (ImageView) view
				.findViewById(R.id.bomb_icon);
		final ImageView messageOptionInside = (ImageView) view
				.findViewById(R.id.message_options_inside);
		final ImageView messageOptionOutside = (ImageView) view
				.findViewById(R.id.message_options_outside);
		final LinearLayout optionsWrapper = (LinearLayout) view
				.findViewById(R.id.options_wrapper);
		final LinearLayout senderWrapper = (LinearLayout) view
				.findViewById(R.id.sender_wrapper);
		// Without social chat, every message-options control is hidden.
		if (!ZenteraConfigurationManager.useSocialChat()) {
			optionsWrapper.setVisibility(View.GONE);
			messageOptionInside.setVisibility(View.GONE);
			messageOptionOutside.setVisibility(View.GONE);
		}

		genericProgress.setVisibility(View.GONE);
		WorkerTask task = null;
		if (isOutbound()) {
			// Running tasks are looked up by _ID in the sender registry for outbound messages and
			// in the downloader registry for incoming ones. A null result means no transfer is in
			// progress.
			task = MediaSenderTask.getMediaTask(_ID);
		} else {
			task = MediaDownloaderTask.getMediaTask(_ID);
		}
		final ImageView typeMediaIcon = (ImageView) view
				.findViewById(R.id.media_type_icon);
		typeMediaIcon.setImageResource(R.drawable.chat_image_icon);
		int padding = 0;
		try {
			// LightingColorFilter multiplies each RGB channel by 0x00 and adds 0xFF, so the
			// spinner's colours become white while alpha is kept.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				genericProgress
						.getIndeterminateDrawable()
						.setColorFilter(
								new LightingColorFilter(0xFF000000, 0x00FFFFFF));
			}
		} catch (Exception ex) {
			Log.e(TAG,
					"setColorFilter Exception  " + ex.getLocalizedMessage());
		}
		// Outbound rows show a delivery-state icon. isMediaExecuting tells prepareReceipts whether
		// an upload is still running.
		if (isOutbound()) {
			prepareReceipts(chatActivity,
					(ImageView) view.findViewById(R.id.message_receipts),
					MediaSenderTask.isMediaExecuting(getId()));
		} else {
			if (getContextJidStr() != null
					&& getInterlocutorJidStr() != null) {
				// Group-style incoming rows show the sender wrapper in place of the options
				// wrapper.
				optionsWrapper.setVisibility(View.GONE);
				senderWrapper.setVisibility(View.VISIBLE);
				senderAlias.setVisibility(View.VISIBLE);
				senderAlias
						.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
				senderAlias
						.setTextColor(getInterlocutorColor(chatActivity));
			}
		}
		setupDate(chatActivity, messageTime);

		// Same default-size rule as in the other getView: a zero width or height triggers
		// prepareViewSize.
		if (viewHeight == 0 || viewWidth == 0) {
			if (getMediaUri() == null)
				prepareViewSize(chatActivity, thumb);
			else {
				prepareViewSize(chatActivity, getMediaUri());
			}
		}
		if (StringUtils.isNullOrEmpty(text)
				|| StringUtils.isNullOrEmpty(text.trim())) {
			mediaCaption.setVisibility(View.GONE);
			optionsWrapper.setVisibility(View.VISIBLE);
		} else {
			mediaCaption.setVisibility(View.VISIBLE);
			mediaCaption.setText(StringEscapeUtils.unescapeJava(text));
			optionsWrapper.setVisibility(View.GONE);
			optionsWrapper.setVisibility(View.GONE);
			padding = chatActivity.getResources().getDimensionPixelSize(
					R.dimen.chat_background_padding);
		}
		// Whatever the caption branch chose, the options wrapper ends up hidden here, and the
		// visibility check near the end of this method reads this final state.
		optionsWrapper.setVisibility(View.GONE);
		mediaMessageWrapper.setPadding(padding, padding, padding, padding);
		previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(
				viewWidth, viewHeight));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				viewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, previewImageView.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		captionWrapper.setLayoutParams(lp);
		if (StringUtils.isNullOrEmpty(text)
				|| StringUtils.isNullOrEmpty(text.trim())) {
			mediaCaption.setVisibility(View.GONE);
		} else {
			mediaCaption.setVisibility(View.VISIBLE);
			mediaCaption.setText(StringEscapeUtils.unescapeJava(text));
		}
		if (thumbBitmap == null) {
			Bitmap tmpThumbBitmap = ImageManager.Byte2Bitmap(thumb);
			if (tmpThumbBitmap != null) {
				thumbBitmap = ImageManager.FastBlur(tmpThumbBitmap, 10);
				tmpThumbBitmap.recycle();
			}
		}
		// Self-destructing or URI-less images keep only the blurred thumbnail in the list. For
		// other images, the loader is asked for a square decode of side viewWidth divided by the
		// inherited sizeUnscale.
		if (getMediaUri() == null || getTTL() > 0) {
			previewImageView.setImageBitmap(thumbBitmap);
		} else {
			int v = (int) (viewWidth / sizeUnscale);
			imageLoader.DisplayImage(getMediaUri(), previewImageView, v, v,
					thumbBitmap);

		}

		// One listener is shared by the action icon, the row and the media wrapper. prepareForTask
		// may later detach it from the row and the wrapper while a task runs.
		View.OnClickListener mOnClickListener = new MediaActionClickListener(
				chatActivity, xmppManager, genericProgress, mediaServerImage,
				mCircularProgress, mFileSize, position);
		mediaServerImage.setOnClickListener(mOnClickListener);
		if (fileSize > 0) {
			mFileSize.setVisibility(View.VISIBLE);
		}
		mFileSize.setText(Utils.parseFileSize(fileSize));
		// The file-size visibility set just above is final only while a task is running. In the
		// no-task branch, prepareForTask recomputes it from mediaServer and the size.
		prepareForTask(chatActivity, position, task, genericProgress,
				mediaServerImage, mCircularProgress, mFileSize,
				mediaMessageWrapper, view, mOnClickListener);
		setCountdownTimer(chatActivity, countLayout, countdownTimer,
				timerImage, bombIcon);
		// The inside options icon is passed only when the options wrapper is visible, and the
		// outside one otherwise.
		prepareProperties(
				chatActivity,
				position,
				view,
				optionsWrapper.getVisibility() == View.VISIBLE ? messageOptionInside
						: messageOptionOutside);
		return view;
	}

	/**
	 * Switches the row between two states. With a running task, it binds the progress views to the
	 * task and turns off row clicks. With no task, it shows download or upload actions, may update
	 * and persist the mediaServer flag, and attaches the click and long-click listeners.
	 */
	private void prepareForTask(ChatActivity mChatActivity, int position,
			WorkerTask task, ProgressBar mProgressBar, ImageView actionIcon,
			CircularSeekBar mCircularSeekBar, TextView mFileSize,
			View mediaMessageWrapper, View convertView,
			View.OnClickListener mOnClickListener) {
		// A running task receives this row's progress widgets, so its progress updates reach
		// whichever view currently shows the message.
		if (task != null) {
			task.setProgressBar(mProgressBar);
			task.setCircularSeekBar(mCircularSeekBar);
			// Outbound tasks come from the MediaSenderTask registry, which is what allows the size
			// label to be handed over for upload progress.
			if (isOutbound()) {
				((MediaSenderTask) task).setFileSize(mFileSize);
			}
			// The task decides between the indeterminate spinner and the circular determinate bar,
			// and exactly one of the two is made visible.
			if (task.showIndeterminate()) {
				mProgressBar.setVisibility(View.VISIBLE);
				mCircularSeekBar.setVisibility(View.GONE);
				mProgressBar.animate();
			} else {
				mCircularSeekBar.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
			// Row clicks are removed while a transfer runs. Only the action icon, showing cancel
			// for uploads or pause for downloads, stays active.
			mediaMessageWrapper.setOnClickListener(null);
			convertView.setOnClickListener(null);
			actionIcon
					.setImageResource(isOutbound() ? R.drawable.ic_clear_white_48dp
							: R.drawable.ic_pause_white_48dp);
			actionIcon.setVisibility(View.VISIBLE);
			task.bindView();
		} else {
			// The file is not present locally. If mediaServer was 1, it is reset to 0 and the
			// media info row is saved again, so the stored flag follows the missing file.
			if (!MediaHasBeenDownloaded(mChatActivity)) {
				Log.d(TAG, "prepareForTask media not downloaded mediaServer "
						+ mediaServer);
				actionIcon.setImageResource(R.drawable.ic_file_download_white_48dp);
				actionIcon.setVisibility(View.VISIBLE);
				if (mediaServer == 1) {
					mediaServer = 0;
					ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
					try {
						mChatMessageMediaInfo.saveInDatabase(mChatActivity);
					} catch (Exception ex) {

					}
				}
			} else {

				Log.d(TAG, "prepareForTask media downloaded mediaServer "
						+ mediaServer);
				// The file is present and mediaServer is still 0. For incoming messages, or
				// outbound ones that are almost acked, mediaServer is set to 1 and persisted.
				if (mediaServer == 0) {
					if (!isOutbound() || isAlmostAcked()) {
						mediaServer = 1;
						ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
						try {
							mChatMessageMediaInfo
									.saveInDatabase(mChatActivity);
						} catch (Exception ex) {

						}
					}
				}
				// The action icon is hidden only when mediaServer is non-zero and delivery has not
				// failed. A failed delivery keeps the retry icon visible even after the upload.
				actionIcon
						.setVisibility((mediaServer != 0 && !isDeliveryFailed()) ? View.GONE
								: View.VISIBLE);
				actionIcon
						.setImageResource(isOutbound() ? R.drawable.ic_file_upload_white_48dp
								: R.drawable.ic_file_download_white_48dp);
			}
			mCircularSeekBar.setVisibility(View.GONE);
			mFileSize.setVisibility((mediaServer == 0 && fileSize > 0) ? View.VISIBLE
					: View.GONE);
			// The long-click listener gets the adapter and position, so the contextual action bar
			// can select this row.
			CABLongClickListener mCABLongClickListener = new CABLongClickListener(
					mChatActivity, mChatActivity.getMessagesBaseAdapter(),
					position, this);
			convertView.setOnClickListener(mOnClickListener);
			mediaMessageWrapper.setOnClickListener(mOnClickListener);
			convertView.setOnLongClickListener(mCABLongClickListener);
			mediaMessageWrapper.setOnLongClickListener(mCABLongClickListener);
		}
	}

	/**
	 * Picks the first matching icon in this order: cancelled or failed, read (eye icon if
	 * displayed notices are allowed, otherwise double tick), receipted (double tick), acked
	 * (single tick), then pending. A pending message with mediaServer 0 and no running upload
	 * shows the warning icon instead of the clock.
	 */
	private void prepareReceipts(Context context, ImageView imageView,
			boolean isSending) {
		if (isCancelledByUser() || isDeliveryFailed()) {
			imageView.setImageResource(R.drawable.esclamativo);
			imageView.setColorFilter(context.getResources().getColor(
					android.R.color.transparent));
		} else {
			if (isReadedByReceiver()) {
				if (isDisplayedAllowed())
					imageView.setImageResource(R.drawable.ic_visibility_white_48dp);
				else
					imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
			} else if (this.isReceipied()) {
				imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
			} else if (this.isAcked()) {
				imageView.setImageResource(R.drawable.ic_done_white_48dp);
			} else {
				if (mediaServer == 0 && !isSending) {
					imageView.setImageResource(R.drawable.esclamativo);
					imageView.setColorFilter(context.getResources().getColor(
							android.R.color.transparent));
				} else {
					imageView.setImageResource(R.drawable.ic_schedule_white_48dp);
				}
			}
		}
	}

	/**
	 * Sets a square size whose side is the chat_preview_default_width dimension.
	 */
	private void prepareViewSize(Activity activity, byte[] content) {
		this.viewWidth = activity.getResources().getDimensionPixelSize(
				R.dimen.chat_preview_default_width);
		this.viewHeight = this.viewWidth;
	}

	/**
	 * Gives the same square default size as the byte-array overload.
	 */
	private void prepareViewSize(Activity activity, Uri previewUri) {
		this.viewWidth = activity.getResources().getDimensionPixelSize(
				R.dimen.chat_preview_default_width);
		this.viewHeight = this.viewWidth;
	}

	private void commonPrepareViewSize(Activity activity,
			final BitmapFactory.Options options) {
		final Display display = activity.getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		if (options.outWidth >= options.outHeight) {
			if (options.outWidth > size.x * 4 / 5) {
				Log.d("ChatMessageImage", "prepareViewSize 1A");
				Log.d("ChatMessageImage", "prepareViewSize image "
						+ options.outWidth + "x" + options.outHeight);
				viewWidth = size.x * 4 / 5;
				viewHeight = viewWidth * options.outHeight / options.outWidth;
				Log.d("ChatMessageImage", "prepareViewSize out " + viewWidth
						+ "x" + viewHeight);

			} else if (options.outWidth < size.x * 2 / 3) {
				Log.d("ChatMessageImage", "prepareViewSize 2A");
				viewWidth = size.x * 2 / 3;
				viewHeight = viewWidth * options.outHeight / options.outWidth;
				Log.d("ChatMessageImage", "prepareViewSize 2A out " + viewWidth
						+ "x" + viewHeight);
			} else {
				this.viewWidth = options.outWidth;
				this.viewHeight = options.outHeight;
			}
		} else {
			if (options.outHeight > size.y * 6 / 10) {
				Log.d("ChatMessageImage", "prepareViewSize 1B");
				viewHeight = size.y * 6 / 10;
				viewWidth = viewHeight * options.outWidth / options.outHeight;
			} else if (options.outHeight < size.y / 5) {
				Log.d("ChatMessageImage", "prepareViewSize 2B");
				viewHeight = size.y / 5;
				viewWidth = viewHeight * options.outWidth / options.outHeight;
			} else {
				this.viewWidth = options.outWidth;
				this.viewHeight = options.outHeight;
			}
		}
	}

	@Override
	public String getMediaType() {
		return MEDIA_TYPE;
	}

	@Override
	public WorkerTask generateTask(Context context, XMPPManager mXMPPManager,
			LocalNotificator localNotificator, TaskType taskType) {
		// A task already running for this message id is reused instead of being created again. Any
		// taskType other than UPLOAD leads to the download branch.
		WorkerTask task = null;
		if (taskType.equals(TaskType.UPLOAD)) {
			if (MediaSenderTask.isMediaExecuting(getId()))
				task = MediaSenderTask.getMediaTask(getId());
			else
				task = new ImageSenderTask(context, mXMPPManager, this,
						localNotificator, null, null, null);
		} else {
			if (MediaDownloaderTask.isMediaExecuting(getId()))
				task = MediaDownloaderTask.getMediaTask(getId());
			else
				task = new ImageDownloaderTask(context, mXMPPManager, this,
						localNotificator, null, null);
		}
		return task;
	}

	@Override
	public android.view.View.OnClickListener getActionClickListener(
			Context context) {
		return new ImageClickListener(context);

	}

	/**
	 * Opens ImagesViewerActivity when a row is tapped. A self-destructing incoming image opens
	 * alone; any other image opens among the images and videos of the same conversation.
	 */
	private class ImageClickListener implements View.OnClickListener {

		private Context mContext;

		public ImageClickListener(Context context) {
			this.mContext = context;
		}

		@Override
		public void onClick(View v) {
			refreshChattables();
			// Incoming images with a positive time to live open on their own: the viewer gets a
			// one-id array and start index 0.
			if (getTTL() > 0 && !isOutbound()) {
				Intent intent = new Intent(mContext, ImagesViewerActivity.class);
				Bundle mybundle = new Bundle();
				long[] array = { getId() };
				mybundle.putLongArray("extra-message-ids-array",
						array);
				intent.putExtra("extra-generic-bundle", mybundle);
				intent.putExtra("extra-start-index", 0);
				intent.putExtra("extra-reverse-image", true);
				mContext.startActivity(intent);
			} else {
				Log.d(TAG, "Classic click");
				// The filter keeps image and video rows where status bit 1 is set, or where ttl <=
				// 0 and that bit is clear. SQL gives AND precedence over OR, so the ttl test only
				// pairs with the cleared bit.
				String selection = "type"
						+ " IN ( ?, ? ) AND ";
				selection += "( " + "status"
						+ " & 1" + " <> 0 OR ";
				selection += "ttl" + " <= 0 AND "
						+ "status" + " & 1"
						+ " = 0 ) AND ";
				List<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(String.valueOf(ChatMessageContract.TYPE_IMAGE));
				selectionArgs.add(String.valueOf(ChatMessageContract.TYPE_VIDEO));
				// Only rows with mediaServer equal to 1 are listed.
				selection += "mediaServer"
						+ " = 1 AND ";
				
				// Messages with a context match on context_jid. Otherwise, rows without a context
				// match the interlocutor, and the trailing "0 = 1" term makes that OR reduce to
				// the interlocutor test alone.
				if (contextJid != null) {
					selection += "context_jid = ? ";
					selectionArgs.add(contextJid.getJidName());
				} else {
					selection += "context_jid" + " IS NULL AND ";
					selection += "(";
					selection += "interlocutor_jid = ? OR ";
					selectionArgs.add(interlocutorJid.getJidName());
					selection += " 0 = 1 )";
				}
				// Results are ordered newest first by sortingTimestamp, so index 0 is the most
				// recent media message.
				Cursor c = mContext.getContentResolver().query(
						MessagesWithMediaInfoContract.CONTENT_URI, null,
						selection, selectionArgs.toArray(new String[selectionArgs.size()]),
						"sortingTimestamp" + " DESC ");
				List<Long> idList = new ArrayList<Long>();
				// A null cursor means the viewer is not opened. The cursor is closed once the ids
				// are read.
				if (c != null) {
					// The loop records where this message falls in the list. If its id does not
					// appear, position stays 0.
					int i = 0;
					int position = 0;
					int idMessageIndex = c
							.getColumnIndex("_ID");
					while (c.moveToNext()) {
						long id = c.getLong(idMessageIndex);
						idList.add(id);
						if (id == getId())
							position = i;
						i++;
					}
					c.close();
					if (idList.isEmpty())
						return;
					// The viewer receives at most a window around the tapped message, plus its
					// index inside that window as the start index.
					CompositionResult result = composeArray(idList, position);
					Intent intent = new Intent(mContext,
							ImagesViewerActivity.class);
					Bundle mybundle = new Bundle();
					long[] array = new long[result.mArrayList.size()];
					int index = 0;
					// Unboxes the window into the long[] that Bundle.putLongArray requires.
					for (final Long actualId : result.mArrayList) {
						array[index++] = actualId;
					}
					mybundle.putLongArray(
							"extra-message-ids-array", array);
					intent.putExtra("extra-generic-bundle",
							mybundle);
					intent.putExtra("extra-start-index",
							result.newPosition);
					intent.putExtra("extra-reverse-image", true);
					mContext.startActivity(intent);
				}
			}
		}
	}
	

	@Override
	public boolean requiredNoCalls() {
		return false;
	}

	@Override
	public String getMessageForActiveCall(Context context) {
		// No message is provided for display during an active call.
		return null;
	}

	@Override
	public int getMediaIconRes() {
		return R.drawable.ic_photo_camera_grey_48dp;
	}

	@Override
	public int getMediaLabelRes() {
		// String resource used wherever the media kind is shown as a label.
		return R.string.image;
	}

	@Override
	public ChatMessage cloneForForwarding(Context context,
			ZenteraUser interlocutorJid, ContextualizableJid contexJid,
			boolean canSendDisplayed) {
		// The copy gets fresh timestamps, uid 0 and a null uid domain. The chat domain of the new
		// context, or of the interlocutor when no context is given, goes into the userLocation
		// argument.
		long ts = System.currentTimeMillis();
		String s = contexJid != null ? contexJid.getChatDomain() : interlocutorJid.
				getChatDomain();
		// Forwarded copies start from status 7, and STATUS_NO_DISPLAYED is OR-ed in when displayed
		// notices may not be sent.
		int status = 7;
		if (!canSendDisplayed)
			status |= ChatMessageContract.STATUS_NO_DISPLAYED;
		// Media reference, size, mediaServer flag, view size and thumbnail are shared with the
		// original. A ttl of -1 and a null base timestamp mean the copy is not self-destructing.
		ChatMessageImage chatMessageImage = new ChatMessageImage(0L, null,
				contexJid, interlocutorJid, getText(), ts, ts, status, s,
				getMd5Media(), getMediaUri(), getFileSize(), mediaServer,
				viewWidth, viewHeight, thumb, -1, null);

		return chatMessageImage;
	}
	
	@Override
	public boolean requirePermissions()
	{
		// Image messages always ask for the permissions listed below.
		return true;
	}
	
	@Override
	public String[] getPermissionsArray() {
		// The requested permissions are network access, network state and external-storage writes.
		return new String[] {
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}

	// Builds a window of at most 50 ids centred on the current one
	private CompositionResult composeArray(List<Long> messageIds, int currentPosition) {
		// Growth stops once the list holds 50 or more ids, or when both ends of messageIds have
		// been passed.
		final int MAX_LENGHT = 50;
		int newPosition = 0;
		boolean bottomDone = false;
		boolean topDone = false;
		ArrayList<Long> composed = new ArrayList<Long>();
		// The window starts with the current id alone.
		composed.add(messageIds.get(currentPosition));
		int offset = 1;
		do {
			if (currentPosition - offset >= 0) {
				// Each id prepended shifts the current id one place right, and newPosition counts
				// those shifts. Example: ids [a,b,c,d,e] with currentPosition 1 give [a,b,c,d,e]
				// and newPosition 1.
				composed.add(0, messageIds.get(currentPosition - offset));
				newPosition++;
			} else {
				bottomDone = true;
			}
			// Ids after the current one are appended, so the window keeps the order of the query.
			if (currentPosition + offset < messageIds.size()) {
				composed.add(messageIds.get(currentPosition + offset));
			} else {
				topDone = true;
			}
			if (composed.size() >= MAX_LENGHT) {
				bottomDone = true;
				topDone = true;
			}
			offset++;
		} while (!bottomDone || !topDone);
		CompositionResult result = new CompositionResult();
		result.newPosition = newPosition;
		result.mArrayList = composed;
		return result;
	}
	
	/**
	 * Holds the id window and the index of the tapped message within it.
	 */
	private final class CompositionResult{
		ArrayList<Long> mArrayList;
		int newPosition;
	}
	
	@Override
	public Uri getDefaultMediaUri(Context context) {
		// The file name comes from the media MD5. For example, MD5 "abc" gives "abc.jpg". The
		// folder is ZenteRaPictureSecret for incoming messages with a positive time to live and
		// ZenteRaPicture otherwise.
		if (md5Media == null)
			throw new NullPointerException("md5Media is null");
		return FileSystemUtils.getMediaFileUri(
				context,
				ttl > 0 && !isOutbound() ? "ZenteRaPictureSecret"
						: "ZenteRaPicture", md5Media
						+ ".jpg");
	}

	
}
