/*
 * Builds a bar with a take button on the left and a decline button on the right. setCallState
 * stores the call and shows the bar only for an incoming call that is not yet confirmed. A click
 * reports code 2 for take, and code 4 for the other button, to the listener with the stored call.
 * So the decline button rejects as busy rather than sending code 3.
 */
package zentera.sip.ui.incall.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import zentera.application.R;
import zentera.sip.api.SipCallSession;
import zentera.sip.ui.incall.IOnCallActionTrigger;

/**
 * Take and decline buttons, shown while an incoming call waits for an answer.
 */
public class InCallAnswerControls extends RelativeLayout implements View.OnClickListener {

    private IOnCallActionTrigger mOnTriggerListener;
    private SipCallSession mCall;
    /**
     * Kept to tell the two clicks apart; any other clicked view counts as decline.
     */
    private final Button mTakeButton;

    public InCallAnswerControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTakeButton = addButton(R.string.incall_answer, ALIGN_PARENT_LEFT);
        addButton(R.string.incall_decline, ALIGN_PARENT_RIGHT);
    }

    private Button addButton(int text, int align) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(align);
        addView(button, lp);
        return button;
    }

    public void setOnTriggerListener(IOnCallActionTrigger listener) {
        mOnTriggerListener = listener;
    }

    public void setCallState(SipCallSession call) {
        mCall = call;
        // A null call hides the bar, and so does an outgoing or confirmed call.
        setVisibility(call != null && call.isIncoming() && call.isBeforeConfirmed() ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (mOnTriggerListener != null) {
            // The stored call goes with the code and may be null; InCallActivity drops actions for
            // a null call.
            mOnTriggerListener.onTrigger(v == mTakeButton ? 2 : 4, mCall);
        }
    }
}
