/*
 * Fetches the user's own profile image over HTTPS with basic authentication in the background and
 * writes it, after gunzip decompression, to a fixed media file. doInBackground opens the file and
 * hands the stream to DownloadFromUrl, which returns the HTTP code or 500 on any failure. The
 * image is marked as checked only for 200 or 404, and the file is kept only for 200.
 */
package zentera.application.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.mood.MyProfile;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Log;

public class MyImageDownloaderTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "MyImageDownloaderTask";
	private Context mContext;
	
	public MyImageDownloaderTask(Context context) {
		mContext= context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
        try {
        	// Uses the same folder and file name on every run, so each download overwrites the
        	// previous image.
        	Uri fileUri= FileSystemUtils.getMediaFileUri(mContext, "ZenteRaProfileImage", "MyProfileImage.jpg");
	        File imageFile= new File(fileUri.getPath());
			// Opening the stream creates or truncates the file before the request, so a failed
			// download would leave an empty file if it were not deleted below.
			FileOutputStream fos= new FileOutputStream(imageFile);
			
			int retCode= DownloadFromUrl(fos);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A 404 means the server has no image: it is marked as checked and the empty file is
			// removed. Any other code, including the 500 used for exceptions, deletes the file and
			// leaves the checked flag unset.
			if(retCode==200 || retCode==404){
				MyProfile.getInstance(mContext).setImageCheckedValue(true);
				if(retCode==404)
					imageFile.delete();
			}else{
				imageFile.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//return http code
	private int DownloadFromUrl(FileOutputStream fos) {
		// Is 500 when an exception happens, so the caller deletes the file.
		int code= 500;
		try {
            // The URL is built from the configured base URL, the "getProfileImage/" path and the
            // user's jabber id.
            String imageUrl = ZenteraConfigurationManager.getHTTPBaseURL(mContext) +"getProfileImage/"+ ZenteraConfigurationManager.getJabberId(mContext);
            URL url = new URL(imageUrl);
            HttpsURLConnection ucon = (HttpsURLConnection) url.openConnection();
            ucon.setReadTimeout(30000);
            ucon.setConnectTimeout(30000);
            
            String username = ZenteraConfigurationManager.getWebAAPIUsername(mContext);
            String password = ZenteraConfigurationManager.getWebAAPIPassword(mContext);
            String userpass = username + ":" + password;
            // The Basic credential is the Base64 of "username:password". NO_WRAP keeps the header
            // on one line.
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));

            ucon.setRequestProperty("Authorization", basicAuth);
            
            code = ucon.getResponseCode();
            if (code == 200) {
            	// The body is expected to be gzip-compressed and is copied in 256-byte chunks
            	// until read returns -1; a non-gzip body throws and becomes 500.
            	GZIPInputStream zis = new GZIPInputStream(ucon.getInputStream());
	            byte[] tmpBuffer = new byte[256];
	            int n;
				while ((n=zis.read(tmpBuffer)) >= 0) {
					fos.write(tmpBuffer, 0, n);
				}
	            zis.close();
	            fos.close();
	            
            }
            
        } catch (Exception ex) {
        	Log.e(TAG,"DownloadFromUrl Exception "+ ex.getLocalizedMessage());
        	code= 500;
        } catch (OutOfMemoryError oome) {
        	// Running out of memory during the download is also reported as 500, so the caller
        	// deletes the partial file.
        	Log.e(TAG,"DownloadFromUrl OutOfMemoryError "+ oome.getLocalizedMessage());
        	code= 500;
        }

        return code;
    }
	
}
