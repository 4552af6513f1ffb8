/*
 * Shows one call. mCall comes from the starting intent, or from later intents and broadcasts, and
 * the card is built only once the binding to SipService connects. Until then updateCall only
 * stores the call. Broadcasts and new intents pass through updateCall, which refreshes the card
 * and, once the call has ended, posts a delayed finish. Button actions come back through
 * onTrigger, which maps the action codes to binder calls on the service.
 */
package zentera.sip.ui.incall;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import zentera.application.utilis.Log;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.service.SipService;

/**
 * The call screen: an InCallCard for the call SipService started it for, kept up to date by the
 * service's broadcasts. It closes a little after the call ends.
 */
public class InCallActivity extends FragmentActivity implements IOnCallActionTrigger {

    private static final String TAG = "InCallActivity";
    /**
     * Milliseconds between the call's end and the screen closing.
     */
    private static final long FINISH_DELAY = 2000;

    private ISipService mService;
    private InCallCard mCallCard;
    /**
     * Null when the intent carried no call; while null, the first call reported or listed is taken
     * as this screen's call.
     */
    private SipCallSession mCall;
    private FrameLayout mMainFrame;
    /**
     * Created on the main thread in field init, so mFinish runs on the main looper.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ISipService.Stub.asInterface(binder);
            // The card exists only from here on; before binding, updateCall stores the call but
            // cannot show it.
            mCallCard = new InCallCard(InCallActivity.this, null, mService);
            mMainFrame.addView(mCallCard);
            // The call may have ended before the screen was bound: then it is no longer listed.
            SipCallSession live = null;
            try {
                for (SipCallSession call : mService.getCalls()) {
                    // With mCall null, every listed call matches and the last one wins; with calls
                    // 3 and 5 listed, live becomes call 5.
                    if (mCall == null || call.callId == mCall.callId) {
                        live = call;
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected " + e.getLocalizedMessage());
            }
            // Also reached after a RemoteException, since live stays null and the screen closes.
            if (live == null) {
                finish();
            } else {
                updateCall(live);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SipCallSession call = intent.getParcelableExtra(SipService.EXTRA_CALL_INFO);
            // Changes of other calls are dropped, so a second call cannot take over this screen
            // through a broadcast.
            if (call != null && (mCall == null || call.callId == mCall.callId)) {
                updateCall(call);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen show over the lock screen, wake the display, and stay on for the whole
        // call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mMainFrame = new FrameLayout(this);
        setContentView(mMainFrame);
        // May be null; see mCall.
        mCall = getIntent().getParcelableExtra(SipService.EXTRA_CALL_INFO);
        // Registered before binding, so changes sent while the binding is pending still update
        // mCall.
        registerReceiver(mCallReceiver, new IntentFilter(SipService.ACTION_SIP_CALL_CHANGED));
        bindService(new Intent(this, SipService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A new call reuses the screen (single task).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SipCallSession call = intent.getParcelableExtra(SipService.EXTRA_CALL_INFO);
        if (call != null) {
            // A new call cancels the close left pending by an earlier ended call, which would
            // otherwise finish the screen under it.
            mHandler.removeCallbacks(mFinish);
            updateCall(call);
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending mFinish could run on a destroyed activity.
        mHandler.removeCallbacks(mFinish);
        unregisterReceiver(mCallReceiver);
        if (mCallCard != null) {
            // The card exists only if the service connected before destruction.
            mCallCard.terminate();
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    private void updateCall(SipCallSession call) {
        mCall = call;
        if (mCallCard != null) {
            mCallCard.setCallState(call);
        }
        if (call.isAfterEnded()) {
            // Posted on each ended update, so repeated ended reports post repeated closes; the
            // first one to run finishes the screen.
            mHandler.postDelayed(mFinish, FINISH_DELAY);
        }
    }

    @Override
    public void onTrigger(int keyCode, SipCallSession call) {
        // Actions are dropped while unbound, or when the control has no call.
        if (mService == null || call == null) {
            return;
        }
        try {
            switch (keyCode) {
                case 1:
                    // Code 1 hangs up with status 0, while 3 and 4 pass explicit SIP status codes.
                    mService.hangup(call.callId, 0);
                    break;
                case 2:
                    mService.answer(call.callId, SipCallSession.StatusCode.OK);
                    break;
                case 3:
                    // Code 3 declines and code 4 rejects as busy; both end the call through
                    // hangup.
                    mService.hangup(call.callId, SipCallSession.StatusCode.DECLINE);
                    break;
                case 4:
                    mService.hangup(call.callId, SipCallSession.StatusCode.BUSY_HERE);
                    break;
                case 5:
                case 6:
                    // The paired codes read as on for the lower code and off for the higher: 5
                    // mutes, 6 unmutes.
                    mService.setMicrophoneMute(keyCode == 5);
                    break;
                case 7:
                case 8:
                    mService.setBluetoothOn(keyCode == 7);
                    break;
                case 9:
                case 10:
                    mService.setSpeakerphoneOn(keyCode == 9);
                    break;
                case 12:
                    // Code 12 toggles hold: a call held locally is resumed, any other call is put
                    // on hold.
                    mService.hold(call.callId, !call.isLocalHeld());
                    break;
                // Codes 11 and 15 to 23 reach here and are only logged.
                default:
                    Log.d(TAG, "onTrigger not supported " + keyCode);
                    break;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onTrigger " + e.getLocalizedMessage());
        }
        // Runs even after a RemoteException, so the card shows the media state as the service now
        // reports it.
        if (mCallCard != null) {
            mCallCard.onUpdateMediaState();
        }
    }

    /**
     * The stack carries no video.
     */
    @Override
    public void onDisplayVideo(boolean display) {
    }
}
