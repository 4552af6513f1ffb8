package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageVideo;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Downloads a video message's media into a temporary file, then copies it into the app media
 * folder and records the new location on the message.
 */
public class VideoDownloaderTask extends MediaDownloaderTask {

    private static final String TAG = "VideoDownloaderTask";
    private ChatMessageVideo mChatMessageVideo;

    public VideoDownloaderTask(Context context, XMPPManager xmppManager, ChatMessageVideo chatMessageImage,
                               LocalNotificator localNotificator, ProgressBar progressBar,
                               CircularSeekBar circularSeekBar) {
        super(context, xmppManager, chatMessageImage, localNotificator, progressBar, circularSeekBar);
        this.mChatMessageVideo = chatMessageImage;
        addTaskInQueue(this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        showIndeterminate = false;
        PartialDownloadeData partialDownloadeData;
        try {
            // A partial download for this message id is picked up from the shared map. Otherwise a
            // fresh temp file and stream start at offset 0 and are registered under the id.
            if (mMapDownloadedData.containsKey(mChatMessageVideo.getId())) {
                partialDownloadeData = mMapDownloadedData.get(mChatMessageVideo.getId());
            } else {
                partialDownloadeData = new PartialDownloadeData();
                partialDownloadeData.downloadBase = 0L;
                partialDownloadeData.tmpFile = File.createTempFile("TMP_", System.currentTimeMillis() + ".jpg");
                partialDownloadeData.fos = new FileOutputStream(partialDownloadeData.tmpFile);
                mMapDownloadedData.put(mChatMessageVideo.getId(), partialDownloadeData);
            }

            // On a failed or cancelled fetch the map entry stays in place, and the conversation
            // list is still refreshed so it shows the message's current state.
            if (!getMediaFromServer() || hasBeenCancelled()) {
                mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));
                return false;
            }
        } catch (OutOfMemoryError err) {
            return false;
        } catch (Exception e) {
            return false;
        }

        // Indeterminate progress is published once the transfer from the server is over and only
        // the local copy remains.
        showIndeterminate = true;
        publishProgress();
        if (hasBeenCancelled()) {
            mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                    ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));
            return false;
        } else {

            /* Save the video in the file system */
            try {

                /* Save Data in internal storage */
                String type = "ZenteRaVideo";

                // Messages with a TTL above zero go to a separate "Secret" folder and are not
                // added to the gallery below.
                if (mChatMessageVideo.getTTL() > 0L) {
                    type += "Secret";
                }

                Uri mediaUri = FileSystemUtils.getMediaFileUri(mContext, type, mChatMessageVideo.getMd5Media() + ".mp4");
                File newFileByte = new File(mediaUri.getPath());
                try {
                    Utils.CopyFile(partialDownloadeData.tmpFile, newFileByte);
                    partialDownloadeData.tmpFile.delete();
                    partialDownloadeData.fos.close();
                    // The entry leaves the map only after a successful copy, so a failed copy
                    // keeps the partial data for a later task.
                    mMapDownloadedData.remove(mChatMessageVideo.getId());
                } catch (Exception e) {
                    mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                            ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));
                    return false;
                }

                /* Scan the SO to expose the files to Gallery */
                if (mChatMessageVideo.getTTL() <= 0) {
                    Utils.addMediaToGallery(mContext, mediaUri.getPath());
                }

                /* After download, the MediaServer var is changed. */
                if (!mChatMessageVideo.isOutbound() || mChatMessageVideo.isAcked()) {
                    mChatMessageVideo.setMediaServer((short) 1);
                }

                /* After download, the MediaUri var is changed. */
                mChatMessageVideo.setMediaUri(mediaUri);

                /* Persist the updated message */
                mChatMessageVideo.saveInDatabase(mContext);

                mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Could not store downloaded video " + mChatMessageVideo.getId(), e);
            }

        }

        return false;
    }
}
