/*
 * Shows a set of chat media messages full screen in a swipeable pager, given their message ids in
 * the launching intent. onCreate reads the intent extras and, if any ids came in, wires the pager,
 * the previous/next buttons and the page listener. It then queries the messages on a background
 * thread and hands the list to the UI thread. ImagePagerAdapter builds each page from the shared
 * messagesList_, caching one AdapterRow per position in rowsMap and recycling its bitmap when the
 * page is destroyed. Tapping an image toggles the action bar and the controller overlay, and the
 * share menu item sends the current page's file.
 */
package zentera.application;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.ChatMessageVideo;
import zentera.application.chat.messages.contract.MessagesWithUserAndInfoAndContactContract;
import zentera.application.gallery.video.MediaController;
import zentera.application.ui.TouchImageViewForGallery;
import zentera.application.utilis.Images.ImageManager;

public class ImagesViewerActivity extends ZenteRaActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "ImagesViewerActivity";
	/**
	 * Decode bounds: the screen size less the dp10 dimension; pages decode images at a quarter of
	 * these.
	 */
	private int requiredHeight;
	private int requiredWidth;
	private LinearLayout controllorContainer;
	/**
	 * Replaced as a whole on the UI thread once the query finishes; until then it is empty, so the
	 * adapter first reports zero pages.
	 */
	private ArrayList<ChatMessageMedia> messagesList_ = new ArrayList<ChatMessageMedia>();
	private ViewPager viewPager;
	private ImagePagerAdapter adapter;
	private ImageView nextImage;
	private ImageView prevImage;
	private TextView imagesCounter;
	/**
	 * Per-position cache of the message and its bitmap; entries stay after destroyItem, so a
	 * revisited page reuses its message while its bitmap is decoded again.
	 */
	private Map<Integer, AdapterRow> rowsMap = new HashMap<Integer, AdapterRow>();
	private int startIndex;
	private long[] messageIds;
	/**
	 * When true the list is reversed, turning the newest-first query result into oldest-first
	 * order, and startIndex is mirrored to match.
	 */
	private boolean reverseArray;
	private Point screenSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.images_viewer);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(null);
		Drawable d  = new ColorDrawable(getResources().getColor(R.color.toctocapp_black));
		d.setAlpha(128);
		mActionBar.setBackgroundDrawable(d);
		// The action bar starts hidden; ImageOnClickListener shows it together with the controller
		// overlay.
		mActionBar.hide();

		Display display = getWindowManager().getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);

		requiredHeight = screenSize.y - getResources().getDimensionPixelSize(R.dimen.dp10);
		requiredWidth = screenSize.x - getResources().getDimensionPixelSize(R.dimen.dp10);


		this.startIndex = getIntent().getIntExtra("extra-start-index", 0);
		this.reverseArray = getIntent().getBooleanExtra("extra-reverse-image", false);

		Bundle bundle = getIntent().getBundleExtra("extra-generic-bundle");
		// With no bundle the id array is empty, so bindViewsForMessages is skipped and the pager
		// gets no adapter.
		messageIds = (bundle != null) ? bundle.getLongArray("extra-message-ids-array") : new long[0];

		findViews();

		if (messageIds.length > 0){
			bindViewsForMessages();
		}
	}

	private void findViews(){
		this.viewPager = (ViewPager) findViewById(R.id.images_view_pager);
		this.controllorContainer = (LinearLayout) findViewById(R.id.controller_container);
		this.nextImage = (ImageView) findViewById(R.id.image_next);
		this.prevImage = (ImageView) findViewById(R.id.image_previous);
		this.imagesCounter = (TextView) findViewById(R.id.image_counter);
	}

	/**
	 * The adapter is set before the data arrives, so the pager starts with zero pages until
	 * updateMessagesList fills the list.
	 */
	private void bindViewsForMessages() {
		adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		nextImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goToNextImage(); 
			}
		});
		prevImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToPrevImage();
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				updateController();
			}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}
		});

		updateMessagesList();
	}

	private void updateMessagesList(){
		new Thread(new Runnable() {
			public void run() {
				// Builds one placeholder per id: for ids 7 and 9 the clause becomes ChatMessage_ID
				// IN (?,?,-1) with arguments "7" and "9", and with no ids it is IN (-1).
				String selection 				= "ChatMessage_ID IN (";
				List<String> selectionArgs 		= new ArrayList<String>();

				for(long id : messageIds){
					selection += "?,";
					selectionArgs.add(String.valueOf(id));
				}

				selection += "-1)"; // Closes the list after the trailing ','

				// Runs on the worker thread so the database query does not block the UI.
				Cursor c =  getContentResolver().query(MessagesWithUserAndInfoAndContactContract.CONTENT_URI, 
						null, 
						selection, 
						selectionArgs.toArray(new String[selectionArgs.size()]), 
						"sortingTimestamp DESC ");


				ChatMessage[] messages = ChatMessage.createChatMessagesArrayWithUsersAndUnreadedMessages(c);
				 
				final ArrayList<ChatMessageMedia> tmpMessagesList = new ArrayList<ChatMessageMedia>();
				// Each result is cast to ChatMessageMedia, so the ids must name media messages or
				// the cast throws; inserting at index 0 reverses the newest-first order.
				for(ChatMessage message : messages){
					if (reverseArray){
						tmpMessagesList.add(0, (ChatMessageMedia) message); // Use with reverseArray
					} else {
						tmpMessagesList.add((ChatMessageMedia) message);
					}
				}

				// The list swap, notify and page selection happen on the UI thread, where the
				// adapter and pager read messagesList_.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						messagesList_ = tmpMessagesList;
						adapter.notifyDataSetChanged();
						// In reversed order the start is mirrored: with 5 messages and startIndex
						// 1 the pager opens at item 3, the message index 1 named before reversal;
						// false skips the scroll animation.
						viewPager.setCurrentItem(reverseArray ? (messagesList_.size() - 1 - startIndex) : startIndex, false);
						updateController();
					}
				});
			}
		}).start();
	}

	private void goToNextImage(){
		if (viewPager.getCurrentItem() < adapter.getCount()){
			viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
		}
	}

	private void goToPrevImage(){
		if (viewPager.getCurrentItem() > 0){
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
		}
	}

	/**
	 * For item 0 of 5 the counter reads 1/5 and the previous arrow is hidden; on item 4 the next
	 * arrow is hidden.
	 */
	private void updateController(){
		int currentItem = viewPager.getCurrentItem(); 

		imagesCounter.setText(String.valueOf(currentItem + 1) + "/" + adapter.getCount());
		prevImage.setVisibility(currentItem == 0 ? View.INVISIBLE : View.VISIBLE);
		nextImage.setVisibility(currentItem == adapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = false;

		// Home closes the viewer, the share item shares the current page, and any other item goes
		// to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				toReturn = true;
				break;
			case R.id.menu_share_image:
				shareMedia();
				toReturn = true;
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);
		}

		return toReturn;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.image_viewer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void shareMedia(){
		// Shares the page currently shown; if its media is not downloaded only an error dialog
		// appears.
		final ChatMessageMedia mChatMessageMedia =  messagesList_.get(viewPager.getCurrentItem());
		if (!mChatMessageMedia.MediaHasBeenDownloaded(ImagesViewerActivity.this)){
			showDialog(getString(R.string.error_label), getString(R.string.unable_share), null, getString(android.R.string.ok));
		} else {
			Uri fileUri = mChatMessageMedia.getMediaUri();
			Intent share = new Intent(Intent.ACTION_SEND);

			// Videos are labelled mp4 and everything else jpeg, regardless of the actual file
			// format.
			if (mChatMessageMedia instanceof ChatMessageVideo){
				share.setType("video/mp4");
			} else {
				share.setType("image/jpeg");
			}
			share.putExtra(Intent.EXTRA_STREAM, fileUri);
			startActivity(Intent.createChooser(share, getString(R.string.share_image)));
		}
	}

	/*					*
	 *	ADAPTER CLASS	*
	 *					*/
	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * The count follows messagesList_, so the adapter must be notified after the list is
		 * replaced.
		 */
		@Override public int getCount() {
			return messagesList_.size();
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as the key object, so identity
			// comparison matches the page to its view.
			return view == ((View) object);
		}

		@Override public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mainLayout = inflater.inflate(R.layout.layout_fullscreen_image, null);

			TouchImageViewForGallery imageView 	= (TouchImageViewForGallery) mainLayout.findViewById(R.id.imgDisplay);
			ImageView mediaTypeIcon 			= (ImageView) mainLayout.findViewById(R.id.media_type_icon);
			TextView caption = (TextView) mainLayout.findViewById(R.id.image_caption);

			AdapterRow mAdpterRow;
			// Reuses the cached row for this position, or creates one from messagesList_ on first
			// display.
			if (rowsMap.containsKey(position)){
				mAdpterRow = rowsMap.get(position);
			} else {
				mAdpterRow = new AdapterRow();
				mAdpterRow.message = messagesList_.get(position);
				rowsMap.put(position, mAdpterRow);
			}

			boolean canClik 		= true;
			mediaTypeIcon.setVisibility(View.GONE);

			// Three cases: media missing from the device shows a placeholder and disables tapping
			// for videos; a downloaded video shows a frame with a play icon; a downloaded image is
			// decoded at a quarter of the required size.
			if (!mAdpterRow.message.MediaHasBeenDownloaded(ImagesViewerActivity.this)){
				// Media is not available on the device
				canClik 		= !(mAdpterRow.message instanceof ChatMessageVideo);

				imageView.setImageResource(R.drawable.no_media);
				// Resets the message's media server field and tries to persist it; a failed save
				// is ignored.
				mAdpterRow.message.setMediaServer((short) 0);

				try{
					mAdpterRow.message.saveInDatabase(ImagesViewerActivity.this);
				} catch(Exception ex){}

			} else if (mAdpterRow.message instanceof ChatMessageVideo){
				// Media is present, is a video message

				mediaTypeIcon.setVisibility(View.VISIBLE);
				try {
					// Takes the frame at time 0 as the page image; a failure leaves img unchanged
					// and the placeholder is shown.
					mAdpterRow.img = MediaController.getVideoFrame(mAdpterRow.message.getMediaUri().getPath(), 0L);
				} catch (Exception e){}
				mediaTypeIcon.setOnClickListener(new VideoOnClickListener((ChatMessageVideo) mAdpterRow.message));

			} else { 
				// Media is present
				try{
					// Inbound media with a positive TTL is read through a temporary .jpg copy from
					// createTmpFileForView instead of its stored URI.
					if (mAdpterRow.message.getTTL() > 0 && !mAdpterRow.message.isOutbound()){
						// Create a temporary file from this media TTL > 0
						File tmpFile 				= mAdpterRow.message.createTmpFileForView(ImagesViewerActivity.this, ".jpg");
						mAdpterRow.img 	= ImageManager.readImage(ImagesViewerActivity.this, Uri.fromFile(tmpFile), requiredWidth/4, requiredHeight/4);
					} else {
						mAdpterRow.img 	= ImageManager.readImage(ImagesViewerActivity.this, mAdpterRow.message.getMediaUri(), requiredWidth/4, requiredHeight/4);
					}
				} catch(Exception ex){}
			}
			
			// Any decoding failure or missing frame falls back to the no_media drawable.
			if (mAdpterRow.img != null){
				imageView.setImageBitmap(mAdpterRow.img);
			} else {
				imageView.setImageResource(R.drawable.no_media);
			}

			// Add the view
			container.addView(mainLayout);

			// Set the caption of the media
			if (!StringUtils.isNullOrEmpty(mAdpterRow.message.getText())){
				caption.setVisibility(View.VISIBLE);
				// Java escape sequences in the text, such as \n, are turned into the characters
				// they stand for before display.
				caption.setText(StringEscapeUtils.unescapeJava(mAdpterRow.message.getText()));
			} else {
				caption.setVisibility(View.GONE);
			}

			// Undownloaded videos get no listener, so tapping them does not toggle the overlay.
			imageView.setOnClickListener(canClik ? (new ImageOnClickListener(position, mAdpterRow)) : null);
			return mainLayout;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			AdapterRow row = rowsMap.get(position);
			// Recycles the bitmap as the page leaves the pager, so only pages the pager still
			// holds keep decoded images; the row stays cached with img null.
			if (row != null && row.img != null){
				row.img.recycle();
				row.img = null;
				System.gc();
			}

			((ViewPager) container).removeView((View) object);
		}
	};


	/**
	 * Opens VideoPlayingActivity with the video's URI string in the video-uri extra.
	 */
	private class VideoOnClickListener implements View.OnClickListener{
		private ChatMessageVideo mChatMessageVideo;

		public VideoOnClickListener(ChatMessageVideo mChatMessageVideo){
			this.mChatMessageVideo = mChatMessageVideo;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ImagesViewerActivity.this, VideoPlayingActivity.class);
			intent.putExtra("video-uri", mChatMessageVideo.getMediaUri().toString());

			startActivity(intent);
		}
	}

	/**
	 * Shows or hides the action bar and controller overlay together, based on whether the action
	 * bar is showing; the stored position and row are not read.
	 */
	private class ImageOnClickListener implements View.OnClickListener {
		AdapterRow row;
		Integer position;

		public ImageOnClickListener(Integer position, AdapterRow row) {
			this.row = row;
			this.position = position;
		}

		@Override public void onClick(View v) {
			if (mActionBar.isShowing()){
				mActionBar.hide();
				controllorContainer.setVisibility(View.GONE);
			} else {
				mActionBar.show();
				controllorContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Cache entry pairing a page's message with its decoded bitmap, which destroyItem recycles and
	 * clears.
	 */
	private class AdapterRow {
		ChatMessageMedia message;
		Bitmap img;
	}
}
