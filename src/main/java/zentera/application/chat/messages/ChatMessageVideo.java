/*
 * Represents a chat message carrying a video, adding preview size, a raw thumbnail, the video
 * length and compression bounds to the shared media message behaviour. The extra fields travel
 * through the Parcel constructor and writeToParcel, the thumbnail goes into the message row, and
 * the length and compression bounds go into a separate media info record saved after the message
 * itself. prepareForXML checks that the video is ready to send and attaches a transfer extension
 * carrying a base64 thumbnail. Two getView variants build the list row from the blurred, cached
 * thumbnail or the loaded preview; the ChatActivity one also binds a running upload or download
 * task, or settles the mediaServer flag against the file on disk. generateTask and
 * VideoClickListener start transfers and playback.
 */
package zentera.application.chat.messages;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.VideoPlayingActivity;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.messages.tasks.VideoDownloaderTask;
import zentera.application.chat.messages.tasks.VideoSenderTask;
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

public class ChatMessageVideo extends ChatMessageMedia {


    /**
     * Sent as the "type" value of the outgoing extension and returned by getMediaType, so both
     * sides key on this string.
     */
    public final static String MEDIA_TYPE = "video";

    private static final String TAG = "ChatMessageVideo";

    /**
     * Preview size in pixels; zero in either dimension means unknown, and getView then swaps in a
     * square default before sizing the preview.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Encoded thumbnail bytes, decoded and blurred for the row preview, stored in the "thumb"
     * column and sent base64-encoded inside the transfer extension.
     */
    private byte[] thumb;
    /**
     * Must be non-zero before prepareForXML will build the outgoing extension.
     */
    private long mediaLenght;
    /**
     * Copied into the media info record with the end bound; this class only stores and passes them
     * on.
     */
    private long videoCompressionStart;
    private long videoCompressionEnd;
    /**
     * Blurred thumbnail cached across getView calls; it is neither parcelled nor saved, so it is
     * rebuilt after the object is recreated.
     */
    private Bitmap thumbBitmap;

    /**
     * The viewWidht parameter fills viewWidth; everything before the preview size is handed
     * unchanged to the media superclass.
     */
    public ChatMessageVideo(long uid, String uidDomain, ContextualizableJid contextJid, ZenteraUser interlocutorJid,
                            String text, long creationTimeStamp, long sortingTimestamp, int status,
                            String userLocation, String md5Media, Uri mediaUri, long fileSize, short mediaServer,
                            int viewWidht, int viewHeight, byte[] thumb,
                            long mediaLenght, long videoCompressionStart, long videoCompressionEnd,
                            long ttl, Long ttlBaseTS) {

        super(uid, uidDomain, contextJid, interlocutorJid, text, creationTimeStamp, sortingTimestamp, status,
                userLocation, md5Media, mediaUri, fileSize, mediaServer, ttl, ttlBaseTS);

        this.viewWidth = viewWidht;
        this.viewHeight = viewHeight;
        this.thumb = thumb;
        this.mediaLenght = mediaLenght;
        this.videoCompressionStart = videoCompressionStart;
        this.videoCompressionEnd = videoCompressionEnd;

    }

    /**
     * Reads the video fields in exactly the order writeToParcel writes them, after the superclass
     * has consumed its own part; changing either side alone corrupts every field that follows.
     */
    public ChatMessageVideo(Parcel source) {
        super(source);
        viewWidth = source.readInt();
        viewHeight = source.readInt();
        thumb = source.createByteArray();
        mediaLenght = source.readLong();
        videoCompressionStart = source.readLong();
        videoCompressionEnd = source.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public int getMessageType() {
        return ChatMessageContract.TYPE_VIDEO;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeByteArray(thumb);
        dest.writeLong(mediaLenght);
        dest.writeLong(videoCompressionStart);
        dest.writeLong(videoCompressionEnd);
    }

    public long getVideoCompressionStart() {
        return videoCompressionStart;
    }

    public long getVideoCompressionEnd() {
        return videoCompressionEnd;
    }

    public void setVideoCompressionStart(long videoCompressionStart) {
        this.videoCompressionStart = videoCompressionStart;
    }

    public void setVideoCompressionEnd(long videoCompressionEnd) {
        this.videoCompressionEnd = videoCompressionEnd;
    }

    public long getMediaLenght() {
        return mediaLenght;
    }


    /**
     * Used by the platform to rebuild messages passed between components, delegating to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public ChatMessageVideo createFromParcel(Parcel in) {
            return new ChatMessageVideo(in);
        }

        public ChatMessageVideo[] newArray(int size) {
            return new ChatMessageVideo[size];
        }
    };

    @Override
    public ContentValues createContentValues() {
        ContentValues cv = super.createContentValues();
        // Only the thumbnail lives in the message row; length and compression bounds are kept in
        // the media info record instead.
        cv.put("thumb",thumb);
        return cv;
    }

    @Override
    public ChatMessageVideo saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception {
        // The message row is written first, then the media info record built from the current
        // fields; an exception from either propagates to the caller.
        super.saveInDatabase(context);
        ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
        mChatMessageMediaInfo.saveInDatabase(context);
        return this;
    }

    @Override
    public ChatMessageMediaInfo createMessageMediaInfo() {
        // Starts from the superclass media info and overwrites just the three video-specific
        // values, so the record always mirrors the current fields.
        ChatMessageMediaInfo mChatMessageMediaInfo = super.createMessageMediaInfo();
        mChatMessageMediaInfo.mediaLenght = mediaLenght;
        mChatMessageMediaInfo.videoCompressionStart = videoCompressionStart;
        mChatMessageMediaInfo.videoCompressionEnd = videoCompressionEnd;
        return mChatMessageMediaInfo;
    }

    @Override
    public void prepareForXML(Context context) {
        // Drops any extension left by an earlier call so that preparing the same message twice
        // does not attach two transfer extensions.
        if(mDefaultPacketExtension != null) {
            removeExtension(mDefaultPacketExtension);
            mDefaultPacketExtension = null;
        }

        // A message with no local file cannot be sent, so this fails before any extension work is
        // done.
        if(mediaUri == null) {
            throw new NullPointerException("mediaUri is null");
        }

        String base64 = Utils.byte2string64(thumb);

        // Each of the four values goes into the extension, so a missing thumbnail, zero size,
        // missing hash or zero length aborts sending; the message reports only whether base64
        // exists, not its contents.
        if(base64 == null || fileSize == 0 || md5Media == null || mediaLenght == 0)
            throw new IllegalStateException("Error in image message attributes base64 (" + (base64 != null )+ ") fileSize "
                    + fileSize + " md5Media " + md5Media + " mediaLenght " + mediaLenght);

        // Runs the superclass preparation only after validation, so an invalid video leaves no
        // half-built packet behind.
        super.prepareForXML(context);

        // The extension holds the thumbnail, hash, size, length and media type as string values,
        // with numbers converted by String.valueOf.
        mDefaultPacketExtension = new DefaultExtensionElement("transferVideo","http://jabber.org/protocol/transferMedia");
        mDefaultPacketExtension.setValue("base64",base64);
        mDefaultPacketExtension.setValue("md5",md5Media);
        mDefaultPacketExtension.setValue("size",String.valueOf(fileSize));
        mDefaultPacketExtension.setValue("lenght",String.valueOf(mediaLenght));
        mDefaultPacketExtension.setValue("type",MEDIA_TYPE);
        addExtension(mDefaultPacketExtension);

    }
    @Override
    public String getMediaType() {
        return MEDIA_TYPE;
    }

    @Override
    public View getView(Activity mActivity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader) {

        // This variant builds a read-only row: it binds no task, click or long-click handlers and
        // hides both option buttons, so only display state is set.
        final View view = mActivity.getLayoutInflater().inflate(isOutbound() ? R.layout.message_image_outbound_row :
                R.layout.message_image_incoming_row, parent, false);
        ImageView previewImageView = (ImageView) view.findViewById(R.id.chat_preview);
        TextView messageTime = (TextView) view.findViewById(R.id.message_time);
        LinearLayout captionWrapper = (LinearLayout) view.findViewById(R.id.time_wrapper);
        TextView mediaCaption = (TextView) view.findViewById(R.id.media_caption);
        View mediaMessageWrapper = view.findViewById(R.id.media_message_wrapper);

        ImageView mediaServerImage = (ImageView) view.findViewById(R.id.media_with_server_image);
        ProgressBar genericProgress = (ProgressBar) view.findViewById(R.id.generic_progress);
        CircularSeekBar mCircularProgress = (CircularSeekBar) view.findViewById(R.id.circular_progresss);
        TextView mFileSize = (TextView) view.findViewById(R.id.file_size);

        ImageView typeMediaIcon = (ImageView) view.findViewById(R.id.media_type_icon);
        TextView senderAlias = (TextView) view.findViewById(R.id.chat_message_sender_alias);
        ImageView messageOptionOutside = (ImageView) view.findViewById(R.id.message_options_outside);
        LinearLayout optionsWrapper = (LinearLayout) view.findViewById(R.id.options_wrapper);

        messageOptionOutside.setVisibility(View.GONE);
        optionsWrapper.setVisibility(View.GONE);


        ImageView bombIcon = (ImageView) view.findViewById(R.id.bomb_icon);
        // The bomb icon marks a message with a positive time to live.
        bombIcon.setVisibility(getTTL()>0 ? View.VISIBLE : View.GONE);

        typeMediaIcon.setImageResource(R.drawable.chat_video_icon);

        genericProgress.setVisibility(View.GONE);

        ImageView actionIcon;
        int padding = 0;
        if(isOutbound()) {
            actionIcon = (ImageView) view.findViewById(R.id.message_receipts);
            // Outbound rows show a delivery receipt, passing whether an upload for this message id
            // is still running so a pending upload shows the schedule icon instead of the warning.
            prepareReceipts(mActivity,actionIcon,MediaSenderTask.isMediaExecuting(getId()));
        } else if(getContextJidStr() != null && getInterlocutorJidStr() != null) {
            senderAlias.setVisibility(View.VISIBLE);
            senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
            senderAlias.setTextColor(getInterlocutorColor(mActivity));
        }
        setupDate(mActivity, messageTime);

        // Fills in the square default size when either dimension is unknown, which also persists
        // on the object for later calls.
        if(viewHeight == 0 || viewWidth == 0) {
            prepareViewSize(mActivity);
        }

        {
            // A caption made only of whitespace counts as empty, so no caption and no padding are
            // shown for it.
            if (!StringUtils.isNullOrEmpty(text) && !StringUtils.isNullOrEmpty(text.trim())) {
                mediaCaption.setVisibility(View.VISIBLE);
                mediaCaption.setText(text);
                padding = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_background_padding);
            } else {
                mediaCaption.setVisibility(View.GONE);
            }
        }

        // Padding is applied only when a caption is visible; otherwise it stays at zero.
        mediaMessageWrapper.setPadding(padding,padding,padding,padding);

        // Fixing the preview to viewWidth by viewHeight keeps the row height stable while the
        // image loads.
        previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));

        // The time and caption bar matches the preview width and sits on its bottom edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, previewImageView.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captionWrapper.setLayoutParams(lp);

        // The thumbnail is decoded and blurred once with radius 10, and the unblurred copy is
        // recycled at once; if decoding gives null the cache stays empty and decoding is retried
        // on the next call.
        if(thumbBitmap == null) {
            Bitmap tmpThumbBitmap = ImageManager.Byte2Bitmap(thumb);
            if(tmpThumbBitmap!=null) {
                thumbBitmap = ImageManager.FastBlur(tmpThumbBitmap, 10);
                tmpThumbBitmap.recycle();
            }
        }

        // Messages with a time to live never load the full video frame here, only the blurred
        // thumbnail. Otherwise the request size is the width divided by sizeUnscale and is used
        // for both dimensions.
        if(getMediaUri() != null && getTTL()<=0)  {
            int v = (int)(viewWidth / sizeUnscale);
            imageLoader.DisplayImageForVideo(getMediaUri(), previewImageView, v, v, thumbBitmap);
        } else {
            previewImageView.setImageBitmap(thumbBitmap);
        }

        mFileSize.setText(Utils.parseFileSize(fileSize));

        mediaServerImage.setVisibility(View.GONE);
        mCircularProgress.setVisibility(View.GONE);
        // File size is shown only while mediaServer is 0 and the size is known.
        mFileSize.setVisibility((mediaServer == 0 && fileSize>0)? View.VISIBLE : View.GONE);
        prepareProperties(mActivity,position,view,null);
        return view;
    }

    @Override
    public View getView(ChatActivity chatActivity, int position, View convertView, ViewGroup parent, ImageLoader imageLoader, XMPPManager xmppManager) {

        // Full row with task progress, option menus, countdown and click handling, used by the
        // chat screen.
        final View view = chatActivity.getLayoutInflater().inflate(isOutbound() ? R.layout.message_image_outbound_row :
                R.layout.message_image_incoming_row, parent, false);
        ImageView previewImageView = (ImageView) view.findViewById(R.id.chat_preview);
        TextView messageTime = (TextView) view.findViewById(R.id.message_time);
        LinearLayout captionWrapper = (LinearLayout) view.findViewById(R.id.time_wrapper);
        TextView mediaCaption = (TextView) view.findViewById(R.id.media_caption);
        View mediaMessageWrapper = view.findViewById(R.id.media_message_wrapper);

        ImageView mediaServerImage = (ImageView) view.findViewById(R.id.media_with_server_image);
        ProgressBar genericProgress = (ProgressBar) view.findViewById(R.id.generic_progress);
        CircularSeekBar mCircularProgress = (CircularSeekBar) view.findViewById(R.id.circular_progresss);
        TextView mFileSize = (TextView) view.findViewById(R.id.file_size);

        ImageView typeMediaIcon = (ImageView) view.findViewById(R.id.media_type_icon);
        TextView senderAlias = (TextView) view.findViewById(R.id.chat_message_sender_alias);
        CustomReverseCountChronometer countdownTimer = (CustomReverseCountChronometer)view.findViewById(R.id.countdown_text);
        RelativeLayout countLayout = (RelativeLayout)view.findViewById(R.id.countdown_wrapper);
        ImageView timerImage = (ImageView)view.findViewById(R.id.timer_image);
        ImageView bombIcon = (ImageView) view.findViewById(R.id.bomb_icon);
        ImageView messageOptionInside = (ImageView) view.findViewById(R.id.message_options_inside);
        ImageView messageOptionOutside = (ImageView) view.findViewById(R.id.message_options_outside);

        LinearLayout senderWrapper = (LinearLayout) view.findViewById(R.id.sender_wrapper);
        LinearLayout optionsWrapper = (LinearLayout) view.findViewById(R.id.options_wrapper);



        // With social chat off, every option control is hidden regardless of the branches below.
        if(!ZenteraConfigurationManager.useSocialChat()) {
            optionsWrapper.setVisibility(View.GONE);
            messageOptionInside.setVisibility(View.GONE);
            messageOptionOutside.setVisibility(View.GONE);
        }


        typeMediaIcon.setImageResource(R.drawable.chat_video_icon);

        genericProgress.setVisibility(View.GONE);


        // LightingColorFilter multiplies each colour channel by the first argument's RGB, which is
        // zero, then adds white, so the indeterminate spinner is drawn white; a failure is only
        // logged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                genericProgress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFF));
            } catch (Exception ex) {
                Log.e(TAG, "setColorFilter Exception  " + ex.getLocalizedMessage());
            }
        }


        // Looks up a transfer already running for this row: uploads for outbound messages,
        // downloads for inbound ones; null means none is active.
        WorkerTask task;
        if(isOutbound()) {
            task = MediaSenderTask.getMediaTask(_ID);
        } else {
            task = MediaDownloaderTask.getMediaTask(_ID);
        }

        ImageView actionIcon;
        int padding = 0;
        // Inbound messages in a context chat show the sender alias in its own bar and hide the
        // options bar.
        if(isOutbound()) {
            actionIcon = (ImageView) view.findViewById(R.id.message_receipts);
            prepareReceipts(chatActivity,actionIcon,MediaSenderTask.isMediaExecuting(getId()));
        } else if(getContextJidStr() != null && getInterlocutorJidStr() != null) {
            optionsWrapper.setVisibility(View.GONE);
            senderWrapper.setVisibility(View.VISIBLE);
            senderAlias.setVisibility(View.VISIBLE);
            senderAlias.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
            senderAlias.setTextColor(getInterlocutorColor(chatActivity));
        }
        setupDate(chatActivity, messageTime);

        if(viewHeight == 0 || viewWidth == 0) {
            prepareViewSize(chatActivity);
        }

        {
            // A visible caption also forces the sender bar on and the options bar off, which later
            // decides which options icon prepareProperties receives.
            if (!StringUtils.isNullOrEmpty(text) && !StringUtils.isNullOrEmpty(text.trim())) {
                mediaCaption.setVisibility(View.VISIBLE);
                mediaCaption.setText(text);
                senderWrapper.setVisibility(View.VISIBLE);
                optionsWrapper.setVisibility(View.GONE);

                padding = chatActivity.getResources().getDimensionPixelSize(R.dimen.chat_background_padding);
            } else {
                mediaCaption.setVisibility(View.GONE);
            }

            // Checked again because the caption branch above may have changed optionsWrapper.
            if(!ZenteraConfigurationManager.useSocialChat()) {
                optionsWrapper.setVisibility(View.GONE);
            }
        }

        mediaMessageWrapper.setPadding(padding,padding,padding,padding);

        previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, previewImageView.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captionWrapper.setLayoutParams(lp);

        if(thumbBitmap == null) {
            Bitmap tmpThumbBitmap = ImageManager.Byte2Bitmap(thumb);
            if(tmpThumbBitmap!=null) {
                thumbBitmap = ImageManager.FastBlur(tmpThumbBitmap, 10);
                tmpThumbBitmap.recycle();
            }
        }

        // Unlike the other getView, the loader is asked for the full preview size; timed messages
        // again show only the blurred thumbnail.
        if(getMediaUri() != null && getTTL()<=0)
            imageLoader.DisplayImageForVideo(getMediaUri(), previewImageView, viewWidth, viewHeight, thumbBitmap);
        else
            previewImageView.setImageBitmap(thumbBitmap);


        // The same listener serves the action icon and, in selection mode, the whole row; it
        // receives the progress views so it can update them.
        View.OnClickListener mOnClickListener = new MediaActionClickListener(chatActivity,xmppManager,genericProgress,mediaServerImage,mCircularProgress,mFileSize,position);

        mediaServerImage.setOnClickListener(mOnClickListener);

        mFileSize.setText(Utils.parseFileSize(fileSize));

        // Must run after the thumbnail and size are set, because it overwrites the action icon and
        // the file size visibility.
        prepareForTask(chatActivity,position,task,genericProgress,mediaServerImage,mCircularProgress,mFileSize,mediaMessageWrapper,view, mOnClickListener);

        setCountdownTimer(chatActivity,countLayout,countdownTimer,timerImage,bombIcon);

        // Passes the inside options icon when the options bar is visible, otherwise the outside
        // one.
        prepareProperties(chatActivity,position,view,optionsWrapper.getVisibility()==View.VISIBLE?messageOptionInside:messageOptionOutside);
        return view;
    }

    private void prepareForTask(ChatActivity mChatActivity,int position, WorkerTask task, ProgressBar mProgressBar, ImageView actionIcon,
                                CircularSeekBar mCircularSeekBar, TextView mFileSize, View mediaMessageWrapper,  View convertView, View.OnClickListener mOnClickListener) {
        // With a running task the task owns the progress views, so they are handed over before
        // bindView is called.
        if(task!=null) {
            task.setProgressBar(mProgressBar);
            task.setCircularSeekBar(mCircularSeekBar);

            // Only uploads update the size label, so the task is cast to MediaSenderTask solely
            // for outbound rows.
            if (isOutbound()) {
                ((MediaSenderTask) task).setFileSize(mFileSize);
            }

            // The task decides between an indeterminate spinner and the circular seek bar; exactly
            // one of them is shown.
            if(task.showIndeterminate()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mCircularSeekBar.setVisibility(View.GONE);
                mProgressBar.animate();
            } else {
                mCircularSeekBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }


            // While a transfer runs, the icon offers cancel for uploads and pause for downloads.
            actionIcon.setImageResource(isOutbound() ? R.drawable.ic_clear_white_48dp : R.drawable.ic_pause_white_48dp);
            actionIcon.setVisibility(View.VISIBLE);

            task.bindView();

            mFileSize.setVisibility(fileSize > 0 ? View.VISIBLE : View.GONE);

        } else {

            // Without a task the mediaServer flag is reconciled with the file on disk and each
            // change is saved through the media info record; save errors are ignored and the row
            // still renders.
            boolean hasBeenDownloaded = MediaHasBeenDownloaded(mChatActivity);
            boolean hasBeenDelivered = false;
            if(hasBeenDownloaded) { //if has been sent but the mediaServer has not been setted
                if(mediaServer == 0) {
                    // An inbound file on disk counts as delivered at once; an outbound one only
                    // once isAlmostAcked holds. Example: outbound, file present, mediaServer 0 and
                    // not yet acked leaves the flag at 0, so the upload icon and size stay
                    // visible.
                    hasBeenDelivered = !isOutbound() || isAlmostAcked();
                    if(hasBeenDelivered) {
                        mediaServer = 1;
                        ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
                        try {
                            mChatMessageMediaInfo.saveInDatabase(mChatActivity);
                        } catch (Exception e) {
                        }
                    }
                }
            } else { //if has been sent but the mediaServer has been setted
                // If the file is gone but the flag says it is on the server, the flag is reset to
                // 0 so the download icon appears.
                if(mediaServer == 1) {
                    mediaServer = 0;
                    ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
                    try {
                        mChatMessageMediaInfo.saveInDatabase(mChatActivity);
                    } catch (Exception e) {
                    }
                }
            }

            // Play is offered only with the file on disk, mediaServer set and delivery not failed;
            // a failed delivery shows upload or download again depending on direction.
            if(hasBeenDownloaded) {
                if(mediaServer != 0 && !isDeliveryFailed()) {
                    actionIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                } else {
                    actionIcon.setImageResource(isOutbound() ? R.drawable.ic_file_upload_white_48dp : R.drawable.ic_file_download_white_48dp);
                }
            } else {
                actionIcon.setImageResource(R.drawable.ic_file_download_white_48dp);
            }

            actionIcon.setVisibility(View.VISIBLE);

            mCircularSeekBar.setVisibility(View.GONE);

            // The size label is shown only when the file is not yet on the server and its size is
            // known.
            mFileSize.setVisibility(mediaServer == 0 && fileSize>0 ? View.VISIBLE : View.GONE);

            ChatMessage.CABLongClickListener mCABLongClickListener = new ChatMessage.CABLongClickListener(mChatActivity,mChatActivity.getMessagesBaseAdapter(),position,this);
            // In selection mode a tap anywhere on the row goes to the media action listener;
            // otherwise row taps are cleared and only the action icon reacts.
            if(mChatActivity.getMessagesBaseAdapter().getActionMode() != null) {
                convertView.setOnClickListener(mOnClickListener);
                mediaMessageWrapper.setOnClickListener(mOnClickListener);
            } else {
                mediaMessageWrapper.setOnClickListener(null);
                convertView.setOnClickListener(null);
            }
            // Long press always opens the contextual action bar for this position, in or out of
            // selection mode.
            convertView.setOnLongClickListener(mCABLongClickListener);
            mediaMessageWrapper.setOnLongClickListener(mCABLongClickListener);
        }
    }

    /**
     * Both sides take the same default dimension, so the fallback preview is square.
     */
    private void prepareViewSize(Context context) {
        viewWidth = viewHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_preview_default_width);
    }



    /**
     * Receipt icons are chosen in priority order: read (eye if displayed is allowed, else double
     * tick), received, acked, then a warning when the media is not on the server and no upload
     * runs, else the clock; cancelled or failed messages always show the warning.
     */
    private void prepareReceipts(Context context, ImageView imageView,boolean isSending) {
        if(!isCancelledByUser() && !isDeliveryFailed()) {
            if(isReadedByReceiver()) {
                if(isDisplayedAllowed()) {

                    imageView.setImageResource(R.drawable.ic_visibility_white_48dp);

                } else {
                    imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
                }

            } else if(isReceipied()) {
                imageView.setImageResource(R.drawable.ic_done_all_white_48dp);
            } else if(isAcked()) {

                imageView.setImageResource(R.drawable.ic_done_white_48dp);

            }else if(mediaServer == 0
                    && !isSending) {

                imageView.setImageResource(R.drawable.esclamativo);
                imageView.setColorFilter(context.getResources().getColor(android.R.color.transparent));

            } else {
                imageView.setImageResource(R.drawable.ic_schedule_white_48dp);
            }

        } else {
            imageView.setImageResource(R.drawable.esclamativo);
            imageView.setColorFilter(context.getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public WorkerTask generateTask(Context context, XMPPManager mXMPPManager, LocalNotificator localNotificator, TaskType taskType) {
        WorkerTask task;
        // For uploads and downloads alike, a task already running for this message id is returned
        // instead of starting a second transfer.
        if(taskType.equals(TaskType.UPLOAD)) {
            if(MediaSenderTask.isMediaExecuting(getId())) {
                task = MediaSenderTask.getMediaTask(getId());
            } else {
                // New tasks get null for the trailing arguments, and the views are attached later
                // through prepareForTask.
                task = new VideoSenderTask(context,mXMPPManager,this,localNotificator,null,null,null);
            }
        }
        else {
            if(MediaDownloaderTask.isMediaExecuting(getId())) {
                task = MediaDownloaderTask.getMediaTask(getId());
            } else {
                task = new VideoDownloaderTask(context,mXMPPManager,this,localNotificator,null,null);
            }
        }
        return task;
    }

    @Override
    public View.OnClickListener getActionClickListener(Context context) {
        return new VideoClickListener(context);
    }


    /**
     * Plays the video in VideoPlayingActivity, passing the URI as a string extra and whether
     * sharing is allowed.
     */
    private class VideoClickListener implements View.OnClickListener {
        private Context mContext;
        public VideoClickListener(Context context) {
            this.mContext = context;
        }

        @Override
        public void onClick(View v) {

            Log.d(TAG," onClick ");

            refreshChattables();

            boolean canShare = true;
            Uri uri = getMediaUri();
            // Only inbound messages with a time to live get a temporary copy; outbound and untimed
            // ones play straight from the media URI.
            if(getTTL()>0 && !isOutbound()) {

                // secret videos are played from a temporary copy and cannot be shared
                File tmpFile = createTmpFileForView(mContext, ".mp4");
                // If the temporary copy cannot be made the click is dropped after logging, and no
                // player is started.
                if(tmpFile == null) {
                    Log.e(TAG, "VideoClickListener Error occurred");
                    return;
                } else {
                    uri = Uri.fromFile(tmpFile);
                    canShare = false;
                }
            }

            Log.d(TAG,"Uri play " + uri);
            {
                // The "video-uri" and "can-share" extra names must match what the player activity
                // reads.
                Intent intent = new Intent(mContext, VideoPlayingActivity.class);
                intent.putExtra("video-uri", uri.toString());
                intent.putExtra("can-share", canShare);
                mContext.startActivity(intent);

            }



        }
    }

    /**
     * Returning true marks video playback as blocked during an active call, with the message below
     * shown to the user.
     */
    @Override
    public boolean requiredNoCalls() {
        return true;
    }

    @Override
    public String getMessageForActiveCall(Context context) {
        return context.getString(R.string.cannot_play_video_with_call);
    }

    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_videocam_grey_48dp;
    }

    @Override
    public int getMediaLabelRes() {
        return R.string.video;
    }

    @Override
    public boolean requirePermissions() {
        return true;
    }

    @Override
    public String[] getPermissionsArray() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.USE_SIP,Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE};
    }

    @Override
    public ChatMessage cloneForForwarding(Context context, ZenteraUser interlocutorJid, ContextualizableJid contexJid, boolean canSendDisplayed) {
        long ts = System.currentTimeMillis();
        // The chat domain comes from the context jid when there is one; with a null context jid
        // the interlocutor must be non-null or this throws.
        String s = contexJid != null ? contexJid.getChatDomain() : interlocutorJid.getChatDomain();

        // When displayed receipts are not allowed, the no-displayed flag is ORed into the starting
        // status.
        int status = 7;
        if(!canSendDisplayed) {
            status |= ChatMessageContract.STATUS_NO_DISPLAYED;
        }

        // The copy has uid 0, a null domain and fresh timestamps, and gets a ttl of -1 with no ttl
        // base, so a forwarded video is never timed; file, hash, size, server flag, preview size
        // and thumbnail are reused as they are.
        ChatMessageVideo chatMessageVideo = new ChatMessageVideo(0, null, contexJid, interlocutorJid,
                getText(), ts, ts, status, s, getMd5Media(), getMediaUri(), getFileSize(), mediaServer, viewWidth, viewHeight,
                thumb, getMediaLenght(),getVideoCompressionStart(),getVideoCompressionEnd(),-1L,null);


        return chatMessageVideo;
    }



    @Override
    public Uri getDefaultMediaUri(Context context) {
        // The file name is derived from the hash, so no path can be built without it.
        if(md5Media == null) {
            throw new NullPointerException("md5Media is null");
        }

        // Inbound timed videos go to a separate folder from ordinary ones; in both cases the name
        // is the hash plus ".mp4", so the same video maps to the same file.
        return FileSystemUtils.getMediaFileUri(context,ttl>0 && !isOutbound() ? "ZenteRaVideoSecret" : "ZenteRaVideo",
                md5Media + ".mp4");
    }
}
