/*
 * Publishes a batch of message properties off the main thread. Each property becomes a "p"
 * extension, and all of them go out in one IQ. A positive timestamp from that call is stamped on
 * each property before it is saved and swapped into the in-memory map. After that, the timestamp
 * is stored under "last-sync-ts-r", a local notification is raised and the manager reloads its
 * properties.
 */
package zentera.application.chat.messages.properties;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.service.IQService;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Log;

public class PropertiesTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "PropertiesTask";

    private Context mContext;
    private XMPPManager mXmppManager;
    private Property[] properties;

    public PropertiesTask(Context context, XMPPManager xmppManager, Property[] properties) {
        mContext = context;
        mXmppManager = xmppManager;
        this.properties = properties;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        // A null or empty array ends the task before any network call.
        if (this.properties == null || properties.length == 0) {
            Log.e(TAG, "doInBackground properties empty");
            return null;
        }

        List<GenericExtensionsWithAttributes> propertyExtensions = new ArrayList<>();

        for(Property property : properties){
            GenericExtensionsWithAttributes mGenericExtensionsWithAttributes = new GenericExtensionsWithAttributes("p", null);
            mGenericExtensionsWithAttributes.addAttribute("uid-id", String.valueOf(property.getuId()));
            mGenericExtensionsWithAttributes.addAttribute("uid-dom", property.getuIDDomain());
            // cwhen is the device clock at send time, not the property's own when or
            // clientTimestamp.
            mGenericExtensionsWithAttributes.addAttribute("cwhen", String.valueOf(System.currentTimeMillis()));
            mGenericExtensionsWithAttributes.addAttribute("n", property.getProperyKey());
            mGenericExtensionsWithAttributes.addAttribute("forward", property.getForwardRule());
            mGenericExtensionsWithAttributes.setValue("v", "1");
            propertyExtensions.add(mGenericExtensionsWithAttributes);
        }

        IQService mIQService = new IQService(mXmppManager);
        // A result of zero or less counts as failure, and then nothing is saved, mapped or
        // notified.
        long sts = mIQService.sendIQForProperties(mContext, propertyExtensions.toArray(new GenericExtensionsWithAttributes[propertyExtensions.size()]));
        if (sts <= 0L) {
            Log.e(TAG, "sendIQForProperties failed sts " + sts);
        } else {
            for(Property property : properties) {
                // This is set before saving so the stored row carries the returned timestamp.
                property.setWhen(sts);
                try {
                    property.saveInDatabase(mContext);
                } catch (Exception e) {
                    Log.e(TAG, "saveInDatabase failed " + e);
                    // A property that fails to save is left out of the map update, while the
                    // others still go on.
                    continue;
                }
                // Drops the cached entries for this message, sender and key before the new one is
                // added. For example, uid 42 and domain d give the message key "42@d".
                Property.removeProperties(String.format("%d@%s", property.getuId(), property.getuIDDomain()), property.getJabberId(), property.getProperyKey());
                Property.putInMap(new Property[] { property});
            }
            Map<String, Long> stsMap = new HashMap<String, Long>();
            stsMap.put("last-sync-ts-r", sts);

            ZenteraConfigurationManager.sanitazzeTS(mContext, stsMap);
            LocalNotificator mLocalNotificator = new LocalNotificator(mContext);
            mLocalNotificator.sendNotificationForPropertiesUpdate();
            mXmppManager.reloadPropertties();
        }
        return null;
    }
}
