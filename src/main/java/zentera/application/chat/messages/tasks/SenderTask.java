/*
 * Base for the message and media sender tasks. It marks the message as sending before work starts
 * and provides the IQ resend path for failed deliveries.
 */
package zentera.application.chat.messages.tasks;

import android.content.Context;
import android.widget.ProgressBar;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.service.IQService;
import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.XMPPManager;
import zentera.application.ui.CircularSeekBar;

public abstract class SenderTask extends WorkerTask {

	protected SenderTask(Context context, XMPPManager mXMPPManager, ChatMessage chatMessage, LocalNotificator localNotificator, ProgressBar mProgressBar, CircularSeekBar mCircularSeekBar) {
		super(context, mXMPPManager, chatMessage, localNotificator, mProgressBar, mCircularSeekBar);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		getChatMessage().setSending();
	}
	
	/**
	 * Returns false without any network call unless the message is outbound, flagged as failed,
	 * and has a positive uid and a non-empty uid domain. Otherwise the IQ service's reply decides.
	 */
	protected boolean resendWithIQ() {
		boolean iqReply = false;
		if (getChatMessage().isDeliveryFailed() && getChatMessage().getUid() > 0 && !StringUtils.isNullOrEmpty(getChatMessage().getUidDomain()) && getChatMessage().isOutbound()) { 
			IQService mIQServier = new IQService(mXMPPManager);
			iqReply = mIQServier.sendIQForResend(mContext, getChatMessage().getUid(), getChatMessage().getUidDomain());
		}
		return iqReply;
	}

}
