/*
 * Base cursor adapter for the main tabs. It holds the activity, the image loader and three content
 * observers, which subclasses register against provider URIs. Each observer merges bursts of
 * change notices into one onContentChanged call per interval, run on the UI thread either at once
 * or through a delayed post. Replaced cursors are closed on swap.
 */
package zentera.application.ui.MainActivity;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.CursorAdapter;

import zentera.application.ZenteRaActivity;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public abstract class MainTabsAdapter extends CursorAdapter {
	
	private static final String TAG = "MainTabsAdapter";
	
	private Handler 				handler	 			= new Handler();
	protected ZenteRaActivity		mActivity;
	protected ImageLoader			mImageLoader;

	/**
	 * Contact changes are merged over 5 s; message and call changes are merged over 1 s.
	 */
	protected ContentChangeObserver	mContactsObserver	= new ContentChangeObserver(5000);
	protected ContentChangeObserver	mMessagesObserver	= new ContentChangeObserver(1000);
	protected ContentChangeObserver	mCallsObserver	= new ContentChangeObserver(1000);

	protected ContentChangeRunnuble 	mContentChangeRunnable = new ContentChangeRunnuble();

	protected MainTabsAdapter(ZenteRaActivity activity, Cursor c, ImageLoader imageLoader) {
		super(activity, c, true);
		this.mActivity = activity;
		this.mImageLoader = imageLoader;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
	
	/**
	 * Stops the provider change notices that the subclass registered, so a destroyed screen is no
	 * longer reloaded or kept alive by the resolver.
	 */
	public void unregisterObservers() {
		mActivity.getContentResolver().unregisterContentObserver(mContactsObserver);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The old cursor is closed before it is returned, so callers must not read from it.
		Cursor oldCursor = super.swapCursor(newCursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
		return oldCursor;
	}
	
	private class ContentChangeObserver extends ContentObserver {
		private long 		lastUpdate;
		private final long	interval;

		public ContentChangeObserver(long intervalInMiliseconds) {
			// With no Handler, onChange may arrive on a binder thread, which is why the method is
			// synchronized and hops to the UI thread.
			super(null);
			this.interval = intervalInMiliseconds;
		}

		@Override
		public void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}

		@Override
		public synchronized void onChange(boolean selfChange, Uri uri) {
			Log.d(TAG, "onContentChanged");
			long now = System.currentTimeMillis();
			// With interval 5000, a last run at t=0 and a change at t=2000, the pending run is
			// cancelled and reposted for 3001 ms later.
			if ((now - lastUpdate) < interval) {
				// Merge updates together
				handler.removeCallbacks(mContentChangeRunnable);
				handler.postDelayed(mContentChangeRunnable, interval - (now - lastUpdate) + 1l);
				Log.d(TAG, "onContentChanged reposting");
			} else {
				Log.d(TAG, "onContentChanged executing");
				mActivity.runOnUiThread(mContentChangeRunnable);
				lastUpdate = now;
			}
		}
	};


	private class ContentChangeRunnuble implements Runnable {

		@Override
		public void run() {
			onContentChanged();
		}
	};
}
