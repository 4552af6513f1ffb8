/*
 * Holds one process-wide instance over the application context, with the audio manager and the
 * default Bluetooth adapter. It answers whether Bluetooth audio is possible, whether a headset is
 * connected and whether SCO is on. It also switches call audio to or from the headset by starting
 * or stopping SCO.
 */
package zentera.sip.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio to a Bluetooth headset.
 */
public class BluetoothWrapper {

    private static BluetoothWrapper sInstance;
    private final AudioManager mAudioManager;
    private final BluetoothAdapter mAdapter;

    private BluetoothWrapper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized, so concurrent first calls still create one instance. The application context
     * avoids holding an activity or service.
     */
    public static synchronized BluetoothWrapper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothWrapper(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean canBluetooth() {
        // Needs an adapter (null on devices without Bluetooth), Bluetooth enabled, and SCO usable
        // outside a phone call.
        return mAdapter != null && mAdapter.isEnabled() && mAudioManager.isBluetoothScoAvailableOffCall();
    }

    public boolean isBTHeadsetConnected() {
        try {
            // A SecurityException, for example a missing Bluetooth permission, is read as no
            // headset.
            return mAdapter != null && mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isBluetoothOn() {
        return mAudioManager.isBluetoothScoOn();
    }

    public void setBluetoothOn(boolean on) {
        if (on) {
            mAudioManager.startBluetoothSco();
        } else {
            mAudioManager.stopBluetoothSco();
        }
        // The SCO flag is set after starting or stopping the link, in both directions.
        mAudioManager.setBluetoothScoOn(on);
    }
}
