/*
 * Toggles one of the local user's properties on a message in the background. If the cache holds no
 * property with this key from the local jabber id, a new one is created, saved and sent in an IQ
 * with value "1". Otherwise the IQ is sent without a value and the existing property is removed.
 * The server timestamp returned by sendIQForProperties updates the new property, the cache and the
 * "last-sync-ts-r" mark. Afterwards property notification rows for the local user are deleted and
 * a local notification is sent.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.messages.contract.PropertyNotificationContract;
import zentera.application.chat.service.IQService;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;

public class PropertyTask extends AsyncTask<Void, Void, Void> {
	
	private Context mContext;
	private long uid;
	private String uidDomain;
	private String propertyKey;
	private XMPPManager mXmppManager;
	
	public PropertyTask(Context context, XMPPManager xmppManager, long uid, String uidDomain, String propertyKey) {
		this.mContext = context;
		this.uid = uid;
		this.uidDomain = uidDomain;
		this.propertyKey = propertyKey;
		mXmppManager = xmppManager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The lookup depends on the cache being filled, and the "%d@%s" key matches the one built
		// by putInMap.
		Property[] properties = Property.getProperties(String.format("%d@%s", uid, uidDomain), 
				ZenteraConfigurationManager.getJabberId(mContext), propertyKey);
		GenericExtensionsWithAttributes propertyEx = 
				new GenericExtensionsWithAttributes("p", null);
		propertyEx.addAttribute("uid-id", String.valueOf(uid));
		propertyEx.addAttribute("uid-dom", uidDomain);
		// cwhen carries the client's send time in milliseconds.
		propertyEx.addAttribute("cwhen", String.valueOf(System.currentTimeMillis()));
		propertyEx.addAttribute("n", propertyKey);
		boolean adding = false;
		Property property;
		if(properties.length == 0) { // UPDATE DB
			adding = true;
			property = createProperty();
			if(property == null) {
				// A key that createProperty does not handle, such as "receipt", ends the task
				// before anything is sent.
				return null; // Property non gestita, back!
			}
			try {
				property.saveInDatabase(mContext); // Write in DB the property
			} catch (Exception e) {
				// A failed save ends the task before any IQ is sent.
				return null;
			}
		} else { // DELETE DB
			property = properties[0];
		}
		if(adding) {
			// Only an addition carries v="1"; a removal sends the same extension without that
			// value.
			propertyEx.setValue("v", "1");
		}
		propertyEx.addAttribute("forward", property.getForwardRule());
		IQService mIQService = new IQService(mXmppManager);
		long sts = mIQService.sendIQForProperties(mContext, new GenericExtensionsWithAttributes[]{propertyEx});
		
		if(adding) { // Aggiornamento della timestamp all'interno della property, aggiornamento della mappa
			// The new property enters the cache whatever sts is, and setWhen does not write the
			// value to the database.
			property.setWhen(sts);
			Property.putInMap(new Property[]{property});
		}
		
		// The existing property leaves the database and cache when the server returned a positive
		// sts, or when it never got a server timestamp (when <= 0). For example, a property cached
		// with when 0 is removed even if this send also returns 0.
		if(!adding && (sts > 0 || property.getWhen() <= 0)) { // Deleting from map and from DB 
			property.deleteFromDatabase(mContext);
			Property.removeProperties(String.format("%d@%s", uid, uidDomain), 
					ZenteraConfigurationManager.getJabberId(mContext), propertyKey);
		}
		
		if(sts > 0) {
			Map<String, Long> stsMap = new HashMap<String, Long>();
			stsMap.put("last-sync-ts-r", sts);
			ZenteraConfigurationManager.sanitazzeTS(mContext, stsMap);
		}
		
		// Delete from the database all the properties notification for me
		deleteMyProperties();
		
		LocalNotificator mLocalNotificator = new LocalNotificator(mContext);
		mLocalNotificator.sendNotificationForPropertiesUpdate();
		
		return null;
	}
	
	private Property createProperty() {
		if(propertyKey.equalsIgnoreCase("favorite")) {
			return new FavoriteProperty(
					uid, 
					uidDomain, 
					ZenteraConfigurationManager.getJabberId(mContext), 
					0, 
					System.currentTimeMillis());
		} else if (propertyKey.equalsIgnoreCase("like")) {
			return new LikeProperty(
					uid, 
					uidDomain, 
					ZenteraConfigurationManager.getJabberId(mContext), 
					0, 
					System.currentTimeMillis());
		} else if (propertyKey.equalsIgnoreCase("dontlike")) {
			return new DontLikeProperty(
					uid, 
					uidDomain, 
					ZenteraConfigurationManager.getJabberId(mContext), 
					0, 
					System.currentTimeMillis());
		} else if (propertyKey.equalsIgnoreCase("preferred")) {
			return new PreferredProperty(
					uid, 
					uidDomain, 
					ZenteraConfigurationManager.getJabberId(mContext), 
					0, 
					System.currentTimeMillis());
		}
		return null;
	}
	
	/**
	 * Deletes notification rows whose propertyID points to any Properties row set by the local
	 * jabber id, across all messages rather than only this one. The single argument fills the
	 * sub-select's placeholder.
	 */
	private void deleteMyProperties() {
		String inSQL = "SELECT _ID FROM Properties WHERE jabberid "+
				"= ? ";
		String[] args = {ZenteraConfigurationManager.getJabberId(mContext)};
		String where = "propertyID IN ("+inSQL+")";
		mContext.getContentResolver().delete(PropertyNotificationContract.CONTENT_URI,
				where, args);
}
	
}
