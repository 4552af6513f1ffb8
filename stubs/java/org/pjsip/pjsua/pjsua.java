// Stand-in for the native PJSIP stack (pjsua, JNI): accounts and calls in memory, no network or audio.
package org.pjsip.pjsua;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A call to a user that one of its own registered accounts holds rings that account, whatever
 * domain the caller names (the server serves the app's domains as one); any other far end rings
 * after RING_DELAY ms and answers after ANSWER_DELAY ms, an out-call ("#" number) only while the
 * caller's credit is above zero, else it ends with 402. Callbacks arrive on the main looper.
 */
public class pjsua {

    public interface Callback {
        void on_incoming_call(int accId, int callId);

        void on_call_state(int callId);
    }

    /** The far end's billing, set while the stand-in servers run: none refuses every out-call. */
    public interface Billing {
        long credit(String number);
    }

    public static final int PJ_SUCCESS = 0;
    public static final int PJ_EINVAL = 70004;

    public static final int PJSIP_INV_STATE_CALLING = 1;
    public static final int PJSIP_INV_STATE_INCOMING = 2;
    public static final int PJSIP_INV_STATE_EARLY = 3;
    public static final int PJSIP_INV_STATE_CONFIRMED = 5;
    public static final int PJSIP_INV_STATE_DISCONNECTED = 6;

    public static final int PJSUA_CALL_MEDIA_NONE = 0;
    public static final int PJSUA_CALL_MEDIA_ACTIVE = 1;
    public static final int PJSUA_CALL_MEDIA_LOCAL_HOLD = 2;
    public static final int PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;

    public static final long RING_DELAY = 1000;
    public static final long ANSWER_DELAY = 3000;

    /**
     * A fixed codec list; real pjsua lists what its build and loaded codecs provide.
     */
    private static final String[] CODECS = {"PCMU/8000/1", "PCMA/8000/1", "GSM/8000/1", "AMR/8000/1",
            "G729/8000/1", "g723/8000/1", "opus/16000/1", "CODEC2/8000/1"};
    private static final short[] sPriorities = new short[CODECS.length];
    private static final Map<Integer, String> sAccounts = new HashMap<Integer, String>();
    private static final Set<Integer> sRegistered = new HashSet<Integer>();
    private static final Map<Integer, pjsua_call_info> sCalls = new HashMap<Integer, pjsua_call_info>();
    private static Callback sCallback;
    private static Billing sBilling;
    private static Handler sHandler;
    private static int sNextId = 0;

    public static synchronized int create(Callback callback) {
        destroy();
        sCallback = callback;
        sHandler = new Handler(Looper.getMainLooper());
        return PJ_SUCCESS;
    }

    public static synchronized void setBilling(Billing billing) {
        sBilling = billing;
    }

    public static synchronized int destroy() {
        if (sHandler != null) {
            sHandler.removeCallbacksAndMessages(null);
        }
        sCallback = null;
        sAccounts.clear();
        sRegistered.clear();
        sCalls.clear();
        return PJ_SUCCESS;
    }

    public static synchronized int acc_add(String accUri, int[] pAccId) {
        if (sCallback == null || accUri == null) {
            return PJ_EINVAL;
        }
        pAccId[0] = ++sNextId;
        sAccounts.put(pAccId[0], accUri);
        return PJ_SUCCESS;
    }

    public static synchronized int acc_del(int accId) {
        sRegistered.remove(accId);
        return sAccounts.remove(accId) != null ? PJ_SUCCESS : PJ_EINVAL;
    }

    /**
     * Registration changes at once with no server contacted and no registration callback; real
     * pjsua sends REGISTER and reports the outcome through on_reg_state.
     */
    public static synchronized int acc_set_registration(int accId, int renew) {
        if (!sAccounts.containsKey(accId)) {
            return PJ_EINVAL;
        }
        if (renew != 0) {
            sRegistered.add(accId);
        } else {
            sRegistered.remove(accId);
        }
        return PJ_SUCCESS;
    }

    public static synchronized int call_make_call(final int accId, pj_str_t dstUri, int[] pCallId) {
        if (sCallback == null || !sAccounts.containsKey(accId) || dstUri == null) {
            return PJ_EINVAL;
        }
        // No INVITE is sent, unlike real pjsua; the far end is either a registered account found
        // below or a timer-driven simulation.
        final boolean out = user(dstUri.getPtr()).startsWith("#");
        final pjsua_call_info call = newCall(accId, dstUri.getPtr(), false, PJSIP_INV_STATE_CALLING);
        pCallId[0] = call.id;
        notifyState(call.id);
        Integer callee = null;
        for (Integer id : sRegistered) {
            if (user(sAccounts.get(id)).equals(user(dstUri.getPtr()))) {
                callee = id;
            }
        }
        if (callee != null) {
            final pjsua_call_info in = newCall(callee, sAccounts.get(accId), true, PJSIP_INV_STATE_INCOMING);
            in.peer = call.id;
            call.peer = in.id;
            final int calleeId = callee;
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Callback cb = sCallback;
                    if (cb != null) {
                        cb.on_incoming_call(calleeId, in.id);
                    }
                }
            });
            setState(call, PJSIP_INV_STATE_EARLY, 180);
        } else {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (pjsua.class) {
                        if (call.state == PJSIP_INV_STATE_CALLING) {
                            setState(call, PJSIP_INV_STATE_EARLY, 180);
                        }
                    }
                }
            }, RING_DELAY);
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (pjsua.class) {
                        if (call.state < PJSIP_INV_STATE_CONFIRMED && out
                                && (sBilling == null || sBilling.credit(user(sAccounts.get(accId))) <= 0)) {
                            setState(call, PJSIP_INV_STATE_DISCONNECTED, 402);
                        } else if (call.state < PJSIP_INV_STATE_CONFIRMED) {
                            call.media_status = PJSUA_CALL_MEDIA_ACTIVE;
                            setState(call, PJSIP_INV_STATE_CONFIRMED, 200);
                        }
                    }
                }
            }, ANSWER_DELAY);
        }
        return PJ_SUCCESS;
    }

    public static synchronized int call_answer(int callId, int code) {
        pjsua_call_info call = sCalls.get(callId);
        if (call == null || !call.incoming || call.state >= PJSIP_INV_STATE_CONFIRMED) {
            return PJ_EINVAL;
        }
        if (code >= 300) {
            return call_hangup(callId, code);
        }
        int state = code == 200 ? PJSIP_INV_STATE_CONFIRMED : PJSIP_INV_STATE_EARLY;
        pjsua_call_info peer = sCalls.get(call.peer);
        for (pjsua_call_info c : new pjsua_call_info[]{call, peer}) {
            if (c != null) {
                c.media_status = state == PJSIP_INV_STATE_CONFIRMED ? PJSUA_CALL_MEDIA_ACTIVE : c.media_status;
                setState(c, state, code);
            }
        }
        return PJ_SUCCESS;
    }

    public static synchronized int call_hangup(int callId, int code) {
        pjsua_call_info call = sCalls.get(callId);
        if (call == null || call.state == PJSIP_INV_STATE_DISCONNECTED) {
            return PJ_EINVAL;
        }
        int status = code != 0 ? code : (call.state == PJSIP_INV_STATE_CONFIRMED ? 200 : 487);
        pjsua_call_info peer = sCalls.get(call.peer);
        for (pjsua_call_info c : new pjsua_call_info[]{call, peer}) {
            if (c != null) {
                c.media_status = PJSUA_CALL_MEDIA_NONE;
                setState(c, PJSIP_INV_STATE_DISCONNECTED, status);
            }
        }
        return PJ_SUCCESS;
    }

    public static synchronized int call_set_hold(int callId, boolean hold) {
        pjsua_call_info call = sCalls.get(callId);
        if (call == null || call.state != PJSIP_INV_STATE_CONFIRMED) {
            return PJ_EINVAL;
        }
        // Hold only changes the media status of this call and its peer, with no re-INVITE, whereas
        // real pjsua renegotiates the media with the far end.
        call.media_status = hold ? PJSUA_CALL_MEDIA_LOCAL_HOLD : PJSUA_CALL_MEDIA_ACTIVE;
        notifyState(callId);
        pjsua_call_info peer = sCalls.get(call.peer);
        if (peer != null) {
            peer.media_status = hold ? PJSUA_CALL_MEDIA_REMOTE_HOLD : PJSUA_CALL_MEDIA_ACTIVE;
            notifyState(peer.id);
        }
        return PJ_SUCCESS;
    }

    public static synchronized int call_get_info(int callId, pjsua_call_info info) {
        pjsua_call_info call = sCalls.get(callId);
        if (call == null) {
            return PJ_EINVAL;
        }
        call.copyTo(info);
        return PJ_SUCCESS;
    }

    public static synchronized int codecs_get_nbr() {
        return CODECS.length;
    }

    public static synchronized pj_str_t codecs_get_id(int index) {
        return new pj_str_t(CODECS[index]);
    }

    /**
     * The priority is only stored and no call reads it, and an id must match in full (any case);
     * real pjsua reorders the codecs it offers and also accepts an id prefix such as PCMU.
     */
    public static synchronized void codec_set_priority(pj_str_t codecId, short priority) {
        for (int i = 0; i < CODECS.length; i++) {
            if (CODECS[i].equalsIgnoreCase(codecId.getPtr())) {
                sPriorities[i] = priority;
            }
        }
    }

    private static pjsua_call_info newCall(int accId, String remote, boolean incoming, int state) {
        pjsua_call_info call = new pjsua_call_info();
        call.id = ++sNextId;
        call.acc_id = accId;
        call.remote_info = remote;
        call.incoming = incoming;
        call.state = state;
        sCalls.put(call.id, call);
        return call;
    }

    private static void setState(pjsua_call_info call, int state, int status) {
        call.state = state;
        call.last_status = status;
        notifyState(call.id);
    }

    /**
     * Tells the callback on the main looper. A disconnected call is dropped once it was told.
     */
    private static void notifyState(final int callId) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Callback cb = sCallback;
                if (cb != null) {
                    cb.on_call_state(callId);
                }
                synchronized (pjsua.class) {
                    pjsua_call_info call = sCalls.get(callId);
                    if (call != null && call.state == PJSIP_INV_STATE_DISCONNECTED) {
                        sCalls.remove(callId);
                    }
                }
            }
        });
    }

    /**
     * "user" of a SIP address such as "name<sip:user@host:5060;transport=tcp>".
     */
    private static String user(String uri) {
        String s = uri == null ? "" : uri.toLowerCase(Locale.US);
        int start = s.indexOf("sip:");
        s = start >= 0 ? s.substring(start + 4) : s;
        int end = s.length();
        for (char c : new char[]{'@', '>', ';', ':'}) {
            int i = s.indexOf(c);
            end = i >= 0 ? Math.min(end, i) : end;
        }
        return s.substring(0, end);
    }
}
