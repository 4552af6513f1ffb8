/*
 * Process-wide coordinator that starts and stops discovery of the app's server on the local
 * network by one of two paths. When ZenteraConfigurationManager.CanUseNDS() is true, it runs
 * Android NSD discovery with NSDDiscoveryListener; otherwise it starts and binds JMDNSService
 * through a background task and passes it the handler. Setup also clears the saved web server on a
 * separate thread when NetworkManager allows the base URL to change. TearDown undoes the
 * configured path, unbinding the service only after a 5-second delay, which a later Setup cancels.
 */
package zentera.application.network.nsd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.network.NetworkManager;
import zentera.application.utilis.Log;

public class NSDUtils {

    private static final String TAG = "NDSUtils";
    /**
     * Single shared instance, created by the first getInstance call and reused after that.
     */
    private static NSDUtils instance = null;
    /**
     * Same type as JMDNSService but without the .local. domain, in the form passed to NsdManager.
     */
    private static final String NSD_SERVICE_TYPE = "_zentera._tcp.";
    private NSDDiscoveryListener mNSDDiscoveryListener;
    private Context mContext;

    private JmDNS mDNS;
    private JMDNSService mJMDNSService;
    private ResolverTask mResolverTask;

    public static final String MULTICAST_LOCK_TAG = NSDUtils.class.toString();

    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;

    //handlers
    private NSDServiceResolvedHandler mHandler;

    /**
     * Created by Setup for the JMDNSService bind and set to null by the delayed unbind in
     * TearDown.
     */
    private ServiceConnection connection;
    /**
     * Holds the pending delayed unbind; Setup cancels it and each TearDown replaces it.
     */
    private Timer unbindTimer = new Timer();

    // Do not call the constructor directly use getInstance instead
    private NSDUtils(Context context, NSDServiceResolvedHandler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Later calls keep the instance but replace its context and handler, so Setup and TearDown use
     * the objects from the most recent call.
     */
    public synchronized static NSDUtils getInstance(Context context, NSDServiceResolvedHandler handler) {

        if (instance == null) {
            instance = new NSDUtils(context, handler);
        } else {
            instance.mContext = context;
            instance.mHandler = handler;
        }

        return instance;
    }

    public void Setup(final NSDServiceResolvedHandler handler) {

        try {
            mHandler = handler;

            new Thread(new Runnable() {
                public void run() {
                    Log.d(TAG,"canChangeHTTPBaseUrl da NSDUtils");
                    if (NetworkManager.canChangeHTTPBaseUrl(mContext)) {
                        // Se posso cambiare l'host, rimuovo l'host salvato per tornare a quello di default
                        Log.d(TAG, "Setup canChangeHTTPBaseUrl true");
                        ZenteraConfigurationManager.removePreference(mContext, "last_web_server");
                        if (!NetworkManager.isMobile(mContext)) {
                            // The handler is read from the field when the thread runs, so a
                            // handler set meanwhile by getInstance or Setup is the one called.
                            if (NSDUtils.this.mHandler != null) {
                                NSDUtils.this.mHandler.NSDServiceResolved();
                            }
                        }
                    } else {
                        Log.d(TAG, "Setup canChangeHTTPBaseUrl false");
                    }
                }
            }).start();

        } catch (Exception ex) {
            Log.e(TAG, "Setup Exception " + ex.getLocalizedMessage());
            // Returning here skips discovery when the reset thread cannot be started.
            return;
        }

        try {
            if (ZenteraConfigurationManager.CanUseNDS()) {
                Log.d(TAG, "Setup CanUseNDS");
                if (NetworkManager.isWifi(mContext)) {
                    // tic and toc only time getSystemService for the log.
                    long tic = System.currentTimeMillis();
                    NsdManager mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
                    long toc = System.currentTimeMillis();
                    Log.d(TAG, "Setup getSystemService " + (toc - tic));
                    // The discovery listener keeps the manager and a new resolver listener built
                    // from the current context and handler.
                    mNSDDiscoveryListener = new NSDDiscoveryListener(mNsdManager, NSD_SERVICE_TYPE, new NDSResolverListener(mContext, handler));
                    mNsdManager.discoverServices(mNSDDiscoveryListener.getServiceType(), NsdManager.PROTOCOL_DNS_SD, mNSDDiscoveryListener);
                }
            } else {
                Log.d(TAG, "Setup not CanUseNDS");
                // Cancels a delayed unbind scheduled by an earlier TearDown; that task reads the
                // connection field when it runs and would otherwise unbind the new connection.
                if (unbindTimer != null) {
                    unbindTimer.cancel();
                }
                // A new connection and bind start only when no ResolverTask is in progress;
                // isRunning is true from onPreExecute until onPostExecute.
                if (mResolverTask == null || !mResolverTask.isRunning) {
                    connection = new ServiceConnection() {
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            try {
                                // The cast holds because JMDNSService.onBind returns its
                                // LocalBinder; the current handler is passed on so logProperties
                                // can notify.
                                mJMDNSService = ((JMDNSService.LocalBinder) service).getService();
                                mJMDNSService.setNSDServiceResolvedHandler(mHandler);
                            } catch (Exception ex) {
                                Log.e(TAG, "onServiceConnected Exception " + ex.getLocalizedMessage());
                            }
                        }

                        public void onServiceDisconnected(ComponentName className) {
                            Log.d(TAG, "onServiceDisconnected");
                        }
                    };
                    mResolverTask = new ResolverTask();
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting in the serial queue.
                    mResolverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Setup Exception " + ex.getLocalizedMessage());
        }

    }

    public void TearDown() {

        try {
            Log.d(TAG, "TearDown");
            if (ZenteraConfigurationManager.CanUseNDS()) {
                if (mNSDDiscoveryListener != null) {
                    NsdManager mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
                    mNsdManager.stopServiceDiscovery(mNSDDiscoveryListener);
                }
            } else {
                if (mJMDNSService != null) {
                    // Clearing the handler stops JMDNSService from posting notifications while it
                    // is still bound.
                    mJMDNSService.setNSDServiceResolvedHandler(null);
                }
                if (unbindTimer != null) {
                    unbindTimer.cancel();
                }
                // The local timer is captured so the task cancels the timer it ran on, ending that
                // Timer's thread, even if unbindTimer has been replaced since.
                final Timer timer = new Timer();
                unbindTimer = timer;
                unbindTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "TearDown scheduled");
                        try {
                            // connection is set to null after unbinding, so a second scheduled run
                            // does not unbind it again.
                            if (connection != null) {
                                mContext.unbindService(connection);
                                connection = null;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "TearDown unbindService Exception " + ex.getLocalizedMessage());
                        }
                        timer.cancel();
                    }
                }, 5000);
            }
        } catch (Exception ex) {
            Log.e(TAG, "TearDown Exception " + ex.getLocalizedMessage());
        }
    }

    /**
     * startService keeps JMDNSService running as a started service, so a later unbind alone does
     * not destroy it; bindService with BIND_AUTO_CREATE then delivers the binder to the
     * connection.
     */
    private class ResolverTask extends AsyncTask<Void, Void, Void> {
        public boolean isRunning = false;

        public void onPreExecute() {
            isRunning = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Intent intent = new Intent(mContext, JMDNSService.class);
                mContext.startService(intent);
                boolean value = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                Log.d(TAG, "ResolverTask bindService value " + value);

            } catch (Exception exception) {
                Log.e(TAG, "ResolverTask doInBackground exception " + exception.getLocalizedMessage());
            }

            return null;
        }

        public void onPostExecute(Void result) {
            isRunning = false;
        }
    }
}
