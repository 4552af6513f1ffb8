/*
 * Android NSD discovery callback that passes each found service of the expected type to
 * NsdManager.resolveService, with one shared NDSResolverListener. Start, stop, failure and lost
 * events are only logged.
 */
package zentera.application.network.nsd;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import zentera.application.utilis.Log;

public class NSDDiscoveryListener implements NsdManager.DiscoveryListener {

	private static final String TAG = "NSDDiscoveryListener";
	
	/**
	 * The type a found service must match exactly to be resolved; NSDUtils also reads it to start
	 * discovery with the same string.
	 */
	private String mServiceType; 
	private NDSResolverListener mNSDResolverListener;
	private NsdManager mNsdManager; 
	
	public NSDDiscoveryListener(NsdManager nsdManager, String serviceType, NDSResolverListener ndsResolverListener) {
		mServiceType = serviceType;
		mNSDResolverListener = ndsResolverListener;
		mNsdManager = nsdManager;
		
	}
	
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.d(TAG, "onStartDiscoveryFailed"+" serviceType "+serviceType+" errorCode "+ errorCode);
    }
 
    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.d(TAG, "onStopDiscoveryFailed"+" serviceType "+serviceType+" errorCode "+errorCode);
    }
 
    @Override
    public void onDiscoveryStarted(String serviceType) {
        Log.d(TAG, "onDiscoveryStarted"+" serviceType "+serviceType);
    }
 
    @Override
    public void onDiscoveryStopped(String serviceType) {
        Log.d(TAG, "onDiscoveryStopped"+" serviceType "+serviceType);
    }
 
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
    	try {
	        Log.d(TAG, "onServiceFound"+" serviceType "+serviceInfo.getHost()+" listener "+mNSDResolverListener);
	        // The check is exact string equality with the type given at construction; any other
	        // type is logged and skipped.
	        if (!serviceInfo.getServiceType().equals(mServiceType)) {
	            Log.d(TAG, "Unknown Service Type: " + serviceInfo.getServiceType());
	        } else {
	        	// Every resolve uses the same resolver listener instance, which then stores the
	        	// host.
	        	mNsdManager.resolveService(serviceInfo, mNSDResolverListener);
	        }
    	} catch (Exception ex) {
    		// Exceptions from the type check or from resolveService are logged, so they do not
    		// escape the callback.
    		Log.d(TAG, "resolveService failed for " + serviceInfo.getServiceName() + ": " + ex);
    	}
    }
 
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
    	Log.d(TAG, "onServiceLost"+" serviceType "+serviceInfo.getHost());
    }

	public String getServiceType() {
		return mServiceType;
	}
	
	
}
