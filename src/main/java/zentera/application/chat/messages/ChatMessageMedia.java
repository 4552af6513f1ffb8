/*
 * Models a chat message that carries a media file. It holds the file's hash, local Uri, size and
 * server flag, and persists and parcels them after the base message fields. Notification and
 * compact-list text come from the caption or from the subclass's label. Subclasses supply the
 * media-specific icons, permissions, default Uri and open action through the abstract methods. The
 * inner click listener decides on each tap whether to open, resend, download, send or cancel: it
 * checks whether the file exists on disk and looks up running work by message id through the
 * static lookups of MediaDownloaderTask and MediaSenderTask. createTmpFileForView reads the stored
 * encrypted file, decrypts it with the configured key and writes a temporary plain copy.
 */
package zentera.application.chat.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.BaseApplication;
import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.MCrypt;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public abstract class ChatMessageMedia extends ChatMessage {
	private static final String TAG = "ChatMessageMedia";

	/**
	 * Equals 30 * 1024 = 30720 bytes.
	 */
	public static final int MAX_THUMBNAIL_SIZE = 30 * 1024;
	protected float sizeUnscale = 2;

	protected DefaultExtensionElement mDefaultPacketExtension;
	protected String md5Media;
	protected Uri mediaUri;
	/**
	 * In the click listener, the value 1 together with a file present on disk leads to opening the
	 * media; any other combination goes to the download or send handling.
	 */
	protected short mediaServer;
	protected long fileSize;

	/**
	 * A null mediaUri is replaced by the subclass's getDefaultMediaUri, resolved against the
	 * application context, so messages built here always start with a Uri.
	 */
	protected ChatMessageMedia(long uid, String uidDomain,
			ContextualizableJid contextJid, ZenteraUser interlocutorJid,
			String text, long creationTimeStamp, long sortingTimestamp,
			int status, String userLocation, String md5Media, Uri mediaUri,
			long fileSize, short mediaServer, long ttl, Long ttlBaseTs) {
		super(uid, uidDomain, contextJid, interlocutorJid, text,
				creationTimeStamp, sortingTimestamp, status, userLocation,
				ttl, ttlBaseTs);
		this.md5Media = md5Media;
		this.mediaUri = (mediaUri != null) ? mediaUri
				: getDefaultMediaUri(BaseApplication.application);
		this.fileSize = fileSize;
		this.mediaServer = mediaServer;
	}

	public abstract String getMediaType();

	public abstract int getMediaIconRes();

	public abstract int getMediaLabelRes();

	public abstract boolean requirePermissions();

	public abstract String[] getPermissionsArray();

	public abstract Uri getDefaultMediaUri(Context context);

	public abstract View.OnClickListener getActionClickListener(Context context);

	public abstract boolean requiredNoCalls();

	public abstract String getMessageForActiveCall(Context context);

	/**
	 * Reads fields in the exact order writeToParcel writes them: hash, Uri string, size, then
	 * server as an int. Unlike the other constructor, a null Uri stays null here.
	 */
	public ChatMessageMedia(Parcel source) {
		super(source);
		this.md5Media = source.readString();
		String mediaUriStr = source.readString();
		this.mediaUri = (mediaUriStr != null) ? Uri.parse(mediaUriStr) : null;
		this.fileSize = source.readLong();
		this.mediaServer = (short) source.readInt();
	}

	public String getMd5Media() {
		return md5Media;
	}

	public void setMd5Media(String md5) {
		this.md5Media = md5;
	}

	public void setFileSize(long size) {
		this.fileSize = size;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public Uri getMediaUri() {
		return this.mediaUri;
	}

	public ChatMessageMedia setMediaUri(Uri mediaUri) {
		this.mediaUri = mediaUri;
		return this;
	}

	public void setMediaServer(short mediaServer) {
		this.mediaServer = mediaServer;
	}

	public short getMediaServier() {
		return mediaServer;
	}

	@Override
	public int getPropertiesDefaultColor(Context context) {
		return context.getResources().getColor(R.color.toctocapp_white);
	}

	@Override
	public ContentValues createContentValues() {
		ContentValues cv = super.createContentValues();
		cv.put("md5_media", md5Media);
		return cv;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.md5Media);
		// The Uri is written as a string or null, and mediaServer is widened to an int; the Parcel
		// constructor reverses both steps.
		dest.writeString((this.mediaUri != null) ? this.mediaUri.toString()
				: null);
		dest.writeLong(this.fileSize);
		dest.writeInt(this.mediaServer);
	}

	@Override
	public final boolean isMediaMessage() {
		return true;
	}

	@Override
	public int getCompactIconRapresentation() {
		return getMediaIconRes();
	}

	@Override
	public String getCompactLabelRes(Context context) {
		// The caption is used only if it is non-blank after trimming, so text of "  " falls back
		// to the subclass label. Java escapes are undone, so a stored backslash-n sequence shows
		// as a real line break.
		String captionText = (!StringUtils.isNullOrEmpty(getText()) && !StringUtils
				.isNullOrEmpty(getText().trim())) ? StringEscapeUtils
				.unescapeJava(getText()) : context.getString(getMediaLabelRes());

		return captionText;
	}

	@Override
	public boolean requireCompactRapresentation() {
		return true;
	}

	/**
	 * Copies only the id, server, size and Uri; the info's other fields keep their zero or null
	 * defaults.
	 */
	public ChatMessageMediaInfo createMessageMediaInfo() {
		ChatMessageMediaInfo mChatMessageMediaInfo = new ChatMessageMediaInfo();
		mChatMessageMediaInfo.messageId = this._ID;
		mChatMessageMediaInfo.mediaServer = this.mediaServer;
		mChatMessageMediaInfo.mediaSize = this.fileSize;
		mChatMessageMediaInfo.mediaUri = this.mediaUri;
		return mChatMessageMediaInfo;
	}

	/**
	 * Counts as downloaded only when a Uri exists and FileSystemUtils finds the file it points to.
	 */
	public boolean MediaHasBeenDownloaded(Context context) {
		return (mediaUri == null) ? false : FileSystemUtils.fileExtistes(
				context, mediaUri);
	}

	// Stop any download/sending task of this media before deleting
	@Override
	public ChatMessage deleteFromDatabase(Context context) {
		try {
			// Looks for a running download task first and a sending task only if there is none.
			// Any task found is cancelled, so no work continues on a deleted message. Errors from
			// the lookup or cancel are ignored, so the delete always runs.
			WorkerTask task = MediaDownloaderTask.getMediaTask(_ID);
			if (task == null)
				task = MediaSenderTask.getMediaTask(_ID);
			if (task != null)
				task.cancel(true);
		} catch (Exception e) {
		}

		super.deleteFromDatabase(context);

		return this;
	}

	public String getRealPath(Context context) {

		String filePath = null;
		try {
			// Resolves a content Uri to a file path. If that returns null or throws, the Uri's own
			// path is used instead, so the result is null only when there is no Uri or it has no
			// path.
			filePath = (mediaUri != null) ? Utils.getRealPathFromURI(context,
					mediaUri) : null;
		} catch (Exception e) {
		}

		filePath = (filePath == null && mediaUri != null) ? mediaUri.getPath()
				: filePath;

		return filePath;

	}

	@Override
	protected boolean isNotificationMessageHide(Context context) {
		boolean result;
		// A message with a TTL above zero always hides its content. Otherwise content is hidden
		// when any property row exists for this chat's jid with the key hide_notification_text;
		// only the row count is checked, never its value.
		if (getTTL() > 0) {
			result = true;
		} else {
			String selection = "jid = ? AND key = ? ";
			String[] selectionArgs = new String[] {
					this.getMainChattable().getJidName(),
					"hide_notification_text" };
			Cursor c = context.getContentResolver().query(
					ContextPropriertiesContract.CONTENT_URI, null, selection,
					selectionArgs, null);
			int count = (c != null) ? c.getCount() : 0;
			if (c != null)
				c.close();
			result = count > 0;
		}
		return result;
	}

	@Override
	public String getMessageForNotificationLine(Context context) {
		// Builds "alias: label - caption"; when content is hidden, the generic sent-message text
		// replaces both the label and the caption.
		String message = getAliasMessageForNotification(context) + ": ";
		if (isNotificationMessageHide(context)) {
			message += context.getString(R.string.sent_you_message);
		} else {
			message += context.getString(getMediaLabelRes());
			if (!StringUtils.isNullOrEmpty(this.getText()))
				message += " - " + StringEscapeUtils.unescapeJava(getText());
		}
		return message;
	}

	@Override
	public String getNotificationContentText(Context context) {
		String message;

		if (isNotificationMessageHide(context)) {
			message = context.getString(R.string.sent_you_message);
		} else {
			message = context.getString(getMediaLabelRes());
			if (!StringUtils.isNullOrEmpty(this.getText()))
				message += " - " + StringEscapeUtils.unescapeJava(getText());
		}
		return message;
	}

	@Override
	public boolean showInNotification() {
		return true;
	}

	/*
	 * Decrypt the media file into a temporary file with the given suffix
	 */
	public File createTmpFileForView(Context context, String suffix) {
		File file = null;
		ByteArrayOutputStream baos = null;
		FileInputStream fin = null;
		FileOutputStream out = null;

		try {
			// The whole encrypted file is buffered in memory in 512-byte chunks, because
			// aesDecrypt takes a complete array; large files can therefore raise the
			// OutOfMemoryError that is caught below.
			baos = new ByteArrayOutputStream();

			try {
				fin = new FileInputStream(new File(getMediaUri().getPath()));
				byte[] tmpBuffer = new byte[512];
				while (true) {
					int count = fin.read(tmpBuffer);
					if (count == -1)
						break;
					baos.write(tmpBuffer, 0, count);
					baos.flush();
				}

				byte[] crypted = baos.toByteArray();

				// An empty read and an empty decrypt result both return null, matching the catch
				// blocks, so callers see null on every failure rather than an exception.
				if (crypted == null || crypted.length == 0) {
					Log.e(TAG, "createTmpFileForView Reading file failed");
					return null;
				}

				Log.d(TAG, "createTmpFileForView cryptedContent size "
						+ crypted.length);
				MCrypt mCrypt = new MCrypt(
						ZenteraConfigurationManager.GetNkey(context));
				byte[] content = mCrypt.aesDecrypt(context, crypted);

				if (content == null || content.length == 0) {
					Log.e(TAG, "createTmpFileForView Decrypt file failed");
					return null;
				}
				Log.d(TAG, "createTmpFileForView content size "
						+ content.length);

				// Created in the default temp directory, with the current millis prepended to the
				// caller's suffix. Nothing here deletes it, so the caller owns the copy.
				file = File.createTempFile("TMP_",
						System.currentTimeMillis() + suffix);
				out = new FileOutputStream(file);
				out.write(content);
				out.flush();

			} catch (Exception e) {
				Log.e(TAG,
						"CreateTmpFileForView Exception "
								+ e.getLocalizedMessage());
				return null;

			} catch (OutOfMemoryError e) {
				Log.e(TAG,
						"CreateTmpFileForView OutOfMemoryError "
								+ e.getLocalizedMessage());
				return null;
			}
		} finally {
			// Runs on early returns too, closing any streams that were opened; System.gc() only
			// requests collection of the large byte buffers.
			try {
				if (fin != null) {
					fin.close();
				}
				if (baos != null) {
					baos.close();
				}
				if (out != null) {
					out.close();
				}
				System.gc();

			} catch (Exception e) {
			}
		}
		return file;
	}

	/**
	 * Bound to the views of one chat row, so progress, icon and size updates from the task it
	 * starts or cancels land on that row.
	 */
	protected class MediaActionClickListener implements View.OnClickListener {

		private TextView mFileSize;
		private ChatActivity mChatActivity;
		private XMPPManager mXMPPManager;
		private ProgressBar mProgressBar;
		private ImageView mediaServerIconView;
		private CircularSeekBar mCircularSeekBar;
		@SuppressWarnings("unused")
		private int position;

		public MediaActionClickListener(ChatActivity chatActivity,
				XMPPManager xMPPManager, ProgressBar mProgressBar,
				ImageView mediaServerIconView,
				CircularSeekBar mCircularSeekBar, TextView mFileSize,
				int position) {
			this.mChatActivity = chatActivity;
			this.mXMPPManager = xMPPManager;
			this.mProgressBar = mProgressBar;
			this.mediaServerIconView = mediaServerIconView;
			this.mCircularSeekBar = mCircularSeekBar;
			this.mFileSize = mFileSize;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Any exception from the tap handling is swallowed, so a tap never propagates an error
			// to the activity.
			try {
				clickOperation(v);
			} catch (Exception e) {
			}

		}

		private void clickOperation(View v) {
			int ic_show_file = R.drawable.ic_file_download_white_48dp;
			Log.d(TAG, "clickOperation");

			boolean mediaHasBeenDownload = ChatMessageMedia.this
					.MediaHasBeenDownloaded(mChatActivity);

			// While the adapter's action mode is active, a tap passes the message to
			// ActionModeAction instead of acting on the media.
			if (mChatActivity.getMessagesBaseAdapter().getActionMode() != null) {
				mChatActivity.getMessagesBaseAdapter().ActionModeAction(
						ChatMessageMedia.this);
			} else {
				// Open path: server flag 1 and the file is on disk. If permissions are required
				// and checkPermissions returns false, this branch does nothing more.
				if (mediaServer == 1 && mediaHasBeenDownload) {

					if (!requirePermissions()
							|| mChatActivity
									.checkPermissions(getPermissionsArray())) {

						// Media that requires no active call shows an OK-only warning while a call
						// is in progress.
						if (requiredNoCalls()
								&& mChatActivity.isCallInProgress()) {
							mChatActivity
									.showDialog(
											mChatActivity
													.getString(R.string.attention),
											getMessageForActiveCall(mChatActivity),
											null,
											mChatActivity
													.getString(android.R.string.ok));
						} else if (isOutbound()
								&& (isDeliveryFailed() || isCancelledByUser())) {

							// For a failed or user-cancelled outbound message, the positive button
							// resends through sendMessage, and errors are only logged.
							ZenteRaActivity.DialogCallbackHandler dialogHandler = new ZenteRaActivity.DialogCallbackHandler() {

								@Override
								public void positiveAction() {
									try {
										mXMPPManager
												.sendMessage(ChatMessageMedia.this);
									} catch (Exception e) {
										Log.e(TAG,
												"resend Exception "
														+ e.getLocalizedMessage());
									}
								}

								@Override
								public void negativeAction() {
								}
							};

							mChatActivity.showDialog(
									mChatActivity.getString(R.string.attention),
									mChatActivity
											.getString(R.string.try_send_message),
									dialogHandler, mChatActivity
											.getString(android.R.string.ok),
									true);

						} else {
							// Delegate to the media specific action
							View.OnClickListener listener = getActionClickListener(mChatActivity);
							// A null listener means the subclass has no open action for this
							// media.
							if (listener != null)
								listener.onClick(v);
						}
					}

				} else {
					// Not yet downloaded: the tap toggles the download. It starts a task and shows
					// the pause icon, or cancels a running one and restores the download icon. In
					// both cases the task is bound to this row's progress views.
					if (!mediaHasBeenDownload) {
						if (!requirePermissions()
								|| mChatActivity
										.checkPermissions(getPermissionsArray())) {

							WorkerTask task = MediaDownloaderTask
									.getMediaTask(_ID);
							if (task == null) {
								task = mXMPPManager
										.downloadMediaMessage(ChatMessageMedia.this);
								mediaServerIconView
										.setImageResource(R.drawable.ic_pause_white_48dp);
							} else {
								task.cancel(true);
								mediaServerIconView
										.setImageResource(R.drawable.ic_file_download_white_48dp);
								mProgressBar.setVisibility(View.GONE);
							}

							task.setProgressBar(mProgressBar);
							task.setCircularSeekBar(mCircularSeekBar);
							task.bindView();
						} else {
							Log.d(TAG, "Errore nei permessi");
						}
					} else if (mXMPPManager != null) {
						if (!requirePermissions()
								|| mChatActivity
										.checkPermissions(getPermissionsArray())) {
							// File present but server flag not 1: outbound messages toggle a send
							// task and inbound ones a download task, using the matching lookup.
							WorkerTask task = (isOutbound()) ? MediaSenderTask
									.getMediaTask(_ID) : MediaDownloaderTask
									.getMediaTask(_ID);

							if (task == null) {
								
								if (isOutbound()) {
									if (isDeliveryFailed()) {
										// Before a resend, a failed delivery gets the current time
										// as its creation timestamp and is saved, so the retry
										// carries a fresh time. Save errors are ignored so the
										// send still starts.
										creationTimeStamp = System
												.currentTimeMillis();
										try {
											saveInDatabase(mChatActivity);
										} catch (Exception e) {
										}
									}

									// The returned task is cast to MediaSenderTask so the row's
									// size label can be attached to it.
									task = mXMPPManager
											.sendMessage(ChatMessageMedia.this);
									mediaServerIconView
											.setImageResource(R.drawable.ic_clear_white_48dp);

									((MediaSenderTask) task)
											.setFileSize(mFileSize);
								} else {
									task = mXMPPManager
											.downloadMediaMessage(ChatMessageMedia.this);
									mediaServerIconView
											.setImageResource(R.drawable.ic_pause_white_48dp);
								}


								task.setProgressBar(mProgressBar);
								task.setCircularSeekBar(mCircularSeekBar);
								task.bindView();
							} else {

								// Cancelling restores the upload icon for outbound messages or the
								// download icon for inbound ones, and hides the progress bar.
								task.cancel(true);

								mediaServerIconView.setImageResource(isOutbound() ? R.drawable.ic_file_upload_white_48dp
										: ic_show_file);

								mProgressBar.setVisibility(View.GONE);


							}
						} else {
							Log.d(TAG, "Errore nei permessi");
						}
					}
				}
			}
		}
	}
}
