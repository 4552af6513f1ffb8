/*
 * Downloads an audio message's media in the background into a temporary .3gp file, then copies it
 * into the app's "audio" media folder as "<md5>.3gp" and saves the message with the new URI.
 * Download state per message lives in the inherited mMapDownloadedData map, keyed by message id,
 * so a later task for the same message can pick up an unfinished attempt. Every exit path rebuilds
 * that message's conversation summary and passes it to the XMPP manager. On completion or
 * cancellation the task also removes itself from the inherited task map.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageAudio;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class AudioDownloaderTask extends MediaDownloaderTask {
    private final static String TAG = "AudioDownloaderTask";

    private ChatMessageAudio mChatMessageAudio;

    public AudioDownloaderTask(Context context, XMPPManager xmppManager, ChatMessageAudio chatMessageAudio, LocalNotificator notificator, ProgressBar progressBar) {
        super (context, xmppManager, chatMessageAudio, notificator, progressBar, null);
        mChatMessageAudio = chatMessageAudio;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        PartialDownloadeData pdd;
        try {
            // An entry left by an earlier attempt is reused with its temp file, stream and
            // download base. A new entry starts at base 0 with a fresh temp file.
            if (mMapDownloadedData.containsKey(mChatMessageAudio.getId())) {
                pdd = mMapDownloadedData.get(mChatMessageAudio.getId());
            }
            else {
                pdd = new PartialDownloadeData();
                pdd.downloadBase = 0L;
                pdd.tmpFile = File.createTempFile("TMP_", (System.currentTimeMillis()) + ".3gp");
                pdd.fos = new FileOutputStream(pdd.tmpFile);
                mMapDownloadedData.put(mChatMessageAudio.getId(), pdd);
            }
            // A failed or cancelled fetch leaves the map entry in place. The conversation is
            // refreshed before returning false.
            if (!getMediaFromServer() || hasBeenCancelled()) {
                Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
                mXMPPManager.updateConversations(conversations);
                return false;
            }
        }
        catch (OutOfMemoryError e) {
            return false;
        }
        catch (Exception e) {
            return false;
        }


        // The destination name comes from the media md5, so the same audio always maps to the same
        // file in the audio folder.
        Uri mediaUri = FileSystemUtils.getMediaFileUri(mContext, "audio", mChatMessageAudio.getMd5Media()+".3gp");
        File mediaFile = new File(mediaUri.getPath());

        try {
            // The map entry is dropped only after the copy succeeds. If the copy throws, the temp
            // data stays mapped for another attempt.
            Utils.CopyFile(pdd.tmpFile, mediaFile);
            pdd.tmpFile.delete();
            pdd.fos.close();
            mMapDownloadedData.remove(mChatMessageAudio.getId());
        }
        catch (Exception e) {
            Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                    ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
            mXMPPManager.updateConversations(conversations);
            return false;
        }

        // Inbound messages, and outbound ones already acked, are marked as on the server (1). An
        // unacked outbound message keeps its current flag.
        if (!mChatMessageAudio.isOutbound() || mChatMessageAudio.isAcked()) {
            Log.d(TAG, "Downloaded audio set media server to 1");
            mChatMessageAudio.setMediaServer((short) 1);
        }
        mChatMessageAudio.setMediaUri(mediaUri);
        Boolean result;
        try {
            mChatMessageAudio.saveInDatabase(mContext);
            Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                    ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
            mXMPPManager.updateConversations(conversations);
            result = true;
        }
        catch (Exception e) {
            Log.e(TAG, "Saving audio message " + e.getLocalizedMessage());
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        resultAction(result);
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled();
        resultAction(result);
    }

    /**
     * Shared by normal completion and cancellation. The result value is not used: the task always
     * leaves the map and the summary is refreshed either way.
     */
    private void resultAction(Boolean result) {
        removeTaskFromMap(mChatMessageAudio.getId());
        Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageAudio.getMainChattable()))};
        mXMPPManager.updateConversations(conversations);
    }

}
