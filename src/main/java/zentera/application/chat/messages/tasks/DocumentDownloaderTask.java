/*
 * Downloads a document message's media in the background, then copies it into a "Document" media
 * folder, or into "ZenteRaPictureSecret" when the message has a positive TTL. Partial download
 * state is shared with other tasks through the inherited mMapDownloadedData map, keyed by message
 * id. The task queues itself when it is built. After the fetch it publishes progress and checks
 * for cancellation again before copying. It then saves the message with its new URI and refreshes
 * the conversation summary through the XMPP manager. The result is true only when every step up to
 * the final save succeeds.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageDocument;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class DocumentDownloaderTask extends MediaDownloaderTask {
    private final static String TAG = "DocumentDownloaderTask";

    private ChatMessageDocument mChatMessageDocument;

    public DocumentDownloaderTask(Context context, XMPPManager xmppManager, ChatMessageDocument chatMessageDocument, LocalNotificator notificator, ProgressBar progressBar) {
        super (context, xmppManager, chatMessageDocument, notificator, progressBar, null);
        mChatMessageDocument = chatMessageDocument;
        // Queuing happens in the constructor, so each instance is enqueued as soon as it is built.
        addTaskInQueue(this);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.d(TAG, "doInBackground start");
        // firstOp stays false until the fetch has fully succeeded and becomes the task's result;
        // later failures reset it to false.
        Boolean firstOp = false;
        showIndeterminate = false;
        PartialDownloadeData pdd;
        try {
            if (mMapDownloadedData.containsKey(mChatMessageDocument.getId())) {
                pdd = mMapDownloadedData.get(mChatMessageDocument.getId());
            }
            else {
                pdd = new PartialDownloadeData();
                pdd.downloadBase = 0L;
                // The temp file's suffix is the sanitized document name. With a null name,
                // createTempFile falls back to its default ".tmp" suffix.
                pdd.tmpFile = File.createTempFile("TMP_", getDocumentFileName(mChatMessageDocument.getText()));
                pdd.fos = new FileOutputStream(pdd.tmpFile);
                mMapDownloadedData.put(mChatMessageDocument.getId(), pdd);
            }
            if (!getMediaFromServer() || hasBeenCancelled()) {
                Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageDocument.getMainChattable()))};
                mXMPPManager.updateConversations(conversations);
                return false;
            }
        }
        catch (OutOfMemoryError e) {
            return false;
        }
        catch (Exception e) {
            return firstOp;
        }
        firstOp = true;
        //operazione 100% completata con successo

        publishProgress();

        // Cancellation is checked again after the download: a completed fetch can still be dropped
        // before it is copied.
        if (hasBeenCancelled()){
            Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                    ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageDocument.getMainChattable()))};
            mXMPPManager.updateConversations(conversations);
            return false;
        }
        try {
            String subDir = "Document";
            // A positive TTL routes the file to the secret folder; zero or negative keeps the
            // "Document" folder.
            if (mChatMessageDocument.getTTL() > 0) {
                subDir = "ZenteRaPictureSecret";
                //todo verificare se la creazione fallisce a causa di permessi o errore di file system che va gestito
            }
            Uri mediaUri = FileSystemUtils.getMediaFileUri(mContext, subDir, getDocumentFileName(mChatMessageDocument.getText()));
            Log.d(TAG, "Sto salvando immagine in " + mediaUri);
            File mediaFile = new File(mediaUri.getPath());

            try {
                Utils.CopyFile(pdd.tmpFile, mediaFile);
                pdd.tmpFile.delete();
                pdd.fos.close();
                // The map entry is removed only after a successful copy; a failed copy keeps it
                // and returns false.
                mMapDownloadedData.remove(mChatMessageDocument.getId());
            }
            catch (Exception e) {
                Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageDocument.getMainChattable()))};
                mXMPPManager.updateConversations(conversations);
                return false;
            }

            //non aggiungere a galleria immagini secrete
            if (mChatMessageDocument.getTTL() <= 0 ) {
                Utils.addMediaToGallery(mContext, mediaUri.getPath());
            };

            // Inbound messages and acked outbound ones are marked as on the server (1); unacked
            // outbound messages keep their flag.
            if (!mChatMessageDocument.isOutbound() || mChatMessageDocument.isAcked()) {
                mChatMessageDocument.setMediaServer((short) 1);
            }
            mChatMessageDocument.setMediaUri(mediaUri);
            mChatMessageDocument.saveInDatabase(mContext);

            Conversation[] conversations = {new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                    ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageDocument.getMainChattable()))};
            mXMPPManager.updateConversations(conversations);
        } catch (OutOfMemoryError e) {
            // Any failure while placing or saving the file turns the result to false even though
            // the download itself completed.
            firstOp = false;
        } catch (Exception e) {
            Log.e(TAG, "doInBackground Exception " + e.getLocalizedMessage());
            firstOp = false;
        }

        return firstOp;
    }

    /**
     * Keeps only the last path element of the text, so "docs/../report.pdf" becomes "report.pdf".
     * A bare "." or ".." element is prefixed with an underscore: "a/.." yields "..", which becomes
     * "_..". A null text returns null.
     */
    private static String getDocumentFileName(String text) {
        if (text == null) {
            return null;
        }
        String name = new File(text).getName();
        if (name.equals(".") || name.equals("..")) {
            name = "_" + name;
        }
        return name;
    }
}
