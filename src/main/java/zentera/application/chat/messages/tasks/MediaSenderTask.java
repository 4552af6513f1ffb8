/*
 * Uploads the media attachment of a chat message over HTTPS with basic authentication and runs
 * such uploads one at a time. A static queue holds the running task at its head, and a static map
 * keyed by message id lets other code look up, test or cancel a task. A task starts either in
 * addTaskInQueue, when the queue was empty, or in resultActions of the task before it, which runs
 * after both completion and cancellation. Subclasses upload from a stream or from a byte array.
 * Both paths add to writedByte and publish progress about every tenth of the file size, and
 * onProgressUpdate shows it on whatever views are still bound.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import zentera.application.chat.messages.ChatMessageMedia;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkManager;
import zentera.application.network.NetworkUtils;
import zentera.application.network.WebAPI;
import zentera.application.ui.CircularSeekBar;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public abstract class MediaSenderTask extends SenderTask {

	private static final String TAG = "MediaSenderTask";

	/**
	 * Holds registered tasks by message id until resultActions removes them. As a
	 * ConcurrentHashMap it can be read by hasMediaInQueue and clearTaskForChattable without the
	 * class lock.
	 */
	protected static final Map<Long, MediaSenderTask> mMapMediaSenderTask = new ConcurrentHashMap<Long, MediaSenderTask>();
	
	/**
	 * LinkedList is not thread-safe, so it is reached only through the static synchronized
	 * helpers. Its head is the task running or about to run.
	 */
	protected static final Queue<MediaSenderTask> q = new LinkedList<MediaSenderTask>();

	private ChatMessageMedia mChatMessageMedia;

	/**
	 * Set true in onPreExecute; onProgressUpdate shows the progress bar while it is true and hides
	 * the bar otherwise.
	 */
	protected boolean showIndeterminate;

	protected TextView mFileSizeTv;
	
	/**
	 * Bytes of the current upload already written to the connection. The byte-array upload also
	 * uses it as the source offset for its final partial chunk.
	 */
	protected int writedByte;
	
	/**
	 * A task with no message is not registered, and a second task for the same id replaces the
	 * first in the map.
	 */
	protected static synchronized void addTaskInMap(MediaSenderTask task) {
		if (task != null && task.getChatMessage() != null)
			mMapMediaSenderTask.put(task.getChatMessage().getId(), task);
	}
	
	/**
	 * The task joins both queue and map. It is started here only if it is now the sole queue
	 * entry; otherwise resultActions of an earlier task starts it.
	 */
	protected static synchronized void addTaskInQueue(MediaSenderTask task) {
		q.add(task);
		addTaskInMap(task);
		if (q.size() == 1)
			task.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[])null);
	}

	/**
	 * Removes the task for the id from both structures and returns it, or null when the id is null
	 * or not found.
	 */
	protected static synchronized MediaSenderTask removeTaskFromMap(Long messageId) {
		MediaSenderTask task = null;
		if (messageId != null)
			task = mMapMediaSenderTask.remove(messageId);
		q.remove(task);
		return task;
		}
	
	/**
	 * Only peeks, so the head stays queued until its own resultActions removes it.
	 */
	protected static synchronized MediaSenderTask getNextTask() {
		return q.peek();
	}
	
	public static void clearTaskForChattable(Context context, Chattable chattable) {
		if (chattable == null)
			Log.w(TAG, "clearTaskForChattable for chattable null");
		else
		{
			// The key view is weakly consistent, so tasks that finish during the loop do not break
			// iteration. A key removed before get yields null, and the resulting exception is only
			// logged while the loop moves on.
			for (Long key : mMapMediaSenderTask.keySet()) {
				MediaSenderTask mMediaSenderTask = mMapMediaSenderTask.get(key);
				try {
					Log.d(TAG, "Setting ttl 0 for message " + mMediaSenderTask.getChatMessage().getId());
					// Only tasks whose main chattable equals the argument get TTL and its base
					// timestamp zeroed and are cancelled.
					if(mMediaSenderTask.getChatMessage().getMainChattable().equals(chattable))
					{
						mMediaSenderTask.getChatMessage().setTTL(0L);
						mMediaSenderTask.getChatMessage().setTTLBaseTS(0L);
						mMediaSenderTask.cancel(true);
					}
				} catch (Exception ex) {
					Log.e(TAG, " clearTaskForChattable Exception " + ex.getLocalizedMessage());
				}
			}			
		}
	}
	
	/**
	 * Counts map entries, which include tasks that are constructed but not yet queued or run.
	 */
	public static boolean hasMediaInQueue() {
		return mMapMediaSenderTask.size() > 0;
	}

	public static synchronized boolean isMediaExecuting(Long messageId) {
		return mMapMediaSenderTask.containsKey(messageId);
	}

	public static synchronized MediaSenderTask getMediaTask(Long id) {
		return mMapMediaSenderTask.get(id);
	}

	/**
	 * Registers in the map only; joining the queue and starting are left to addTaskInQueue.
	 */
	public MediaSenderTask(Context context, XMPPManager mXMPPManager, ChatMessageMedia chatMessageMedia, LocalNotificator localNotificator, ProgressBar mProgressBar, CircularSeekBar mCircularSeekBar, TextView fileSizeTv) {
		super(context, mXMPPManager, chatMessageMedia, localNotificator, mProgressBar, mCircularSeekBar);
		addTaskInMap(this);
		mChatMessageMedia = chatMessageMedia;
		this.mFileSizeTv = fileSizeTv;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Reset so the progress arithmetic and the tail offset of the byte-array upload both start
		// from the first byte of this upload.
		writedByte=0;
		mChatMessageMedia.setSending();
		showIndeterminate = true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.d(TAG, "onPostExecute result " + result);
		resultActions(result);
	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		mChatMessageMedia.setCancelledByUser();
		try {
			mChatMessageMedia.saveInDatabase(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resultActions(result);
	}
	
	/**
	 * Shared by completion and cancellation. It drops this task from map and queue, then starts
	 * the new head unless hasBeenStarted reports that it already ran, so only one upload is in
	 * flight.
	 */
	protected void resultActions(Boolean result) {
		MediaSenderTask.removeTaskFromMap(getChatMessage().getId());
		MediaSenderTask nextTask = MediaSenderTask.getNextTask();
		if (nextTask != null && !nextTask.hasBeenStarted())
			nextTask.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	/**
	 * True only for HTTP 200 while the task is not cancelled. Any exception gives false, which in
	 * the byte-array upload means a full upload follows.
	 */
	protected boolean checkLoadedMedia(Chattable sendChattable, String md5, String mediaType) {
		boolean result = false;
		try {
			int code = WebAPI.forwardMedia(mContext, ZenteraConfigurationManager.getJabberId(mContext), md5, mediaType);
			if(code == 200 && !hasBeenCancelled()) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	
	/**
	 * Streams the input to pushMedia with the zipped segment fixed at 0 and 10-second connect and
	 * read timeouts. Returns true only for response code 200.
	 */
	protected boolean pushMediaInServer(InputStream is, String md5, String mediaType, Chattable sendToChattable) throws IOException {
		if(is != null)
		{
			String host =  ZenteraConfigurationManager.getHTTPBaseURL(mContext);
			String username = ZenteraConfigurationManager.getWebAAPIUsername(mContext);
			String password = ZenteraConfigurationManager.getWebAAPIPassword(mContext);
			String path = "pushMedia";
			String jabberId = ZenteraConfigurationManager.getJabberId(mContext);
			// The path segments are the sender jabber id, md5, recipient jid name and domain,
			// media type and zipped flag.
			String totalPath = path + "/" + jabberId + "/" + md5 + "/" + sendToChattable.getJidName() + "/" + sendToChattable.getDomain() + "/" + mediaType + "/" + 0;
			String urlPath = host + totalPath;
			URL url = new URL(urlPath);
			HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
			usePlatformTrust(huc);
			huc.setRequestMethod("POST");
			huc.setConnectTimeout(10 * 1000);
			huc.setReadTimeout(10 * 1000);
			String userpass = username + ":" + password;
			String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
			huc.setRequestProperty("Authorization", basicAuth);
			huc.setUseCaches(true);
			huc.setDoOutput(true);

			DataOutputStream wr = null;
			InputStream in = null;
			try {
			wr = new DataOutputStream(huc.getOutputStream());
			int lastByteWritter = 0;
			int lastPublished = 0;
			byte[] tmpBuffer = new byte[1024];
			// Copies the input in reads of up to 1 KB and flushes after each read, so the
			// connection sees the data before the next read.
			while ((lastByteWritter = is.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
				wr.write(tmpBuffer, 0, lastByteWritter);
				wr.flush();
				writedByte += lastByteWritter; 
				// Uses integer arithmetic on the bytes since the last publish. With a 20000-byte
				// file, one 1024-byte read gives 5 and does not publish; after two reads
				// 2048*100/20000 gives 10, so progress is published and lastPublished becomes
				// 2048.
				if(mChatMessageMedia != null && mChatMessageMedia.getFileSize()>0 && ((writedByte-lastPublished)*100/mChatMessageMedia.getFileSize())>=10) {
					lastPublished = writedByte;
					this.publishProgress();
				}
			}
			Log.d(TAG, "pushMediaInServer lastByteWritter "+lastByteWritter);
			wr.close();
			// Closing the output ends the request body before the response is read.
			// HttpURLConnection throws from getInputStream for codes of 400 and above, so those
			// reach the caller as IOException rather than a false return.
			int responseCode = huc.getResponseCode();
			Log.d(TAG, "pushMediaInServer responseCode "+responseCode);
			
			
			in = new BufferedInputStream(huc.getInputStream());
			String result = NetworkUtils.parseInputStreamToString(in);
			Log.d(TAG, "pushMediaInServer result "+result);
			return responseCode == 200;
			} finally {
				// Runs on success and on exception; the caller's input stream is not closed here.
				NetworkUtils.closeQuietly(wr);
				NetworkUtils.closeQuietly(in);
				huc.disconnect();
			}
		}
		else 
		{
			Log.e(TAG, "pushMediaInServer is null");
			return false;
		}
	}

	/**
	 * Asks the server first through checkLoadedMedia and uploads only when that check fails. Both
	 * branches return true only if the task is not cancelled, and an upload counts only when the
	 * trimmed response body is exactly "1".
	 */
	protected  boolean pushMediaInServer(byte[] content, String md5, String mediaType, Chattable sendToChattable, int zipped) {
		boolean result = false;
		if(content == null)
		{
			Log.e(TAG, "pushMediaInServer content null");
			result = false;
		}
		else
		{
			if(checkLoadedMedia(sendToChattable, md5, mediaType))
			{
				if(!hasBeenCancelled()) 
					result = true;
				else
					result = false;
			}
			else
			{
				String response = null;
				String host =  ZenteraConfigurationManager.getHTTPBaseURL(mContext);
				String username = ZenteraConfigurationManager.getWebAAPIUsername(mContext);
				String password = ZenteraConfigurationManager.getWebAAPIPassword(mContext);
				String path = "pushMedia";
				String jabberId = ZenteraConfigurationManager.getJabberId(mContext);
				String totalPath = path + "/" + jabberId + "/" + md5 + "/" + sendToChattable.getJidName() + "/" + sendToChattable.getDomain() + "/" + mediaType + "/" + zipped;
				String url = host + totalPath;
				Log.i(TAG,"pushMediaInServer url "+url);
				try {
					// 6,000,000 ms gives connect and read timeouts of 100 minutes each. A
					// cancelled upload returns null here, and the hasBeenCancelled check below
					// keeps the result false.
					InputStream is = doHttpsPostRequestGzipContent(url, username, password, content, 6000000 /*timeout*/);
					response = NetworkUtils.parseInputStreamToString(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG,"pushMediaInServer result "+response);
				result = ((response != null && response.trim().equals("1")) && !hasBeenCancelled());
			}
		}
		return result;
	}
	
	/**
	 * Writes content in 1024-byte chunks, checking for cancellation before each chunk, then writes
	 * the remainder in one piece. Returns the buffered response stream for the caller to read. The
	 * header declares gzip, but the bytes are written unchanged, so any compression must already
	 * be in content.
	 */
	private InputStream doHttpsPostRequestGzipContent(String urls, String username, String password, byte[] content, int timeout) throws IOException {
		InputStream result = null;
		Log.d(TAG, "doHttpsPostRequestGzipContent urls "+urls +" lenght "+content.length);
		int chunck = 1024;
		Log.d(TAG, "Ho calcolato chunckSize "+chunck);
		URL url = new URL(urls);
		HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
		usePlatformTrust(huc);
		huc.setRequestMethod("POST");
		huc.setConnectTimeout(timeout);
		huc.setReadTimeout(timeout);
		
		if(username != null && password != null)
		{
			String userpass = username + ":" + password;
			String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
			huc.setRequestProperty("Authorization", basicAuth);
		}
		
		huc.setRequestProperty("Content-Length", ""+Integer.toString(content.length));
		huc.setRequestProperty("Content-Encoding", "gzip");
		huc.setUseCaches(false); 
		huc.setDoOutput(true);
		

		DataOutputStream wr = new DataOutputStream(huc.getOutputStream());
		long tic = 0;
		long toc = 0;
		
		byte[] bs = new byte[chunck];
		int i = 0;
		int len = 0;
		// Sends only chunks that end strictly before the end of content. For 2500 bytes it sends
		// 0–1024 and 1024–2048 and leaves 452 bytes for the tail; for exactly 2048 bytes the
		// second chunk goes through the tail instead. An empty array sends nothing.
		while ((i + 1 ) * chunck < content.length) {
			// On cancel the stream is closed and the connection dropped, and null tells the caller
			// that no response exists.
			if(hasBeenCancelled()) {
				NetworkUtils.closeQuietly(wr);
				huc.disconnect();
				return null;
			}
			else {
				bs = Arrays.copyOfRange(content, i * chunck, (i + 1) * chunck);
				
				writedByte += bs.length; 
				tic = System.currentTimeMillis();
				wr.write(bs);
				wr.flush();
				toc = System.currentTimeMillis();
				// len holds the writedByte value at the last publish, so each publish needs a
				// further 10% of the file size.
				if(mChatMessageMedia != null && mChatMessageMedia.getFileSize()>0 && ((writedByte-len)*100/mChatMessageMedia.getFileSize())>=10) {
					len = writedByte;
					this.publishProgress();
				}
				i++;
			}
		}
		
		// Send whatever is left after the last full chunk
		if(writedByte < content.length) {
			// The offset matches the position in content only when writedByte counted this content
			// from 0, as onPreExecute arranges.
			bs = Arrays.copyOfRange(content, writedByte, content.length);
			tic = System.currentTimeMillis();
			wr.write(bs);
			wr.flush();
			toc = System.currentTimeMillis();
			writedByte = content.length;
			// Published after the tail so the final state shows even when the last 10% step was
			// not reached.
			this.publishProgress();
		}
	
		// The tic/toc pairs only time each step for the debug log.
		tic = System.currentTimeMillis();
		wr.close();
		toc = System.currentTimeMillis();
		Log.d(TAG, "doHttpsPostRequestGzipContent wr.close "+(toc - tic));
		tic = System.currentTimeMillis();
		int responseCode = huc.getResponseCode();
		toc = System.currentTimeMillis();
		Log.d(TAG, "doHttpsPostRequestGzipContent response code " + responseCode + " time "+(toc - tic));
		tic = System.currentTimeMillis();
		InputStream hucIn = huc.getInputStream();
		toc = System.currentTimeMillis();
		Log.d(TAG, "doHttpsPostRequestGzipContent getInputStream "+(toc - tic));
		tic = System.currentTimeMillis();
		result = new BufferedInputStream(hucIn);
		toc = System.currentTimeMillis();
		Log.d(TAG, "doHttpsPostRequestGzipContent BufferedInputStream "+(toc - tic));
		return result;
	}

	/**
	 * Initialises a TLS context with the default key managers, trust managers and random source,
	 * and installs its socket factory on the connection. Checked security exceptions are wrapped
	 * so callers handle a single IOException type.
	 */
	private static void usePlatformTrust(HttpsURLConnection huc) throws IOException {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			huc.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	

	
	@Override
	protected void onProgressUpdate(Boolean... progress) {
		super.onProgressUpdate(progress);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(showIndeterminate ? View.VISIBLE : View.GONE);
			mProgressBar.animate();
		}
		
		if(mFileSizeTv != null) {
			mFileSizeTv.setVisibility(mChatMessageMedia.getFileSize()<=0 ? View.GONE : View.VISIBLE);
			mFileSizeTv.setText(Utils.parseFileSize(mChatMessageMedia.getFileSize()));
		}
	}
	
	@Override
	public void bindView() {
		publishProgress();
	}
	
	@Override
	public void unbindView() {
		mProgressBar = null;
		mCircularSeekBar = null;
		mFileSizeTv = null;
	}
	
	/**
	 * The new label is filled on the next progress update.
	 */
	public void setFileSize(TextView fileSizeTextView) {
		mFileSizeTv = fileSizeTextView;
	}

}
