/*
 * Plays one video, whose URI comes from the "video-uri" intent extra, under a half-transparent
 * action bar with a custom play/pause icon, a seek bar and current/total time labels. onCreate
 * reads the extras, then findViews fills the view fields that bindViews wires to listeners and the
 * video source. Taps on the icon alternate between playAction and pauseAction. playAction seeks to
 * the seek bar's position, or to 0 after completion through the shared restart flag, and starts
 * StateObserver. StateObserver is a Handler that refreshes the time label and seek bar every 50 ms
 * while the video plays. User drags on the seek bar pause playback and seek.
 */
package zentera.application;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import zentera.application.utilis.Log;

public class VideoPlayingActivity extends ZenteRaActivity {
	private final static String TAG = "VideoPlayingActivity";

	private VideoView mVideoView;
	private RelativeLayout mVideoControllerLayout;
	private SeekBar mVideoSeekBar;
	private ImageView mPlayIcon;
	private TextView mVideoDuration;
	private TextView mVideoCurrentTime;
	
	/**
	 * Parsed once in onCreate; used both as the VideoView source and as the stream shared by
	 * shareAction.
	 */
	private Uri videoUri;
	
	/**
	 * True after playback completes, so the next playAction starts from 0 instead of the seek bar
	 * position; cleared by playAction, by a user seek and by each observer tick while playing.
	 */
	private boolean restart;
	/**
	 * Read from the "can-share" extra, defaulting to true; decides whether the share submenu is
	 * visible.
	 */
	private boolean canShare;

	/**
	 * Created in a field initializer, so the Handler binds to the looper of the thread
	 * constructing the activity and its messages run there.
	 */
	private StateObserver videoStateObserver = new StateObserver();
	/**
	 * Null until onCreateOptionsMenu runs; updateOptionsMenu depends on it being set.
	 */
	private MenuItem subMenuItem;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		super.setContentView(R.layout.video_playing_layout);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(null);

		Drawable d = new ColorDrawable(getResources().getColor(
				R.color.toctocapp_black));
		// Alpha 128 of 255 makes the black bar roughly half transparent, so video shows through
		// it.
		d.setAlpha(128);
		mActionBar.setBackgroundDrawable(d);

		// The "video-uri" extra is required, because Uri.parse needs a non-null string.
		videoUri = Uri.parse(getIntent().getStringExtra("video-uri"));
		canShare = getIntent().getBooleanExtra("can-share", true);
		// findViews must run before bindViews, which uses the fields it assigns.
		findViews();
		bindViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing here keeps playback from continuing after the activity leaves the foreground and
		// resets the icon to play.
		if (mVideoView.isPlaying())
			pauseAction();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_playing_menu, menu);
		subMenuItem = menu.findItem(R.id.menu_submenu);
		updateOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		else if (item.getItemId() == R.id.menu_share_video)
			shareAction();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}
	}

	/**
	 * Hides the whole submenu rather than only the share item; call it only after
	 * onCreateOptionsMenu has set subMenuItem.
	 */
	private void updateOptionsMenu() {
		subMenuItem.setVisible(canShare);
	}

	public void shareAction() {
		// Sends the played URI as EXTRA_STREAM with a fixed video/mp4 type through a chooser
		// titled with the share string.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		share.putExtra(Intent.EXTRA_STREAM, videoUri);
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	private void findViews() {
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoControllerLayout = (RelativeLayout) findViewById(R.id.video_controller_layout);
		mPlayIcon = (ImageView) findViewById(R.id.video_play_icon);
		mVideoSeekBar = (SeekBar) findViewById(R.id.video_play_seek);
		mVideoDuration = (TextView) findViewById(R.id.video_duration_time);
		mVideoCurrentTime = (TextView) findViewById(R.id.video_current_time);
	}

	private void bindViews() {
		mVideoView.setOnPreparedListener(new VideoViewPrepareListener());
		mVideoView.setOnCompletionListener(new VideoCompletationListener());
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. The dialog's OK button closes the activity.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "onError what " + what);
				DialogCallbackHandler handler = new DialogCallbackHandler() {
					@Override
					public void negativeAction() {

					}

					@Override
					public void positiveAction() {
						finish();
					}
				};
				showDialog(getString(R.string.attention),
						getString(R.string.cannot_play_video), handler,
						getString(android.R.string.ok));
				return true;
			}
		});
		// The source is set after the listeners so the prepared and error callbacks are in place
		// before preparation starts.
		mVideoView.setVideoURI(videoUri);

		mPlayIcon.setOnClickListener(new VideoPlayClickListener());
		mVideoSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
	}

	/**
	 * Rounds up to whole seconds and formats as minutes:seconds, with seconds always two digits
	 * and minutes never capped. For example, 61,200 ms gives 62 s, which is "01:02" with the flag
	 * set. 3,725,000 ms gives "62:05".
	 */
	private String getTimeForTrackFormat(int timeInMillsOriginal,
			boolean display2DigitsInMinsSection) {
		// Because of the ceiling, 0 ms yields 0:00 and 1 ms already yields 0:01.
		int timeInMills = (int) (Math.ceil(timeInMillsOriginal / 1000.0) * 1000);
		int minutes = timeInMills / (1000 * 60);
		int seconds = (timeInMills - minutes * 60 * 1000) / 1000;

		String result = "";

		if (display2DigitsInMinsSection && minutes < 10) {
			result += "0";
		}
		result += minutes + ":";
		if (seconds < 10) {
			result += "0" + seconds;
		} else {
			result += seconds;
		}
		return result;
	}

	private class VideoViewPrepareListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {

			mVideoCurrentTime.setText(getTimeForTrackFormat(
					mp.getCurrentPosition(), true));
			mVideoDuration.setText(getTimeForTrackFormat(mp.getDuration(),
					true));

			// With progress reset to 0, the computed position below is 0, so the video is placed
			// at its start.
			mVideoSeekBar.setProgress(0);
			int v = (mVideoSeekBar.getProgress() * mVideoView.getDuration())
					/ mVideoSeekBar.getMax();

			mVideoView.seekTo(v);
		}
	}

	private void playAction() {
		// Playback is abandoned when the permission check fails. It is also abandoned, with a
		// dialog, when a call is in progress; an exception from that check is swallowed and
		// playback goes ahead.
		if (!checkPermissions(new String[]{Manifest.permission.USE_SIP})) {
			return;
		}
		try {
			if (isCallInProgress()) {
				showDialog(getString(R.string.attention),
						getString(R.string.cannot_play_video_with_call), null,
						getString(android.R.string.ok));
				return;
			}
		} catch (Exception e) {

		}
		// Maps seek bar progress to milliseconds in long arithmetic. For example, progress 25 of
		// max 100 on a 200,000 ms video gives 50,000. The next line truncates to whole seconds, so
		// 50,500 becomes 50,000.
		int v = restart ? 0 : (int) (((long) mVideoSeekBar.getProgress() * mVideoView
				.getDuration()) / mVideoSeekBar.getMax());
		v = (v / 1000) * 1000;
		restart = false;
		mVideoView.seekTo(v);
		mVideoView.start();
		mPlayIcon.setImageResource(R.drawable.ic_pause_black_48dp);
		// Guarded by StateObserver, so a repeated call does not queue a second message while one
		// is pending.
		videoStateObserver.startVideoProgressObserving();
	}

	/**
	 * Only pauses and swaps the icon. The observer loop ends on its next tick once it sees the
	 * video is no longer playing.
	 */
	private void pauseAction() {
		mVideoView.pause();
		mPlayIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
	}

	/**
	 * Toggles the action bar and the controller layout together, keyed on the action bar's state
	 * so both stay in step.
	 */
	public void hideClick(View v) {
		if (mActionBar.isShowing()) {
			mActionBar.hide();
			mVideoControllerLayout.setVisibility(View.GONE);
		} else {
			mActionBar.show();
			mVideoControllerLayout.setVisibility(View.VISIBLE);
		}
	}

	private class VideoPlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mVideoView.isPlaying())
				pauseAction();
			else
				playAction();
		}

	}

	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
		   boolean fromUser) {
			// setProgress calls from the observer also land here with fromUser false. Ignoring
			// them keeps each refresh from seeking the video.
			if (fromUser) {
				restart = false;
				int v = (int) (((long) progress * mVideoView.getDuration())
						/ seekBar.getMax());
				v = (v / 1000) * 1000;
				// A drag leaves the video paused at the new position; the next play resumes from
				// the seek bar's position.
				if (mVideoView.isPlaying())
					pauseAction();
				mVideoView.seekTo(v);
				mVideoCurrentTime.setText(getTimeForTrackFormat(
						mVideoView.getCurrentPosition(), true));
			}
		}
	}

	private class VideoCompletationListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Only sets the flag; the observer's next tick sees playback stopped and restores the
			// play icon.
			restart = true;
		}
	}

	/**
	 * Runs a refresh loop. startVideoProgressObserving sends message 0 when none is pending.
	 * handleMessage updates the time label and seek bar, then reposts observerWork after 50 ms
	 * while the video plays, or stops the loop and shows the play icon.
	 */
	private class StateObserver extends Handler {
		/**
		 * True only from sending the message until handleMessage starts; it is false again during
		 * the 50 ms delay.
		 */
		private boolean alreadyStarted = false;

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		/**
		 * Goes back through startVideoProgressObserving so each tick reuses the pending-message
		 * flag.
		 */
		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		@Override
		public void handleMessage(Message msg) {
		   alreadyStarted = false;

		   mVideoCurrentTime.setText(getTimeForTrackFormat(
		      mVideoView.getCurrentPosition(), true));

		   // Scales position to the seek bar range. For example, 30,000 ms of 120,000 ms with max
		   // 100 gives 25.
		   int v = (int) (((long) mVideoView.getCurrentPosition() * mVideoSeekBar.getMax())
		      / mVideoView.getDuration());
		   mVideoSeekBar.setProgress(v);

		   if (mVideoView.isPlaying()) {
				postDelayed(observerWork, 50);
				restart = false;
		   } else {
				mPlayIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
			}
	   }

	}

}
