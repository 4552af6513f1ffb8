/*
 * Shows one SIP call as a card: the remote party's name and picture or initials, the call state,
 * the elapsed time, an encryption label, and quick-action buttons for mute, speaker, Bluetooth,
 * hold, dial pad and end call. The host activity pushes each SipCallSession update through
 * setCallState. That method resolves the remote contact once per remote URI, refreshes the status
 * bar, icons and timer, and then snapshots the session flags into the cached fields. Button
 * clicks, menu items and answer-control triggers all become numeric action codes sent through
 * dispatchTriggerEvent, which calls the listener (the activity by default) or sends a broadcast
 * when there is none. After each layout change, a delayed runnable pads the card so its content
 * keeps a width-to-height ratio between 0.5 and 1.25.
 */
package zentera.sip.ui.incall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.mood.MoodManager;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.api.ISipService;
import zentera.sip.api.SipCallSession;
import zentera.sip.api.SipUri;
import zentera.sip.models.CallerInfo;
import zentera.sip.service.SipService;
import zentera.sip.ui.incall.locker.InCallAnswerControls;
import zentera.sip.utils.CallLogHelper;
import zentera.sip.utils.ExtraPlugins;
import zentera.sip.utils.PreferencesProviderWrapper;
import zentera.sip.utils.bluetooth.BluetoothWrapper;

/**
 * The card is the click listener for its own buttons and also the IOnCallActionTrigger of its
 * embedded answer controls, so every user action ends in the same dispatch path.
 */
public class InCallCard extends FrameLayout implements View.OnClickListener, IOnCallActionTrigger {
    private static final String THIS_FILE = "InCallCard";
    /**
     * These are width/height bounds applied by postLayout. Below minRatio the card is padded top
     * and bottom, and above maxRatio it is padded left and right.
     */
    private static float minRatio = 0.5f;
    private static float maxRatio = 1.25f;
    /**
     * Below this ratio, when no video is shown, the end-call bar gets a fixed height of the
     * remaining 1 - 0.75 = 25% of the usable height.
     */
    private static float minButtonRation = 0.75f;


    private SipCallSession callInfo;
    private ISipService service;


    private SurfaceView renderView;
    private TextView contactName;
    private CircleImageView contactImage;
    private TextView aliasPreview;

    private TextView callStatusText;
    private TextView callSecureText;
    private TextView callTypeText;
    private TextView callStatusMessage;

    private ViewGroup callSecureBar;
    private ViewGroup endCallBar;
    private Chronometer elapsedTime;

    private View dialerShowWrapper;
    private ImageView iconCallMute;
    private View iconCallMuteWrapper;
    private ImageView iconCallSpeaker;
    private View iconCallSpeakerWrapper;
    private ImageView iconCallBluethoot;
    private View iconCallBluethootWrapper;
    private View iconCallHoldWrapper;
    private ImageView iconCallHold;

    private InCallAnswerControls inCallAnswerControls;

    /**
     * This is the remote contact URI that updateRemoteName last resolved. The contact lookup
     * reruns only when the session reports a URI that differs from it, ignoring case.
     */
    private String cachedRemoteUri = "";
    /**
     * These cached fields are a snapshot of the session flags taken at the end of each non-null
     * setCallState. They return to these defaults when the session becomes null, so the next
     * session always compares as changed against state -1 and media ERROR.
     */
    private int cachedInvState = -1;
    private int cachedMediaState = SipCallSession.MediaStatus.ERROR;
    private boolean cachedCanRecord = false;
    private boolean cachedIsRecording = false;
    private boolean cachedIsHold = false;
    private boolean cachedVideo = false;
    private boolean cachedZrtpActive = false;
    private boolean cachedZrtpVerified = false;

    /**
     * canVideo comes from the "use_video" preference. hasVideo decides both the value passed to
     * onDisplayVideo and whether postLayout resizes the end-call bar.
     */
    private boolean hasVideo = false;
    private boolean canVideo = false;

    private PreferencesProviderWrapper prefs;


    private IOnCallActionTrigger onTriggerListener;
    private InCallActivity activty;
    private View mRootView;
    /**
     * This static handler is bound to the looper of the thread that initialises the class. It
     * reacts only to messages whose arg1 is LOAD_CALLER_INFO.
     */
    private final static Handler userHandler = new ContactLoadedHandler();

    /**
     * The activity serves as the Context, the default trigger listener and the activity for
     * contact lookups. Views are inflated here, before any setCallState, because setCallState
     * dereferences inCallAnswerControls.
     */
    public InCallCard(InCallActivity mIncallActivity, AttributeSet attrs, ISipService service) {
        super(mIncallActivity, attrs);
        this.service = service;
        onTriggerListener = mIncallActivity;
        activty = mIncallActivity;
        prefs = new PreferencesProviderWrapper(mIncallActivity);
        canVideo = prefs.getPreferenceBooleanValue("use_video");
        initControllerView(mIncallActivity);
        incallPlugins = ExtraPlugins
                .getDynActivityPlugins(mIncallActivity, "zentera.sip.sipcall.action.HANDLE_CALL_PLUGIN");
    }

    /**
     * The layout is attached straight to this card. callInfo is still null at this point, so the
     * answer controls first receive a null state. The icons must be looked up before
     * updateClickListeners and updateMenuView, because both of them dereference them.
     */
    private void initControllerView(InCallActivity mIncallActivity) {
        mRootView = LayoutInflater.from(mIncallActivity).inflate(R.layout.in_call_card, this, true);
        elapsedTime = (Chronometer) mRootView.findViewById(R.id.elapsedTime__);
        callStatusText = (TextView) mRootView.findViewById(R.id.call_status_text_);
        callSecureBar = (ViewGroup) mRootView.findViewById(R.id.call_secure_bar_);
        callSecureText = (TextView) mRootView.findViewById(R.id.call_secure_text_);
        callTypeText = (TextView) mRootView.findViewById(R.id.call_type_text_);
        endCallBar = (ViewGroup) mRootView.findViewById(R.id.end_call_bar_);
        callStatusMessage = (TextView) mRootView.findViewById(R.id.call_status_message_);
        contactImage = (CircleImageView) mRootView.findViewById(R.id.incall_contact_image_2);
        contactName = (TextView) mRootView.findViewById(R.id.incall_contact_name_);
        aliasPreview = (TextView) mRootView.findViewById(R.id.alias_preview_);
        inCallAnswerControls = (InCallAnswerControls) mRootView.findViewById(R.id.inCallAnswerControlsCard);
        inCallAnswerControls.setVisibility(VISIBLE);
        inCallAnswerControls.setOnTriggerListener(this);
        inCallAnswerControls.setCallState(callInfo);
        iconCallMute = (ImageView) findViewById(R.id.call_mute_);
        iconCallSpeaker = (ImageView) findViewById(R.id.call_speaker_);
        iconCallBluethoot = (ImageView) findViewById(R.id.call_bluethoot_);
        iconCallHold = (ImageView) findViewById(R.id.call_hold_);
        iconCallMuteWrapper = findViewById(R.id.call_mute_wrapper);
        iconCallSpeakerWrapper = findViewById(R.id.call_speaker_wrapper);
        iconCallBluethootWrapper = findViewById(R.id.call_bluethoot_wrapper);
        iconCallHoldWrapper = findViewById(R.id.call_hold_wrapper);
        updateClickListeners();
        updateMenuView();

    }

    /**
     * This method is public so the host can re-register the listeners. Each call also passes the
     * current callInfo to the answer controls again. dialerShowWrapper is first assigned here, not
     * in initControllerView.
     */
    public void updateClickListeners() {
        inCallAnswerControls.setOnTriggerListener(this);
        inCallAnswerControls.setCallState(callInfo);
        iconCallMuteWrapper.setOnClickListener(this);
        iconCallSpeakerWrapper.setOnClickListener(this);
        iconCallBluethootWrapper.setOnClickListener(this);
        iconCallHoldWrapper.setOnClickListener(this);
        View btn = mRootView.findViewById(R.id.endButton_);
        btn.setOnClickListener(this);
        dialerShowWrapper = findViewById(R.id.dialer_shower_wrapper);
        dialerShowWrapper.setOnClickListener(this);
    }

    private int lastId = 0;
    /**
     * lastType memoises the value of getCallType; -1 means it is not resolved yet.
     */
    private int lastType = -1;


    /**
     * The result is true while the device telephony state is ringing or off-hook. onClick uses it
     * to refuse a hold while such a call is in progress.
     */
    public static boolean isCallActive(Context context) {
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private boolean added = false;

    /**
     * Before the first layout, getWidth is 0, so the screen width stands in for it. The Bluetooth
     * icon is visible only when the wrapper reports Bluetooth support and a connected headset, and
     * the adapter has at least one bonded device. With no adapter the set is null and the icon is
     * GONE.
     */
    private void updateMenuView() {
        int w = getWidth();
        if (w <= 0) {
            w = getResources().getDisplayMetrics().widthPixels;
        }
        int menuWidth = w - 100;
        if (!added) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            added = true;
        }
        BluetoothWrapper bluetoothWrapper = BluetoothWrapper.getInstance(getContext());
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevice = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        iconCallBluethoot.setVisibility(
                bluetoothWrapper.canBluetooth()
                        && bluetoothWrapper.isBTHeadsetConnected()
                        && pairedDevice != null
                        && pairedDevice.size() > 0
                        ? VISIBLE : GONE);

    }

    /**
     * This method is synchronized because session updates can arrive from the service while the UI
     * is also refreshing. On a null session the timer is stopped, the cache is reset and the
     * method returns before the listener is notified.
     */
    public synchronized void setCallState(SipCallSession aCallInfo) {
        callInfo = aCallInfo;
        inCallAnswerControls.setCallState(callInfo);
        if (callInfo == null) {
            updateElapsedTimer();
            cachedInvState = -1;
            cachedMediaState = SipCallSession.MediaStatus.ERROR;
            cachedCanRecord = false;
            cachedIsRecording = false;
            cachedIsHold = false;
            cachedVideo = false;
            cachedZrtpActive = false;
            cachedZrtpVerified = false;
            return;
        }
        // If remote contact changed, update the name
        updateRemoteName(activty);
        // updateCallStateBar and updateQuickActions read callInfo directly, which the null check
        // above guarantees. updateQuickActions compares against the previous snapshot, so it must
        // run before the cached fields below are overwritten.
        updateCallStateBar();
        updateQuickActions();
        updateElapsedTimer();
        cachedInvState = callInfo.getCallState();
        cachedMediaState = callInfo.getMediaStatus();
        cachedCanRecord = callInfo.canRecord();
        cachedIsRecording = callInfo.isRecording();
        cachedIsHold = callInfo.isLocalHeld();
        cachedVideo = callInfo.mediaHasVideo();
        cachedZrtpActive = callInfo.getHasZrtp();
        cachedZrtpVerified = callInfo.isZrtpSASVerified();

        if (canVideo) {
        }

        // The listener is notified on every non-null update, not only when the video state
        // changes.
        if (onTriggerListener != null) {
            onTriggerListener.onDisplayVideo(hasVideo && canVideo);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The runnable is posted 100 ms later so that getWidth and getHeight return the new
        // bounds. Every changed layout posts one more run.
        if (changed) {
            handler.postDelayed(postLayout, 100);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private final Handler handler = new Handler();
    /**
     * Worked example, w=400 and h=1000: ratio 0.4 is below 0.5, so newHeight=800 and the padding
     * is floor(200/2)=100 top and bottom. Since 0.4 < 0.75 and there is no video, the end bar
     * height is (int)(800*0.25)=200. For w=1000 and h=600: ratio 1.67 is above 1.25, so
     * newWidth=750, the padding is 125 left and right, newHeight stays 600, and the bar wraps its
     * content.
     */
    private final Runnable postLayout = new Runnable() {
        public void run() {
            float w = getWidth(), h = getHeight();
            if (w > 0 && h > 0) {
                float currentRatio = w / h;
                float newHeight = h;
                if (currentRatio < minRatio) {
                    newHeight = w / minRatio;
                    int padding = (int) Math.floor((h - newHeight) / 2);
                    setPadding(0, padding, 0, padding);
                } else if (currentRatio > maxRatio) {
                    float newWidth = h * maxRatio;
                    int padding = (int) Math.floor((w - newWidth) / 2);
                    setPadding(padding, 0, padding, 0);
                } else {
                    setPadding(0, 0, 0, 0);
                }
                View v = findViewById(R.id.end_call_bar_);
                ViewGroup.LayoutParams lp = v.getLayoutParams();

                if (currentRatio < minButtonRation && !hasVideo) {
                    lp.height = (int) (newHeight * (1f - minButtonRation));
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                v.setLayoutParams(lp);
                // The Bluetooth icon visibility is rechecked after each resize.
                updateMenuView();
            }
        }
    };

    /**
     * The method returns early when all eight live session values match the snapshot taken by the
     * previous setCallState. callInfo must be non-null here.
     */
    private void updateQuickActions() {
        if (cachedInvState == callInfo.getCallState() && cachedMediaState == callInfo.getMediaStatus()
                && cachedIsRecording == callInfo.isRecording() && cachedCanRecord == callInfo.canRecord()
                && cachedIsHold == callInfo.isLocalHeld() && cachedVideo == callInfo.mediaHasVideo()
                && cachedZrtpActive == callInfo.getHasZrtp() && cachedZrtpVerified == callInfo.isZrtpSASVerified()) {
            return;
        }


    }

    private void updateCallStateBar() {
        updateCallStateBar(null);
    }

    private void updateCallStateBar(final String callStatusMsg) {


        Integer callType = getCallType(callInfo);
        long elapsedMillis;
        // Time counts only while the chronometer is visible; otherwise it is 0. This value is used
        // only for logging.
        elapsedMillis = (elapsedTime.getVisibility() == VISIBLE) ? SystemClock.elapsedRealtime()
                - elapsedTime.getBase() : 0;
        Log.d(THIS_FILE, "Sto analizzando tempo " + elapsedMillis);
        String statusMessage =null;

        // An error text is considered only for SIP failures, meaning a status of 400 or above
        // where neither the status nor the reason is OK. It also requires call type 2 and a status
        // other than 407. Of these, only BUSY_HERE yields a message, so any other code leaves the
        // message view hidden.
        if (callInfo.getLastStatusCode() != SipCallSession.StatusCode.OK
                && callInfo.getLastReasonCode() != SipCallSession.StatusCode.OK
                && callInfo.getLastStatusCode() >= 400) {
            if (callType == 2 && callInfo.getLastStatusCode() != 407) {
                boolean debug = false;
                switch (callInfo.getLastStatusCode()) {

                    case SipCallSession.StatusCode.BUSY_HERE:
                        statusMessage = getContext().getString(R.string.sip_busy)
                                + (debug ? callInfo.getLastStatusCode() : "");
                        break;
                    default:
                        break;
                }
            }
        }


        // The priority is ended, then held by either side, then an outgoing call ringing remotely,
        // then unconfirmed (incoming or calling). A confirmed call that is not held keeps -1, and
        // its status text is hidden.
        int stateText = -1;
        if (callInfo.isAfterEnded()) {
            stateText = R.string.call_state_disconnected;
        } else if (callInfo.isLocalHeld() || callInfo.isRemoteHeld()) {
            stateText = R.string.on_hold;
        } else if (!callInfo.isIncoming() && callInfo.isRinging()) {
            // outgoing call ringing at the remote side
            stateText = R.string.ringing;
        } else if (callInfo.isBeforeConfirmed()) {
            // call not yet confirmed
            if (callInfo.isIncoming()) {
                stateText = R.string.call_state_incoming;
            } else {
                stateText = R.string.call_state_calling;
            }
        }

        // The end bar is hidden for an unanswered incoming call, where the answer controls handle
        // the call, and after the call has ended. INVISIBLE keeps its space in the layout.
        if ((!callInfo.isBeforeConfirmed() || !callInfo.isIncoming()) && !callInfo.isAfterEnded()) {
            endCallBar.setVisibility(View.VISIBLE);
        } else {
            endCallBar.setVisibility(View.INVISIBLE);
        }

        if (stateText != -1) {
            callStatusText.setText(stateText);
            callStatusText.setVisibility(View.VISIBLE);
        } else {
            callStatusText.setVisibility(View.GONE);
        }

        if (statusMessage != null) {
            Log.d(THIS_FILE, "Sto impostando callStatusMsg " + statusMessage);
            callStatusMessage.setText(statusMessage);

            callStatusMessage.setVisibility(View.VISIBLE);
        } else {
            callStatusMessage.setVisibility(View.GONE);
        }


        // The hold icon shows as on when either side holds the call, but the hold button appears
        // only where the session allows pausing.
        iconCallHold.setImageResource(callInfo.isRemoteHeld() || callInfo.isLocalHeld() ? R.drawable.pause_on
                : R.drawable.pause_off);
        // The dial pad button is shown only for isZenteraOut calls.
        dialerShowWrapper.setVisibility(!callInfo.isZenteraOut(getContext()) ? View.GONE : View.VISIBLE);
        iconCallHoldWrapper.setVisibility(callInfo.canShowPause(getContext()) ? View.VISIBLE : View.GONE);
        callTypeText.setText(callInfo.getCallTypeLabel(getContext()));
        // The speaker, mute and Bluetooth icons are refreshed from the service after every state
        // bar update.
        onUpdateMediaState();
    }


    /**
     * The first resolved value is stored in lastType and returned for the rest of the call. For
     * example, an outgoing call first seen with status RINGING stores 2 and keeps 2 even after a
     * later BUSY_HERE. Otherwise an incoming call gives 0, busy or a reason of OK gives 0, and
     * everything else gives 2.
     */
    private Integer getCallType(SipCallSession callInfo) {
        Integer callType;
        if (lastType != -1 && lastType != 4) {
            callType = lastType;
        } else {
            callType = 2;
            if (callInfo.isIncoming()) {
                callType = 0;
            } else if (callInfo.getLastStatusCode() == SipCallSession.StatusCode.RINGING) {
                callType = 2;
            } else if (callInfo.getLastStatusCode() == SipCallSession.StatusCode.BUSY_HERE
                    || callInfo.getLastReasonCode() == SipCallSession.StatusCode.OK) {
                callType = 0;
            }
            if (lastType == -1) {
                lastType = callType;
            }
        }
        return callType;
    }


    /**
     * Each icon has its own try block, so if the service call fails for one icon, the other two
     * are still updated. The method is public so the host can call it when the audio route
     * changes.
     */
    public void onUpdateMediaState() {
        try {
            iconCallSpeaker.setImageResource(service.getCurrentMediaState().isSpeakerphoneOn
                    ? R.drawable.speaker_on
                    : R.drawable.speaker_off);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            iconCallMute.setImageResource(service.getCurrentMediaState().isMicrophoneMute ? R.drawable.mute_on
                    : R.drawable.mute_off);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            iconCallBluethoot.setImageResource(service.getCurrentMediaState().isBluetoothScoOn ? R.drawable.bluetooth_on
                    : R.drawable.bluetooth_off);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The cached URI is stored before the lookup, so a lookup that throws is not retried for the
     * same URI. Every exception here is swallowed and the previous name stays on screen.
     */
    private void updateRemoteName(FragmentActivity activity) {
        try {
            String aRemoteUri = callInfo.getRemoteContact();
            if (aRemoteUri != null && !aRemoteUri.equalsIgnoreCase(cachedRemoteUri)) {
                cachedRemoteUri = aRemoteUri;
                SipUri.ParsedSipContactInfos uriInfos = SipUri.parseSipContact(cachedRemoteUri);
                String text = SipUri.getDisplayedSimpleContact(cachedRemoteUri);
                Log.d(THIS_FILE, "updateRemoteName getDisplayedSimpleContact text " + text);


                Log.d(THIS_FILE, "updateRemoteName uriInfos " + uriInfos.userName);

                StringBuffer specialName1 = new StringBuffer();

                int callType = CallLogHelper.logValuesForCall(activity, callInfo, callInfo.getCallStart())
                        .getAsInteger("type");

                // The routing works as follows. A user name that is a Jabber id is looked up among
                // app users. A "#"-prefixed number that verifies as a phone number is looked up
                // among phone contacts. Anything else is looked up as a user@domain SIP address.
                if (Utils.isJabberId(uriInfos.userName)) {
                    updateZenteraCall(activity, uriInfos);
                } else {
                    if (isZenteraOutCall(activity, uriInfos.userName)) {
                        updateZenteraOutCall(activity, uriInfos.userName);
                    } else {
                        updateSipHostingCall(activity, uriInfos);
                    }
                }

            }

        } catch (Exception e) {
        }
    }

    /**
     * The method queries app users by JID, and the first match supplies the picture, alias,
     * initials, background and mood. With no match, the initials are "#", the background is colour
     * index 0 and the alias is the display name formatted by E164ToPhone, or the raw display name
     * when that formatting yields nothing.
     */
    private void updateZenteraCall(Context context, SipUri.ParsedSipContactInfos mParsedSipContactInfos) {
        String selection = "zenteraUser_with_info_JID = ? ";
        String[] selectionArgs = new String[]{mParsedSipContactInfos.userName};

        Cursor c = context.getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, selection, selectionArgs, null);
        ZenteraUser[] users = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
        Bitmap img = null;
        String alias = "";
        String initials = "#";
        MoodManager.Moods mood = MoodManager.Moods.NONE;
        Drawable bg;
        if (users.length > 0) {
            if (users[0].hasProfileImage(context)) {
                try {
                    int size = context.getResources().getDimensionPixelSize(R.dimen.incall_card_phone_size);
                    // A failure to read the profile image is ignored, which leaves img null so the
                    // background drawable with initials is shown instead.
                    img = ImageManager.ReadSquareImage(context, users[0].getProfileImageUri(context), size);
                } catch (Exception ex) {
                }
            }

            alias = users[0].getAlias(context);
            initials = users[0].getInitilas(context);
            bg = users[0].getBackgroundDrawable(context);
            mood = users[0].getMood();
        } else {
            initials = "#";
            bg = new ColorDrawable(context.getResources().getColor(Utils
                    .getBackgroundColor(0)));
            alias = Utils.E164ToPhone(context, mParsedSipContactInfos.displayName);
            if (StringUtils.isNullOrEmpty(alias)) {
                alias = mParsedSipContactInfos.displayName;
            }
        }
        // unescapeJava turns Java-style escape sequences stored in the alias into the characters
        // they denote before display.
        contactName.setText(StringEscapeUtils.unescapeJava(alias));
        aliasPreview.setText(initials);
        // The ring colour follows the contact's mood; with no match the mood stays NONE.
        contactImage.setBorderColor(context.getResources().getColor(mood.colorRes));
        // A picture hides the initials overlay, while the background drawable is shown with the
        // initials on top.
        if (img != null) {
            contactImage.setImageBitmap(img);
            aliasPreview.setVisibility(GONE);
        } else {
            contactImage.setImageDrawable(bg);
            aliasPreview.setVisibility(VISIBLE);
        }


    }


    /**
     * The prefix is '#', so indexOf('#') is 0 and the part after it is checked with a "+" in
     * front; for example "#4412" is verified as "+4412". Null, empty or unprefixed values give
     * false.
     */
    private boolean isZenteraOutCall(Context context, String composedUri) {
        return (!StringUtils.isNullOrEmpty(composedUri) && composedUri.startsWith("#")) ? Utils
                .verifiyPhoneNumber(context, "+" + composedUri.substring(composedUri.indexOf('#') + 1)) : false;

    }

    /**
     * The leading "#" is stripped and the digits are matched against phone Info values. With no
     * match, the alias is the formatted number, or the bare digits when formatting yields nothing.
     */
    private void updateZenteraOutCall(Context context, String composedUri) {
        Log.d(THIS_FILE, "updateZenteraOutCall composedUri " + composedUri);
        if (!StringUtils.isNullOrEmpty(composedUri) && composedUri.startsWith("#")) {
            String s = composedUri.substring(1);
            // The subquery returns the contact id of an Info row with this value and type whose
            // status has bit 1 set, mapping a NULL contactId to -1. When no row matches, the
            // comparison with NULL selects nothing, so the fallback branch runs.
            String subQuery = "SELECT ifnull(contactId,-1) FROM Info"
                    + " WHERE value = ? AND (status & 1) <> 0 AND type = ? ";
            String selection = "Info_CONTACTID = (" + subQuery + ")";
            String[] selectionArgs = new String[]{s, "vnd.android.cursor.item/phone_v2"};

            Cursor c = context.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI, null,
                    selection, selectionArgs, null);

            Contact[] contacts = Contact.createContactsWithInfosArray(c);

            Bitmap img = null;
            String alias = "";
            String initials = "#";
            MoodManager.Moods mood = MoodManager.Moods.NONE;
            Drawable bg;
            if (contacts.length > 0) {
                if (contacts[0].hasProfileImage(context)) {
                    try {
                        int size = context.getResources().getDimensionPixelSize(R.dimen.incall_card_phone_size);
                        img = ImageManager.ReadSquareImage(context, contacts[0].getProfileImageUri(context), size);
                    } catch (Exception ex) {
                    }
                }

                alias = contacts[0].getAlias();
                initials = contacts[0].getInitilas(context);
                bg = contacts[0].getBackgroundDrawable(context);
                mood = contacts[0].getMood();
            } else {
                initials = "#";
                bg = new ColorDrawable(context.getResources().getColor(Utils.getBackgroundColor(0)));

                alias = Utils.E164ToPhone(context, s);
                if (StringUtils.isNullOrEmpty(alias)) {
                    alias = s;
                }

            }

            contactName.setText(StringEscapeUtils.unescapeJava(alias));

            aliasPreview.setText(initials);
            contactImage.setBorderColor(context.getResources().getColor(mood.colorRes));
            if (img != null) {
                contactImage.setImageBitmap(img);
                aliasPreview.setVisibility(GONE);
            } else {
                contactImage.setImageDrawable(bg);
                aliasPreview.setVisibility(VISIBLE);
            }


        }


    }

    /**
     * This uses the same lookup as updateZenteraOutCall, but keyed on "user@domain" with the SIP
     * Info type. With no match, the alias is that address as it stands. A null parsed contact
     * leaves the card unchanged.
     */
    private void updateSipHostingCall(Context context, SipUri.ParsedSipContactInfos mParsedSipContactInfos) {
        if (mParsedSipContactInfos != null) {
            String subQuery = "SELECT ifnull(contactId,-1) FROM Info"
                    + " WHERE value = ? AND (status & 1) <> 0 AND type = ? ";
            String selection = "Info_CONTACTID = (" + subQuery + ")";
            String[] selectionArgs = new String[]{mParsedSipContactInfos.userName + "@" + mParsedSipContactInfos.domain,
                    "vnd.android.cursor.item/sip_v2"};

            Cursor c = context.getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI, null,
                    selection, selectionArgs, null);

            Contact[] contacts = Contact.createContactsWithInfosArray(c);

            Bitmap img = null;
            String alias = "";
            String initials = "#";
            MoodManager.Moods mood = MoodManager.Moods.NONE;
            Drawable bg;
            if (contacts.length > 0) {
                if (contacts[0].hasProfileImage(context)) {
                    try {
                        int size = context.getResources().getDimensionPixelSize(R.dimen.incall_card_phone_size);
                        img = ImageManager.ReadSquareImage(context, contacts[0].getProfileImageUri(context), size);
                    } catch (Exception ex) {
                    }
                }
                alias = contacts[0].getAlias();
                initials = contacts[0].getInitilas(context);
                bg = contacts[0].getBackgroundDrawable(context);
                mood = contacts[0].getMood();
            } else {
                initials = "#";
                bg = new ColorDrawable(context.getResources().getColor(Utils
                        .getBackgroundColor(0)));
                alias = mParsedSipContactInfos.userName + "@" + mParsedSipContactInfos.domain;
            }

            contactName.setText(StringEscapeUtils.unescapeJava(alias));
            aliasPreview.setText(initials);
            contactImage.setBorderColor(context.getResources().getColor(mood.colorRes));
            if (img != null) {
                contactImage.setImageBitmap(img);
                aliasPreview.setVisibility(GONE);
            } else {
                contactImage.setImageDrawable(bg);
                aliasPreview.setVisibility(VISIBLE);
            }


        }


    }

    /**
     * With no session the chronometer is stopped but stays visible, so it keeps showing the last
     * duration.
     */
    private void updateElapsedTimer() {
        if (callInfo == null) {
            elapsedTime.stop();
            elapsedTime.setVisibility(VISIBLE);
            return;
        }

        // A Chronometer displays elapsedRealtime minus its base, so the shown time runs from the
        // session's connect start.
        elapsedTime.setBase(callInfo.getConnectStart());

        int sigSecureLevel = callInfo.getTransportSecureLevel();
        // A call counts as secure when the media is encrypted or the transport level is above 0.
        // The label fades in only when the media itself is secure.
        boolean isSecure = (callInfo.isMediaSecure() || sigSecureLevel > 0);
        if (isSecure) {
            List<String> secureTxtList = new ArrayList<String>();
            if (sigSecureLevel == SipCallSession.TRANSPORT_SECURE_TO_SERVER
                    || sigSecureLevel != SipCallSession.TRANSPORT_SECURE_FULL) {
            }
            if (callInfo.isMediaSecure()) {
                setVisibleWithFade(callSecureText, isSecure);
                secureTxtList.add(callInfo.getMediaSecureInfo());
            }
            TextUtils.join("\r\n", secureTxtList);
        }
        callSecureText.setText(getContext().getString(R.string.encrypted_call));
        callTypeText.setText(callInfo.getCallTypeLabel(getContext()));

        int state = callInfo.getCallState();
        // Before answer, the timer is hidden. A confirmed call runs the timer, unless it is held
        // locally, in which case it stops and is hidden. NULL and DISCONNECTED stop it but keep
        // the final time visible.
        switch (state) {
            case SipCallSession.InvState.NULL:
            case SipCallSession.InvState.DISCONNECTED:
                elapsedTime.stop();
                elapsedTime.setVisibility(VISIBLE);
                break;
            case SipCallSession.InvState.CALLING:
            case SipCallSession.InvState.INCOMING:
            case SipCallSession.InvState.EARLY:
            case SipCallSession.InvState.CONNECTING:
                elapsedTime.setVisibility(GONE);
                break;
            case SipCallSession.InvState.CONFIRMED:
                if (callInfo.isLocalHeld()) {
                    elapsedTime.stop();
                    elapsedTime.setVisibility(GONE);
                    break;
                }
                elapsedTime.start();
                elapsedTime.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Passing null makes dispatchTriggerEvent fall back to broadcasts.
     */
    public void setOnTriggerListener(IOnCallActionTrigger listener) {
        onTriggerListener = listener;
    }

    /**
     * These are the activity plugins registered for the in-call plugin action, loaded once in the
     * constructor.
     */
    private Map<String, ExtraPlugins.DynActivityPlugin> incallPlugins;

    /**
     * This pairs a card with the caller info it should show, carried as msg.obj.
     */
    private class LoadCallerInfoMessage {
        InCallCard target;
        CallerInfo callerInfo;

        LoadCallerInfoMessage(InCallCard target, CallerInfo callerInfo) {
            this.callerInfo = callerInfo;
            this.target = target;
        }
    }

    private static final int LOAD_CALLER_INFO = 0;

    /**
     * The nested class is static, so the handler holds no implicit reference to a card. The
     * message selects the case through arg1, not through what. For LOAD_CALLER_INFO, it rewrites
     * the contact URI in place with hiRes=1, and any failure is only logged.
     */
    private static class ContactLoadedHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.arg1) {
                    case LOAD_CALLER_INFO:
                        final LoadCallerInfoMessage lci = (LoadCallerInfoMessage) msg.obj;
                        if (lci.callerInfo != null && lci.callerInfo.contactContentUri != null) {
                            lci.callerInfo.contactContentUri = lci.callerInfo.contactContentUri.buildUpon()
                                    .appendQueryParameter("hiRes", "1").build();
                        }
                        break;
                }

            } catch (Exception ex) {
                Log.e(THIS_FILE, "handleMessage Exception " + ex.getLocalizedMessage());
            }
        }
    }


    /**
     * The video window for this call id is cleared by passing a null surface, but only while both
     * a session and a render view exist.
     */
    public void terminate() {
        if (callInfo != null && renderView != null) {
            SipService.setVideoWindow(callInfo.getCallId(), null, false);
        }

    }


    /**
     * The animation runs only when the visibility really changes: fading in a view that is not
     * VISIBLE, or fading out one that is not GONE. The visibility is set right after the
     * one-second fade starts.
     */
    private void setVisibleWithFade(final View v, final boolean in) {
        if (v.getVisibility() != VISIBLE && in || v.getVisibility() != GONE && !in) {
            int anim = in ? android.R.anim.fade_in : android.R.anim.fade_out;
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), anim);
            fadeIn.setDuration(1000);
            v.startAnimation(fadeIn);
            v.setVisibility(in ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The end button rejects an unanswered incoming call (code 4) and terminates any other live
     * call (code 1), and does nothing once the call has ended or when there is no session. The
     * mute, speaker and Bluetooth buttons pick one of a pair of codes from the current media
     * state, so each tap asks for the opposite state.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.endButton_) {


            if (callInfo != null && callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
                dispatchTriggerEvent(4);
            } else if (callInfo != null && !callInfo.isAfterEnded()) {
                dispatchTriggerEvent(1);
            }


        } else if (id == R.id.dialer_shower_wrapper) {
            dispatchTriggerEvent(19);
        } else if (id == R.id.call_mute_wrapper) {
            try {
                dispatchTriggerEvent(service.getCurrentMediaState().isMicrophoneMute ? 6 : 5);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (id == R.id.call_speaker_wrapper) {
            try {
                dispatchTriggerEvent(service.getCurrentMediaState().isSpeakerphoneOn ? 10 : 9);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }else  if (id == R.id.call_bluethoot_wrapper) {
            try {
                dispatchTriggerEvent(service.getCurrentMediaState().isBluetoothScoOn ? 8 : 7);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (id == R.id.call_hold_wrapper) {
            // Hold is sent only when no telephony call is active, a session exists and the remote
            // side has not already held the call.
            if (!isCallActive(BaseApplication.application) && callInfo != null && !callInfo.isRemoteHeld()) {
                dispatchTriggerEvent(12);
            }
        }

    }

    /**
     * The method returns false for ids it does not know, so the caller can handle them. The
     * record, video and ZRTP items each choose between two codes from the session's current state,
     * and like the buttons they ask for the opposite state.
     */
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

        // Get item id
        boolean retVal = true;
        int itemId = item.getItemId();
        if (itemId == R.id.takeCallButton) {
            Log.d(THIS_FILE, "onMenuItemSelected dispatchTriggerEvent TAKE_CALL " + callInfo);
            dispatchTriggerEvent(2);
        } else if (itemId == R.id.terminateCallButton) {

            Log.d(THIS_FILE, "onMenuItemSelected dispatchTriggerEvent TERMINATE_CALL " + callInfo);
            dispatchTriggerEvent(1);
        } else if (itemId == R.id.dontTakeCallButton) {
            Log.d(THIS_FILE, "onMenuItemSelected dispatchTriggerEvent DONT_TAKE_CALL " + callInfo);
            dispatchTriggerEvent(3);
        } else if (itemId == R.id.declineCallButton) {
            Log.d(THIS_FILE, "onMenuItemSelected dispatchTriggerEvent REJECT_CALL " + callInfo);
            dispatchTriggerEvent(4);
        } else if (itemId == R.id.detailedDisplayCallButton) {
            dispatchTriggerEvent(11);
        } else if (itemId == R.id.holdCallButton) {
            dispatchTriggerEvent(12);
        } else if (itemId == R.id.recordCallButton) {
            dispatchTriggerEvent(callInfo.isRecording() ? 18 : 17);
        } else if (itemId == R.id.dtmfCallButton) {
            dispatchTriggerEvent(19);
        } else if (itemId == R.id.videoCallButton) {
            dispatchTriggerEvent(callInfo.mediaHasVideo() ? 21 : 20);
        } else if (itemId == R.id.xferCallButton) {
            dispatchTriggerEvent(15);
        } else if (itemId == R.id.transferCallButton) {
            dispatchTriggerEvent(16);
        } else if (itemId == R.id.zrtpAcceptance) {
            dispatchTriggerEvent(callInfo.isZrtpSASVerified() ? 23 : 22);
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Only the text changes here; the view stays visible or hidden as updateCallStateBar last left
     * it.
     */
    public void setStatusMessage(String msg) {
        callStatusMessage.setText(msg);

    }


    /**
     * The result is -1 when no session is attached.
     */
    public int getCallId() {
        return callInfo != null ? callInfo.callId : -1;
    }

    /**
     * A missing session counts as ended.
     */
    public boolean isAfterEnded() {
        return callInfo == null || callInfo.isAfterEnded();
    }

    /**
     * The session passed by the answer controls is ignored; the card's own callInfo goes with the
     * code.
     */
    @Override
    public void onTrigger(int keyCode, final SipCallSession call) {
        dispatchTriggerEvent(keyCode);
    }


    /**
     * Dispatch the triggered action to the listener, or broadcast it when there is no listener.
     *
     * @param whichHandle the handle that triggered the event.
     */
    private void dispatchTriggerEvent(int whichHandle) {
        // In the broadcast fallback the intent carries the code under "action" and the session
        // under "call", and that session may be null.
        if (onTriggerListener != null) {
            Log.d(THIS_FILE, "dispatchTriggerEvent onTriggerListener != null");
            onTriggerListener.onTrigger(whichHandle, callInfo);
        } else {
            Intent intent = new Intent("zentera.action.dispatch.call.event");
            intent.putExtra("action", whichHandle);
            intent.putExtra("call", callInfo);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * The card does not act on video display requests itself; it only reports them to its
     * listener.
     */
    @Override
    public void onDisplayVideo(boolean display) {

    }
    /**
     * The status argument is not read; visibility is recomputed from live state each time. Unlike
     * updateMenuView, this toggles the button wrapper and also requires the Bluetooth radio to be
     * on.
     */
    public void BluetoothStatusChanged( int status){
        BluetoothWrapper bluetoothWrapper = BluetoothWrapper.getInstance(getContext());
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevice = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        iconCallBluethootWrapper.setVisibility(
                bluetoothWrapper.isBluetoothOn() &&
                        bluetoothWrapper.canBluetooth()
                        && bluetoothWrapper.isBTHeadsetConnected()
                        && pairedDevice != null
                        && pairedDevice.size() > 0
                        ? VISIBLE : GONE);

    }
}
