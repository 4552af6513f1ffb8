/*
 * Sets up each process of the app at start. onCreate stores the instance in a static field, loads
 * the native video compressor, drops the saved web server host when the device IP has changed,
 * copies the wait tone to internal storage and exports the database. In the process named
 * ":voipProcess" it then stops SipService unless the configuration reports IM on ship.
 * attachBaseContext installs MultiDex first, so code in secondary dex files is reachable before
 * onCreate runs. The three executors are static and shared by every caller within one process.
 */
package zentera.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.multidex.MultiDex;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import zentera.application.chat.messages.properties.PropertyExecutor;
import zentera.application.chat.service.DumpTaskExecutor;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ImageDownloadedExecutor;
import zentera.application.network.NetworkManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.service.SipService;

public class BaseApplication extends Application
{
    private static final String TAG = "BaseApplication";
    /**
     * Created once when the class loads and shared by the whole process.
     */
    public static final ImageDownloadedExecutor IMAGE_EXECUTOR = new ImageDownloadedExecutor();
    public static final PropertyExecutor PROPERTY_EXECUTOR = new PropertyExecutor();
    public static final DumpTaskExecutor DUMP_EXECUTOR = new DumpTaskExecutor();
    /**
     * Stays null until onCreate assigns it.
     */
    public static Application application;

	@Override
	public void onCreate()
	{
	    super.onCreate();
		application = this;

		// This call is outside any try block, so a missing native library ends onCreate here with
		// an UnsatisfiedLinkError.
		System.loadLibrary("videocompressor");

		// reset HTTP base host if needed
        if(mustResetHTTPBaseHost())
            ZenteraConfigurationManager.removePreference(BaseApplication.this, "last_web_server");
		
        SetupAudioFile();

        Utils.exportDB(BaseApplication.this);

		// Any exception while reading the configuration or checking the process is swallowed, and
		// SipService is then left running.
		try
		{
			boolean isIMOnShip = ZenteraConfigurationManager.IMOnShip(this);
			if(!isIMOnShip)
            {
                // Application.onCreate runs in every process of the app, so the service is stopped
                // only from within the VoIP process.
                if(isVoipProcess())
                    application.stopService(new Intent(application, SipService.class));
            }
		}
		catch(Exception e){}

	}

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, which runs before onCreate, or classes
        // outside the main dex file fail to load.
        MultiDex.install(this);
    }

    /**
     * Finds the running process whose pid matches ours and compares its name, ignoring case, with
     * "zentera.application:voipProcess". It returns false if no entry matches, since the name
     * stays empty, and also on any exception.
     */
    private boolean isVoipProcess()
    {
        try
        {
            String mPackageName = "zentera.application";
            String voipProcessName = mPackageName + ":voipProcess";

            String currentProcName="";
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

            for(ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
            {
                if(processInfo.pid == pid)
                {
                    currentProcName = processInfo.processName ;
                    break;
                }
            }

            return (currentProcName.equalsIgnoreCase(voipProcessName));
        }
        catch(Exception e)
        {

        }

        return false;
    }


	private boolean mustResetHTTPBaseHost()
	{
		try
		{
			InetAddress mIp = NetworkManager.getCurrentIp();
            Log.d(TAG, "mustResetHTTPBaseHost "+ String.valueOf(mIp));
            if(mIp!=null){
                String lastIp = null;
                lastIp = NetworkManager.getLastIp(BaseApplication.this);
                Log.d(TAG, "lastIp "+ String.valueOf(lastIp));
                return lastIp == null || !mIp.toString().equals(lastIp);
            }
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
        return true;
	}
	
	/**
	 * Copies the raw resource in 1024-byte chunks to wait_tone_file_name.wav in the files
	 * directory, overwriting any earlier copy, and returns true only when the copy completes.
	 */
	private boolean SetupAudioFile()
	{

		InputStream is = this.getResources().openRawResource(R.raw.camp_morning_coffee);
		
		if (is == null)
			Log.e(TAG, "SetupFile is null");
		else
		{
			String targetFile = getFilesDir() + "/wait_tone_file_name.wav";
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(targetFile);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = is.read(buf)) > 0)
				{
				   out.write(buf, 0, len);
				}
				is.close();
				out.close();
				return true;
			}
			catch (FileNotFoundException e)
			{
				Log.d(TAG, "SetupFile FileNotFoundException " + e.getLocalizedMessage());
			}
			catch (IOException e)
			{
				Log.d(TAG, "SetupFile IOException " + e.getLocalizedMessage());
			}
		}
		return false;
	}

    /**
     * Queries the ContactsContract.Data rows of one fixed contact ID and logs every column of each
     * row, framed by dashed lines; exceptions are swallowed.
     */
    private void checkWhatsAppContacts()
    {
        try
        {
            ContentResolver cr = this.getContentResolver();
            String selections = ContactsContract.Data.CONTACT_ID + " = ? ";
            String[] selectionArgs = new String[]{"4011"};
            Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, selections, selectionArgs, null);
            if (c != null)
            {
                while (c.moveToNext())
                {
                    Log.d(TAG, "--------------------------");

                    for (String currentRow : c.getColumnNames())
                        Log.d(TAG, currentRow + " -> " + c.getString(c.getColumnIndex(currentRow)));

                    Log.d(TAG, "--------------------------");

                }
            }

        }
        catch (Exception e)
        {

        }

    }

}
