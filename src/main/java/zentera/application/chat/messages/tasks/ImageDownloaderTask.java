/*
 * Downloads an image attached to a chat message into a temp file, then copies it into the app's
 * picture folder. Partial downloads are kept in mMapDownloadedData keyed by message id, so a later
 * task for the same message reuses the same temp file and output stream. Once getMediaFromServer
 * finishes, progress switches to indeterminate while the file is copied, the gallery is updated
 * for images without a TTL, and the message is saved with its new URI. Each path that reaches the
 * server refreshes the conversation list through the XMPP manager.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageImage;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ImageDownloaderTask extends MediaDownloaderTask
{

	private static final String TAG = "ImageDownloaderTask";

	
	private ChatMessageImage mChatMessageImage;
	
	public ImageDownloaderTask(Context context, XMPPManager xmppManager, ChatMessageImage chatMessageImage
			, LocalNotificator localNotificator, ProgressBar progresbar, CircularSeekBar circularSeekBar
			)
	{
		super(context, xmppManager, chatMessageImage, localNotificator, progresbar, circularSeekBar);
		mChatMessageImage = chatMessageImage;

		addTaskInQueue(this);
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		showIndeterminate = false;
		PartialDownloadeData partialData;
		// The MD5 becomes the file name, so a value with path separators or dot segments is
		// rejected before any file is created.
		if(!isPlainFileName(mChatMessageImage.getMd5Media()+".jpg"))
		{
			Log.e(TAG, "Invalid media name " + mChatMessageImage.getMd5Media());
			return false;
		}
		try
		{
			FileOutputStream fos;
			// An entry for this message id means an earlier download stopped partway; its stream
			// is reused, so writing continues in the same temp file.
			if(mMapDownloadedData.containsKey(mChatMessageImage.getId()))
			{
				//resume
				partialData = mMapDownloadedData.get(mChatMessageImage.getId());
				fos = partialData.fos;
			}
			else
			{
				//fresh start
				partialData = new PartialDownloadeData();
				// downloadBase 0 marks a download that starts at the first byte.
				partialData.downloadBase=0;
				partialData.tmpFile = File.createTempFile("TMP_", mChatMessageImage.getMd5Media()+".jpg");
				fos = new FileOutputStream(partialData.tmpFile);
				partialData.fos = fos;
				mMapDownloadedData.put(mChatMessageImage.getId(), partialData);
			}
			// On failure or cancel the partial entry stays in the map, so the temp file is still
			// there to resume from.
			if(!getMediaFromServer() || hasBeenCancelled())
			{
                Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
                Conversation[] conversations = {con};
                mXMPPManager.updateConversations(conversations);
				return  false;
			}
			
		}
		catch(OutOfMemoryError outofmem)
		{
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		
		// Switches the progress display to indeterminate for the copy step.
		showIndeterminate = true;
		publishProgress();
		
		if(hasBeenCancelled())
		{
            Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
            Conversation[] conversations = {con};
            mXMPPManager.updateConversations(conversations);

		}
		else
		{
			try
			{

				String imagesDir = "ZenteRaPicture";
				
				// Images with a positive TTL go to a separate folder and, further down, are kept
				// out of the gallery.
				if(mChatMessageImage.getTTL()>0)
				{
					imagesDir = "ZenteRaPictureSecret";
				}
				
				Uri uri = FileSystemUtils.getMediaFileUri(mContext, imagesDir, mChatMessageImage.getMd5Media()+".jpg");
				Log.d(TAG, "Sto salvando immagine in " + uri);
			    
				File toUriFile = new File(uri.getPath());
				try
				{
					// The temp file is copied, then deleted, its stream closed and the map entry
					// removed, so a later task for this message starts fresh.
					Utils.CopyFile(partialData.tmpFile, toUriFile);
					partialData.tmpFile.delete();
					partialData.fos.close();
					mMapDownloadedData.remove(mChatMessageImage.getId());
				}
				catch(Exception exc)
				{
                    Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
                    Conversation[] conversations = {con};
                    mXMPPManager.updateConversations(conversations);
					return false;
				}
				
			    if(mChatMessageImage.getTTL()<=0)
			    {
			    	//aggiungiamo l'immagina alla gallery
			    	Utils.addMediaToGallery(mContext, uri.getPath());
			    }

			    // Server flag 1 is set for received images, and for sent ones only once they are
			    // acked.
			    if(!mChatMessageImage.isOutbound() || mChatMessageImage.isAcked())  mChatMessageImage.setMediaServer((short) 1);

				// save path in database
			    mChatMessageImage.setMediaUri(uri);
				mChatMessageImage.saveInDatabase(mContext);
	            Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageImage.getMainChattable()));
	            Conversation[] conversations = {con};
	            mXMPPManager.updateConversations(conversations);
				return true;
			}
			catch (OutOfMemoryError e1)
			{}
			catch (Exception e2)
			{
				Log.e(TAG, "doInBackground Exception " + e2.getLocalizedMessage());
			}
		}
		
		return false;
	}

	private static boolean isPlainFileName(String name)
	{
		// Accepts only a single name part: "abc.jpg" passes, while "../abc.jpg", "a/b.jpg" or
		// "a\b.jpg" fail on the separator checks.
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
	}

}
