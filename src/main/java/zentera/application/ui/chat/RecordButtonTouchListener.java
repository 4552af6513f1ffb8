/*
 * Drives hold-to-record voice messages for a chat screen. A touch down starts a MediaRecorder that
 * writes 3GP/AMR audio to a new file and restyles the input area. A touch up, or an auto-stop
 * timer, ends the recording, and the rounded length decides whether the clip is kept with play and
 * send controls or discarded. Playback uses a MediaPlayer, with a Timer feeding progress to the
 * seek bar and a chronometer showing position. The recording and playing flags are static, so all
 * instances share them, and one Timer field holds either the auto-stop task or the playback
 * poller.
 */
package zentera.application.ui.chat;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.Chattable;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;

public class RecordButtonTouchListener implements View.OnTouchListener, SensorEventListener {
	private static final String TAG = "RecordButtonTouchListener";
	private ChatActivity mChatActivity;
	long startRegistrationTime = 0;
	private Uri fileUri;
	/**
	 * Static, so every instance reads and writes the same two flags; PressedRunnable keeps
	 * blinking only while isReconding is true.
	 */
	private static boolean isReconding = false, isPlaying = false;
	/**
	 * Whole-second length in ms of the accepted clip, or -1 once a clip shorter than MIN_DURATION
	 * has been discarded.
	 */
	private long mAudioDuration;
	private Chronometer mChronometer;
	private LinearLayout mComposingWidgetContainer;
	private RelativeLayout mRecordingWidgetContainer;
	private View mMediaContainer;
	private SeekBar mSeekBar;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	/**
	 * Shared by setStoppingTask and setupPlayingTimer; creating one replaces the reference to the
	 * other, so each cancel call stops whichever timer was made last.
	 */
	private Timer operationsTimer;
	/**
	 * Playback position in ms kept between pause and resume; it returns to 0 when playback is
	 * consumed or the clip is closed.
	 */
	private int lastPlayedSeek = 0;

	private BaseAdapter mMessageAdapter;
	private ImageView mSendButton;
	private View[] notVisualizzableInRecording, visualizzableForPlayIcons;
	/**
	 * MIN_DURATION is 1000 ms; MAX_DURATION_DEFAULT is 1000 * 60 * 3 = 180000 ms, three minutes.
	 */
	private static final int MIN_DURATION = 1000, MAX_DURATION_DEFAULT = 1000 * 60 * 3;
	private RelativeLayout mInputMessageWrapper, recordingLayoutForRipple;
	private TextView recordingLabel;
	private LinearLayout mAudioConfirmationWrapper;
	private TextView playIcon, deleteIcon;
	private Runnable pressedRunnable, unpressedRunnable;
	private Chattable chattable;

	public RecordButtonTouchListener(ChatActivity activity, Chronometer chronometer,
									 LinearLayout composingWidgetContainer, RelativeLayout recordingWidgetContainer, SeekBar seekBar,
									 ImageView sendButton, View mediaContainer, View[] notVisualizzableInRecording,
									 View[] visualizzableForPlayIcons, RelativeLayout inputMessageWrapper,
									 TextView recordingLabel, RelativeLayout recordingLayoutForRipple, TextView playIcon, TextView deleteIcon, LinearLayout audioConfirmationWrapper) {
		mChatActivity = activity;
		mChronometer = chronometer;
		mComposingWidgetContainer = composingWidgetContainer;
		mRecordingWidgetContainer = recordingWidgetContainer;
		mSeekBar = seekBar;
		mSendButton = sendButton;
		mMediaContainer = mediaContainer;
		mMessageAdapter = mChatActivity.getMessagesBaseAdapter();
		this.notVisualizzableInRecording = notVisualizzableInRecording;
		this.visualizzableForPlayIcons = visualizzableForPlayIcons;
		mInputMessageWrapper = inputMessageWrapper;
		this.recordingLabel = recordingLabel;
		this.recordingLayoutForRipple = recordingLayoutForRipple;
		this.playIcon = playIcon;
		this.deleteIcon = deleteIcon;
		mAudioConfirmationWrapper = audioConfirmationWrapper;
		mSeekBar.setOnSeekBarChangeListener(new SeekChangeListener(activity));
		// The two runnables name each other through the fields, so once started they hand off to
		// one another.
		pressedRunnable = new PressedRunnable(recordingLayoutForRipple, true);
		unpressedRunnable = new PressedRunnable(recordingLayoutForRipple, false);
	}

	public void setChattable(Chattable chattable) {
		this.chattable = chattable;
	}

	/**
	 * Caps recording at the chat's TTL when it is positive: a TTL of 60000 gives 60000, 600000
	 * gives 180000, and 0 or less gives 180000. The same value bounds the recorder and the stop
	 * timer.
	 */
	private int getMaxDuration() {
		long timeToLive = chattable.getTTL(mChatActivity);
		if(timeToLive > 0) {
			return (int) Math.min(MAX_DURATION_DEFAULT, timeToLive);
		}
		return MAX_DURATION_DEFAULT;
	}

	private void startRecording() {
		// The file name is the current epoch millis plus ".3gp", so each recording gets a new
		// file.
		fileUri = FileSystemUtils.getMediaFileUri(mChatActivity, "audio", System.currentTimeMillis() + ".3gp");

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(fileUri.getPath());
		mRecorder.setMaxDuration(getMaxDuration());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
			// The UI switches and the chronometer base is set only after prepare() succeeds. A
			// failure is logged, the stop timer cancelled and the recorder released.
			prepareForRecording();
			startRegistrationTime = System.currentTimeMillis();
			mRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "prepare() failed " + e.getLocalizedMessage());
			e.printStackTrace();
			// onTouch scheduled the stop timer before calling here, so a failed start must cancel
			// it.
			clearStoppingTask();
			mRecorder.release();
			mRecorder = null;
		}
	}

	// Implement the OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on ACTION_DOWN claims the gesture so the matching ACTION_UP reaches this
		// listener. Without the permissions the method falls through and returns false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mChatActivity.checkPermissions(
					new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO})) {
				if (mChatActivity.isCallInProgress()) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mChatActivity.showDialog(mChatActivity.getString(R.string.attention),
								mChatActivity.getString(R.string.cannot_record_audio_with_call),
								null, mChatActivity.getString(android.R.string.ok));
					}
					return true;
				}
				// Scheduled before the recording starts, so a held press is stopped after
				// getMaxDuration ms.
				setStoppingTask();
				startRecording();
				return true;
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The auto-stop task may already have stopped the recording, so stopRecording runs
			// only if the flag is still set.
			clearStoppingTask();
			if (isRecording())
				stopRecording();
			return true;
		}
		return false;
	}

	/**
	 * Must run before MediaRecorder.start because it sets the chronometer base that stopRecording
	 * later uses to measure the clip.
	 */
	private void prepareForRecording() {
		if (mRecordingWidgetContainer != null) {
			mRecordingWidgetContainer.setVisibility(View.VISIBLE);
			for (View v : notVisualizzableInRecording)
				v.setVisibility(View.GONE);
			for (View v : visualizzableForPlayIcons)
				v.setVisibility(View.GONE);
		}

		if (recordingLabel != null)
			recordingLabel.setVisibility(View.VISIBLE);

		if (mInputMessageWrapper != null) {
			// Red marks a chat with a positive TTL; otherwise orange.
			mInputMessageWrapper.setBackgroundColor(mChatActivity.getResources().getColor(chattable.getTTL(mChatActivity) > 0 ?
					R.color.toctocapp_red_secret_chat : R.color.toctocapp_orange));
		}
		if (recordingLayoutForRipple != null) {
			recordingLayoutForRipple.setBackgroundResource(R.drawable.chat_recording_background);
			// Starts the blinking chain 250 ms after recording begins.
			recordingLayoutForRipple.postDelayed(pressedRunnable, 250);
		}

		if (mChronometer != null) {
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
		}
		if (mSeekBar != null)
			mSeekBar.setVisibility(View.GONE);
		if (mSendButton != null) {
			mSendButton.setColorFilter(mChatActivity.getResources().getColor(R.color.toctocapp_white));
		}

		if (mMediaContainer != null)
			mMediaContainer.setVisibility(View.GONE);
		isReconding = true;
		if (mMessageAdapter != null)
			mMessageAdapter.notifyDataSetChanged();
	}

	/**
	 * May be called on the Timer thread from the auto-stop task, so view changes are posted to the
	 * UI thread. isReconding is cleared at once on the calling thread, before the posted block
	 * runs.
	 */
	private void prepareForStopRecording(long duration) {
		// A 1000 ms clip is valid and shows play and confirm controls; a 0 ms clip hides them,
		// restores the composing views and deletes the file.
		final boolean isValid = duration >= MIN_DURATION;
		Log.d(TAG, "prepareForStopRecording isValid " + isValid);
		mChatActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mRecordingWidgetContainer != null && !isValid)
					mRecordingWidgetContainer.setVisibility(View.GONE);
				for (View v : visualizzableForPlayIcons)
					v.setVisibility(isValid ? View.VISIBLE : View.GONE);
				for (View v : notVisualizzableInRecording)
					v.setVisibility(isValid ? View.GONE : View.VISIBLE);
				if (recordingLayoutForRipple != null) {
				}

				if (mInputMessageWrapper != null && !isValid)
					mInputMessageWrapper.setBackgroundColor(mChatActivity.getResources().getColor(R.color.toctocapp_white));
				if (mAudioConfirmationWrapper != null)
					mAudioConfirmationWrapper.setVisibility(isValid ? View.VISIBLE : View.GONE);
				if (mSeekBar != null && isValid) {
					mSeekBar.setVisibility(View.VISIBLE);
					mSeekBar.setProgress(0);
				}
				if (recordingLabel != null)
					recordingLabel.setVisibility(View.GONE);
				if (mMediaContainer != null)
					mMediaContainer.setVisibility(!isValid ? View.VISIBLE : View.GONE);
				if (mChronometer != null)
					mChronometer.stop();
				if (isValid)
					mAudioDuration = duration;
				else
					mAudioDuration = -1;
				if (mSendButton != null) {
					mSendButton.setImageResource(isValid ? R.drawable.ic_send_white_24dp : R.drawable.ic_mic_white_24dp);
					mSendButton.setColorFilter(mChatActivity.getResources().getColor(isValid ? R.color.toctocapp_white : R.color.toctocapp_secondary_grey));
				}
				if (mMessageAdapter != null)
					mMessageAdapter.notifyDataSetChanged();
				if (!isValid) {
					File file = new File(fileUri.getPath());
					if (file.exists())
						file.delete();
				}
				// Runs for both outcomes, so the send button's action follows the new state.
				mChatActivity.changeSendButtonListener();
			}
		});
		isReconding = false;
	}

	/**
	 * Errors from stop() are swallowed and the recorder is released either way, so the UI still
	 * resets.
	 */
	public void stopRecording() {
		try {
			mRecorder.stop();
		} catch (Exception e) {
		} finally {
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
		}
		// The length comes from the chronometer base. Integer division truncates to whole seconds:
		// 2730 ms gives 2, then 2000. So 999 ms becomes 0 and fails MIN_DURATION.
		long duration = (SystemClock.elapsedRealtime() - mChronometer.getBase());
		Double seconds = Math.floor(duration / 1000);
		duration = seconds.longValue();
		duration *= 1000;
		Log.d(TAG, "stopRecording duration " + duration);
		prepareForStopRecording(duration);
	}

	/**
	 * The task runs on the Timer's own thread after getMaxDuration ms.
	 */
	private void setStoppingTask() {
		operationsTimer = new Timer();
		operationsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isRecording())
					stopRecording();
			}
		}, getMaxDuration());
	}

	private void clearStoppingTask() {
		if (operationsTimer != null)
			operationsTimer.cancel();
	}

	/**
	 * True only while a player exists and is actively playing.
	 */
	public boolean canScreenOff() {
		return mPlayer != null && mPlayer.isPlaying();
	}


	public static boolean isRecording() {
		return isReconding;
	}

	/**
	 * mode is the audio stream type: STREAM_MUSIC when started from the seek bar,
	 * STREAM_VOICE_CALL from the sensor path.
	 */
	public void startPlaying(final int mode) {
		mPlayer = new MediaPlayer();
		try {
			Log.d(TAG, "startPlaying audioStreamType " + mode + " lastPlayedSeek " + lastPlayedSeek);
			// Shifting the base back by lastPlayedSeek makes the chronometer continue from the
			// saved position.
			mChronometer.setBase(SystemClock.elapsedRealtime() - lastPlayedSeek);
			mPlayer.reset();
			mPlayer.setDataSource(fileUri.getPath());
			mPlayer.setAudioStreamType(mode);
			mPlayer.prepare();
			if (mSeekBar != null) {
				mSeekBar.setVisibility(View.VISIBLE);
				// Converts the position to a percentage, for example 1500 of 6000 ms gives 25.
				mSeekBar.setProgress(lastPlayedSeek * 100 / mPlayer.getDuration());
			}

			mPlayer.seekTo(lastPlayedSeek);
			// The poller replaces the auto-stop timer in operationsTimer.
			setupPlayingTimer();
			mChronometer.start();
			mPlayer.start();
			isPlaying = true;
			playIcon.setText(R.string.pause);
			mMessageAdapter.notifyDataSetChanged();
			Log.d(TAG, "startPlaying end");
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			e.printStackTrace();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Posted to the UI thread because PlayingTimerTask calls it from the Timer thread. consumed
	 * true resets the position so the next play starts at 0; false keeps it.
	 */
	public void stopPlaying(final boolean consumed) {
		mChatActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mPlayer != null) {
						if (mPlayer.isPlaying()) {
							// The position is read before stop and release, after which the player
							// can no longer report it.
							lastPlayedSeek = mPlayer.getCurrentPosition();
							mPlayer.stop();
						}
						mPlayer.release();
						mPlayer = null;

					}
					if (consumed)
						lastPlayedSeek = 0;
					isPlaying = false;
					mChronometer.stop();
					cancelPlayingTimer();
					playIcon.setText(R.string.play);
					mMessageAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});

	}

	public static boolean isPlaying() {
		return isPlaying;
	}

	private void setupPlayingTimer() {
		operationsTimer = new Timer();
		// The first poll runs after 1000 ms, then every 250 ms.
		operationsTimer.schedule(new PlayingTimerTask(), 1000, 250);
	}

	public Uri getFileUri() {
		return fileUri;
	}

	public long getDuration() {
		return mAudioDuration;
	}

	/**
	 * Updates the seek bar while audio plays. When the player is gone or has finished, it calls
	 * stopPlaying(true), which cancels this timer and resets the position.
	 */
	private class PlayingTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (mSeekBar != null) {
					if (mPlayer != null && mPlayer.isPlaying()) {
						// For example, 3000 of 6000 ms sets progress to 50.
						mSeekBar.setProgress(mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration());
					} else {
						stopPlaying(true);

					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void cancelPlayingTimer() {
		try {
			if (operationsTimer != null)
				operationsTimer.cancel();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops any playback, deletes the file when asked, then resets the UI. fileUri keeps its
	 * value.
	 */
	public void RemoveAction(boolean removeFile) {
		if (mPlayer != null && mPlayer.isPlaying())
			stopPlaying(true);
		if (removeFile && fileUri != null) {
			File file = new File(fileUri.getPath());
			file.delete();
		}
		closeAction();
	}

	private void closeAction() {
		if (mRecordingWidgetContainer != null)
			mRecordingWidgetContainer.setVisibility(View.GONE);
		if (playIcon != null)
			playIcon.setVisibility(View.GONE);
		if (deleteIcon != null)
			deleteIcon.setVisibility(View.GONE);
		if (mRecordingWidgetContainer != null)
			mRecordingWidgetContainer.setVisibility(View.GONE);
		if (mSendButton != null) {
			mSendButton.setColorFilter(mChatActivity.getResources().getColor(R.color.toctocapp_secondary_grey));
			mSendButton.setImageResource(R.drawable.ic_mic_white_24dp);
		}
		if (mInputMessageWrapper != null)
			mInputMessageWrapper.setBackgroundColor(mChatActivity.getResources().getColor(R.color.toctocapp_white));
		if (mAudioConfirmationWrapper != null)
			mAudioConfirmationWrapper.setVisibility(View.GONE);
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
			mSeekBar.setVisibility(View.GONE);
		}
		if (mMediaContainer != null)
			mMediaContainer.setVisibility(View.VISIBLE);
		lastPlayedSeek = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor changes act only during playback.
		if (mPlayer != null && mPlayer.isPlaying()) {
			if (mChatActivity.disabledFromSensor() || mChatActivity.enabledFromSensor()) {
				// Stops without resetting the saved position; when disabledFromSensor holds,
				// playback restarts on the voice-call stream. The sensor flag is cleared in both
				// cases.
				stopPlaying(false);
				if (mChatActivity.disabledFromSensor())
					startPlaying(AudioManager.STREAM_VOICE_CALL);
				mChatActivity.clearEnabledFromSensor();

			}
		}
	}

	public AudioFileProperties getFileProperties() {
		return new AudioFileProperties(fileUri, mAudioDuration);
	}

	/**
	 * Restores a clip's state. The stop UI runs only for a non-null URI with a positive duration.
	 * A 500 ms duration passes this check, but prepareForStopRecording treats it as too short and
	 * deletes the file.
	 */
	public void setFileProperty(Uri fileUri, long duration) {
		this.fileUri = fileUri;
		mAudioDuration = duration;
		if (fileUri != null && duration > 0) {
			prepareForStopRecording(duration);

		}
	}

	/**
	 * Holds the URI and duration as they were when getFileProperties was called.
	 */
	public class AudioFileProperties {
		private Uri mFileUri;
		private long duration;

		public AudioFileProperties(Uri fileUri, long duration) {
			mFileUri = fileUri;
			this.duration = duration;
		}

		public Uri getFileUri() {
			return mFileUri;
		}

		public long getDuration() {
			return duration;
		}
	}

	/**
	 * Only user drags act, and only with permissions granted and no call in progress. If nothing
	 * is playing, playback starts on STREAM_MUSIC before the seek. Exceptions are swallowed.
	 */
	private class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		private Context mContext;

		public SeekChangeListener(Context context) {
			mContext = context;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				if (fromUser && mChatActivity.checkPermissions(new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO}) && !mChatActivity.isCallInProgress()) {
					if (mPlayer == null || !mPlayer.isPlaying())
						startPlaying(AudioManager.STREAM_MUSIC);
					// Scales progress to ms: progress 50 of a max of 100 on a 6000 ms clip seeks
					// to 3000.
					int value = mPlayer.getDuration() * progress / seekBar.getMax();

					mChronometer.stop();
					mPlayer.seekTo(value);
					// The chronometer is rebased on the player's actual position after the seek,
					// not on the requested value.
					long seekTime = SystemClock.elapsedRealtime() - mPlayer.getCurrentPosition();
					mChronometer.setBase(seekTime);
					mChronometer.start();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * While recording, it toggles the view's pressed state every 750 ms, with each instance
	 * posting the other. After recording ends, the pressed instance posts the unpressed one once
	 * more, and each resets the background to the TTL color. The unpressed instance posts nothing
	 * then, so the chain ends.
	 */
	private class PressedRunnable implements Runnable {
		private static final int DELAY = 750;
		private View v;
		private boolean pressed;


		public PressedRunnable(View v, boolean pressed) {
			this.v = v;
			this.pressed = pressed;
		}

		@Override
		public void run() {

			if (isReconding) {
				v.setPressed(pressed);
				v.postOnAnimationDelayed(pressed ? unpressedRunnable : pressedRunnable, DELAY);
			} else {
				if (pressed)
					v.postOnAnimationDelayed(unpressedRunnable, DELAY);
				 v.setBackgroundColor(mChatActivity.getResources().getColor(chattable.getTTL(mChatActivity) > 0 ?
								R.color.toctocapp_red_secret_chat : R.color.toctocapp_orange));

			}
		}
	}

}
