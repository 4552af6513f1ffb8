/*
 * Makes sure the device has an account of the app's account type, taken from resources.
 * registerMyAccount first looks for existing accounts of that type through the platform
 * AccountManager and reuses the first one. Otherwise it creates an account named after the app and
 * returns null if creation fails.
 */
package zentera.application.account;

import android.accounts.Account;
import android.content.Context;

import zentera.application.R;
import zentera.application.utilis.Log;

public class AccountManager {
	private static final String TAG = "AccountManager";
	
	/**
	 * Returns the existing account of this app's type, or creates one. Returns null if
	 * creation fails or throws.
	 */
	public static Account registerMyAccount (Context context) {
		Account myAccount = null;
		
		Account acc = getMyAccount (context);
		if (acc != null)
			myAccount = acc;
		else {
			android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
			
			Account ac = new Account(context.getString (R.string.app_name), 
									 context.getString (R.string.account_type));
			try {
				// Adds the account with an empty password and no user data. A false result leaves
				// myAccount null.
				if (am.addAccountExplicitly(ac , "" , null ))
					myAccount = ac;
			} catch (Exception ex) {
				Log.e(TAG , "registerMyAccount Exception "+ex.getLocalizedMessage());
			}
		}
		
		return myAccount;
	}
	
	private static Account getMyAccount(Context context) {
		android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
		Account[] mAccounts = am.getAccountsByType(context.getString (R.string.account_type));
		// When several accounts of the type exist, the first returned is used.
		if (mAccounts != null && mAccounts.length > 0)
			return mAccounts[0];
		
		return null;
	}
}
