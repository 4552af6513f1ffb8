/*
 * Broadcasts in-process events through LocalBroadcastManager for messages, groups, chat state,
 * presence, calls, network, contacts, properties and service resolution. Each public method builds
 * an Intent whose action is one of the EVENT_ constants and attaches its payload under EXTRA_
 * keys. Receivers must register for those exact action strings and read the same keys. The only
 * state is the Context given at construction, which is used to look up the broadcast manager on
 * every send.
 */
package zentera.application.chat.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Chattable;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.sips.calls.Call;
import zentera.application.sips.calls.CallRecent;

public class LocalNotificator {
	
	public static final String EVENT_MESSAGE_RECEIVED = "event-message-received";
	public static final String EXTRA_MESSAGES = "extra-messages";
	
	public static final String EVENT_MESSAGE_UPDATED = "event-message-updated";
	
	public static final String EVENT_NOTIFIED_FROM_NOTIFICATOR = "event-notified-from-notificator";
	public static final String EVENT_MESSAGES_DELETED = "event-messages-deleted";
	public static final String EVENT_MESSAGES_REPLACE = "event-messages-replace";
	public static final String EXTRA_MESSAGE_SRC = "extra-message-src";
	public static final String EXTRA_MESSAGE_DST = "extra-message-dst";
	
	public static final String EVENT_GROUP_NOTIFICATION = "event-group-notification";
	
	public static final String EVENT_GROUP_IMAGE_CHANGE = "event-group-image-change";
	public static final String EXTRA_GROUP = "extra-group";
	
	/**
	 * This is used as a boolean extra key on EVENT_PUBSUB_UPDATE, not as an action of its own.
	 */
	public static final String EVENT_USER_IMAGE_CHANGE = "event-user-image-change";
	
	public static final String EXTRA_CHATTABLE = "extra-chattable";
	public static final String EXTRA_CHATTABLES = "extra-chattables";
	
	public static final String EVENT_UPDATE_CHATTABLE = "event-update-chattable";
	public static final String EVENT_UPDATE_CONVERSATION_FOR_CHATTABLE = "event-update-conversation-for-chattable";
	
	/**
	 * Unlike the other extras, this key has no extra- prefix. The group, chat state and presence
	 * events share it and differ only by action.
	 */
	public static final String EXTRA_JID_NAME = "jid-name";
	
	public static final String EVENT_CHATSTATE = "event-chat-state";
	/**
	 * Receivers match the string value "event-pauses", not the constant's name.
	 */
	public static final String EVENT_PRESENCE = "event-pauses";
	
	public static final String EVENT_CALL = "event-call";
	public static final String EXTRA_CALL = "extra-call";
	public static final String EXTRA_CALL_RECENT = "extra-call-recent";
	
	public static final String EVENT_NETWORK_CHANGE = "event-network-change";
	
	public static final String EVENT_PUBSUB_UPDATE = "event-pubsub-update";
	public static final String EXTRA_USERS_ARRAY = "extra-users-array";
	
	public static final String EVENT_CONTACTS_UPDATED = "event-contacts-updated";
	public static final String EVENT_CONTACTS_CHANGED = "event-contacts-changed";
	public static final String EXTRA_COUNT = "extra-count";
	
	/**
	 * Boolean extra that the two message notifications attach on every call.
	 */
	public static final String EXTRA_CONVERSATION_FROM_RESTORE = "extra-conversation-from-restore";
	
	public static final String EVENT_RELOAD_ALL_MESSAGES = "event-reload-all-messages";
	public static final String EVENT_RELOAD_ALL_CALLS = "event-reload-all-calls";
	
	public static final String EXTRA_CONTACTS_ARRAY = "extra-contacts-array";
	
	public static final String EVENT_PROPERTIES_UPDATE = "event-properties-update";
	
	public static final String EVENT_NSD_SERVICE_RESOLVE = "event-nsd-service-resolved";
	
	/**
	 * Supplies the LocalBroadcastManager instance that every send method looks up.
	 */
	private Context mContext;
	
	public LocalNotificator(Context context){
		mContext = context;
	}
	
	/**
	 * The whole array goes into one extra, and the restore flag is attached on every call.
	 */
	public void sendNotificationForMessages(ChatMessage[] messages, boolean fromRestored){
		Intent intent = new Intent(EVENT_MESSAGE_RECEIVED);
		intent.putExtra(EXTRA_MESSAGES, messages);
		intent.putExtra(EXTRA_CONVERSATION_FROM_RESTORE, fromRestored);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void sendNotificationForUpdateMessages(ChatMessage[] messages, boolean fromRestored){
		Intent intent = new Intent(EVENT_MESSAGE_UPDATED);
		// A null array leaves EXTRA_MESSAGES absent while the restore flag is still set, so
		// receivers must handle a missing messages extra.
		if(messages!=null)
		intent.putExtra(EXTRA_MESSAGES, messages);
		intent.putExtra(EXTRA_CONVERSATION_FROM_RESTORE, fromRestored);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForGroupNotification(String jid){
		Intent intent = new Intent(EVENT_GROUP_NOTIFICATION);
		intent.putExtra(EXTRA_JID_NAME, jid);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * Attaches both the JID name and the group object, so receivers can filter on the JID alone.
	 */
	public void sendNotificationForGroupImage(GroupChat mGroupChat){
		Intent intent = new Intent(EVENT_GROUP_IMAGE_CHANGE);
		intent.putExtra(EXTRA_JID_NAME, mGroupChat.getJidName());
		intent.putExtra(EXTRA_GROUP, mGroupChat);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForChatState(String jid){
		Intent intent = new Intent(EVENT_CHATSTATE);
		intent.putExtra(EXTRA_JID_NAME, jid);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForPresence(String jid){
		Intent intent = new Intent(EVENT_PRESENCE);
		intent.putExtra(EXTRA_JID_NAME, jid);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * Both objects go under separate keys, and a null for either is simply carried as given.
	 */
	public void sendNotificationForCall(Call call, CallRecent callRecent){
		Intent intent = new Intent(EVENT_CALL);
		intent.putExtra(EXTRA_CALL, call);
		intent.putExtra(EXTRA_CALL_RECENT, callRecent);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForChangeNetwork(){
		Intent intent = new Intent(EVENT_NETWORK_CHANGE);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void sendNotificationForContacts(){
		Intent intent = new Intent(EVENT_CONTACTS_UPDATED);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForReloadedMessages(){
		Intent intent = new Intent(EVENT_RELOAD_ALL_MESSAGES);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * Sent as an int extra, so receivers should read it with an int getter.
	 */
	public void sendNotificationForContactsChanged(int count){
		Intent intent = new Intent(EVENT_CONTACTS_CHANGED);
		intent.putExtra(EXTRA_COUNT, count);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * The image flag travels under the EVENT_USER_IMAGE_CHANGE key beside the users array.
	 */
	public void sendNotificationForUser(ZenteraUser[] users, boolean realodImage){
		Intent intent = new Intent(EVENT_PUBSUB_UPDATE);
		intent.putExtra(EXTRA_USERS_ARRAY, users);
		intent.putExtra(EVENT_USER_IMAGE_CHANGE, realodImage);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForDeletingMessages(ChatMessage[] messages){
		Intent intent = new Intent(EVENT_MESSAGES_DELETED);
		intent.putExtra(EXTRA_MESSAGES, messages);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForReplacingMessage(ChatMessage src, ChatMessage dst){
		Intent intent = new Intent(EVENT_MESSAGES_REPLACE);
		intent.putExtra(EXTRA_MESSAGE_SRC, src);
		// dst is optional, so when it is null receivers see only EXTRA_MESSAGE_SRC.
		if(dst!=null)
		intent.putExtra(EXTRA_MESSAGE_DST, dst);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * The array goes under EXTRA_CHATTABLES, while the single-chattable event below uses
	 * EXTRA_CHATTABLE.
	 */
	public void sendNotificationForUpdateChattables(Chattable[] mChattables){
		Intent intent = new Intent(EVENT_UPDATE_CHATTABLE);
		intent.putExtra(EXTRA_CHATTABLES, mChattables);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void sendNotificationForUpdateConversationForChattables(Chattable mChattable){
		Intent intent = new Intent(EVENT_UPDATE_CONVERSATION_FOR_CHATTABLE);
		intent.putExtra(EXTRA_CHATTABLE, mChattable);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * Shares EXTRA_MESSAGES with the received and updated events, but receivers tell them apart by
	 * this action.
	 */
	public void sendNotificationForUpdateMessageFromNotificator(ChatMessage[] messages){
		Intent intent = new Intent(EVENT_NOTIFIED_FROM_NOTIFICATOR);
		intent.putExtra(EXTRA_MESSAGES, messages);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void sendNotificationForReloadAllCalls(){
		Intent intent = new Intent(EVENT_RELOAD_ALL_CALLS);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void sendNotificationForPropertiesUpdate(){
		Intent intent = new Intent(EVENT_PROPERTIES_UPDATE);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	
	/**
	 * Carries no extras; receivers learn only that a resolution happened.
	 */
	public void sendNotificationForServiceResolved(){
		Intent intent = new Intent(EVENT_NSD_SERVICE_RESOLVE);
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
}
