/*
 * Bridges SipService and the pjsua stack. sipStart creates the stack once, addAllAccounts loads
 * the accounts from SipProvider into it, and makeCall, answer, hangup and hold act on its calls.
 * Two maps are keyed by SipProfile id, one holding the profile and one the pjsua account index. A
 * third map tracks calls by pjsua call id in the order they were added. Stack callbacks update
 * those sessions and pass copies to SipService, and the service is called after this object's lock
 * is released.
 */
package zentera.sip.pjsip;

import android.database.Cursor;
import android.os.Parcel;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zentera.application.sip.SipManager;
import zentera.application.utilis.Log;
import zentera.sip.api.SipCallSession;
import zentera.sip.api.SipProfile;
import zentera.sip.service.SipService;
import zentera.sip.utils.PreferencesWrapper;

/**
 * SipService's side of the pjsua stack: the accounts it added and the calls it tracks.
 */
public class PjSipService implements pjsua.Callback {

    private static final String TAG = "PjSipService";

    private final SipService mService;
    /**
     * Both maps are keyed by SipProfile.id and are filled and cleared together.
     */
    private final Map<Long, SipProfile> mProfiles = new HashMap<Long, SipProfile>();
    private final Map<Long, Integer> mAccountIds = new HashMap<Long, Integer>();
    /**
     * The map keeps insertion order, so getCalls lists calls in the order they were added here.
     */
    private final Map<Integer, SipCallSession> mCalls = new LinkedHashMap<Integer, SipCallSession>();
    private boolean mStarted = false;

    public PjSipService(SipService service) {
        mService = service;
    }

    public static String pjStrToString(pj_str_t str) {
        // A null input gives null.
        return str == null ? null : str.getPtr();
    }

    /**
     * Starts the stack once, with the narrow band codec priorities of the preferences. The codecs
     * the stack has are written back, for SipManager to set.
     */
    public synchronized boolean sipStart() {
        // The mStarted check makes repeat calls return true without creating the stack again; a
        // failed create leaves mStarted false, so the next call tries again.
        if (!mStarted && pjsua.create(this) == pjsua.PJ_SUCCESS) {
            mStarted = true;
            PreferencesWrapper prefs = new PreferencesWrapper(mService);
            List<String> codecs = new ArrayList<String>();
            for (int i = 0; i < pjsua.codecs_get_nbr(); i++) {
                pj_str_t codec = pjsua.codecs_get_id(i);
                codecs.add(pjStrToString(codec));
                // The value -1 means the preferences hold no narrow band priority for this codec,
                // so the stack keeps its own priority.
                short priority = prefs.getCodecPriority(pjStrToString(codec), SipManager.CODEC_TYPE_NB, (short) -1);
                if (priority >= 0) {
                    pjsua.codec_set_priority(codec, priority);
                }
            }
            // Every codec id the stack reports is stored, including codecs left at the stack's
            // priority.
            prefs.setCodecList(codecs);
        }
        return mStarted;
    }

    public synchronized void sipStop() {
        // The stack is destroyed only if it was started, but the maps are cleared either way, so
        // no old account or call is left for the next start.
        if (mStarted) {
            pjsua.destroy();
            mStarted = false;
        }
        mProfiles.clear();
        mAccountIds.clear();
        mCalls.clear();
    }

    /**
     * Replaces the stack's accounts with those SipManager wrote. Every account can place calls;
     * the active ones with a registration timeout register, to receive them.
     */
    public synchronized void addAllAccounts() {
        // This starts the stack if needed, and returns without changes if the stack cannot start.
        if (!sipStart()) {
            return;
        }
        // The old stack accounts are removed before the maps are cleared, because only mAccountIds
        // holds their indices.
        for (int accId : mAccountIds.values()) {
            pjsua.acc_del(accId);
        }
        mProfiles.clear();
        mAccountIds.clear();
        // Accounts are added in ascending priority value.
        Cursor c = mService.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, "priority ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    SipProfile profile = new SipProfile(c);
                    int[] accId = new int[1];
                    // A profile the stack refuses is left out of both maps, so makeCall and
                    // setAccountRegistration ignore it.
                    if (pjsua.acc_add(profile.acc_id, accId) == pjsua.PJ_SUCCESS) {
                        mProfiles.put(profile.id, profile);
                        mAccountIds.put(profile.id, accId[0]);
                        if (profile.active && profile.reg_timeout > 0) {
                            pjsua.acc_set_registration(accId[0], 1);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        Log.d(TAG, "addAllAccounts " + mAccountIds.size());
    }

    public synchronized void setAccountRegistration(long accountId, int renew) {
        // This takes a SipProfile id, and any account not added to the stack is ignored.
        Integer accId = mAccountIds.get(accountId);
        if (accId != null) {
            pjsua.acc_set_registration(accId, renew);
        }
    }

    /**
     * callee is a SIP address, or a user ("#391234", "jid@domain:5060") that gets "sip:" and, when
     * it has none, the account's domain. Returns the call id, or -1.
     */
    public synchronized int makeCall(String callee, long accountId) {
        Integer accId = mAccountIds.get(accountId);
        if (accId == null || callee == null) {
            Log.e(TAG, "makeCall no account " + accountId + " for " + callee);
            return -1;
        }
        String uri = callee;
        // A case-insensitive test for a sip: or sips: scheme, either bare or after a display name
        // and "<".
        if (!uri.toLowerCase().matches("^(.*<)?sips?:.*")) {
            if (!uri.contains("@")) {
                // For example, "#391234" with reg_uri "sip:host" becomes "#391234@host" and then
                // "sip:#391234@host", while "jid@domain:5060" only gets the "sip:" prefix.
                uri += "@" + mProfiles.get(accountId).reg_uri.replaceFirst("^sips?:", "");
            }
            uri = "sip:" + uri;
        }
        int[] callId = new int[1];
        if (pjsua.call_make_call(accId, new pj_str_t(uri), callId) != pjsua.PJ_SUCCESS) {
            return -1;
        }
        // The session starts in state NULL, so its first on_call_state is reported as new.
        mCalls.put(callId[0], new SipCallSession(callId[0], accountId, false, uri));
        return callId[0];
    }

    public synchronized void answer(int callId, int code) {
        pjsua.call_answer(callId, code);
    }

    public synchronized void hangup(int callId, int code) {
        pjsua.call_hangup(callId, code);
    }

    public synchronized void hold(int callId, boolean hold) {
        pjsua.call_set_hold(callId, hold);
    }

    public synchronized SipCallSession[] getCalls() {
        List<SipCallSession> calls = new ArrayList<SipCallSession>();
        for (SipCallSession call : mCalls.values()) {
            // The returned sessions are copies, so callers cannot change the tracked ones.
            calls.add(copy(call));
        }
        return calls.toArray(new SipCallSession[calls.size()]);
    }

    @Override
    public void on_incoming_call(int accId, int callId) {
        synchronized (this) {
            pjsua_call_info info = new pjsua_call_info();
            if (pjsua.call_get_info(callId, info) != pjsua.PJ_SUCCESS) {
                return;
            }
            long accountId = -1L;
            // Finds the SipProfile id whose stack account index is accId; the loop keeps the last
            // match, and the id stays -1 when nothing matches.
            for (Map.Entry<Long, Integer> e : mAccountIds.entrySet()) {
                accountId = e.getValue() == accId ? e.getKey() : accountId;
            }
            mCalls.put(callId, new SipCallSession(callId, accountId, true, info.remote_info));
        }
        // This is called after the lock is released, and because the new session is still NULL, it
        // is reported as new.
        on_call_state(callId);
    }

    /**
     * Hands a copy of the call's new state to the service; an ended call is dropped.
     */
    @Override
    public void on_call_state(int callId) {
        SipCallSession changed;
        boolean isNew;
        synchronized (this) {
            SipCallSession call = mCalls.get(callId);
            pjsua_call_info info = new pjsua_call_info();
            // Calls that neither makeCall nor on_incoming_call added to the map are ignored.
            if (call == null || pjsua.call_get_info(callId, info) != pjsua.PJ_SUCCESS) {
                return;
            }
            isNew = call.getCallState() == SipCallSession.InvState.NULL;
            call.setCallState(info.state, info.media_status, info.last_status);
            // An ended call leaves the map, but its final state is still copied and reported.
            if (call.isAfterEnded()) {
                mCalls.remove(callId);
            }
            changed = copy(call);
        }
        // This runs outside the synchronized block, so the service is called without holding this
        // object's monitor.
        mService.onCallStateChanged(changed, isNew);
    }

    private static SipCallSession copy(SipCallSession call) {
        // The Parcel round trip gives an independent session, and it depends on writeToParcel and
        // the Parcel constructor using the same field order.
        Parcel p = Parcel.obtain();
        try {
            call.writeToParcel(p, 0);
            p.setDataPosition(0);
            return SipCallSession.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
