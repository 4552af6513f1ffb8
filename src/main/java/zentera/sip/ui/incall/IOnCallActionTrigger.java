package zentera.sip.ui.incall;

import zentera.sip.api.SipCallSession;

/**
 * Receives the actions of the call screen's controls. Codes: 1 terminate, 2 take, 3 don't take,
 * 4 reject, 5/6 mute on/off, 7/8 Bluetooth on/off, 9/10 speaker on/off, 11 details, 12 hold,
 * 15 xfer, 16 transfer, 17/18 record, 19 dtmf, 20/21 video, 22/23 zrtp.
 */
public interface IOnCallActionTrigger {

    void onTrigger(int keyCode, SipCallSession call);

    void onDisplayVideo(boolean display);
}
