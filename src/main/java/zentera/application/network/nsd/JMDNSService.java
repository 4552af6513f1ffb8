/*
 * Android service that runs mDNS discovery with JmDNS while Wi-Fi is enabled, and writes the
 * address of a discovered _zentera._tcp service into the app configuration as the HTTP base URL. A
 * background thread polls the Wi-Fi state every 15 seconds and starts or stops discovery when that
 * state changes. Connectivity broadcasts replace this thread, so the state is checked again at
 * once. Starting discovery creates a JmDNS instance bound to the Wi-Fi IPv4 address under a
 * multicast lock, and the type and service listeners pass the listed service records to
 * logProperties. The mDNS field is shared by the polling thread, the JmDNS callbacks and the main
 * thread, and start and stop are synchronized on the service.
 */
package zentera.application.network.nsd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkManager;
import zentera.application.utilis.Log;

public class JMDNSService extends Service implements Runnable {

    // The multicast lock is needed in order to get response from jmdns
    public static final String MULTICAST_LOCK_TAG = JMDNSService.class.toString();
    private final static String TAG = "JMDNSService";
    /**
     * Full JmDNS type name including the .local. domain; only services of this type are listed,
     * listened to and turned into base URLs.
     */
    private static final String NSD_SERVICE_TYPE = "_zentera._tcp.local.";

    /**
     * Current polling thread; onWifiChange replaces it, and onDestroy interrupts it and joins it.
     */
    Thread serviceThread;
    /**
     * Non-null while discovery runs. It is set by startDiscoveryWithJmdns and reset to null by a
     * failed start or by stopDiscovery, which clears it before closing.
     */
    JmDNS mDNS;
    WifiManager wifiManager;
    /**
     * Held from the acquire in startDiscoveryWithJmdns until stopDiscovery, or a failed JmDNS
     * create, releases it.
     */
    WifiManager.MulticastLock multicastLock;

    /**
     * Set only by onDestroy; the polling loop checks it on each pass.
     */
    boolean serviceShutdownRequested = false;
    ConnectionStateListener connectionStateListener;

    /**
     * Handler set through the binder; logProperties posts its notification only while this is
     * non-null.
     */
    private NSDServiceResolvedHandler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Creating service");

        Log.d(TAG, "Getting wifi manager");
        // Fetched before the receiver is registered and the thread started, because both of them
        // read it.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        Log.d(TAG, "Registering connection state listener");
        connectionStateListener = new ConnectionStateListener();
        // Every connectivity broadcast restarts the polling thread through onWifiChange.
        this.registerReceiver(connectionStateListener,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Log.d(TAG, "Starting service thread");
        serviceThread = new Thread(this);
        serviceThread.start();
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying service");

        Log.d(TAG,"Shutting down service thread");
        serviceShutdownRequested = true;

        boolean shutdown = false;
        // join throws InterruptedException if the calling thread is interrupted, so interrupt and
        // join repeat until the polling thread has really ended. Discovery is stopped only after
        // that, so the thread cannot start it again afterwards.
        while (!shutdown) {
            try {
                serviceThread.interrupt();
                serviceThread.join();
                shutdown = true;
            }
            catch( InterruptedException e ) {
                // Ignored; keep trying to shutdown service thread.
            }
        }

        stopDiscovery();

        Log.d(TAG, "Unregistering connection state listener");
        this.unregisterReceiver(connectionStateListener);

        super.onDestroy();
    }
    /**
     * Each bind returns a new LocalBinder, whose getService hands back this instance.
     */
    @Override public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding connection "+intent);
        return new LocalBinder();
    }

    /**
     * Interrupting ends the old thread at its sleep. The new thread starts with an unknown last
     * state, so its first pass starts or stops discovery for the current state, unless that state
     * is itself unknown.
     */
    private void onWifiChange() {
        serviceThread.interrupt();
        serviceThread = new Thread(this);
        serviceThread.start();
    }

    public void setNSDServiceResolvedHandler( NSDServiceResolvedHandler handler) {
         mHandler = handler;
    }
    @Override
    public void run() {

        // Loop until main thread sets the shutdown flag or this thread is interrupted (replaced).
        int lastWifiState = WifiManager.WIFI_STATE_UNKNOWN;
        // The loop ends when the flag is set, or when an interrupt during the 15-second sleep
        // makes this thread return.
        while( !serviceShutdownRequested ) {

            // Update the discovery state
            int currentWifiState = wifiManager.getWifiState();
            // Only a change triggers work: ENABLED followed by ENABLED does nothing, while ENABLED
            // followed by DISABLING calls stopDiscovery.
            if (currentWifiState != lastWifiState) {
                if (currentWifiState == WifiManager.WIFI_STATE_ENABLED) {
                    startDiscoveryWithJmdns();
                } else {
                    stopDiscovery();
                }
            }
            lastWifiState = currentWifiState;

            // Sleep for a little bit before checking the WiFi state again.
            try{Thread.sleep(15000);}catch(InterruptedException e){return;}
        }
    }

    /**
     * Lists the services JmDNS currently knows for the type and passes each one to logProperties;
     * it does nothing while discovery is stopped.
     */
    public void getServiceInfo_() {
        if( mDNS != null ) {
            ServiceInfo[] serviceInfos = mDNS.list(NSD_SERVICE_TYPE);
            Log.d(TAG, "## serviceResolved resolve serviceInfos " + serviceInfos);
            if (serviceInfos != null) {
                Log.d(TAG, "## serviceResolved size " + serviceInfos.length);
            }
            for (ServiceInfo info : serviceInfos) {
                logProperties(info);
            }
        }
    }

    private synchronized void startDiscoveryWithJmdns() {
        // A second start while an instance exists does nothing, so repeated ENABLED readings never
        // create another JmDNS.
        if (mDNS != null) {
            Log.d(TAG,"Discovery already running");
            return;
        }
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A new lock is created on every call that passes the guard, even when the Wi-Fi checks
        // below return early; because the lock is reference-counted, each acquire needs its own
        // release.
        multicastLock = wifiManager.createMulticastLock(MULTICAST_LOCK_TAG);
        multicastLock.setReferenceCounted(true);

        // Check the Wi-Fi state
        Log.d(TAG, "Getting wifi state");
        // Wi-Fi is checked again here because the caller's reading may be stale.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            Log.d(TAG, "Wifi state is not enabled");
            return;
        }

        // Get the IP address
        Log.d(TAG, "Getting connection info");
        WifiInfo conneciton = wifiManager.getConnectionInfo();
        if (conneciton == null) {
            Log.d(TAG, "Failed to get connection info");
            return;
        }
        int myRawAddress = conneciton.getIpAddress();
        byte[] addressBytes = {
                (byte)(myRawAddress & 0xFF),
                (byte)((myRawAddress >> 8 ) & 0xFF),
                (byte)((myRawAddress >> 16) & 0xFF),
                (byte)((myRawAddress >> 24) & 0xFF)
        };
        InetAddress myAddress = null;
        try {
            myAddress = InetAddress.getByAddress(addressBytes);
        }
        catch(UnknownHostException e) {
            Log.d(TAG,"Failed to get address: "+e.toString());
            return;
        }
        Log.d(TAG,"My address is "+myAddress.toString());

        // Setup the discovery
        Log.d(TAG, "Acquiring multicast lock");
        // The lock is taken before JmDNS starts, so multicast replies are received from the first
        // query onward.
        multicastLock.acquire();

        Log.d(TAG,"Starting discovery on address "+myAddress);
        try {
            // Binding JmDNS to the Wi-Fi address ties it to that interface; the type listener
            // drives everything that follows.
            mDNS = JmDNS.create(myAddress);
            mDNS.addServiceTypeListener(new SrvTypeListener());
        }
        catch( Exception ex ) {
            Log.d(TAG,"Failed to start discovery: "+ex.toString());
            // A failure undoes the start, so the next change to the enabled state can try again.
            mDNS = null;
            multicastLock.release();
        }

    }

    private synchronized void stopDiscovery() {
        JmDNS cur;

        Log.d(TAG,"Attempting to stop discovery");

        if( mDNS == null ) {
            Log.d(TAG,"Discovery not running");
            return;
        }

        // mDNS is cleared before close, so callbacks that copy the field see null and return,
        // while the copy is still closed here.
        cur = mDNS;
        mDNS = null;

        Log.d(TAG,"Removing all services");

        Log.d(TAG,"Shutting down listener");
        // Close errors are ignored, and the lock is released either way.
        try{cur.close();}catch(IOException e){/* Not much recourse on shutdown */}

        Log.d(TAG,"Releasing multicast lock");
        multicastLock.release();
    }



    /**
     * Reacts to service types announced on the network; only the app's own type leads to a listing
     * and a service listener.
     */
    private class SrvTypeListener implements ServiceTypeListener {
        private final HashSet<String> seenTypes = new HashSet<>();
        @Override
        public void serviceTypeAdded(ServiceEvent event) {
            // The field is copied once, because stopDiscovery may set it to null on another thread
            // during this callback.
            JmDNS dns = mDNS;
            if( dns != null ) {
                String type = event.getType();
                Log.d(TAG,"SrvTypeListener type found " + type);

                if( type.equals(NSD_SERVICE_TYPE)) {
                    ServiceInfo[] serviceInfos = dns.list(NSD_SERVICE_TYPE);
                    Log.d(TAG, "## serviceResolved resolve serviceInfos " + serviceInfos);
                    if (serviceInfos != null) {
                        Log.d(TAG, "## serviceResolved size " + serviceInfos.length);
                    }
                    for (ServiceInfo info : serviceInfos) {
                        logProperties(info);
                    }

                }
                if (type.equals(NSD_SERVICE_TYPE)) {
                    // Registers a SrvListener for the type and records the type in seenTypes.
                    dns.addServiceListener(type, new SrvListener(type));
                    seenTypes.add(type);
                }
            }
        }
        @Override
        public void subTypeForServiceTypeAdded(ServiceEvent event) {
        }
    }

    private class SrvListener implements ServiceListener {
        private final String serviceType;

        public SrvListener(String type) {
            this.serviceType = type;
        }

        /**
         * A service has been added.
         *
         * @param event service event
         */
        @Override
        public void serviceAdded(ServiceEvent event) {
            JmDNS dns = mDNS;
            if (dns == null) {
                return;
            }
            // Asks JmDNS to resolve the new service with persistent set to true, then passes every
            // record currently listed for the type to logProperties, not only the added one.
            dns.requestServiceInfo(event.getType(), event.getName(), true);

            ServiceInfo[] serviceInfos = dns.list(NSD_SERVICE_TYPE);
            for (ServiceInfo info : serviceInfos) {
                logProperties(info);
            }
        }

        /**
         * A service has been removed.
         *
         * @param event service event
         */
        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        /**
         * A service has been resolved. Its details are now available in the ServiceInfo record.
         *
         * @param event service event
         */
        @Override
        public void serviceResolved(ServiceEvent event) {

        }
    }

    /**
     * This class is used to bind the service.  It passes back a handle to this interface
     * which can be used to communicate directly with the service (if needed)
     */
    public class LocalBinder extends Binder {
        JMDNSService getService() {
            return JMDNSService.this;
        }
    }

    /**
     * This class is used by the android os to report state changes for network connections.  It
     * is used here to signal when wifi connectivity is gained or lost.
     */
    class ConnectionStateListener extends BroadcastReceiver {
        /**
         * Any connectivity broadcast restarts the polling thread, whichever network changed; the
         * logged status is only the Wi-Fi state at that moment.
         */
        @Override public void onReceive( Context context, Intent intent ) {
            String status;
            if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
                status = "enabled";
            }
            else {
                status = "disabled";
            }
            Log.d(TAG,"Connection state is now "+ status);
            onWifiChange();
        }
    }

    /**
     * For each IPv4 address of the record, it compares the address with the stored last server. A
     * match stops the loop; otherwise the address becomes the HTTP base URL, and, off mobile data
     * with a handler set, a notification is posted. With stored host B and addresses A then B, A
     * is written and the loop stops at B.
     */
    private void logProperties( ServiceInfo info ) {
        Inet4Address[] mInet4Address = info.getInet4Addresses();
        for( Inet4Address address : mInet4Address)
        {
            String lastHost = ZenteraConfigurationManager.getPreferenceStringValue(JMDNSService.this, ZenteraConfigurationManager.LAST_WEB_API_SERVER, null);
            if (lastHost != null && lastHost.equals(address.getHostAddress())) {
                break;
            }
            ZenteraConfigurationManager.setHTTPBaseURL(JMDNSService.this, address.getHostAddress());
            if (!NetworkManager.isMobile(this)) {
                if (mHandler != null) {
                    LocalNotificator mLocalNotificator = new LocalNotificator(this);
                    mLocalNotificator.sendNotificationForServiceResolved();
                }
            }
        }
    }


}
