/*
 * Represents an audio chat message: it adds the clip length to the shared media fields, renders
 * its row in the chat list, plays the clip and drives its upload, download, persistence and
 * outgoing XMPP extension. getView wires the play icon, seek bar and message bubble to inner
 * listeners, which call startPlaying, stopPlaying, the sender and downloader tasks or XMPPManager.
 * Playback state lives on the message object (player, resume position, seek progress, seek
 * runnable), so a re-rendered row can pick it up again. A static map keyed by message id lets
 * startPlaying stop every other registered player first, and lets canScreenOff ask whether any
 * clip is playing. The seek bar is refreshed by a runnable that reposts itself through a Handler
 * until the player stops.
 */
package zentera.application.chat.messages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.packet.DefaultExtensionElement;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.tasks.AudioDownloaderTask;
import zentera.application.chat.messages.tasks.AudioSenderTask;
import zentera.application.chat.messages.tasks.MediaDownloaderTask;
import zentera.application.chat.messages.tasks.MediaSenderTask;
import zentera.application.chat.messages.tasks.WorkerTask;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.ui.chat.CustomReverseCountChronometer;
import zentera.application.ui.chat.RecordButtonTouchListener;
import zentera.application.ui.gif.GifAnimationDrawable;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class ChatMessageAudio extends ChatMessageMedia {

    private static final String TAG = "ChatMessageAudio";
    /**
     * Used as getMediaType, as the folder argument in getDefaultMediaUri and as the "type" value
     * in the XML extension.
     */
    private static final String MEDIA_TYPE = "audio";
    /**
     * Player for this message only; null when nothing is loaded. It is released and nulled by
     * stopPlaying, by seekUpdation when playback ends, and on any error in startPlaying.
     */
    private MediaPlayer mPlayer;
    /**
     * Shared by all audio messages and keyed by message id. startPlaying registers its player here
     * after clearPlayers has stopped and removed every entry; stopPlaying and deleteFromDatabase
     * remove it again. ConcurrentHashMap allows entries to be removed while its key set is being
     * iterated.
     */
    private static ConcurrentHashMap<Long, MediaPlayer> mediaPlayerMap = new ConcurrentHashMap<Long, MediaPlayer>();
    /**
     * Runs the seek runnable; startPlaying replaces it on each play, and stopPlaying removes all
     * of its pending posts.
     */
    private Handler mSeekHandler;
    /**
     * Created on the first playback and kept afterwards; getView points it at the current row's
     * views so updates follow the row now on screen.
     */
    private UpdateSeekRunnable mSeekRunnable;
    /**
     * Temporary copy played for incoming messages with a TTL, as returned by createTmpFileForView.
     */
    private File plaingTmpFile;

    /**
     * Player position where playback last stopped, in the player's millisecond units. The next
     * play starts from here, and the chronometer shows mediaLenght minus this value. It is set by
     * stopPlaying and the seek bar, and reset to 0 when a clip plays to its end.
     */
    private int lastTime = 0;
    /**
     * Seek bar progress saved together with lastTime, on the 0 to seek_player_max scale, so a
     * re-rendered row shows the paused position.
     */
    private int lastSeekProgress = 0;

    /**
     * Clip length, carried in the parcel, the media info row and the "lenght" attribute. The
     * chronometer counts down from it and subtracts player positions from it, so it is used in the
     * same units as those positions.
     */
    private long mediaLenght;

    /**
     * Takes every shared message and media field for the superclass plus the clip length;
     * cloneForForwarding builds new messages through it.
     */
    public ChatMessageAudio(long uid, String uid_domain, ContextualizableJid contextualizableJid,
                            ZenteraUser interlocutorJid, String text, long creationTimeStamp, long sortingTimestamp,
                            int flags, String userLocation, String mediaKey, Uri mediaUri, long mediaSize,
                            short mediaServer, long mediaLenght, long TTL, Long TTLBaseTs) {
        super(uid, uid_domain, contextualizableJid, interlocutorJid, text, creationTimeStamp, sortingTimestamp,
                flags, userLocation, mediaKey, mediaUri, mediaSize, mediaServer, TTL, TTLBaseTs);

        this.mediaLenght = mediaLenght;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields are written first and mediaLenght last. The Parcel constructor reads
        // them in the same order, so any new field must sit at the same position in both.
        super.writeToParcel(dest, flags);
        dest.writeLong(mediaLenght);
    }

    /**
     * Rebuilds a message written by writeToParcel: super reads its fields, then the trailing long
     * is the clip length.
     */
    public ChatMessageAudio(Parcel source) {
        super(source);
        mediaLenght = source.readLong();
    }

    /**
     * Android uses this creator to unmarshal parcels of this class; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ChatMessageAudio createFromParcel(Parcel source) {
            return new ChatMessageAudio(source);
        }

        public ChatMessageAudio[] newArray(int size) {
            return new ChatMessageAudio[size];
        }
    };

    @Override
    public int getMessageType() {
        return ChatMessageContract.TYPE_AUDIO;
    }

    @Override
    public String getMediaType() {
        return MEDIA_TYPE;
    }

    @Override
    public int getPropertiesDefaultColor(Context ctx) {
        return ctx.getResources().getColor(R.color.toctocapp_secondary_grey);
    }

    /**
     * Renders a read-only row. A fresh view is always inflated (convertView is ignored), the seek
     * bar is disabled and no click or seek listeners are attached, so nothing can be played from
     * it. The bomb icon shows only for a positive TTL. Outbound rows get receipt icons, and
     * incoming ones the sender alias when both JIDs are set.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(Activity ctx, final int position, View convertView, ViewGroup parent, ImageLoader imageLoader) {

        convertView = ctx.getLayoutInflater().inflate(isOutbound() ? R.layout.message_audio_outbound_row : R.layout.message_audio_incoming_row, parent, false);

        SeekBar mSeekBar = (SeekBar) convertView.findViewById(R.id.audio_progress);
        ImageView mPlayIcon = (ImageView) convertView.findViewById(R.id.play_icon);
        CustomReverseCountChronometer chronometer = (CustomReverseCountChronometer) convertView.findViewById(R.id.audio_chronometer);
        ProgressBar updatingProgressBar = (ProgressBar) convertView.findViewById(R.id.audio_progress_bar);
        View nuvoletta = convertView.findViewById(R.id.media_message_wrapper);
        TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
        TextView mSender = (TextView) convertView.findViewById(R.id.chat_message_sender_alias);

        ImageView mPropertyImage = (ImageView) convertView.findViewById(R.id.message_options);
        RelativeLayout mAudioWrapper = (RelativeLayout) convertView.findViewById(R.id.audio_wrapper);
        ImageView mBomb = (ImageView) convertView.findViewById(R.id.bomb_icon);

        mBomb.setVisibility((getTTL() > 0) ? View.VISIBLE : View.GONE);
        mPropertyImage.setVisibility(View.GONE);

        if (isOutbound())
            prepareReceipts(ctx, (ImageView) convertView.findViewById(R.id.message_receipts), MediaSenderTask.isMediaExecuting(getId()));
        else {
            // The alias is shown only when both context and interlocutor JIDs are present;
            // otherwise the audio wrapper gets wrap-content size with zero margins.
            if (getContextJidStr() != null && getInterlocutorJidStr() != null) {
                mSender.setVisibility(View.VISIBLE);
                mSender.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
                mSender.setTextColor(getInterlocutorColor(ctx));
            } else {
                LayoutParams mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mParams.setMargins(0, 0, 0, 0);
                mAudioWrapper.setLayoutParams(mParams);
            }
        }

        setupDate(ctx, messageTime);

        mSeekBar.setEnabled(false);

        mPlayIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);

        prepareProperties(ctx, position, convertView, null);

        return convertView;
    }

    /**
     * Renders the interactive row inside ChatActivity. It first reconciles a player left running
     * by an earlier render with the sensor, activity and recorder state. It then picks the play
     * icon from playback, download and upload state. Finally it attaches play, upload, resend,
     * selection and seek listeners, depending on whether a transfer is running and whether action
     * mode is on.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(ChatActivity ctx, final int position, View convertView, ViewGroup parent, ImageLoader imageLoader, XMPPManager mXMPPManager) {

        long convertId = 0;

        // The tag holds a message id as set further down; its string form is parsed back to a
        // long.
        if (convertView != null && convertView.getTag() != null)
            convertId = Long.valueOf(convertView.getTag().toString());

        // A missing tag, or one for another message, means the recycled view cannot be reused, so
        // a fresh layout is inflated.
        if (convertId != getId()) {
            convertView = ctx.getLayoutInflater().inflate(isOutbound() ? R.layout.message_audio_outbound_row : R.layout.message_audio_incoming_row, parent, false);
        }
        final ActionMode mActionMode = ctx.getMessagesBaseAdapter().getActionMode();

        SeekBar mSeekBar = (SeekBar) convertView.findViewById(R.id.audio_progress);
        ImageView mPlayIcon = (ImageView) convertView.findViewById(R.id.play_icon);
        CustomReverseCountChronometer chronometer = (CustomReverseCountChronometer) convertView.findViewById(R.id.audio_chronometer);
        ProgressBar updatingProgressBar = (ProgressBar) convertView.findViewById(R.id.audio_progress_bar);
        View nuvoletta = convertView.findViewById(R.id.media_message_wrapper);

        TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
        TextView mSender = (TextView) convertView.findViewById(R.id.chat_message_sender_alias);
        CustomReverseCountChronometer mBombCountdown = (CustomReverseCountChronometer) convertView.findViewById(R.id.countdown_text);
        RelativeLayout mCountdownLayout = (RelativeLayout) convertView.findViewById(R.id.countdown_wrapper);
        ImageView mTimerImage = (ImageView) convertView.findViewById(R.id.timer_image);
        ImageView mBomb = (ImageView) convertView.findViewById(R.id.bomb_icon);

        ImageView mPropertyImage = (ImageView) convertView.findViewById(R.id.message_options);
        RelativeLayout mAudioWrapper = (RelativeLayout) convertView.findViewById(R.id.audio_wrapper);

        mPropertyImage.setVisibility(ZenteraConfigurationManager.useSocialChat() ? View.VISIBLE : View.GONE);
        mSeekBar.setEnabled(true);

        if (isOutbound()) {
            //Setup receipts
            prepareReceipts(ctx, (ImageView) convertView.findViewById(R.id.message_receipts), MediaSenderTask.isMediaExecuting(getId()));
        } else {
            if (getContextJidStr() != null && getInterlocutorJidStr() != null) {
                mSender.setVisibility(View.VISIBLE);
                mSender.setText(StringEscapeUtils.unescapeJava(getInterlocutorAlias()));
                mSender.setTextColor(getInterlocutorColor(ctx));
            } else {
                LayoutParams mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mParams.setMargins(0, 0, 0, 0);
                mAudioWrapper.setLayoutParams(mParams);
            }
        }

        setupDate(ctx, messageTime);

        // Points the shared seek runnable at this row's views, so a playback started from an
        // earlier view keeps updating what is on screen now.
        if (mSeekRunnable != null) {
            mSeekRunnable.setSeekBar(mSeekBar);
            mSeekRunnable.setChronometer(chronometer);
            mSeekRunnable.setPlayIcon(mPlayIcon);
        }

        if (mPlayer != null && mPlayer.isPlaying()) {

            // On a sensor change during playback, stopPlaying saves lastTime. When
            // disabledFromSensor is set, playback restarts from that position on the voice call
            // stream; clearEnabledFromSensor is then called.
            if (ctx.disabledFromSensor() || ctx.enabledFromSensor()) {
                stopPlaying(ctx, mPlayIcon, mSeekBar, chronometer);
                if (ctx.disabledFromSensor())
                    startPlaying(ctx, mPlayIcon, mSeekBar, chronometer, ctx.disabledFromSensor() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, lastTime);
                ctx.clearEnabledFromSensor();
            } else if (!ctx.isActive())
                mPlayer.stop();
            else if (RecordButtonTouchListener.isRecording() || RecordButtonTouchListener.isPlaying())
                stopPlaying(ctx, mPlayIcon, mSeekBar, chronometer);

        } else
            mPlayIcon.setImageResource(isOutbound() ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_48dp);

        // Running transfer for this message: the sender task for outbound messages, the downloader
        // task for incoming ones.
        final WorkerTask oldWorkerTask;
        // Unlike oldWorkerTask, isPushing checks both task kinds regardless of direction.
        final boolean isPushing = MediaSenderTask.isMediaExecuting(getId()) || MediaDownloaderTask.isMediaExecuting(getId());
        if (isOutbound()) {
            oldWorkerTask = MediaSenderTask.getMediaTask(getId());
        } else {
            oldWorkerTask = MediaDownloaderTask.getMediaTask(getId());
        }

        // A live task gets this row's progress bar, and the view is tagged with the id so the next
        // render reuses it and the bar stays bound. The icon becomes cancel for uploads and pause
        // for downloads.
        if (oldWorkerTask != null && !oldWorkerTask.hasBeenCancelled()) {
            convertView.setTag(getId());
            oldWorkerTask.setProgressBar(updatingProgressBar);
            mPlayIcon.setImageResource(isOutbound() ? R.drawable.ic_clear_white_48dp : R.drawable.ic_pause_white_48dp);
        }

        // While a transfer runs, the progress bar replaces the seek bar and chronometer. An
        // outbound clip not yet on the media server (mediaServer 0) shows the seek bar but hides
        // the chronometer.
        if (isPushing) {
            mSeekBar.setVisibility(View.INVISIBLE);
            updatingProgressBar.setVisibility(View.VISIBLE);
            updatingProgressBar.animate();
            chronometer.setVisibility(View.INVISIBLE);
        } else {
            if (isOutbound() && mediaServer == 0) {
                mSeekBar.setVisibility(View.VISIBLE);
                updatingProgressBar.setVisibility(View.GONE);
                chronometer.setVisibility(View.INVISIBLE);
            } else {
                mSeekBar.setVisibility(View.VISIBLE);
                updatingProgressBar.setVisibility(View.GONE);
                chronometer.setVisibility(View.VISIBLE);
            }
        }

        // Since && binds tighter than ||, the seek bar is disabled for an incoming clip with
        // mediaServer 0, or for any clip while action mode is on.
        if (!isOutbound() && mediaServer == 0 || ctx.getMessagesBaseAdapter().getActionMode() != null) {
            mSeekBar.setEnabled(false);
        }

        // Restores the paused position. For example, mediaLenght 30000 and lastTime 12000 make the
        // chronometer count down from 18000.
        mSeekBar.setProgress(lastSeekProgress);
        chronometer.setStartCount(mediaLenght - lastTime);

        final boolean hasBeenDownloaded = MediaHasBeenDownloaded(ctx);
        int playerRes;

        // Icon precedence: playing shows pause; a missing local file shows download; an idle local
        // outbound clip that is not on the server, or whose delivery failed, shows upload;
        // otherwise play. A live task overrides all of these just below.
        if (mPlayer != null && mPlayer.isPlaying()) {
            chronometer.setStartCount((mPlayer.getDuration() - mPlayer.getCurrentPosition()));
            chronometer.start();
            playerRes = isOutbound() ? R.drawable.ic_pause_white_48dp : R.drawable.ic_pause_white_48dp;
        } else if (!hasBeenDownloaded)
            playerRes = isOutbound() ? R.drawable.ic_file_download_white_48dp : R.drawable.ic_file_download_white_48dp;
        else if (!isPushing && isOutbound() && (mediaServer == 0 || isDeliveryFailed()))
            playerRes = isOutbound() ? R.drawable.ic_file_upload_white_48dp : R.drawable.ic_file_upload_white_48dp;
        else if (isOutbound() && !hasBeenDownloaded)
            playerRes = isOutbound() ? R.drawable.ic_file_download_white_48dp : R.drawable.ic_file_download_white_48dp;
        else if (hasBeenDownloaded)
            playerRes = isOutbound() ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_48dp;
        else
            playerRes = isOutbound() ? R.drawable.ic_file_download_white_48dp : R.drawable.ic_file_download_white_48dp;

        if (oldWorkerTask != null && !oldWorkerTask.hasBeenCancelled())
            playerRes = isOutbound() ? R.drawable.ic_clear_white_48dp : R.drawable.ic_pause_white_48dp;

        mPlayIcon.setImageResource(playerRes);

        // Long-press selection is attached only when no transfer runs, and it also stops playback.
        if (!isPushing) {
            ChatMessage.CABLongClickListener mCABLongClickListener = new AudioCABLongClickListener(ctx, this, ctx.getMessagesBaseAdapter(), position, mPlayIcon, mSeekBar, chronometer);
            nuvoletta.setOnLongClickListener(mCABLongClickListener);
            convertView.setOnLongClickListener(mCABLongClickListener);
            mSeekBar.setOnLongClickListener(mCABLongClickListener);
        }

        OnClickListener mOnClickListener = null;
        // Playback is allowed only outside action mode. In action mode the icon gets no listener
        // unless one of the upload cases below applies.
        final boolean canPlay = mActionMode == null;

        if (canPlay)
            mOnClickListener = new PlayerClickListener(ctx, mXMPPManager, mPlayIcon, mSeekBar, chronometer);

        // A local outbound clip not yet on the media server gets the upload listener instead of
        // the player. A running transfer always gets it, so a tap cancels the task.
        if (!isPushing) {
            if (isOutbound() && mediaServer == 0 && hasBeenDownloaded) {
                mOnClickListener = new UploaderClickListener(ctx, mXMPPManager, mPlayIcon, updatingProgressBar);
            }
        }

        if (isPushing) {
            mOnClickListener = new UploaderClickListener(ctx, mXMPPManager, mPlayIcon, updatingProgressBar);
        }

        mPlayIcon.setOnClickListener(mOnClickListener);

        // The bubble listener handles selection in action mode and the resend prompt; none is set
        // during a transfer.
        OnClickListener mAudioOnClickListener = null;
        if (!isPushing)
            mAudioOnClickListener = new AudioOnClickListener(ctx, position, mXMPPManager);

        // In action mode the whole row is clickable for selection. Otherwise only the bubble is,
        // and the row listener is cleared because a reused view may still carry one from an
        // earlier render.
        if (ctx.getMessagesBaseAdapter().getActionMode() != null) {
            convertView.setOnClickListener(mAudioOnClickListener);
            nuvoletta.setOnClickListener(mAudioOnClickListener);
        } else {
            nuvoletta.setOnClickListener(mAudioOnClickListener);
            convertView.setOnClickListener(null);
        }

        // Seeking is wired only outside action mode; otherwise any earlier listener is removed.
        mSeekBar.setOnSeekBarChangeListener(canPlay ? new SeekChangeListener(ctx, mPlayIcon, mSeekBar, chronometer) : null);

        setCountdownTimer(ctx, mCountdownLayout, mBombCountdown, mTimerImage, mBomb);

        prepareProperties(ctx, position, convertView, mPropertyImage);

        return convertView;
    }

    /**
     * Shows the countdown for a message about to expire. getRemainingTime is compared against 5 *
     * 1000, and the animation shows only inside that window: for incoming messages, or for
     * outbound ones that were acked, delivered or read. The countdown text always stays hidden,
     * and the bomb icon depends only on a positive TTL.
     */
    @Override
    protected void setCountdownTimer(Context context, View mCountdownLayout, CustomReverseCountChronometer mBombCountdown, ImageView mTimerImage, ImageView mBomb) {

        long mRemainingSecs = getRemainingTime();
        mBombCountdown.setVisibility(View.GONE);
        mBomb.setVisibility((getTTL() > 0) ? View.VISIBLE : View.GONE);

        if (mRemainingSecs > 0 && mRemainingSecs <= 5 * 1000 && (!isOutbound() || isAcked() || isReceipied() || isReadedByReceiver())) {

            mCountdownLayout.setVisibility(View.VISIBLE);
            try {
                // Integer division runs before Math.ceil: for example, 3500 remaining gives
                // 3500/1000 = 3, then 4 is passed to the GIF. Any failure loading the raw resource
                // is swallowed, and the layout stays visible without an animation.
                GifAnimationDrawable gif = new GifAnimationDrawable(context.getResources().openRawResource(R.raw.bomba), (int) Math.ceil(mRemainingSecs / 1000) + 1);
                gif.setOneShot(false);
                mTimerImage.setImageDrawable(gif);
                gif.setVisible(true, false);
                gif.start();
            } catch (Exception ex) { }

        } else
            mCountdownLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the receipt icon in precedence order: read (eye when isDisplayedAllowed, else double
     * tick), delivered (double tick), acked (single tick), on the server or still sending (clock),
     * otherwise an untinted exclamation mark. A cancelled or failed delivery always shows the
     * exclamation mark, whatever the receipts say.
     */
    private void prepareReceipts(Context ctx, ImageView mReceipts, boolean isSending) {
        if (!isCancelledByUser() && !isDeliveryFailed()) {

            if (isReadedByReceiver()) {
                if (isDisplayedAllowed())
                    mReceipts.setImageResource(R.drawable.ic_visibility_white_48dp);
                else
                    mReceipts.setImageResource(R.drawable.ic_done_all_white_48dp);

                mReceipts.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
            } else if (isReceipied()) {
                mReceipts.setImageResource(R.drawable.ic_done_all_white_48dp);
                mReceipts.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
            } else if (isAcked()) {
                mReceipts.setImageResource(R.drawable.ic_done_white_48dp);
                mReceipts.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
            } else if (mediaServer != 0 || isSending) {
                mReceipts.setImageResource(R.drawable.ic_schedule_white_48dp);
                mReceipts.setColorFilter(ctx.getResources().getColor(R.color.chat_outbound_border));
            } else {
                mReceipts.setImageResource(R.drawable.esclamativo);
                mReceipts.setColorFilter(ctx.getResources().getColor(android.R.color.transparent));
            }
        } else {
            mReceipts.setImageResource(R.drawable.esclamativo);
            mReceipts.setColorFilter(ctx.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Returns the running transfer task for this id if one exists, so repeated requests do not
     * start a second transfer. Otherwise it creates an audio sender or downloader and runs it on
     * THREAD_POOL_EXECUTOR so transfers can run in parallel. Any task type other than UPLOAD means
     * download.
     */
    @Override
    public WorkerTask generateTask(Context context, XMPPManager mXMPPManager, LocalNotificator mLocalNotificator, ChatMessage.TaskType taskType) {

        WorkerTask task;

        if (taskType.equals(ChatMessage.TaskType.UPLOAD)) {
            if (MediaSenderTask.isMediaExecuting(getId()))
                task = MediaSenderTask.getMediaTask(getId());
            else {
                task = new AudioSenderTask(context, mXMPPManager, this, mLocalNotificator, null);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        } else {
            if (MediaDownloaderTask.isMediaExecuting(getId()))
                task = MediaDownloaderTask.getMediaTask(getId());
            else {
                task = new AudioDownloaderTask(context, mXMPPManager, this, mLocalNotificator, null);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }
        return task;
    }

    /**
     * Saves the message row through the superclass first, then a media info row that includes the
     * clip length. Exceptions propagate; if the second save fails, the first has already been
     * written.
     */
    @Override
    public ChatMessageAudio saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception {

        super.saveInDatabase(context);

        ChatMessageMediaInfo mChatMessageMediaInfo = createMessageMediaInfo();
        mChatMessageMediaInfo.saveInDatabase(context);

        return this;
    }

    /**
     * Adds mediaLenght to the superclass media info, so the length is persisted with the shared
     * media fields.
     */
    @Override
    public ChatMessageMediaInfo createMessageMediaInfo() {
        ChatMessageMediaInfo mChatMessageMediaInfo = super.createMessageMediaInfo();
        mChatMessageMediaInfo.mediaLenght = mediaLenght;
        return mChatMessageMediaInfo;
    }

    /**
     * Builds the outgoing audio extension. Any extension from an earlier call is removed first, so
     * repeated calls leave exactly one attached.
     */
    @Override
    public void prepareForXML(Context ctx) {
        if (mDefaultPacketExtension != null) {
            removeExtension(mDefaultPacketExtension);
            mDefaultPacketExtension = null;
        }

        // Preconditions: a media uri, a non-zero length and size, and a known MD5. Otherwise it
        // throws before the superclass touches the packet.
        if (mediaUri == null)
            throw new NullPointerException("mediaUri is null");

        if (mediaLenght == 0 || fileSize == 0 || md5Media == null)
            throw new IllegalStateException("Error in audio attributes fileSize " + fileSize + " md5Media " + md5Media + " mediaLenght " + mediaLenght);

        super.prepareForXML(ctx);

        // The attributes carry the MD5, byte size, media type and clip length as strings, with
        // base64 set to 1.
        mDefaultPacketExtension = new DefaultExtensionElement("transferAudio", "http://jabber.org/protocol/transferMedia");
        mDefaultPacketExtension.setValue("base64", "1");
        mDefaultPacketExtension.setValue("md5", md5Media);
        mDefaultPacketExtension.setValue("size", String.valueOf(fileSize));
        mDefaultPacketExtension.setValue("type", MEDIA_TYPE);
        mDefaultPacketExtension.setValue("lenght", String.valueOf(mediaLenght));

        addExtension(mDefaultPacketExtension);
    }

    /**
     * Runs repeatedly through the seek runnable. While playing, it maps the position onto the seek
     * bar scale and reposts the runnable after 1 ms; for example, seek_player_max 100 and position
     * 15000 of 60000 give 25. Once the player stops, it releases it (stopPlaying releases only a
     * playing one), rewinds lastTime and the bar to 0, and resets the chronometer to the full
     * length.
     */
    private void seekUpdation(Context ctx, ImageView mPlayIcon, SeekBar mSeekBar, CustomReverseCountChronometer chronometer, Runnable mRunnable) {
        if (mPlayer.isPlaying()) {
            float perc = (float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration();
            int mVal = (int) (ctx.getResources().getInteger(R.integer.seek_player_max) * perc);
            mSeekBar.setProgress(mVal);
            mSeekHandler.postDelayed(mRunnable, 1);
        } else {
            stopPlaying(ctx, mPlayIcon, mSeekBar, chronometer);
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            lastTime = 0;
            lastSeekProgress = 0;
            mSeekBar.setProgress(lastSeekProgress);
            chronometer.setStartCount(mediaLenght);
        }
    }

    /**
     * Stops this message's registered player if it is playing. Errors here are ignored, so the
     * superclass delete always runs.
     */
    @Override
    public ChatMessage deleteFromDatabase(Context context) {
        try {
            MediaPlayer mPlayer = mediaPlayerMap.remove(getId());
            if (mPlayer != null && mPlayer.isPlaying())
                mPlayer.stop();
        } catch (Exception ex) { }

        return super.deleteFromDatabase(context);
    }

    /**
     * Stops every registered player, including other messages' players, and removes each entry
     * from the map.
     */
    private void clearPlayers() {
        MediaPlayer mPlayer;

        for (Long key : mediaPlayerMap.keySet()) {

            mPlayer = mediaPlayerMap.get(key);

            if (mPlayer.isPlaying())
                mPlayer.stop();

            mediaPlayerMap.remove(key);
        }
    }

    /**
     * Starts playback immediately by passing doPlay true.
     */
    private void startPlaying(ChatActivity ctx, ImageView mPlayIcon, SeekBar mSeekBar, CustomReverseCountChronometer chronometer, int type, final int startPos) {
        startPlaying(ctx, mPlayIcon, mSeekBar, chronometer, type, startPos, true);
    }

    /**
     * Loads the clip into a new player. With doPlay true it also starts the player, the
     * chronometer and the seek loop; with doPlay false it only prepares and positions it, as the
     * seek bar needs. Nothing happens without the permissions, and during a call a dialog is shown
     * instead. Only after every step succeeds is the player registered in the map; any exception
     * releases it and leaves mPlayer null.
     */
    private void startPlaying(ChatActivity ctx, ImageView mPlayIcon, SeekBar mSeekBar, CustomReverseCountChronometer chronometer, int type, final int startPos, boolean doPlay) {

        Log.d(TAG, "startPlaying");

        // Stops every registered player first, so clips started here do not overlap.
        clearPlayers();

        // requirePermissions always returns true in this class, so the outcome rests on
        // checkPermissions.
        if (!requirePermissions() || ctx.checkPermissions(getPermissionsArray())) {

            if (ctx.isCallInProgress()) {

                ctx.showDialog(ctx.getString(R.string.attention), getMessageForActiveCall(ctx), null, ctx.getString(android.R.string.ok));

            } else {

                // Releases any previous player of this message before replacing it.
                if (mPlayer != null)
                    mPlayer.release();
                mPlayer = new MediaPlayer();

                try {
                    mPlayer.reset();

                    //Incoming messages with a TTL are played from a temporary decrypted copy
                    Uri mDecryptedMediaPath = mediaUri;

                    // If the copy cannot be created, playback is abandoned and the fresh player
                    // released.
                    if (getTTL() > 0 && !isOutbound()) {
                        plaingTmpFile = createTmpFileForView(ctx, ".3gp");

                        if (plaingTmpFile != null)
                            mDecryptedMediaPath = Uri.fromFile(plaingTmpFile);
                        else {
                            Log.e(TAG, "startPlaying error in decrypt file");
                            mPlayer.release();
                            mPlayer = null;
                            return;
                        }
                    }

                    Log.d(TAG, "Playing " + mDecryptedMediaPath.getPath());
                    mPlayer.setDataSource(mDecryptedMediaPath.getPath());

                    // MediaPlayer needs the stream type set before prepare. prepare is synchronous
                    // and blocks the calling thread while the file loads.
                    mPlayer.setAudioStreamType(type);
                    mPlayer.prepare();
                    if (doPlay)
                        mPlayer.start();


                    // The seek comes after start, so playback begins at startPos. For example,
                    // duration 60000 and startPos 15000 set the chronometer to 45000.
                    if (startPos > 0)
                        mPlayer.seekTo(startPos);

                    chronometer.setStartCount(mPlayer.getDuration() - startPos);
                    if (doPlay)
                        chronometer.start();

                    // The runnable is reused across plays; getView rebinds its views.
                    if (mSeekRunnable == null)
                        mSeekRunnable = new UpdateSeekRunnable(ctx, mPlayIcon, mSeekBar, chronometer);

                    // A Handler built with no arguments posts to the looper of the thread calling
                    // here.
                    mSeekHandler = new Handler();
                    if (doPlay) {
                        seekUpdation(ctx, mPlayIcon, mSeekBar, chronometer, mSeekRunnable);
                        mPlayIcon.setImageResource(isOutbound() ? R.drawable.ic_pause_white_48dp : R.drawable.ic_pause_white_48dp);
                    }

                    // Registered under _ID, the same key that stopPlaying removes.
                    mediaPlayerMap.put(_ID, mPlayer);
                } catch (Exception e) {
                    Log.e(TAG, "startPlaying Exception " + e.getLocalizedMessage());
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            }
        }
    }

    /**
     * Saves the position and seek progress only if the player is actually playing, then stops and
     * releases it. The chronometer, pending seek posts, icon and map entry are reset in every
     * case, so it can be called whether or not anything plays.
     */
    private void stopPlaying(Context ctx, ImageView mPlayIcon, SeekBar seekBar, Chronometer chronometer) {

        if (mPlayer != null && mPlayer.isPlaying()) {
            lastTime = mPlayer.getCurrentPosition();
            float perc = (float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration();
            lastSeekProgress = (int) (ctx.getResources().getInteger(R.integer.seek_player_max) * perc);

            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        chronometer.stop();

        // removeCallbacksAndMessages(null) drops every pending post, which ends the seek loop.
        if (mSeekHandler != null)
            mSeekHandler.removeCallbacksAndMessages(null);

        mPlayIcon.setImageResource(isOutbound() ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_48dp);
        mediaPlayerMap.remove(_ID);
    }

    @Override
    public OnClickListener getActionClickListener(final Context ctx) {
        return null;
    }

    /**
     * Iterates the shared map and returns true as soon as any registered player is playing. It is
     * static, so callers need no message.
     */
    public static boolean canScreenOff() {

        for (Long key : mediaPlayerMap.keySet())
            if (mediaPlayerMap.get(key).isPlaying())
                return true;

        return false;
    }

    /**
     * startPlaying enforces this itself by checking isCallInProgress and showing
     * getMessageForActiveCall.
     */
    @Override
    public boolean requiredNoCalls() {
        return true;
    }

    @Override
    public String getMessageForActiveCall(Context ctx) {
        return ctx.getString(R.string.cannot_play_audio_with_call);
    }

    @Override
    public int getMediaIconRes() {
        return R.drawable.ic_mic_grey_48dp;
    }

    @Override
    public int getMediaLabelRes() {
        return R.string.audio;
    }

    /**
     * Builds a fresh message for forwarding: id 0 with no id domain, both timestamps set to now,
     * and the target's chat domain (the context JID if given, else the alias) in the location
     * argument. It keeps the same media file, MD5, size, server and length. TTL -1 with no base
     * leaves the clone without a bomb icon, since that needs a positive TTL. STATUS_NO_DISPLAYED
     * is added when displayed is false.
     */
    @Override
    public ChatMessage cloneForForwarding(Context ctx, ZenteraUser aliasToForward, ContextualizableJid contexJid, boolean displayed) {
        long mNowTS = System.currentTimeMillis();
        String mExtesion = (contexJid != null) ? contexJid.getChatDomain() : aliasToForward.getChatDomain();
        int mFlags = 7;

        if (!displayed) mFlags |= ChatMessageContract.STATUS_NO_DISPLAYED;

        return new ChatMessageAudio(0, null, contexJid, aliasToForward, getText(), mNowTS, mNowTS, mFlags, mExtesion, getMd5Media(), getMediaUri(), getFileSize(), mediaServer, mediaLenght, -1, null);
    }

    @Override
    public boolean requirePermissions() {
        return true;
    }

    /**
     * startPlaying checks these through checkPermissions before loading any clip.
     */
    @Override
    public String[] getPermissionsArray() {
        return new String[]{Manifest.permission.USE_SIP, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * The local path is the MD5 plus ".3gp" under the audio media folder. Without an MD5 no path
     * can be formed, so it throws.
     */
    @Override
    public Uri getDefaultMediaUri(Context ctx) {
        if (md5Media != null)
            return FileSystemUtils.getMediaFileUri(ctx, MEDIA_TYPE, md5Media + ".3gp");
        else
            throw new NullPointerException("md5Media is null");
    }

    /**
     * Play icon handler. When the clip is local, it toggles playback, resuming from lastTime on
     * the music stream. Otherwise it asks XMPPManager to download the clip and refreshes the list
     * so the row re-renders with the transfer state.
     */
    private class PlayerClickListener implements OnClickListener {
        private ChatActivity activity;
        private ImageView playButton;
        private SeekBar seekBar;
        private CustomReverseCountChronometer chronometer;
        private XMPPManager mXMPPManager;

        public PlayerClickListener(ChatActivity activity, XMPPManager mXMPPManager, ImageView playButton, SeekBar seekBar, CustomReverseCountChronometer chronometer) {
            this.activity = activity;
            this.playButton = playButton;
            this.seekBar = seekBar;
            this.chronometer = chronometer;
            this.mXMPPManager = mXMPPManager;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "PlayerClickListener onClick");
            if (MediaHasBeenDownloaded(activity)) {
                // Stopping always works, but starting is refused while action mode is on.
                if (mPlayer != null && mPlayer.isPlaying())
                    stopPlaying(activity, playButton, seekBar, chronometer);
                else if (activity.getMessagesBaseAdapter().getActionMode() == null)
                    startPlaying(activity, playButton, seekBar, chronometer, AudioManager.STREAM_MUSIC, lastTime);
            } else {
                BaseAdapter baseAdapter = activity.getMessagesBaseAdapter();
                mXMPPManager.downloadMediaMessage(ChatMessageAudio.this);
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Bubble click handler. In action mode it toggles this message's selection. Otherwise, an
     * outbound message that failed, is sending without an ack, or was cancelled asks for
     * confirmation and resends. Any other click does nothing.
     */
    private class AudioOnClickListener implements OnClickListener {
        private ChatActivity activity;
        private int position;
        private XMPPManager mXMPPManager;

        public AudioOnClickListener(ChatActivity activity, int position, XMPPManager mXMPPManager) {
            this.activity = activity;
            this.position = position;
            this.mXMPPManager = mXMPPManager;
        }

        @Override
        public void onClick(View v) {
            if (activity.getMessagesBaseAdapter().getActionMode() != null) {
                activity.getMessagesBaseAdapter().ActionModeAction(ChatMessageAudio.this);
            } else if (isOutbound() && (isDeliveryFailed() || (isSending() && !isAcked()) || isCancelledByUser())) {

                // Only the positive action resends; a send failure is logged, not shown to the
                // user.
                ZenteRaActivity.DialogCallbackHandler mCallbackHandler = new ZenteRaActivity.DialogCallbackHandler() {
                    @Override
                    public void positiveAction() {
                        try {
                            mXMPPManager.sendMessage(ChatMessageAudio.this);
                        } catch (Exception ex) {
                            Log.e(TAG, "resend Exception " + ex.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void negativeAction() {
                    }
                };

                activity.showDialog(activity.getString(R.string.attention), activity.getString(R.string.try_send_message), mCallbackHandler, activity.getString(android.R.string.ok), true);
            }
        }
    }

    /**
     * Transfer icon handler. It cancels a running task, looking up the sender first and then the
     * downloader. With no task running, it starts a download for incoming messages or a send for
     * outbound ones.
     */
    private class UploaderClickListener implements OnClickListener {
        private ChatActivity activity;
        private XMPPManager mXMPPManager;
        private ProgressBar updatingProgressBar;
        private ImageView mediaServerIconView;

        public UploaderClickListener(ChatActivity activity, XMPPManager mXMPPManager, ImageView mediaServerIconView, ProgressBar updatingProgressBar) {
            this.activity = activity;
            this.mXMPPManager = mXMPPManager;
            this.updatingProgressBar = updatingProgressBar;
            this.mediaServerIconView = mediaServerIconView;
        }

        @Override
        public void onClick(View v) {
            final WorkerTask workerTask;

            if (MediaSenderTask.isMediaExecuting(_ID))
                workerTask = MediaSenderTask.getMediaTask(_ID);
            else
                workerTask = MediaDownloaderTask.getMediaTask(_ID);

            Log.d(TAG, "UploaderClickListener found task " + workerTask);

            if (workerTask != null) {
                // cancel(true) allows the task's thread to be interrupted. The icon changes to
                // what a new tap would start: upload when the file is local, download otherwise.
                // The task is then rebound to this row's progress bar.
                workerTask.cancel(true);
                mediaServerIconView.setImageResource(MediaHasBeenDownloaded(activity) ? R.drawable.ic_file_upload_white_48dp : R.drawable.ic_file_download_white_48dp);

                workerTask.setProgressBar(updatingProgressBar);
                workerTask.bindView();
            } else if (!isOutbound()) {
                mXMPPManager.downloadMediaMessage(ChatMessageAudio.this);
            } else
                mXMPPManager.sendMessage(ChatMessageAudio.this);

            // Refreshes every row so icons and bars reflect the new task state.
            BaseAdapter baseAdapter = activity.getMessagesBaseAdapter();
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it keeps its own reference to the message to reach its private stopPlaying. The
     * base listener handles selection, then playback stops. Returning true consumes the long
     * press, so no click follows it.
     */
    private static class AudioCABLongClickListener extends CABLongClickListener {

        private ImageView mPlayIcon;
        private SeekBar seekBar;
        private CustomReverseCountChronometer chronometer;
        private ChatMessageAudio mChatMessageAudio;

        public AudioCABLongClickListener(ChatActivity mChatActivity, ChatMessageAudio mChatMessage, ChatActivity.MessagesAdapter mMessagesListAdapter, int mPosition, ImageView mPlayIcon, SeekBar seekBar, CustomReverseCountChronometer chronometer) {
            super(mChatActivity, mMessagesListAdapter, mPosition, mChatMessage);

            this.mPlayIcon = mPlayIcon;
            this.seekBar = seekBar;
            this.chronometer = chronometer;
            this.mChatMessageAudio = mChatMessage;
        }

        @Override
        public boolean onLongClick(View v) {
            super.onLongClick(v);

            mChatMessageAudio.stopPlaying(mChatActivity, mPlayIcon, seekBar, chronometer);

            return true;
        }
    }

    /**
     * Seeks only on user drags; the seek loop's own setProgress calls arrive with fromUser false
     * and are ignored.
     */
    private class SeekChangeListener implements OnSeekBarChangeListener {

        ChatActivity ativity;
        ImageView mPlayIcon;
        SeekBar mSeekBar;
        CustomReverseCountChronometer chronometer;

        public SeekChangeListener(ChatActivity ctx, ImageView mPlayIcon, SeekBar seekBar, CustomReverseCountChronometer chronometer) {
            ativity = ctx;
            this.mPlayIcon = mPlayIcon;
            mSeekBar = seekBar;
            this.chronometer = chronometer;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                try {
                    // With no playing player, a paused one is prepared from position 0 so the drag
                    // has something to seek.
                    if (mPlayer == null || !mPlayer.isPlaying()) {
                        //Start paused
                        startPlaying(ativity, mPlayIcon, mSeekBar, chronometer, AudioManager.STREAM_MUSIC, 0, false);
                    }
                    // Maps progress back to a position: for example, duration 60000, progress 25
                    // and seek_player_max 100 give 15000. It is stored in lastTime so the next
                    // play resumes there, and the chronometer restarts only if audio is playing.
                    int seekTime = (mPlayer.getDuration() * progress) / ativity.getResources().getInteger(R.integer.seek_player_max);
                    lastTime = seekTime;
                    chronometer.stop();
                    chronometer.setStartCount(mPlayer.getDuration() - seekTime);
                    if (mPlayer != null && mPlayer.isPlaying())
                        chronometer.start();
                    mPlayer.seekTo(seekTime);
                } catch (Exception ex) {
                }
            }
        }
    }


    /**
     * One step of the seek loop. It holds the views to update and passes itself to seekUpdation so
     * it can be reposted; the setters let getView move it to a recycled row.
     */
    private class UpdateSeekRunnable implements Runnable {

        ChatActivity chatActivity;
        ImageView mPlayIcon;
        SeekBar seekBar;
        CustomReverseCountChronometer chronometer;

        public void setSeekBar(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        public void setChronometer(CustomReverseCountChronometer chronometer) {
            this.chronometer = chronometer;
        }

        public void setPlayIcon(ImageView mPlayIcon) {
            this.mPlayIcon = mPlayIcon;
        }

        public UpdateSeekRunnable(ChatActivity chatActivity, ImageView mPlayIcon, SeekBar seekBar, CustomReverseCountChronometer chronometer) {
            this.chatActivity = chatActivity;
            this.mPlayIcon = mPlayIcon;
            this.seekBar = seekBar;
            this.chronometer = chronometer;
        }

        @Override
        public void run() {
            seekUpdation(chatActivity, mPlayIcon, seekBar, chronometer, this);
        }
    }

}
