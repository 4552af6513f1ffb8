/*
 * Base for tasks that download a chat message's media over HTTPS into a partly written file,
 * resuming from where an earlier attempt stopped. Tasks are tracked by message id in a static map
 * and run one at a time from a static FIFO queue: addTaskInQueue starts a task only when it is the
 * sole entry, and resultAction, run on completion and on cancellation, removes the finished task
 * and starts the next one not yet started. getMediaFromServer builds the getMedia URL, and
 * DownloadFromUrl streams bytes into the PartialDownloadeData stored for the message id while
 * publishing progress.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkManager;
import zentera.application.network.NetworkUtils;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.Log;

public abstract class MediaDownloaderTask extends WorkerTask {
	private static final String TAG = "MediaDownloaderTask";
	private PartialDownloadeData mPartialDownloadeData;
	/**
	 * Download state per message id; an entry with an open fos has to be stored before
	 * DownloadFromUrl runs, which otherwise returns false.
	 */
	protected static final Map<Long, PartialDownloadeData> mMapDownloadedData = new ConcurrentHashMap<Long, PartialDownloadeData>();
	/**
	 * Tasks by message id, filled by the constructor; hasMediaInQueue and isMediaExecuting read
	 * it.
	 */
	protected static final Map<Long, MediaDownloaderTask> mMapMediaSenderTask = new ConcurrentHashMap<Long, MediaDownloaderTask>();
	/**
	 * Run order of queued tasks; LinkedList is not thread safe, so it is only touched from the
	 * class-level synchronized methods.
	 */
	protected static final Queue<MediaDownloaderTask> q = new LinkedList<MediaDownloaderTask>();
	private ChatMessageMedia mChatMessageMedia;

	protected static synchronized void addTaskInMap(MediaDownloaderTask t) {
		if(t!=null && t.getChatMessage()!=null) {
			mMapMediaSenderTask.put(t.getChatMessage().getId(), t);
		}
	}
	
	protected static synchronized void addTaskInQueue(MediaDownloaderTask t) {
		q.add(t);
		addTaskInMap(t);
		// Only a task that lands in an empty queue starts here; later ones wait for the
		// resultAction of the task ahead.
		if (q.size() == 1) {
			t.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}
	
	protected static synchronized MediaDownloaderTask removeTaskFromMap(Long id) {
		MediaDownloaderTask task = null;
		if (id != null) {
			task = mMapMediaSenderTask.remove(id);
		}
		q.remove(task);
		return task;
	}

	protected static synchronized MediaDownloaderTask getNextTask() {
		return q.peek();
	}

	public static boolean hasMediaInQueue() {
		return mMapMediaSenderTask.size() > 0;
	}

	public static synchronized boolean isMediaExecuting(Long id) {
		return mMapMediaSenderTask.containsKey(id);
	}
	
	public static synchronized MediaDownloaderTask getMediaTask(Long id) {
		return mMapMediaSenderTask.get(id);
	}
	
	protected MediaDownloaderTask(Context context, XMPPManager xMPPManager, ChatMessageMedia chatMessage, LocalNotificator localService, ProgressBar progressBar, CircularSeekBar mCircularSeekBar) {
		super(context, xMPPManager, chatMessage, localService, progressBar, mCircularSeekBar);
		showIndeterminate = true;
		mChatMessageMedia = chatMessage;
		MediaDownloaderTask.addTaskInMap(this);
		
	}
	
	protected boolean getMediaFromServer() {
		mChatMessageMedia.refreshChattables();
		String path = ZenteraConfigurationManager.getHTTPBaseURL(mContext);
        long TTL;
        long TTLthreshold = 0;
        
        // The TTL segment is 2 for an inbound message with a positive TTL and 0 otherwise, e.g.
        // inbound with TTL 30 gives 2, and any outbound message gives 0.
        TTL = (mChatMessageMedia.getTTL()>TTLthreshold && !mChatMessageMedia.isOutbound())?2:0;
        
		String myJid  = ZenteraConfigurationManager.getJabberId(mContext);
		// Inbound media use the interlocutor's jid name; outbound media, or media with no
		// interlocutor, use the user's own jid.
		String domusID = (mChatMessageMedia.getInterlocutorJid() != null && !mChatMessageMedia.isOutbound())?mChatMessageMedia.getInterlocutorJid().getJidName():ZenteraConfigurationManager.getJabberId(mContext);
        // Segments in order: own jid, the jid chosen above, md5, user location, media type, TTL;
        // they are appended to the configured HTTP base URL.
        String totalPath = "getMedia/"+ myJid + "/"+ domusID +"/"+mChatMessageMedia.getMd5Media()+"/"+mChatMessageMedia.getUserLocation()+"/"+mChatMessageMedia.getMediaType()+"/"+String.valueOf(TTL);
         
        
		path += totalPath;
		Log.d(TAG, "getMediaFromServer path " + path);
		
		// 10000 ms serves as both connect and read timeout.
		return DownloadFromUrl(path,10000);
	}
	
	protected boolean DownloadFromUrl(String mediaUrl,int timeout) {
		HttpsURLConnection ucon = null;
		InputStream is = null;
		try {
			URL url = new URL(mediaUrl);
			ucon = (HttpsURLConnection) url.openConnection();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			ucon.setSSLSocketFactory(sslContext.getSocketFactory());
			ucon.setReadTimeout(timeout);
			ucon.setConnectTimeout(timeout);
			String userpass = ZenteraConfigurationManager.getWebAAPIUsername(mContext) + ":" + ZenteraConfigurationManager.getWebAAPIPassword(mContext);
			// Basic auth header from the Web API credentials, Base64 encoded without line breaks.
			String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
			ucon.setRequestProperty("Authorization", basicAuth);
			ucon.setRequestMethod("GET");
			if (!mMapDownloadedData.containsKey(mChatMessageMedia.getId())) {
				Log.e(TAG, "Data for download not found ");
				return false;
			}
			else {
				mPartialDownloadeData = mMapDownloadedData.get(mChatMessageMedia.getId());
			}

			
			// The content length is read only on the first attempt and kept for resumes; it is -1
			// when the server reports none.
			if (mPartialDownloadeData.downloadBase <= 0) {
				mPartialDownloadeData.contentLenght = ucon.getContentLength();
			}

			if (mPartialDownloadeData.downloadBase > 0) {
				//Download from existent tmp file
				String range = "bytes=" + mPartialDownloadeData.downloadBase + "-" + (mPartialDownloadeData.contentLenght > 0?mPartialDownloadeData.contentLenght:"");
				ucon.setRequestProperty("Range", range);
			}

			int responseCode = ucon.getResponseCode();
			// Accepts both 206 for a resumed range and 200.
			if (responseCode != HttpsURLConnection.HTTP_PARTIAL && responseCode != HttpsURLConnection.HTTP_OK) {
				return false;
			}

			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			int readedByte;

			int percentageForPublishing = 10;
			long byteOFForPublishing = mPartialDownloadeData.downloadBase;
			publishProgress();
			byte[] tmpBuffer = new byte[256];
			// Each chunk is flushed and added to downloadBase at once, so a cancel or failure
			// leaves an offset matching the bytes written.
			while ((readedByte = bis.read(tmpBuffer)) != -1) {
				if (hasBeenCancelled()) {
					return false;
				}

				mPartialDownloadeData.fos.write(tmpBuffer, 0, readedByte);
				mPartialDownloadeData.fos.flush();
				mPartialDownloadeData.downloadBase += readedByte;

				// Publishes each time another 10% of the length has arrived since the last
				// publish, e.g. every 2000 bytes for 20000.
				if (mPartialDownloadeData.contentLenght > 0 && ((mPartialDownloadeData.downloadBase - byteOFForPublishing) * 100 / mPartialDownloadeData.contentLenght) >= percentageForPublishing) {
					byteOFForPublishing = mPartialDownloadeData.downloadBase;
					publishProgress();
				}
			}
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "Download failed: " + e);
			return false;
		} finally {
			NetworkUtils.closeQuietly(is);
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Completion and cancellation both go through resultAction, so the queue advances either
		// way.
		resultAction(result);
	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);		
		resultAction(result);
	}

	private void resultAction(Boolean result) {
		removeTaskFromMap(mChatMessageMedia.getId());
		Conversation[] conversation = new Conversation[1];
		Conversation conv = new Conversation(discoveryUpdatedMessage(), getUnreadedMessagesCount(), ChatMessage.getUnreadNotificationsCount(mContext,mChatMessageMedia.getMainChattable()));
		conversation[0] = conv;

		mXMPPManager.updateConversations(conversation);
		MediaDownloaderTask t = getNextTask();
		if (t != null && !t.hasBeenStarted()) {
			t.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}
	
	@Override
	protected void onProgressUpdate(Boolean... onlyText) {
		super.onProgressUpdate(onlyText);
		if (mProgressBar != null) {
			// showIndeterminate, set true in the constructor, picks the plain bar or the circular
			// seek bar; the other is hidden.
			mProgressBar.setVisibility(showIndeterminate ? View.VISIBLE : View.GONE);
			mProgressBar.animate();
		}
		if (mCircularSeekBar != null) {
			mCircularSeekBar.setVisibility(!showIndeterminate ? View.VISIBLE : View.GONE);
			int sTot = (int) getValueToShow();
			mCircularSeekBar.setProgress(sTot);
		}
	}

	protected long getValueToShow() {
		long sTot = 0;
		try {
			if(mPartialDownloadeData!=null && mPartialDownloadeData.downloadBase >= 0 && mPartialDownloadeData.contentLenght>0) {			
				// E.g. 5000 of 20000 bytes gives 25; without a known length it stays 0.
				sTot = mPartialDownloadeData.downloadBase * 100 / mPartialDownloadeData.contentLenght;
			}
		}
		catch(Exception e) {

		}
		return sTot;
	}
	
	protected class PartialDownloadeData{
		public FileOutputStream fos;
		public File tmpFile;
		/**
		 * Bytes already written to fos, which is also the start offset of the next Range request.
		 */
		public long downloadBase = 0;
		public long contentLenght = 0;
	}

	@Override
	public void bindView() {
		// Refreshes newly attached views with the current progress.
		publishProgress();
	}

	@Override
	public void unbindView() {
		// onProgressUpdate skips null views, so a detached screen is no longer updated.
		mProgressBar = null;
		mCircularSeekBar = null;
	}
	
}
