package zentera.application.chat.messages.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageVideo;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.gallery.video.MediaController;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Sends a video message: it optionally trims and compresses the video, hashes it, uploads it and
 * then sends the XMPP packet.
 */
public class VideoSenderTask extends MediaSenderTask {
    private static final String TAG = "VideoSenderTask";

    private ChatMessageVideo mChatMessageVideo;

    public VideoSenderTask(Context context, XMPPManager xmppManager, ChatMessageVideo chatMessageVideo,
                           LocalNotificator localNotificator, ProgressBar progressBar,
                           CircularSeekBar circularSeekBar, TextView mFileSizeTv) {
        super(context, xmppManager, chatMessageVideo, localNotificator, progressBar, circularSeekBar, mFileSizeTv);
        this.mChatMessageVideo = chatMessageVideo;

        addTaskInQueue(this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // A message already marked delivery-failed skips compression and upload and only retries
        // the IQ resend. On success it is marked acked and no longer failed.
        if (getChatMessage().isDeliveryFailed()) {
            if (resendWithIQ()) {
                getChatMessage().removeDeliveryFailed();
                getChatMessage().setAcked();
                // If saving fails after a successful resend, the task still reports false.
                try {
                    getChatMessage().saveInDatabase(mContext);
                    mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                            ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                return false;
            }
        }

        showIndeterminate = true;
        /** Compress video before send it */
        if (mChatMessageVideo.getVideoCompressionStart() != -1 && mChatMessageVideo.getVideoCompressionEnd() != -1) {

            Uri uriCacheFile = FileSystemUtils.getMediaFileUri(mContext, "ZenteRaVideo", System.currentTimeMillis() + ".mp4");
            File cacheFile = new File(uriCacheFile.getPath());

            // The flag tells the converter whether the source already lies in the app's own
            // "ZenteRaVideo" folder.
            boolean isVideoCompressed = compressVideo(cacheFile.getAbsolutePath(), mChatMessageVideo.getRealPath(mContext).contains("ZenteRaVideo"));
            /* If compression failed or was cancelled, mark the message as failed */
            if (!isVideoCompressed || hasBeenCancelled()) {
                onProcessError();
                return false;
            }
            mChatMessageVideo.setVideoCompressionEnd(-1);
            mChatMessageVideo.setVideoCompressionStart(-1);
            mChatMessageVideo.setMediaUri(uriCacheFile);

            // A failed save here is only printed, and the upload continues with the in-memory
            // message.
            try {
                mChatMessageVideo.saveInDatabase(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        File video = new File(mChatMessageVideo.getRealPath(mContext));
        if (!video.exists()) {
            Log.e(TAG, "Video (" + mChatMessageVideo.getRealPath(mContext) + ") does not extist");
            onProcessError();
            return false;
        }

        String md5;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(video);
            md5 = Utils.generateMD5(fin);
        } catch (Exception e) {
            md5 = null;
        } finally {
            try {
                fin.close();
            } catch (Exception e) {
            }
        }

        // The same MD5 is stored on the message, and VideoDownloaderTask saves downloaded videos
        // under that value plus ".mp4".
        if (StringUtils.isNullOrEmpty(md5) || hasBeenCancelled()) {
            Log.e(TAG, "Invalid md5 " + md5);
            onProcessError();
            return false;
        }

        //Push Video in Server
        FileInputStream mediaInputStream = null;
        try {
            // The length is narrowed to int, so sizes above Integer.MAX_VALUE bytes do not fit.
            mChatMessageVideo.setFileSize((int) video.length());
            publishProgress();

            mChatMessageVideo.setMd5Media(md5);

            mediaInputStream = new FileInputStream(video);
            if (!pushMediaInServer(mediaInputStream, md5, mChatMessageVideo.getMediaType(), mChatMessageVideo.getMainChattable())) {
                Log.e(TAG, "pushMediaInServer failed!");
                onProcessError();
                return false;

            } else {
                Log.d(TAG, "Video path " + mChatMessageVideo.getMediaUri().getPath());
                /** Save the video in Gallery */
                try {
                    Utils.addMediaToGallery(mContext, mChatMessageVideo.getMediaUri().getPath());
                } catch (Exception e) {
                }
                publishProgress();
                mChatMessageVideo.setMediaServer((short) 1);

                try {
                    /** Save Chat Message in ChatDB */
                    mChatMessageVideo.saveInDatabase(mContext);

                    /** Send the message by XMPP */
                    mChatMessageVideo.prepareForXML(mContext);

                    // The resending task is registered before sending, so it already exists when
                    // the packet goes out.
                    mXMPPManager.setupResendingTask(mChatMessageVideo);
                    mXMPPManager.sendPacket(mChatMessageVideo);

                } catch (OutOfMemoryError err) {
                    onProcessError();
                    return false;

                } catch (Exception e) {
                    // This path skips onProcessError, so the message keeps MediaServer 1 and gets
                    // no error flag.
                    Log.e(TAG, "doInBackground send Exception " + e.getLocalizedMessage());
                    return false;

                }

                mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                        ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));
                return true;
            }

        } catch (IOException e) {
            Log.e(TAG, "doInBackground IOException " + e.getLocalizedMessage());
            return false;

        } finally {
            try {
                mediaInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks the message as errored with MediaServer 0, and adds the cancelled-by-user flag if the
     * task was cancelled. It then saves the message and refreshes the conversation; any failure
     * here is only printed.
     */
    private void onProcessError() {
        try {
            mChatMessageVideo.setGenericError();
            mChatMessageVideo.setMediaServer((short) 0);
            if (hasBeenCancelled()) {
                mChatMessageVideo.setCancelledByUser();
            }
            mChatMessageVideo.saveInDatabase(mContext);

            mXMPPManager.updateConversations(new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(),
                    ChatMessage.getUnreadNotificationsCount(mContext, mChatMessageVideo.getMainChattable())));


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The source is first copied through the ContentResolver into a temp file, because
     * convertVideo takes a file path. The bounds are multiplied by 1000, so a start of 2500 is
     * passed as 2500000. The result is false after a cancel even if the conversion succeeded.
     */
    private boolean compressVideo(String outputFileName, boolean isVideoFromZentera) {
        boolean isVideoCompressed = false;
        File tempFile = null;
        try {
            tempFile = saveTempFile();
            long startTime = System.currentTimeMillis();
            isVideoCompressed = MediaController.getInstance().convertVideo(tempFile.getAbsolutePath()
                    , outputFileName, mChatMessageVideo.getVideoCompressionStart() * 1000,
                    mChatMessageVideo.getVideoCompressionEnd() * 1000, isVideoFromZentera);

            long endTime = System.currentTimeMillis();

        } catch (Exception ex) {
            Log.e(TAG, "compressVideo Exception " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        return isVideoCompressed && !(hasBeenCancelled());
    }

    private File saveTempFile() throws IOException {
        return saveTempFile("TEMP_" + mChatMessageVideo.getMediaUri().getLastPathSegment(), mChatMessageVideo.getMediaUri());
    }

    /**
     * Copies the stream in 1 KB chunks. On IOException the error is logged, any partial file is
     * deleted, and null is returned.
     */
    private File saveTempFile(String fileName, Uri uri) {
        File mFile = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();

            in = resolver.openInputStream(uri);
            mFile = File.createTempFile("TMP_", uri.getLastPathSegment());
            out = new FileOutputStream(mFile, false);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "", e);
            if (mFile != null) {
                mFile.delete();
                mFile = null;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return mFile;
    }
}
