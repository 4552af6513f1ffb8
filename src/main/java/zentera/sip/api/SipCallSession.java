/*
 * Holds one call's invite state, media status, status codes, remote contact and timestamps.
 * setCallState updates these values, and predicates such as isActive and isRinging read them back.
 * The InvState values are ordered, and isBeforeConfirmed relies on that order. The labels for the
 * call screens come from parsing the remote contact with SipUri. The session is parceled field by
 * field, so the private Parcel constructor must read the fields in the order writeToParcel writes
 * them.
 */
package zentera.sip.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import zentera.application.R;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Utils;

/**
 * State of one call, as SipService tracks it and hands it to the call screens.
 */
public class SipCallSession implements Parcelable {

    /**
     * Invite states run from NULL to DISCONNECTED, and isBeforeConfirmed compares them
     * numerically, so any new value must keep that order.
     */
    public static final class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;
    }

    public static final class MediaStatus {
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
        public static final int REMOTE_HOLD = 3;
        public static final int ERROR = 4;
    }

    /**
     * These are SIP response codes; OK also serves as the reason code of any call that was
     * answered before it ended.
     */
    public static final class StatusCode {
        public static final int RINGING = 180;
        public static final int OK = 200;
        public static final int BUSY_HERE = 486;
        public static final int DECLINE = 603;
    }

    public static final int TRANSPORT_SECURE_NONE = 0;
    public static final int TRANSPORT_SECURE_TO_SERVER = 1;
    public static final int TRANSPORT_SECURE_FULL = 2;

    public int callId;
    private long mAccId;
    /**
     * The state stays NULL until the first setCallState, and PjSipService reports a session in
     * that state as new.
     */
    private int mCallState = InvState.NULL;
    private int mMediaStatus = MediaStatus.NONE;
    private int mLastStatusCode;
    private int mLastReasonCode;
    private boolean mIncoming;
    private String mRemoteContact;
    /**
     * This is wall clock time from System.currentTimeMillis, while mConnectStart uses
     * SystemClock.elapsedRealtime, so the two must not be subtracted from each other.
     */
    private long mCallStart;
    private long mConnectStart;

    public SipCallSession(int callId, long accId, boolean incoming, String remoteContact) {
        this.callId = callId;
        mAccId = accId;
        mIncoming = incoming;
        mRemoteContact = remoteContact;
        mCallStart = System.currentTimeMillis();
    }

    /**
     * The connection time is taken when the call is first confirmed. A call that ends after being
     * answered ends with reason 200, otherwise with its last status.
     */
    public void setCallState(int state, int mediaStatus, int statusCode) {
        // The zero check keeps the first answer time when CONFIRMED is reported more than once.
        if (state == InvState.CONFIRMED && mConnectStart == 0) {
            mConnectStart = SystemClock.elapsedRealtime();
        }
        if (state == InvState.DISCONNECTED) {
            // This runs before mLastStatusCode is replaced. For example, a call answered and then
            // ended with status 487 gets reason 200, while an unanswered call rejected with 486
            // gets reason 486.
            mLastReasonCode = mConnectStart > 0 ? StatusCode.OK : statusCode;
        }
        mCallState = state;
        mMediaStatus = mediaStatus;
        mLastStatusCode = statusCode;
    }

    public int getCallId() {
        return callId;
    }

    public long getAccId() {
        return mAccId;
    }

    public int getCallState() {
        return mCallState;
    }

    public int getMediaStatus() {
        return mMediaStatus;
    }

    public int getLastStatusCode() {
        return mLastStatusCode;
    }

    public int getLastReasonCode() {
        return mLastReasonCode;
    }

    public String getRemoteContact() {
        return mRemoteContact;
    }

    /**
     * Wall clock time the call was placed or received.
     */
    public long getCallStart() {
        return mCallStart;
    }

    /**
     * SystemClock.elapsedRealtime when the call was answered, 0 before.
     */
    public long getConnectStart() {
        return mConnectStart;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public boolean isActive() {
        // This is true from CALLING through CONFIRMED; a freshly built session, still in NULL, is
        // not active.
        return mCallState != InvState.NULL && mCallState != InvState.DISCONNECTED;
    }

    public boolean isBeforeConfirmed() {
        // This covers states 1 to 4: CALLING, INCOMING, EARLY and CONNECTING.
        return mCallState >= InvState.CALLING && mCallState < InvState.CONFIRMED;
    }

    public boolean isAfterEnded() {
        return mCallState == InvState.DISCONNECTED;
    }

    public boolean isRinging() {
        return mCallState == InvState.INCOMING || mCallState == InvState.EARLY;
    }

    public boolean isLocalHeld() {
        return mMediaStatus == MediaStatus.LOCAL_HOLD;
    }

    public boolean isRemoteHeld() {
        return mMediaStatus == MediaStatus.REMOTE_HOLD;
    }

    // The stack carries neither encryption, recording nor video.
    public int getTransportSecureLevel() {
        return TRANSPORT_SECURE_NONE;
    }

    public boolean isMediaSecure() {
        return false;
    }

    public String getMediaSecureInfo() {
        return "";
    }

    public boolean getHasZrtp() {
        return false;
    }

    public boolean isZrtpSASVerified() {
        return false;
    }

    public boolean canRecord() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public boolean mediaHasVideo() {
        return false;
    }

    /**
     * A paid call to a phone number: the remote user is "#" and the number without its "+".
     */
    public boolean isZenteraOut(Context context) {
        // parseSipContact never returns a null user, so a null or unparsable contact gives an
        // empty user and false.
        String user = SipUri.parseSipContact(mRemoteContact).userName;
        // For example, the remote user "#391234" is checked as "+391234".
        return user.startsWith("#") && Utils.verifiyPhoneNumber(context, "+" + user.substring(1));
    }

    /**
     * Hold is offered on an answered call while no phone call is going on.
     */
    public boolean canShowPause(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as an idle phone.
        return mCallState == InvState.CONFIRMED && (tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
    }

    public CharSequence getCallTypeLabel(Context context) {
        // Order matters: the paid phone call label wins over the Jabber id check, and anything
        // else is labelled as a plain SIP call.
        if (isZenteraOut(context)) {
            return context.getString(R.string.zentera_out);
        }
        if (Utils.isJabberId(SipUri.parseSipContact(mRemoteContact).userName)) {
            // ZenteraConfigurationManager.IMOnShip chooses between the two labels.
            return context.getString(ZenteraConfigurationManager.IMOnShip(context) ? R.string.zentera : R.string.zentera_free);
        }
        return context.getString(R.string.sip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these ten fields in exactly this order, and the
        // boolean travels as the int 1 or 0.
        dest.writeInt(callId);
        dest.writeLong(mAccId);
        dest.writeInt(mCallState);
        dest.writeInt(mMediaStatus);
        dest.writeInt(mLastStatusCode);
        dest.writeInt(mLastReasonCode);
        dest.writeInt(mIncoming ? 1 : 0);
        dest.writeString(mRemoteContact);
        dest.writeLong(mCallStart);
        dest.writeLong(mConnectStart);
    }

    /**
     * This mirrors writeToParcel, so any field added there must be read here at the same position.
     */
    private SipCallSession(Parcel in) {
        callId = in.readInt();
        mAccId = in.readLong();
        mCallState = in.readInt();
        mMediaStatus = in.readInt();
        mLastStatusCode = in.readInt();
        mLastReasonCode = in.readInt();
        mIncoming = in.readInt() != 0;
        mRemoteContact = in.readString();
        mCallStart = in.readLong();
        mConnectStart = in.readLong();
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    @Override
    public String toString() {
        return "SipCallSession [callId=" + callId + ", state=" + mCallState + ", remote=" + mRemoteContact + "]";
    }
}
