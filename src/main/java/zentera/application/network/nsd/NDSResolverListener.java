/*
 * Resolve callback for Android NSD that turns a resolved service on port 25000 into the app's HTTP
 * base host, and notifies the user when that host changes. It reduces the resolved address to a
 * host string and compares it with the saved last web server; only when the two differ does it
 * write the configuration and post a notification.
 */
package zentera.application.network.nsd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.BaseApplication;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkUtils;
import zentera.application.utilis.Log;

@SuppressLint("NewApi")
public class NDSResolverListener implements NsdManager.ResolveListener {

    private static final String TAG = "NDSResolverListener";
    private NSDServiceResolvedHandler mHandler;
    private Context mContext;


    /**
     * Only services that advertise this port are accepted; any others are ignored without logging.
     */
    private static final int PORT = 25000;

    public NDSResolverListener(Context context, NSDServiceResolvedHandler handler) {
        mHandler = handler;
        mContext = context;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Resolve failed.  See NsdManager for error code definitions.
        Log.e(TAG, "onResolveFailed "+errorCode);
    }

    @Override
    @SuppressLint("NewApi")
    public void onServiceResolved(NsdServiceInfo serviceInfo) {

        try {
            InetAddress hostAddress = serviceInfo.getHost();
            // Both a matching port and a non-null host are required; otherwise nothing is stored.
            if (serviceInfo.getPort() == PORT && hostAddress != null) {
                // hostAddress.toString() restituisce "nome/indirizzo": si tiene l'indirizzo, altrimenti il nome host
                String uri = hostAddress.toString();
                if (uri != null && uri.startsWith("/") && uri.length() > 1) {
                    uri = uri.substring(1);
                }
                Log.d(TAG, "Ho trovato un uri " + uri);
                // The fallback runs whenever the string is empty or NetworkUtils.isIpAddress
                // rejects it, and it prefers the host name over the literal address.
                if (StringUtils.isNullOrEmpty(uri) || !NetworkUtils.isIpAddress(uri)) {
                    Log.d(TAG, "Non ho trovato un uri valido " + uri);
                    String hostName = hostAddress.getHostName();
                    if (hostName != null) {
                        uri = hostName;
                    } else {
                        uri = hostAddress.getHostAddress();
                    }
                }
                // The saved host defaults to WEB_API_DEFAULT_HOST, so while nothing is saved, a
                // service at the default host triggers no write and no notification.
                String lastHost = ZenteraConfigurationManager.getPreferenceStringValue(BaseApplication.application, "last_web_server", ZenteraConfigurationManager.WEB_API_DEFAULT_HOST);
                if (lastHost == null || !lastHost.equals(uri)) {
                    Log.i(TAG, "Sto inserendo uri " + uri);
                    ZenteraConfigurationManager.setHTTPBaseURL(BaseApplication.application, uri);
                    LocalNotificator mLocalNotificator = new LocalNotificator(mContext);
                    mLocalNotificator.sendNotificationForServiceResolved();
                }
            }
        } catch (Exception e) {
            // Any failure while resolving or storing is only logged, so this callback does not
            // throw.
            Log.e(TAG, "onServiceResolved " + e);
        }
    }
}
