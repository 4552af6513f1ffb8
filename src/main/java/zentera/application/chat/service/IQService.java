/*
 * Builds XMPP IQ requests for a server-side message repository, sends them through the shared
 * XMPPManager, and turns each reply into a boolean, an IQ or a timestamp. Most requests wrap a
 * msg-repo element whose function attribute selects the server operation, with child elements or
 * values carrying its arguments. generateCustomIQRequest then addresses the request to the
 * configured domain. Every send blocks on sendIQForResult, and exceptions from the send are
 * caught, so callers get false, null or 0 instead of a thrown error. Some replies also change
 * local state: the stored sync timestamps, a chat message's first flag, and the timestamps passed
 * to sanitazzeTS.
 */
package zentera.application.chat.service;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.BaseApplication;
import zentera.application.chat.extensions.CustomIQRequest;
import zentera.application.chat.extensions.DumpExtension;
import zentera.application.chat.extensions.GenericExtensionsWithAttributes;
import zentera.application.chat.extensions.IQChildElementXMLGenerator;
import zentera.application.chat.extensions.MessagesListExtension;
import zentera.application.chat.extensions.PendingExtension;
import zentera.application.chat.extensions.SimpleGenericExentsion;
import zentera.application.chat.extensions.UidExtension;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Chattable;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Log;

public class IQService {

	private static final String TAG = "IQService";
	/**
	 * Performs every blocking request and reply exchange in this class; it is set once in the
	 * constructor.
	 */
	private XMPPManager mXmppManager;

	public IQService(XMPPManager xMPPManager) {
		mXmppManager = xMPPManager;
	}
	
	/**
	 * It is static, so it reads the domain through the global application object rather than a
	 * caller's Context. The stanza id is the current time in milliseconds as a decimal string, for
	 * example 12345 becomes id "12345".
	 */
	private static CustomIQRequest generateCustomIQRequest(Type type, IQChildElementXMLGenerator customExtension){
		String destinationJid = ZenteraConfigurationManager.getOpenfireDomain(BaseApplication.application);
		
		return new CustomIQRequest(destinationJid, String.valueOf(System.currentTimeMillis()), type, customExtension);
	}
	
	/**
	 * Only the type of the reply is checked, never its content. The two timestamps are sent as
	 * attributes i and r of a ts child, and foreground is sent from isActive.
	 */
	public boolean sendIQForLastSync(Context context, boolean isActive, long last_sync_ts_s, long last_sync_ts_r){

		// The function attribute names the server operation; here it is the update query keyed by
		// the last sync timestamps.
		GenericExtensionsWithAttributes mMsirepoExtension = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		mMsirepoExtension.addAttribute("function", "all-updates-by-lastsyncts-new");
		GenericExtensionsWithAttributes receivedExtension = new GenericExtensionsWithAttributes("ts", null);
		receivedExtension.addAttribute("i", String.valueOf(last_sync_ts_s));
		receivedExtension.addAttribute("r", String.valueOf(last_sync_ts_r));
		mMsirepoExtension.addPacketExtension(receivedExtension);
		// isActive is sent as the text "true" or "false".
		mMsirepoExtension.setValue("foreground", String.valueOf(isActive));
		CustomIQRequest iqRequest = IQService.generateCustomIQRequest(Type.get, mMsirepoExtension);
			
		boolean mBoolean = false;
		try {
			IQ result = mXmppManager.sendIQForResult(iqRequest);
			// Any other reply type, such as error, gives false, and so does a caught exception.
			mBoolean= result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
			Log.e(TAG, "sendIQForLastSync Exception "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return mBoolean;
	}

	public boolean sendIQForLastSync(Context context, boolean isActive){
		// This prefers the previous-* value, falls back to last-sync-ts-*, and falls back to -1 if
		// neither exists. The chosen value is then written back as previous-*. For example, if
		// only last-sync-ts-r = 500 is stored, the first call sends r=500 and saves
		// previous-last-sync-ts-r = 500. Once previous-* exists, later calls keep reading it
		// instead of last-sync-ts-*.
		long mReceived = ZenteraConfigurationManager.getPreferenceLongValue(context, "previous-last-sync-ts-r", ZenteraConfigurationManager.getPreferenceLongValue(context, "last-sync-ts-r", -1));
		ZenteraConfigurationManager.setPreferenceLongValue(context, "previous-last-sync-ts-r", mReceived);
		long mSent = ZenteraConfigurationManager.getPreferenceLongValue(context, "previous-last-sync-ts-s", ZenteraConfigurationManager.getPreferenceLongValue(context, "last-sync-ts-s", -1));
		ZenteraConfigurationManager.setPreferenceLongValue(context, "previous-last-sync-ts-s", mSent);
		return sendIQForLastSync(context, isActive, mSent, mReceived);
	}

	/**
	 * Asks the repository for messages of one conversation, identified as jidName@chatDomain, with
	 * offset fixed at 90 and dump set to true. The raw reply is returned for the caller to parse,
	 * or null if the exchange threw.
	 */
	public IQ sendIQForLastPreviuos(Context context, Chattable mChattable){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "last-by-context-new");
		msg_repo.setValue("dump","true");
		SimpleGenericExentsion offset = new SimpleGenericExentsion("offset", null, String.valueOf(90));
		msg_repo.addPacketExtension(offset);
		msg_repo.setValue("context", mChattable.getJidName()+"@"+mChattable.getChatDomain());
		CustomIQRequest request = generateCustomIQRequest(Type.get, msg_repo);
		IQ mResultIQ = null;
		try {
			Log.d(TAG, "sendIQForLastPreviuos iq "+request.toXML());
			mResultIQ = mXmppManager.sendIQForResult(request);
			Log.d(TAG, "sendIQForLastPreviuos result "+mResultIQ.toXML());
		} catch (Exception e) {
			Log.e(TAG, "sendIQForLastSync Exception "+e.getLocalizedMessage());
			mResultIQ = null;
		}
		return mResultIQ;
	}
	
	/**
	 * Sends the same kind of request as the Chattable overload, but anchored on one message's uid
	 * and uid domain instead of a conversation context.
	 */
	public IQ sendIQForLastPreviuos(Context context, ChatMessage mChatMessage){
		IQ mResultIQ = null;

		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "zentera-uid-offset-new");

		UidExtension uidExtension = new UidExtension(mChatMessage.getUid(), mChatMessage.getUidDomain(), -1, null);
		SimpleGenericExentsion offset = new SimpleGenericExentsion("offset", null, String.valueOf(90));
		msg_repo.addPacketExtension(uidExtension);
		msg_repo.addPacketExtension(offset);
		msg_repo.setValue("dump","true");

		CustomIQRequest request = generateCustomIQRequest(Type.get, msg_repo);

		try {
			mResultIQ = mXmppManager.sendIQForResult(request);
			// Only a reply parsed as CustomIQRequest carries the msg-repo generator; any other IQ
			// class skips the first-message check. The casts expect a
			// GenericExtensionsWithAttributes generator and a MessagesListExtension list child. A
			// ClassCastException is caught, so the method returns null.
			GenericExtensionsWithAttributes mMsirepoExtension = mResultIQ instanceof CustomIQRequest ? (GenericExtensionsWithAttributes) ((CustomIQRequest) mResultIQ).getIQChildElementXMLGenerator() : null;
			if(mMsirepoExtension!=null){
				MessagesListExtension mMessageListExtension = (MessagesListExtension) mMsirepoExtension.getPacketExtension("list");
				// An empty list means there is nothing older than this message
				if((mMessageListExtension!=null)&&(mMessageListExtension.getNumericAttribute("count")==0)){
					mChatMessage.setFirst();
					mChatMessage.saveInDatabase(context);
				}
			}
			Log.d(TAG, "sendIQForLastPreviuos result "+mResultIQ.toXML());
		} catch (Exception e) {
			Log.e(TAG, "sendIQForLastSync Exception "+e.getLocalizedMessage());
			mResultIQ = null;
		}
		
		return mResultIQ;
	}
	

	/**
	 * Sends a set request reporting the outcome for the named dump file. It returns true only on a
	 * result reply, and exceptions give false with no log entry.
	 */
	public boolean sendIQForDumpResult(Context context, String dumpfile, boolean dumpFileProcessed){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "dump-result-new");
		DumpExtension dumpextension = new DumpExtension(dumpfile, dumpFileProcessed);
		msg_repo.addPacketExtension(dumpextension);
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		
		boolean mSuccess = false;
		try {
			Log.d(TAG, "sendIQForDumpResult "+request.toXML());
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}

		return mSuccess;
	}
	
	/**
	 * Sends a set request naming one message by uid and uid domain, and returns true only on a
	 * result reply.
	 */
	public boolean sendIQForResend(Context context, long uid, String uid_domain){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "resend-by-uid");
		UidExtension mUidExtension = new UidExtension(uid, uid_domain, -1, null);
		msg_repo.addPacketExtension(mUidExtension);
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		
		boolean mSuccess = false;
		try {
			Log.d(TAG, "sendIQForDumpResult "+request.toXML());
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}

		return mSuccess;
	}
	
	/**
	 * Unlike the other requests, the child here is a PendingExtension built from the JID, not a
	 * msg-repo element.
	 */
	public boolean sendIQForDomainTransfer(Context context, String jid){
		PendingExtension mPendingExtension = new PendingExtension(jid);
		CustomIQRequest request = generateCustomIQRequest(Type.set, mPendingExtension);
		boolean mSuccess = false;
		try {
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}
		return mSuccess;
	}

	/**
	 * The caller supplies the function name, so one overload serves any delete-style operation. An
	 * empty array sends a msg-repo element with no children.
	 */
	public boolean sendIQForDelete(Context context, String function, UidExtension[] mMessageExtensions){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", function);
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		for (UidExtension messageExtension : mMessageExtensions) {
			msg_repo.addPacketExtension(messageExtension);
		}
		
		boolean mSuccess = false;
		try {
			Log.d(TAG, "sendIQForDelete "+request.toXML());
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}

		return mSuccess;
	}
	
	/**
	 * Only messages with a positive uid and a non-empty uid domain are added. If none qualify, the
	 * method returns true with no network call; for example, two messages with uid 0 give true at
	 * once.
	 */
	public boolean sendIQForDelete(Context context, String function, ChatMessage[] messageToDelete){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", function);
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		boolean someMessageHaveUid = false;
		
		for (ChatMessage mChatMessage : messageToDelete) {
			if((mChatMessage.getUid()>0)&&(!StringUtils.isNullOrEmpty(mChatMessage.getUidDomain()))){
				someMessageHaveUid = true;
				UidExtension mUidExtension = new UidExtension(mChatMessage.getUid(), mChatMessage.getUidDomain(), -1, null);
				msg_repo.addPacketExtension(mUidExtension);
			}
		}
		// Nothing is known to the server, so there is nothing to delete remotely
		if(!someMessageHaveUid){
			return true;
		}
		
		boolean mSuccess = false;
		try {
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}

		return mSuccess;
	}

	/**
	 * Each caller-built element becomes a child naming a context to clear, and the caller chooses
	 * its element name and content.
	 */
	public boolean sendIQForClearContext(Context context, SimpleGenericExentsion[] contexts){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "clear-context");
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		for (SimpleGenericExentsion messageExtension : contexts) {
			msg_repo.addPacketExtension(messageExtension);
		}
		
		boolean mSuccess = false;
		try {
			Log.d(TAG, "sendIQForClearContext "+request.toXML());
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}

		return mSuccess;
	}

	public boolean sendIQForClearAllContexts(Context context, long sts){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "clear-all-contexts");
		// sts is sent only when it is positive, so 0 or a negative value leaves only the function
		// attribute.
		if(sts > 0)
			msg_repo.setValue("sts", String.valueOf(sts));
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		
		boolean mSuccess = false;
		try {
			Log.d(TAG, "sendIQForClearAllContextx "+request.toXML());
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) {
		}

		return mSuccess;
	}
	
	public boolean sendIQForSetSecretContext(Context context, String[] jids, long ttl){
		// This check runs before the try, so this exception reaches the caller, unlike send
		// failures.
		if((jids==null)||(jids.length==0))
			throw new IllegalArgumentException("jids array invalid");
			
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "set-secret-context");
		for (String jid : jids) {
			SimpleGenericExentsion mGenericExtensionsWithAttributes = new SimpleGenericExentsion ("jid", null, jid);
			// With ttl 3600 the child gets secret="true" and default-ttl="3600". With ttl 0 or
			// less, secret is "false" and default-ttl is omitted.
			mGenericExtensionsWithAttributes.setAttribute("secret", String.valueOf(ttl>0));
			if(ttl>0)
			mGenericExtensionsWithAttributes.setAttribute("default-ttl", String.valueOf(ttl));
			msg_repo.addPacketExtension(mGenericExtensionsWithAttributes);
		}
			
		CustomIQRequest request = generateCustomIQRequest(Type.set, msg_repo);
		
		boolean mSuccess = false;
		try {
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) { }

		return mSuccess;
	}

	/**
	 * Sends a get request carrying the conversation context, the mail address and this device's id
	 * as values. It returns true only on a result reply.
	 */
	public boolean sendConversationViaMail(Context context, String jabberId, String mailTo){
		GenericExtensionsWithAttributes msg_repo = new GenericExtensionsWithAttributes("msg-repo", "http://toctocapp.com/msg-repo");
		msg_repo.addAttribute("function", "send-conversation-via-mail");
		msg_repo.setValue("context", jabberId);
		msg_repo.setValue("mailto", mailTo);
		msg_repo.setValue("deviceid", ZenteraConfigurationManager.getDeviceId(context));
		CustomIQRequest request = generateCustomIQRequest(Type.get, msg_repo);
		
		boolean mSuccess = false;
		try {
			IQ result = mXmppManager.sendIQForResult(request);
			mSuccess = result.getType().equals(IQ.Type.result);
		} catch (Exception e) { }

		return mSuccess;
	}
	
	public long sendIQForProperties(Context context, GenericExtensionsWithAttributes[] extensions){

        // Unlike the other methods, this request uses a uid-properties element with the caller's
        // extensions attached as stanza extensions. It is not built by generateCustomIQRequest, so
        // its destination and id come from CustomIQRequest's two-argument constructor.
        CustomIQRequest request = new CustomIQRequest("uid-properties", "http://toctocapp.com/uid-properties");
        request.setType(Type.set);
        
        for (GenericExtensionsWithAttributes genericExtensionsWithAttributes : extensions) {
        	request.addExtension(genericExtensionsWithAttributes);
		}
        
		try {
			Log.d(TAG, "sendIQForProperties "+request.toXML());
			IQ result = mXmppManager.sendIQForResult(request);
			Log.d(TAG, "sendIQForProperties result "+result.toXML());
			List<ExtensionElement> extensiponElements = result.getExtensions();
			for (ExtensionElement extensiponElement : extensiponElements) {
				// The first reply extension named when, matched case-insensitively, is parsed as a
				// long, passed to sanitazzeTS under last-sync-ts-s, and returned. If there is no
				// when element, the value fails to parse or the cast fails, or the send fails, the
				// method falls through to 0.
				if (extensiponElement.getElementName().equalsIgnoreCase("when")) {
					Map<String, Long> mLongs = new HashMap<String, Long> ();
					mLongs.put("last-sync-ts-s", Long.valueOf(((SimpleGenericExentsion) extensiponElement).getValue()));
					ZenteraConfigurationManager.sanitazzeTS(context, mLongs);
					return Long.valueOf(((SimpleGenericExentsion) extensiponElement).getValue());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "sendIQForProperties Exception "+e.getLocalizedMessage());
		}
		return 0;
	}
	
}
