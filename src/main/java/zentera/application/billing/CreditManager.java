/*
 * Keeps one process-wide credit balance. The first getInstance loads it from the "credit"
 * preference, defaulting to 0. creditRequest fetches a new value from the web API and keeps it in
 * memory and in the preference. Negative values never replace the balance.
 */
package zentera.application.billing;

import android.content.Context;

import java.net.HttpURLConnection;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;

public class CreditManager {
	private static final String TAG = "CreditManager";
	private long credit;
	
	private static CreditManager instance;
	private CreditManager (Context context) {
		credit = ZenteraConfigurationManager.getPreferenceLongValue (context , "credit" , 0);
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance; later calls ignore their
	 * context argument.
	 */
	public static synchronized CreditManager getInstance (Context context) {
		if (instance == null) 
			instance = new CreditManager (context);
		return instance;
	}
	
	public void creditRequest(Context context) {
		// -1 means no usable value. A non-200 response, a non-numeric body or any exception leaves
		// the balance untouched.
		long creditTmp = -1;
	
		try {
			WebApiResult webApiResult = WebAPI.getCredito(context);
	
			if (webApiResult.code == HttpURLConnection.HTTP_OK) {
				creditTmp = Long.valueOf(webApiResult.body);
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (creditTmp >= 0) {
			credit = creditTmp;
			SaveInDatabase (context);
		}
	}
	
	private void SaveInDatabase (Context context) {
		if (credit >= 0)
			ZenteraConfigurationManager.setPreferenceLongValue (context , "credit" , credit);
	}
	
	/**
	 * A negative value is ignored, but the current balance is still written back to the
	 * preference.
	 */
	public void setCredit(Context context , long value) {
		if (value >= 0)
			credit = value;
		SaveInDatabase (context);
	}

	public long getCredit() {
		return credit;
	}

}
