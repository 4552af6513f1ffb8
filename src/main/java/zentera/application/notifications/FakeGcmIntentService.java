/*
 * When the intent's "tipo" extra matches the chat push type, ignoring case, this starts and binds
 * the messaging service. Once bound, a background thread connects that service if it cannot chat
 * yet, dispatches its offline requests, and then unbinds. The messageService field is written by
 * the connection callbacks and read by that thread.
 */
package zentera.application.notifications;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.service.ServiceMessages;
import zentera.application.utilis.Log;

public class FakeGcmIntentService extends IntentService 
{
	private static final String TAG = "FakeGcmIntentService";

	private ServiceMessages.IMessageService messageService;
	private ServiceConnection mMessageServiceConnection = new MessageServiceConnection();

	public FakeGcmIntentService() 
	{
		super("FakeGcmIntentService");
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) 
	{
		Log.d(TAG, "onHandleIntent");

		String pushType = intent.getStringExtra("tipo");

		if (!StringUtils.isNullOrEmpty(pushType)) 
		{
			// Any other push type, or a missing or empty extra, returns without doing anything.
			if (pushType.equalsIgnoreCase(GcmIntentService.PUSH_TYPE_CHAT)) 
			{
				startMessagesService();
			}
		}
		return;
	}

	protected void startMessagesService()
	{
		try
		{
			Log.d(TAG, "startMessagesService ");
			// start/bind service
			Intent intent = new Intent(this, ServiceMessages.class);
			// Starting the service before binding keeps it running after the worker thread
			// unbinds, because unbinding does not stop a started service.
			this.startService(intent);
			// Each call binds a fresh connection object, so each binding is later released by its
			// own thread.
			bindService(intent, new MessageServiceConnection(), Context.BIND_AUTO_CREATE);
		}	catch (Exception ex)
		{
			Log.d(TAG, "startMessagesService failed: " + ex);
		}
	}

	private class MessageServiceConnection implements ServiceConnection 
	{

		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			messageService = (ServiceMessages.IMessageService) service;
			// onServiceConnected is delivered on the main thread, so the connect and dispatch
			// calls run on a separate thread.
			new Thread(new Runnable()
			{

				@Override
				public void run() 
				{
					try 
					{
						if (!messageService.canChat())
						{
							messageService.connect();
						}

						messageService.dispatchOfflineRequest();
					} catch (Exception e) 
					{
						e.printStackTrace();
					} finally
					{
						// Reached whether or not connect and dispatch threw. The service may be gone
						// by now, so a failing unbind is only logged.
						try
						{
							unbindService(MessageServiceConnection.this);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

		public void onServiceDisconnected(ComponentName name) 
		{
			messageService = null;
		}
	};

}
