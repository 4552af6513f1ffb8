package zentera.application.account;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import zentera.application.utilis.Log;

/**
 * The contacts sync adapter of the app's account type. The app writes its RawContacts itself
 * (ContactsManager), so a sync requested by the system has nothing left to do.
 */
public class ContactsSyncService extends Service {

	private static final String TAG = "ContactsSyncService";
	private static final Object sLock = new Object();
	private static SyncAdapter sSyncAdapter;

	@Override
	public void onCreate() {
		synchronized (sLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}

	private static class SyncAdapter extends AbstractThreadedSyncAdapter {

		public SyncAdapter(Context context) {
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			Log.d(TAG, "onPerformSync " + account.name);
		}
	}
}
