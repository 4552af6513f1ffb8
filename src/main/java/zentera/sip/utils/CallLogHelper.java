package zentera.sip.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.provider.CallLog;

import zentera.application.sips.calls.Call;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.api.SipCallSession;
import zentera.sip.api.SipUri;

/**
 * Writes calls into the app's call log, the Call table that the calls tab reads.
 */
public class CallLogHelper {

    private static final String TAG = "CallLogHelper";

    /**
     * The Call row of a call, plus "type", its CallLog.Calls type. "called" is the jid of a free
     * call, the number (no "#") of an out call, or user@domain of a SIP call, as the contacts
     * store them. An incoming call never answered is missed and stays unread.
     */
    public static ContentValues logValuesForCall(Context context, SipCallSession call, long callStart) {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(call.getRemoteContact());
        String called;
        int status;
        if (Utils.isJabberId(infos.userName)) {
            called = infos.userName;
            status = CallContract.STATUS_ZENTERA_FREE;
        } else if (infos.userName.startsWith("#")) {
            called = infos.userName.substring(1);
            status = CallContract.STATUS_ZENTERA_OUT;
        } else {
            called = infos.userName + "@" + infos.domain;
            status = CallContract.STATUS_SIP;
        }
        boolean answered = call.getConnectStart() > 0;
        int type;
        if (!call.isIncoming()) {
            type = CallLog.Calls.OUTGOING_TYPE;
            status |= CallContract.STATUS_OUTGOING | CallContract.STATUS_READED;
        } else if (answered) {
            type = CallLog.Calls.INCOMING_TYPE;
            status |= CallContract.STATUS_READED;
        } else {
            type = CallLog.Calls.MISSED_TYPE;
            status |= CallContract.STATUS_MISSED;
        }
        ContentValues cv = new ContentValues();
        cv.put(CallContract.FIELD_CALLED, called);
        cv.put(CallContract.FIELD_TIMESTAMP, callStart);
        cv.put(CallContract.FIELD_DURATION, answered ? SystemClock.elapsedRealtime() - call.getConnectStart() : 0L);
        cv.put(CallContract.FIELD_STATUS, status);
        cv.put("type", type);
        return cv;
    }

    /**
     * Logs a call that has just ended.
     */
    public static void addCallLog(Context context, SipCallSession call) {
        ContentValues cv = logValuesForCall(context, call, call.getCallStart());
        try {
            new Call(cv.getAsString(CallContract.FIELD_CALLED), cv.getAsLong(CallContract.FIELD_TIMESTAMP),
                    cv.getAsLong(CallContract.FIELD_DURATION), cv.getAsInteger(CallContract.FIELD_STATUS)).saveInDatabase(context);
        } catch (Exception e) {
            Log.e(TAG, "addCallLog Exception " + e.getLocalizedMessage());
        }
    }
}
