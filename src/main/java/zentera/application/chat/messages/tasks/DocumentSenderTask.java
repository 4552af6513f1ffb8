/*
 * Uploads a document attached to a chat message and then announces it over XMPP, or retries the
 * delivery of a message already marked as failed. The background step either resends a failed
 * message through resendWithIQ, or hashes the file, pushes it to the media server with that MD5,
 * waits, saves the message with its hash and server flag, and sends the packet once a resend task
 * is set up. Each path that returns after the failed-delivery check refreshes the conversation
 * list through the XMPP manager. Progress on the circular seek bar is the share of the file's
 * bytes written so far.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageDocument;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class DocumentSenderTask extends MediaSenderTask
{
	
	private static final String TAG = "DocumentSenderTask";
	
	private File documentFile;
	private ChatMessageDocument mChatMessageDocument;
	
	public DocumentSenderTask(Context context, XMPPManager xmppManager, ChatMessageDocument chatMessageDocument
			, LocalNotificator localNotificator, ProgressBar progresbar)
	{
		super(context, xmppManager, chatMessageDocument, localNotificator, progresbar, null, null);
		mChatMessageDocument = chatMessageDocument;
		
		// The task adds itself to the queue when it is built, so constructing one is enough to
		// enqueue it.
		addTaskInQueue(this);
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
        // A message already marked as failed is not uploaded again; only the XMPP resend is tried.
        // On success the failure flag is cleared, the message is marked acked and saved, and the
        // conversation is refreshed.
        if(getChatMessage().isDeliveryFailed()==true)
        {
            if(resendWithIQ()==true)
            {
                getChatMessage().removeDeliveryFailed();
                getChatMessage().setAcked();
                try
                {
                    getChatMessage().saveInDatabase(mContext);
                    Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageDocument.getMainChattable()));
                    Conversation[] conversations = {con};
                    mXMPPManager.updateConversations(conversations);
                    return true;
                }catch(Exception exc){
                    exc.printStackTrace();
                }
            }
            return false;
        }

		// The file path comes from the media URI, so the URI must point to a local file.
		documentFile = new File(mChatMessageDocument.getMediaUri().getPath());
        
		String md5Media = null;
        FileInputStream fis = null;
		try
        {
			// The file is read once here only to compute its MD5; any read error leaves md5Media
			// null.
			fis = new FileInputStream(documentFile);	
			md5Media = Utils.generateMD5(fis);
        }
        catch(Exception exc)
        {
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch(Exception exc)
            {
            }
        }

		// Without a hash the upload can't go ahead, so the message is marked cancelled with server
		// flag 0, saved, and the task ends as failed.
		if(StringUtils.isNullOrEmpty(md5Media))
        {
			Log.e(TAG, "Invalid md5 " + md5Media);
			mChatMessageDocument.setCancelledByUser();
			mChatMessageDocument.setMediaServer((short) 0);
			
			try
			{
				mChatMessageDocument.saveInDatabase(mContext);
			}
			catch (Exception e)
			{e.printStackTrace();}
            Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageDocument.getMainChattable()));
            Conversation[] conversations = {con};
            mXMPPManager.updateConversations(conversations);
			return false;
		}
        else
        {
			try
			{
	            // A fresh stream is opened because the hashing pass already read the first one to
	            // the end.
	            fis = new FileInputStream(documentFile);

	        	// The upload counts as done only if pushMediaInServer succeeds and the user did
	        	// not cancel during it.
	        	if(pushMediaInServer(fis
	        						, md5Media
	        						, mChatMessageDocument.getMediaType()
	        						, mChatMessageDocument.getMainChattable()
	        						)
	        					&& !hasBeenCancelled())
	        	{
		        	//successfully
		        	
					try
					{
						// Pauses five seconds after the upload, before the message is marked as
						// stored on the server with flag 1 and sent.
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{e.printStackTrace();}
					
					mChatMessageDocument.setMd5Media(md5Media);
					mChatMessageDocument.setMediaServer((short) 1);
					try
					{
						mChatMessageDocument.saveInDatabase(mContext);

                        // Order matters here: the message is saved with its hash and flag,
                        // prepared for XML, and given a resend task before the packet goes out,
                        // and only then are conversations refreshed.
                        mChatMessageDocument.prepareForXML(mContext);

        	            mXMPPManager.setupResendingTask(mChatMessageDocument);
                        mXMPPManager.sendPacket(mChatMessageDocument);

                        Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageDocument.getMainChattable()));
                        Conversation[] conversations = {con};
                        mXMPPManager.updateConversations(conversations);

                        return true;
					}
					catch (Exception e)
					{e.printStackTrace();}
	        	}
	        	else
	        	{
	        		// Failed or cancelled uploads keep the hash but get server flag 0; only a user
	        		// cancel also sets the cancelled state.
	        		if(hasBeenCancelled())
	    			{
	        			mChatMessageDocument.setCancelledByUser();
	    			}
	        		
	            	mChatMessageDocument.setMediaServer((short) 0);
	            	mChatMessageDocument.setMd5Media(md5Media);
					try
					{
						mChatMessageDocument.saveInDatabase(mContext);
					}
					catch (Exception e)
					{e.printStackTrace();}
                    Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageDocument.getMainChattable()));
                    Conversation[] conversations = {con};
                    mXMPPManager.updateConversations(conversations);
					return false;
	        	}
	        }
	        catch(Exception exc)
	        {
	        }
	        catch(OutOfMemoryError outofmem)
	        {
	        }
            finally
            {
                try
                {
                    fis.close();
                }
                catch(Exception exc)
                {
                }
            }

            // sending failed
            Conversation con = new Conversation(discoveryUpdatedMessage(),getUnreadedMessagesCount(),ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageDocument.getMainChattable()));
            // Reached when an exception or out-of-memory error escapes the upload block, or when
            // saving or sending after a successful upload throws.
            Conversation[] conversations = {con};
            mXMPPManager.updateConversations(conversations);
            return false;
		}
	}
	
	
	@Override
	protected void onProgressUpdate(Boolean... notAnything)
	{
		super.onProgressUpdate(notAnything);
		if(mCircularSeekBar!=null) mCircularSeekBar.setProgress(getProgress());
	}
	
	protected int getProgress()
	{
		int result = 0;
		try
		{
			// Percentage of bytes written: 512 written of 2048 gives 51200 / 2048 = 25. The 100L
			// keeps the product in long, and a zero-length file or a file not yet set throws,
			// which leaves 0.
			result = (int) (this.writedByte * 100L / documentFile.length());
		}
		catch(Exception exc){}
		
		return  result;
	}
}
