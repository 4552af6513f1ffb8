/*
 * Lets the user trim a video to a range and add a caption, then returns the result to the caller.
 * onCreate reads a VideoEditInfo from the launching intent, binds the views and wires the
 * timeline, seek bar and video view together. The timeline's left and right handles are fractions
 * of the video length, and they bound both the seek bar and playback. Tapping the preview works
 * only after the video is prepared; it toggles playback, and a Handler polls the position every 50
 * ms to move the seek bar and stop near the right handle. Confirming checks the selected length
 * and sends start, end and caption back.
 */
package zentera.application.gallery;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import zentera.application.EmojiActivity;
import zentera.application.R;
import zentera.application.gallery.video.VideoEditInfo;
import zentera.application.ui.video.VideoSeekBarView;
import zentera.application.ui.video.VideoTimelineView;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class VideoEditorActivity extends EmojiActivity {
    private static final String TAG = "VideoEditorActivity";

    private boolean showDialogForError = true;
    /**
     * Set by the observer when playback stopped with the seek bar at 0.95 or beyond; the next tap
     * in performVideoViewClick reads it to choose the start point.
     */
    private boolean restart = false;
    /**
     * Captured in onPrepared and null until then, so performVideoViewClick skips volume adjustment
     * before the video is prepared.
     */
    private MediaPlayer mMediaPlayer;
    private TextView mPointerLeft;
    private TextView mPointerRight ;
    private TextView mDurationPointer;
    private VideoSeekBarView mVideoSeekBarView;
    private VideoTimelineView mVideoTimelineView;
    private VideoView mVideoView;
    private ImageView playIcon;
    private TextView mVideoProgress;
    private RelativeLayout mVideoPreviewContainer;
    private EditText captionEditText;
    private VideoEditInfo mVideoEditInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.video_edit_layout, false);
        // The same extra key carries the edited info back in confirmAction.
        mVideoEditInfo = getIntent().getParcelableExtra("video-edit-info");
        mActionBar.setDisplayHomeAsUpEnabled(true);
        Drawable background = new ColorDrawable(getResources().getColor(R.color.toctocapp_black));
        // Alpha 128 of 255 leaves the black action bar about half transparent over the video.
        background.setAlpha(128);
        mActionBar.setBackgroundDrawable(background);
        mPointerLeft = (TextView) findViewById(R.id.left_pointer);
        mPointerRight = (TextView) findViewById(R.id.right_pointer);
        mDurationPointer = (TextView) findViewById(R.id.duration);
        mVideoSeekBarView = (VideoSeekBarView) findViewById(R.id.video_seekbar);
        mVideoTimelineView = (VideoTimelineView) findViewById(R.id.video_timeline_view);
        mVideoView = (VideoView) findViewById(R.id.video);
        playIcon = (ImageView) findViewById(R.id.play_video);
        mVideoProgress = (TextView) findViewById(R.id.video_progress_time);
        mVideoPreviewContainer = (RelativeLayout) findViewById(R.id.video_preview_container);
        captionEditText = (EditText) findViewById(R.id.emoji_result_view);
        // Must run after every findViewById above, because the delegates and listeners it installs
        // use these fields.
        initVideoView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else if(item.getItemId() == R.id.menu_confirm){
            confirmAction();
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmAction(){
        // Selected length in milliseconds; for example, handles at 0.2 and 0.5 on a 20,000 ms
        // video give 6,000.
        float duration = getDuration();
            Log.d(TAG, "confirmAction " + Math.round(duration));
            String title = getString(R.string.attention);
            String message;
            if(duration > VideoEditInfo.MAX_DURATION){
                message = getString(R.string.max_video_duration_allowed_min);
                showDialog(title, message, null, getString(android.R.string.ok));
            }else if(Math.round(duration/1000) < 2){
                message = getString(R.string.min_video_duration_allowed_mins, String.valueOf(2));
                showDialog(title, message, null, getString(android.R.string.ok));
            }else{
                // Handle fractions become millisecond offsets; 0.2 and 0.5 of 20,000 ms store
                // start 4,000 and end 10,000.
                mVideoEditInfo.start = (long) (mVideoTimelineView.getLeftProgress() * mVideoView.getDuration());
                mVideoEditInfo.end = (long) (mVideoTimelineView.getRightProgress() * mVideoView.getDuration());
                mVideoEditInfo.caption = captionEditText.getText().toString();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("video-edit-info", mVideoEditInfo);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
    }

    private void initVideoView() {
        // The timeline gets a filesystem path when the URI resolves to one, or else the URI text;
        // if both are null the timeline gets no path, and playback below uses the URI itself.
        String path = Utils.getRealPathFromURI(this, mVideoEditInfo.path);
        if (path == null && mVideoEditInfo.path != null) {
            path = mVideoEditInfo.path.toString();
        }
        if (path != null) {
            mVideoTimelineView.setVideoPath(path);
        }
        mVideoTimelineView.setDelegate(new VideoTimelineView.VideoTimelineViewDelegate() {
            @Override
            public void onLeftProgressChanged(float progress) {
                mVideoSeekBarView.setProgress(mVideoTimelineView.getLeftProgress());
                mVideoView.seekTo((int) (mVideoTimelineView.getLeftProgress() * mVideoView.getDuration()));
                mPointerLeft.setText(getTimeForTrackFormat((int) (mVideoTimelineView.getLeftProgress() * mVideoView.getDuration()), true));
                mDurationPointer.setText(getTimeForTrackFormat((int) getDuration(), true));
            }

            // Moving the right handle puts the seek bar back at the left handle but does not seek
            // the video, so the shown frame stays where it was.
            @Override
            public void onRifhtProgressChanged(float progress) {
                mVideoSeekBarView.setProgress(mVideoTimelineView.getLeftProgress());
                mPointerRight.setText(getTimeForTrackFormat((int) (mVideoTimelineView.getRightProgress() * mVideoView.getDuration()), true));
                mDurationPointer.setText(getTimeForTrackFormat((int) ((mVideoTimelineView.getRightProgress() - mVideoTimelineView.getLeftProgress()) * mVideoView.getDuration()), true));
            }
        });
        mVideoSeekBarView.delegate = new VideoSeekBarView.SeekBarDelegate(){
            @Override
            public void onSeekBarDrag(float progress) {
                // keep the playback position inside the selected range
                if (progress < mVideoTimelineView.getLeftProgress()) {
                    progress = mVideoTimelineView.getLeftProgress();
                    // Writing the clamped value back keeps the thumb from resting outside the
                    // handles; the video then seeks to that clamped point.
                    mVideoSeekBarView.setProgress(progress);
                } else if (progress > mVideoTimelineView.getRightProgress()) {
                    progress = mVideoTimelineView.getRightProgress();
                    mVideoSeekBarView.setProgress(progress);
                }
                int seekTo = (int) (mVideoView.getDuration() * progress);
                mVideoView.seekTo(seekTo);
                Log.d(TAG, "onSeekBarDrag seekTo "+seekTo + " duration "+mVideoView.getDuration());
            }
        };
        // getDuration() on the VideoView gives the real length only once prepared, so the labels
        // are filled here; the tap listener is attached here too, so playback cannot be toggled
        // earlier.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                mPointerLeft.setText(getTimeForTrackFormat((int) (mVideoTimelineView.getLeftProgress() * mVideoView.getDuration()), true));
                mPointerRight.setText(getTimeForTrackFormat((int) (mVideoTimelineView.getRightProgress() * mVideoView.getDuration()), true));
                mDurationPointer.setText(getTimeForTrackFormat((int) ((mVideoTimelineView.getRightProgress() - mVideoTimelineView.getLeftProgress()) * mVideoView.getDuration()), true));
                mVideoProgress.setText(getTimeForTrackFormat(0, true));
                mVideoView.seekTo((int) (mVideoTimelineView.getLeftProgress() * mVideoView.getDuration()));

                mVideoPreviewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performVideoViewClick();
                    }
                });
                mVideoProgress.setText(getTimeForTrackFormat(0, true));
            }
        });
        // Called after the prepared listener is registered, so loading finishes in onPrepared
        // above.
        mVideoView.setVideoURI(mVideoEditInfo.path);
    }

    private String getTimeForTrackFormat(int timeInMillsOriginal, boolean display2DigitsInMinsSection) {
        // Rounds up to whole seconds before splitting: 61,200 ms becomes 62,000, so mills first
        // holds 62 seconds, mins is 1, and mills drops to 2, giving "01:02"; 0 gives "00:00".
        int timeInMills = (int) (Math.ceil(timeInMillsOriginal / 1000.0) * 1000);
        int mills = timeInMills / 1000;
        int mins = timeInMills / 60000;
        mills -= (mins * 60);
        String minsString;
        String millsString;
        // With the flag set, minutes below 10 get a leading zero; seconds below 10 always get one.
        if (display2DigitsInMinsSection && mins < 10) {
            minsString = "0";
        } else {
            minsString = "";
        }
        minsString += mins + ":";

        if (mills < 10) {
            millsString = "0" + mills;
        } else {
            millsString = "" + mills;
        }
        return minsString + millsString;
    }

    private float getDuration(){
        return (mVideoTimelineView.getRightProgress() - mVideoTimelineView.getLeftProgress()) * mVideoView.getDuration();
    }

    /**
     * Created with the activity on the main thread and bound to its Looper, so handleMessage can
     * update views directly.
     */
    private class StateObserver extends Handler {
        private boolean alreadyStarted = false;
        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            // While message 0 is queued and not yet handled, further calls do nothing;
            // handleMessage clears the flag so the next poll can be queued.
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;
            mVideoProgress.setText(getTimeForTrackFormat(mVideoView.getCurrentPosition(), true));
            // Position as a fraction of the full video, on the same scale as the handles; 7,500 of
            // 20,000 ms gives 0.375.
            float progress = (float) mVideoView.getCurrentPosition() / mVideoView.getDuration();
            mVideoSeekBarView.setProgress(progress);
            // 1000 / getDuration() is integer division, so for any video longer than 1,000 ms it
            // adds 0 and polling stops once progress reaches the right handle; otherwise it
            // re-arms after 50 ms.
            if (mVideoView.isPlaying() && progress < mVideoTimelineView.getRightProgress() + 1000 / mVideoView.getDuration()) {
                postDelayed(observerWork, 50);
            } else {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                playIcon.setVisibility(View.VISIBLE);
                mVideoProgress.setVisibility(View.GONE);
                // playback reached the end, next play starts from the left handle
                restart = mVideoSeekBarView.getProgress() >= 0.95;
            }
        }
    }

    private StateObserver videoStateObserver = new StateObserver();

    private void performVideoViewClick() {
        // Playback and volume changes happen only when checkPermissions approves USE_SIP;
        // otherwise the tap has no effect here.
        if (checkPermissions(new String[]{Manifest.permission.USE_SIP})) {
            if (mMediaPlayer != null) {
                try {
                    if (isCallInProgress()) {
                        // Muted while a call is in progress.
                        mMediaPlayer.setVolume(0, 0);
                    } else {
                        AudioManager myAudioManager = (AudioManager)VideoEditorActivity.this.getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) myAudioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) myAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
                        // Follows the music stream's level as a 0..1 fraction; 6 of 15 sets 0.4 on
                        // both channels.
                        float volume = actualVolume / maxVolume;
                        mMediaPlayer.setVolume(volume, volume);
                    }
                } catch (Exception ex) {
                    // A volume failure is only logged, and the play or pause toggle below still
                    // runs.
                    Log.e(TAG, "mMediaPlayer Exception " + ex.getLocalizedMessage());
                }
            }
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                playIcon.setVisibility(View.VISIBLE);
                mVideoProgress.setVisibility(View.GONE);
            } else {
                // Resumes from the seek bar position unless the last run ended near the end or at
                // the right handle; it then starts at the left handle, and the flag is cleared.
                float startProgress = mVideoSeekBarView.getProgress();
                if (restart || startProgress >= mVideoTimelineView.getRightProgress()) {
                    startProgress = mVideoTimelineView.getLeftProgress();
                }
                int seek = (int) (startProgress * mVideoView.getDuration());
                restart = false;
                mVideoView.seekTo(seek);
                mVideoView.start();
                playIcon.setVisibility(View.GONE);
                // Starts the polling loop that moves the seek bar and pauses playback near the
                // right handle.
                videoStateObserver.startVideoProgressObserving();
                mVideoProgress.setVisibility(View.VISIBLE);
            }
        }
    }
}
