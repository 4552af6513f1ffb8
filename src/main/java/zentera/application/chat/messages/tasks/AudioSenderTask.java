/*
 * Uploads a recorded audio message and then sends it over XMPP, all in the background. A fresh
 * send hashes the file with MD5, streams the file to the media server, stores the md5 and the
 * on-server flag, registers a resend task and sends the packet. A message already marked as
 * delivery-failed is not uploaded again. Instead it is retried through resendWithIQ, and on
 * success it is marked acked. After each outcome the conversation summary is rebuilt and passed to
 * the XMPP manager. Completion or cancellation removes the task from the inherited task map by
 * message id.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageAudio;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class AudioSenderTask extends MediaSenderTask {
    private final static String TAG = "AudioSenderTask";

    private ChatMessageAudio mChatMessageAudio;

    public AudioSenderTask(Context context, XMPPManager xmppManager, ChatMessageAudio chatMessageAudio, LocalNotificator notificator, ProgressBar progressBar) {
        super (context, xmppManager, chatMessageAudio, notificator, progressBar, null, null);
        mChatMessageAudio = chatMessageAudio;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean result = false;
        FileInputStream fis = null;
        // Only messages not flagged as delivery-failed take the upload path; the else branch
        // handles retries.
        if (!getChatMessage().isDeliveryFailed()) {
            File file = new File(mChatMessageAudio.getMediaUri().getPath());
            String md5 = null;

            try {
                fis = new FileInputStream(file);
                md5 = Utils.generateMD5(fis);
            }
            catch (Exception e){

            }
            finally {
                try {
                    // If opening the stream threw, fis is still null; the resulting exception is
                    // swallowed here and md5 stays null.
                    fis.close();
                }
                catch (Exception e){

                }
            }

            // A null md5 (unreadable file or hashing error) or an empty one aborts before any
            // upload, returning false.
            if (StringUtils.isNullOrEmpty(md5)){
                Log.e(TAG, "Invalid md5 " + md5);
                Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
                mXMPPManager.updateConversations(conversations);
                return result;
            }
            int fileSize;
            try {
                // The file is opened a second time because the hashing pass consumed the first
                // stream.
                fis = new FileInputStream(file);
                fileSize = (int) file.length();
                mChatMessageAudio.setFileSize(fileSize);

                // A cancellation noticed after a successful push still counts as failure: the
                // message is flagged cancelled by the user, marked as not on the server (0) and
                // saved.
                if (!pushMediaInServer(fis, md5, mChatMessageAudio.getMediaType(), mChatMessageAudio.getMainChattable()) || hasBeenCancelled()) {
                    if (hasBeenCancelled()) {
                        mChatMessageAudio.setCancelledByUser();
                    }
                    mChatMessageAudio.setMediaServer((short) 0);
                    mChatMessageAudio.saveInDatabase(mContext);
                    Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                            ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
                    mXMPPManager.updateConversations(conversations);
                    resultActions(false);
                    Log.e(TAG, "pushMediaInServer failed!");
                    return result;
                }

                // The md5 is stored only once the push has succeeded, so a failed upload never
                // records a server-side hash.
                mChatMessageAudio.setMd5Media(md5);

                mChatMessageAudio.setMediaServer((short) 1);
                mChatMessageAudio.saveInDatabase(mContext);
                mChatMessageAudio.prepareForXML(mContext);

                // The resend task is registered before the packet is sent, so it exists by the
                // time the send happens.
                mXMPPManager.setupResendingTask(mChatMessageAudio);
                mXMPPManager.sendPacket(mChatMessageAudio);

                Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
                mXMPPManager.updateConversations(conversations);

                result = true;
            } catch (Exception e) {
                // any failure while uploading marks the media as not on the server
                try {
                    mChatMessageAudio.setMediaServer((short) 0);
                    mChatMessageAudio.saveInDatabase(mContext);
                    Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                            ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
                    mXMPPManager.updateConversations(conversations);
                    Log.e(TAG, "pushMediaInServer failed!");
                } catch (Exception ex) {
                    Log.e(TAG, "doInBackground Exception " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            } finally {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }


        }
        else if (resendWithIQ()){
            // The retry went through, so the failure flag is cleared and the message is marked
            // acked before saving. If saving throws, result stays false.
            getChatMessage().removeDeliveryFailed();
            getChatMessage().setAcked();
            try {
                getChatMessage().saveInDatabase(mContext);
                Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
                mXMPPManager.updateConversations(conversations);
                result = true;
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "onPostExecute result " + result);
        resultActions(result);
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled();
        resultActions(result);
    }

    @Override
    protected
    void resultActions(Boolean result) {
        // Only removes the task from the map; unlike the downloaders, no conversation refresh
        // happens here.
        removeTaskFromMap(getChatMessage().getId());
    }

}
