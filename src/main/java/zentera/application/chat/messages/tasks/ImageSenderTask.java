/*
 * Uploads the image attached to a chat message and then sends the message over XMPP.
 * doInBackground either retries a message already marked as failed through resendWithIQ, or, for a
 * fresh send, may copy the image to a temporary file (prepareForSend), compresses it towards about
 * 300 KB (compressForUpload), hashes the compressed file, pushes it to the media server and sends
 * the packet. Most outcomes are written back to the ChatMessageImage with saveInDatabase and
 * followed by updateConversations, so the conversation list reflects them.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ImageSenderTask extends MediaSenderTask {
	private static final String TAG = "ImageSenderTask";
	/**
	 * The same object given to the superclass, kept with its image type; prepareForSend and
	 * doInBackground change it in place.
	 */
	private ChatMessageImage mChatMessageImage;


	public ImageSenderTask(Context context, XMPPManager xMPPManager,
			ChatMessageImage chatMessageImage,
			LocalNotificator localService, ProgressBar progressBar,
			CircularSeekBar mCircularSeekBar, TextView fileSizeTV) {
		super(context, xMPPManager, chatMessageImage, localService,
				progressBar, mCircularSeekBar, fileSizeTV);
		mChatMessageImage = chatMessageImage;
		// Called as the last constructor step, after mChatMessageImage is set, so the task is
		// fully initialised before it is handed over.
		ImageSenderTask.addTaskInQueue(this);
	}



	/**
	 * 
	 * 
	 * This function reads the image, calculates its md5 and saves it in a temporary file
	 * 
	 * @return the temporary file, or null if something went wrong
	 */
	private File prepareForSend() {
		File tempFile = null;
		try {
			// Reads the image bounds first; their width and height are then passed to readImage as
			// the size to read.
			BitmapFactory.Options options = ImageManager.getImageOptions(mContext, mChatMessageImage.getMediaUri());
			if (options == null) {
				Log.w(TAG, "prepareForSend options are null");
				return null;
			}
			Bitmap bitmapOriginal = ImageManager.readImage(mContext, mChatMessageImage.getMediaUri(), options.outWidth, options.outHeight);
			if (bitmapOriginal == null) {
				Log.w(TAG, "prepareForSend image is null");
				return null;
			}

			// The md5 is taken over the bytes Bitmap2Bytes produces from the decoded bitmap, not
			// over the source file.
			byte[] theOriginalImageArray = ImageManager.Bitmap2Bytes(bitmapOriginal);
			String md5 = Utils.generateMD5(theOriginalImageArray);
			tempFile = File.createTempFile("TMP_IMG_", String.valueOf(mChatMessageImage.getCreationTimeStamp()));
			Uri tmpUri = Uri.fromFile(tempFile);
			if (!ImageManager.SaveImage(mContext, bitmapOriginal, tmpUri, false)) {
				Log.w(TAG, "prepareForSend SaveImage failed");
				return null;
			}


			// The message is repointed to the copy and persisted only after the save succeeds, so
			// an earlier failure leaves the stored URI and md5 unchanged.
			mChatMessageImage.setMediaUri(tmpUri);
			mChatMessageImage.setMd5Media(md5);
			mChatMessageImage.saveInDatabase(mContext);


		}
		catch (Throwable e) {
			// Any Throwable, including OutOfMemoryError while decoding, ends in null, and the
			// caller then carries on with the original URI.
			Log.e(TAG, "prepareForSend exception " + e.getLocalizedMessage(), e);
			return null;
		}
		return tempFile;
	}


	@Override
	protected Boolean doInBackground(Void... voids) {
		// Retry path for a message already marked as failed: nothing is compressed or uploaded,
		// and true comes back only when resendWithIQ succeeds and the new state is saved.
		if(getChatMessage().isDeliveryFailed())
		{
			boolean result = resendWithIQ();
			if(result)
			{
				getChatMessage().removeDeliveryFailed();
				getChatMessage().setAcked();
				try {
					getChatMessage().saveInDatabase(mContext);
					Conversation[] conversation = new Conversation[1];
					// Built from discoveryUpdatedMessage, the unread message count and the unread
					// notification count for the main chattable; most exits below push the same
					// kind of Conversation.
					Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
					conversation[0] = conv;

					mXMPPManager.updateConversations(conversation);
					return true;

				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
			return false;
		}

		File toBeUploaded = null;
		// prepareForSend runs only when a media URI is set and fileExtistes returns false for it;
		// a non-null result marks a temporary copy that the last finally block deletes.
		if (mChatMessageImage.getMediaUri() != null && !FileSystemUtils.fileExtistes(mContext, mChatMessageImage.getMediaUri())) {
			//file in mediaUri not exists
			try {

				//save a temporary copy of the file in mediaUrl
				toBeUploaded = prepareForSend();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A null result or a cancel during compression ends the send: the message is flagged
		// cancelled with mediaServer 0 and saved, and errors from that save are ignored.
		CompressionInformation mCompressionInformation = compressForUpload();
		if (mCompressionInformation == null || hasBeenCancelled()) {
			Log.e(TAG, "compressForUpload failed!");
			mChatMessageImage.setCancelledByUser();
			mChatMessageImage.setMediaServer((short) 0);
			try {
				mChatMessageImage.saveInDatabase(mContext);
			}
			catch(Exception e)
			{

			}

			Conversation[] conversation = new Conversation[1];
			Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
			conversation[0] = conv;

			mXMPPManager.updateConversations(conversation);
			return false;
		}
		// The md5 below is read back from the file compressForUpload wrote, so it matches the
		// stored compressed file rather than the original image.
		File theImage = new File(mCompressionInformation.uri.getPath());


		String md5 = null;
		FileInputStream compressedImageInputStream = null;
		try
		{
			compressedImageInputStream = new FileInputStream(theImage);
			// Any failure here leaves md5 null, which the check below turns into a cancelled send.
			md5 = Utils.generateMD5(compressedImageInputStream);
		}
		catch(Exception e)
		{}

		finally
		{
			try
			{
				compressedImageInputStream.close();
			}
			catch(Exception e)
			{                   

			}
		}

		if ( StringUtils.isNullOrEmpty(md5))
		{
			Log.e(TAG, "Invalid md5 " + md5);
			mChatMessageImage.setCancelledByUser();
			mChatMessageImage.setMediaServer((short) 0);
			try {
				mChatMessageImage.saveInDatabase(mContext);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			Conversation[] conversation = new Conversation[1];
			Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
			conversation[0] = conv;

			mXMPPManager.updateConversations(conversation);
			return false;
		}

		// The compressed array's size, aimed at about 307200 bytes by the compression target, so
		// the int cast holds.
		mChatMessageImage.setFileSize((int) mCompressionInformation.size);

		// Shows the new file size in the label through onProgressUpdate before the upload starts.
		publishProgress();		
		if (getChatMessage().isDeliveryFailed()) {
			boolean result = resendWithIQ();
			if (result) {
				getChatMessage().removeDeliveryFailed();
				getChatMessage().setAcked();
				try {
					getChatMessage().saveInDatabase(mContext);
					Conversation[] conversation = new Conversation[1];
					Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
					conversation[0] = conv;

					mXMPPManager.updateConversations(conversation);
					return true;

				} catch (Exception e) {                    
					e.printStackTrace();
				}

			}
			return false;
		}
		try {

			// Opened again because the stream used for the md5 was read to its end and closed.
			compressedImageInputStream = new FileInputStream(theImage);
			// A push that succeeds still counts as failed if the task was cancelled meanwhile;
			// only a cancel flags the message cancelled, while a plain push failure just keeps
			// mediaServer 0.
			if (!pushMediaInServer(compressedImageInputStream, md5, mChatMessageImage.getMediaType(), mChatMessageImage.getMainChattable()) || hasBeenCancelled()) {
				if (hasBeenCancelled()) {
					mChatMessageImage.setCancelledByUser();
				}

				mChatMessageImage.setMediaServer((short) 0);
				mChatMessageImage.setMd5Media(md5);
				// When a temporary copy was used, the message is pointed at the compressed file
				// instead, since the copy is deleted in finally.
				if (toBeUploaded != null && mCompressionInformation.uri != null) {
					mChatMessageImage.setMediaUri(mCompressionInformation.uri);
				}
				try {
					mChatMessageImage.saveInDatabase(mContext);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				Conversation[] conversation = new Conversation[1];
				Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
				conversation[0] = conv;

				mXMPPManager.updateConversations(conversation);
				return false;
			}

			mChatMessageImage.setMd5Media(md5);
			// mediaServer 1 is set only here, after a successful push; each failure path sets 0.
			mChatMessageImage.setMediaServer((short) 1);
			if (toBeUploaded != null && mCompressionInformation != null && mCompressionInformation.uri != null) {
				mChatMessageImage.setMediaUri(mCompressionInformation.uri);
			}

			mChatMessageImage.saveInDatabase(mContext);         
			mChatMessageImage.prepareForXML(mContext);
			mXMPPManager.setupResendingTask(mChatMessageImage);         
			mXMPPManager.sendPacket(mChatMessageImage);


			Conversation[] conversation = new Conversation[1];
			Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
			conversation[0] = conv;

			mXMPPManager.updateConversations(conversation);
			return true;
		}
		catch (OutOfMemoryError|Exception e) {
			Conversation[] conversation = new Conversation[1];
			Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
			conversation[0] = conv;

			mXMPPManager.updateConversations(conversation);
			return false;
		}
		finally
		{
			try
			{
				compressedImageInputStream.close();
			}
			catch(Exception e)
			{

			}


			try {
				// The catch also covers toBeUploaded being null when no temporary copy was made.
				toBeUploaded.delete();
			}
			catch (Exception e) {
			}
		}
	}

	private CompressionInformation compressForUpload() {           
		try {
			CompressionInformation mCompressionInformation = new CompressionInformation();
			// Compress the original image, so that the image size will not be larger than about 300 KB
			byte[] tempImageArray = ImageManager.Compression(mContext, mChatMessageImage.getMediaUri(), 300 << 10);
			// Records the compressed byte count before decoding; doInBackground later stores it as
			// the file size.
			mCompressionInformation.size = tempImageArray.length;
			System.gc();
			// Convert the image from compressed byte array to bitmap in preparation of saving the file
			Bitmap imageCompressed = ImageManager.Byte2Bitmap(tempImageArray);

			// A bitmap that fails to decode or has no width or height makes the whole compression
			// return null.
			if (imageCompressed == null || imageCompressed.getWidth()<=0 || imageCompressed.getHeight()<=0) {
				return null;
			}
			String md5 = Utils.generateMD5(tempImageArray);


			// Named with the md5 of the compressed bytes plus .jpg, so identical compressed output
			// maps to the same file in the ZenteRaPicture media folder.
			Uri compressFileTemp = FileSystemUtils.getMediaFileUri(mContext, "ZenteRaPicture", md5 + ".jpg");
			if (!ImageManager.SaveImage(mContext, imageCompressed, compressFileTemp)) {
				Log.e(TAG, "Saving image failed");
				return null;
			}
			mCompressionInformation.uri = compressFileTemp;
			return mCompressionInformation;
		}
		catch (OutOfMemoryError ome) {	
			Log.e(TAG, "OutOfMemoryError " + ome.getLocalizedMessage());
		}
		catch (Exception e) {
			Log.e(TAG, "compressForUpload IOException " + e.getLocalizedMessage());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Boolean... onlyText) {
		super.onProgressUpdate(onlyText);
		if(mFileSizeTv!=null) {
			// The label stays hidden while the size is 0 or less, that is before doInBackground
			// sets it after compression.
			mFileSizeTv.setVisibility(mChatMessageImage.getFileSize()>0?View.VISIBLE:View.GONE);
			mFileSizeTv.setText(Utils.parseFileSize(mChatMessageImage.getFileSize()));
		}
	}

	/**
	 * Result of compressForUpload: the uri of the saved compressed file and the byte count of the
	 * compressed array.
	 */
	private class CompressionInformation {
		Uri uri;
		long size;
	}

}
