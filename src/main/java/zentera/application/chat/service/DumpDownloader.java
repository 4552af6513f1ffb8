/*
 * Runs on a background thread and fetches the named dump over HTTP with the web API credentials.
 * It wraps the bytes in a set IQ and passes that to a MsgRepoPacketListener. Whatever the outcome,
 * it reports to the server through IQService. Only after a processed dump does it sanitise the
 * stored timestamps from the map it was given. Last, under the lock of the shared offline request
 * list, it clears the offline flag, drops the head of that list and sends online presence if the
 * activity is in the foreground.
 */
package zentera.application.chat.service;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;

import zentera.application.ZenteRaActivity;
import zentera.application.chat.packetlistener.MsgRepoPacketListener;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkManager;
import zentera.application.utilis.Log;

/**
 * Downloads the history dump the server names in a msg-repo list, processes its msg-repo content
 * as a pushed list, tells the server whether it was processed and ends the offline phase.
 */
public class DumpDownloader extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "DumpDownloader";

	private final Context mContext;
	private final String mDump;
	private final XMPPManager mXMPPManager;
	private final Map<String, Long> mStsMap;

	public DumpDownloader(Context context, String dump, XMPPManager xmppManager, Map<String, Long> stsMap) {
		mContext = context;
		mDump = dump;
		mXMPPManager = xmppManager;
		mStsMap = stsMap;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean processed = false;
		try {
			// The URL is the HTTP base, then getDump/, the jabber id, a slash and the dump name.
			String url = ZenteraConfigurationManager.getHTTPBaseURL(mContext) + "getDump/" + ZenteraConfigurationManager.getJabberId(mContext)
					+ "/" + mDump;
			byte[] content = NetworkManager.DownloadFromUrl(url, ZenteraConfigurationManager.getWebAAPIUsername(mContext),
					ZenteraConfigurationManager.getWebAAPIPassword(mContext), 30000);
			if (content != null) {
				// The bytes are decoded as UTF-8 and wrapped in an iq element, so the stanza
				// parser takes the whole dump as one packet.
				Stanza iq = PacketParserUtils.parseStanza("<iq type=\"set\" id=\"dump\">" + new String(content, "UTF-8") + "</iq>");
				new MsgRepoPacketListener(mContext, mXMPPManager, new LocalNotificator(mContext)).processPacketWithResult(iq, false);
				processed = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "doInBackground Exception " + e.getLocalizedMessage());
		}
		Log.d(TAG, "dump " + mDump + " processed " + processed);
		new IQService(mXMPPManager).sendIQForDumpResult(mContext, mDump, processed);
		if (processed) {
			ZenteraConfigurationManager.sanitazzeTS(mContext, mStsMap);
		}
		// Holding the list's lock keeps the flag change, the removal of the head request and the
		// presence update together for other users of that list.
		synchronized (ServiceMessages.offlineRequestList) {
			ServiceMessages.offlineProcess = false;
			if (!ServiceMessages.offlineRequestList.isEmpty()) {
				ServiceMessages.offlineRequestList.remove(0);
			}
			if (ZenteRaActivity.foreground) {
				mXMPPManager.sendOnlinePresence();
			}
		}
		return processed;
	}
}
