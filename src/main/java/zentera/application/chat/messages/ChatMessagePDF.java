/*
 * Adds a square preview image of the PDF to a document message bubble. The ChatActivity view uses
 * a stored thumbnail when there is one. Otherwise, on API 21 and later with the file downloaded,
 * it starts a PDFRenderTask on a shared static executor that renders, crops, resizes, compresses
 * and saves a thumbnail to the database. Render tasks are tracked in a static map keyed by message
 * id, so a rebuilt row can hand its new views to a task already in progress. Outbound PDFs ignore
 * the TTL setters.
 */
package zentera.application.chat.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class ChatMessagePDF extends ChatMessageDocument {

	private static final String TAG = "ChatMessagePDF";
	public static final String MEDIA_TYPE = "pdf";
	
	/**
	 * Shared by every PDF message, so previews for the whole list render one at a time.
	 */
	private static PDFRenderExecutor mPDFRenderExecutor = new PDFRenderExecutor();
	/**
	 * Maps a message id to its in-flight render task. It is filled in onPreExecute and cleared in
	 * onPostExecute, and getView checks it before starting a new render.
	 */
	private static Map<Long, PDFRenderTask> taskMap = new ConcurrentHashMap<Long, PDFRenderTask>();
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
		@Override
		public ChatMessagePDF createFromParcel(Parcel source) {
			return new ChatMessagePDF(source);
		}
		
		@Override
		public ChatMessagePDF[] newArray(int size) {
			return new ChatMessagePDF[size];
		}
	};
	
	public ChatMessagePDF(long uid, String uidDomain, ContextualizableJid contextJid,
			ZenteraUser interlocutorJid, String text, long creationTimeStamp, long sortingTimestamp,
			int status, String userLocation, String md5Media, Uri mediaUri, long mediaSize,
			byte[] previewThumb, short mediaServer, long TTL, Long TTLBaseTS) {
		// TTL is kept only when bit 0 of status is clear; otherwise it becomes 0 with a null
		// base. For example, status 7 has 7 & 1 = 1, so any TTL passed in is dropped.
		super(uid, uidDomain, contextJid, interlocutorJid, text, creationTimeStamp, sortingTimestamp,
				status,  userLocation, md5Media, mediaUri, mediaSize,
				previewThumb, mediaServer, (status & 1) == 0 ? TTL : 0L, (status & 1) == 0 ? TTLBaseTS : null);
	}
	
	public ChatMessagePDF(Parcel source) {
		super(source);
	}
	
	
	@Override
	public int getMessageType() {
		return ChatMessageContract.TYPE_PDF;
	}
	/**
	 * Outbound PDFs keep their TTL fields as built; only incoming ones accept later changes to the
	 * TTL and its base.
	 */
	@Override
	public void setTTLBaseTS(Long cRApp) {
		if(!isOutbound())
			super.setTTLBaseTS(cRApp);
	}
	@Override
	public void setTTL(Long ttl) {
		if(!isOutbound())
			super.setTTL(ttl);
	}
	
	
	@Override
	public ChatMessage cloneForForwarding(Context c, ZenteraUser userJid,
			ContextualizableJid contextJid, boolean sendDisplay) {
		// The copy reuses the media hash, uri, size, stored thumbnail and server. Bit 0 of the
		// status stays set even after STATUS_NO_DISPLAYED is OR-ed in, so the constructor zeroes
		// the TTL in both cases.
		long timstap = System.currentTimeMillis();
		String mMyIp = contextJid!=null ? contextJid.getChatDomain(): userJid.getChatDomain();
		int bubbletype = 7;
		if(!sendDisplay) 
			bubbletype |= ChatMessageContract.STATUS_NO_DISPLAYED;
		
		ChatMessagePDF mChatMessagePDF = new ChatMessagePDF(0, null, contextJid, userJid, getText(), 
				timstap, timstap, bubbletype,
				mMyIp, md5Media, getMediaUri(), fileSize,
				previewThumb, mediaServer, -1, null);
		return mChatMessagePDF;
	}
	
	@Override
	public String getMediaType() {
		return MEDIA_TYPE;
	}

	@Override
	protected int getIconTintColor(Context c) {
		return c.getResources().getColor(R.color.toctocapp_red);
	}
	
	
	
	/**
	 * Display-only variant: it shows a stored thumbnail when present and hides the preview area
	 * below API 21, but never starts a render. On API 21 and later without a thumbnail, the
	 * wrapper stays visible as the layout leaves it.
	 */
	@Override
	public View getView(Activity mActivity, int position,
			View convertView, ViewGroup parent, ImageLoader ImageLoader) {
		View documentView = super.getView(mActivity, position, convertView, parent, ImageLoader);
		
		final ImageView pdfPreview = (ImageView) documentView.findViewById(R.id.document_preview);
		final RelativeLayout pdfPreviewWrapper = (RelativeLayout) documentView.findViewById(R.id.document_preview_wrapper);
		final ProgressBar pdfPreviewProgressBar = (ProgressBar) documentView.findViewById(R.id.generic_progress);
		pdfPreviewWrapper.setVisibility(View.VISIBLE);
		if(this.previewThumb != null){
			try{
				Bitmap previewBitmap = ImageManager.Byte2Bitmap(this.previewThumb);
				pdfPreview.setImageBitmap(previewBitmap);
				pdfPreviewProgressBar.setVisibility(View.GONE);
			}catch(Throwable t){
			}
		}else if(Build.VERSION.SDK_INT < 21){
			pdfPreviewWrapper.setVisibility(View.GONE);
		}
		
		return documentView;
	}
	
	@Override
	public View getView(ChatActivity mActivity, int position,
			View convertView, ViewGroup parent, ImageLoader ImageLoader, XMPPManager xmppManager) {
		View chatMessagePDFView = super.getView(mActivity, position, convertView, parent, ImageLoader, xmppManager);
		
		final ImageView pdfPreview = (ImageView) chatMessagePDFView.findViewById(R.id.document_preview);
		final RelativeLayout pdfPreviewWrapper = (RelativeLayout) chatMessagePDFView.findViewById(R.id.document_preview_wrapper);
		final ProgressBar pdfPreviewProgressBar = (ProgressBar) chatMessagePDFView.findViewById(R.id.generic_progress);
		pdfPreviewWrapper.setVisibility(View.VISIBLE);
		// A stored thumbnail is used on any API level; rendering is only tried when none exists.
		if(this.previewThumb != null){
			try{
				Bitmap previewBitmap = ImageManager.Byte2Bitmap(this.previewThumb);
				pdfPreview.setImageBitmap(previewBitmap);
				pdfPreviewProgressBar.setVisibility(View.GONE);
			}catch(Throwable t){
			}
		}else if(Build.VERSION.SDK_INT >= 21){
			// Without the downloaded file there is nothing to render, so the spinner is hidden and
			// the wrapper stays visible but empty.
			if(MediaHasBeenDownloaded(mActivity)){
				pdfPreviewProgressBar.setVisibility(View.VISIBLE);
				pdfPreviewProgressBar.animate();
				// a render already running for this message just gets the new views
				if(taskMap.containsKey(getId())){
					PDFRenderTask task = taskMap.get(getId());
					task.mActivity = mActivity;
					task.previewImage = pdfPreview;
					task.mProgressBar = pdfPreviewProgressBar;
				}else{
					PDFRenderTask task = new PDFRenderTask(mActivity, pdfPreview, pdfPreviewProgressBar);
					// Running on the shared executor instead of the AsyncTask default keeps
					// renders in the one-at-a-time queue of PDFRenderExecutor.
					task.executeOnExecutor(mPDFRenderExecutor, (Void[]) null);
				}
			}else{
				pdfPreviewProgressBar.setVisibility(View.GONE);
			}
		}else{
			pdfPreviewWrapper.setVisibility(View.GONE);
		}
		
		return chatMessagePDFView;
	}
	
	// runs the queued tasks one after another, each on a new thread
	private static class PDFRenderExecutor implements Executor{
		private static final String TAG = "PDFRenderExecutor";
		private Queue<Runnable> qTask = new LinkedList<Runnable>();
		/**
		 * Null means the executor is idle, which is what lets execute start the queue again.
		 */
		private Runnable actualRunnable;

		@Override
		public synchronized void execute(Runnable command) {
			qTask.add(command);
			// Starts a thread only when idle; while busy, the command waits in the queue until the
			// current one finishes.
			if(actualRunnable == null)
				scheduleNext();
		}
		
		private synchronized void scheduleNext(){
			// Polling an empty queue stores null here, marking the executor idle for the next
			// execute.
			actualRunnable = qTask.poll();
			if(actualRunnable != null){
				new Thread(new Runnable() {		
					@Override
					public void run() {
						try{
							if(actualRunnable != null)
								actualRunnable.run();
							// The next task is scheduled from the worker thread only after the
							// current one returns, which keeps the runs from overlapping.
							scheduleNext();
						}catch(Exception ex){
							Log.e(TAG, "scheduleNext Exception " + ex.getLocalizedMessage());
						}
					}
				}).start();
			}
		}
	}
	
	private class PDFRenderTask extends AsyncTask<Void, Boolean, Boolean>{
		
		/**
		 * Activity and views are not final, so getView can retarget a running task at the row now
		 * on screen.
		 */
		private Activity mActivity;
		private ImageView previewImage;
		private ProgressBar mProgressBar;
		/**
		 * The bitmap handed from the background step to onPostExecute; it stays null when
		 * rendering yields nothing.
		 */
		private Bitmap image;
		
		public PDFRenderTask(Activity mActivity, ImageView previewImage,
				ProgressBar mProgressBar) {
			super();
			this.mActivity = mActivity;
			this.previewImage = previewImage;
			this.mProgressBar = mProgressBar;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				Bitmap fullImage = Utils.getPreviewFromPDF(mActivity, getMediaUri());
				if(fullImage != null){
					// Example: on a 1080-pixel-wide screen, getWidth gives (int)(1080 * 0.7) =
					// 756, so the preview becomes a 756 by 756 square.
					int destinationSize = getWidth();
					image = ImageManager.ResizeImage(ImageManager.CropSquareImage(fullImage), destinationSize, destinationSize);
					// When resizing produced a new bitmap, the original is recycled and the result
					// is compressed into previewThumb (passing 10*1024 and 0.0f). The displayed
					// image is then decoded back from those bytes, so the screen and the stored
					// thumbnail match.
					if(image != null && !image.equals(fullImage)){
						fullImage.recycle();
						ChatMessagePDF.this.previewThumb = ImageManager.Compression(mActivity, ImageManager.Bitmap2Bytes(image), 10*1024, 0.0f);
						fullImage = ImageManager.Byte2Bitmap(previewThumb);
						image.recycle();
						image = fullImage;
						System.gc();
					}
					
					
					// Saves on the worker thread so the new previewThumb persists; the save also
					// runs when no resize happened, leaving previewThumb unchanged.
					ChatMessagePDF.this.saveInDatabase(mActivity);
				}
				
				// Returns true even when no preview was rendered; onPostExecute looks at image
				// rather than at this result.
				return true;
			}catch(Exception ex){
				Log.e(TAG, "doInBackground exception " + ex.getLocalizedMessage(), ex);
			}catch(OutOfMemoryError o){
				Log.d(TAG, "doInBackground OutOfMemoryError " + o.getLocalizedMessage());
			}
			return false;
		}

		private int getWidth(){
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return (int)((double)size.x * 0.7);
		}
		
		@Override
		public void onPreExecute(){
			// Registering here, before the background step starts, lets a getView that runs during
			// the render find this task and retarget it.
			taskMap.put(getId(), this);
		}
		
		@Override
		public void onPostExecute(Boolean result){
			// Unregistering first means a later getView no longer hands views to this finished
			// task.
			taskMap.remove(getId());
			try{
				if(image != null){
					previewImage.setImageBitmap(image);
					previewImage.setBackgroundColor(mActivity.getResources().getColor(R.color.toctocapp_white));
					previewImage.setVisibility(View.VISIBLE);
				}else{
					previewImage.setVisibility(View.GONE);
				}
			}catch(Exception ex){
				
			}catch(OutOfMemoryError o){
				Log.d(TAG, "onPostExecute OutOfMemoryError " + o.getLocalizedMessage());
			}finally{
				try{
					mProgressBar.setVisibility(View.GONE);
				}catch(Exception ex){
					
				}
			}
		}
	}
}
