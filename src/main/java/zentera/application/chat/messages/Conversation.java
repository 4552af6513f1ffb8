/*
 * Holds one entry of a conversation list: the message that represents it and its unread message
 * and notification counts. Its name, alias and party all come from that message's context party
 * when one is set, otherwise from its interlocutor.
 */
package zentera.application.chat.messages;

import android.content.Context;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;

public class Conversation {

		private ChatMessage mChatMessage;
		private int mUnreadedMessage = 0;
		private int mUnreadNotification;
		
		public Conversation(ChatMessage chatMessage, int unreaded, int unreadConversationNotification) {
			this.mChatMessage = chatMessage;
			this.mUnreadedMessage = unreaded;
			this.mUnreadNotification = unreadConversationNotification;
		}

		public int getUnreadedMessages() {
			return mUnreadedMessage;
		}
		
		public int getUnreadNotificaition() {
			// The stored notification count is kept but reported as 0 unless social chat is
			// enabled in the configuration.
			return ZenteraConfigurationManager.useSocialChat() ? mUnreadNotification : 0;
		}

		public ChatMessage getChatMessage() {
			return mChatMessage;
		}
		
		
		public void setChatMessage(ChatMessage message) {
			mChatMessage = message;
		}

		public void setUnreadMessage(int unreaded) {
			mUnreadedMessage = unreaded;
		}
		
		public void setmUnreadNotifications(int unreaded) {
			mUnreadNotification = unreaded;
		}
	
		public String getJidName() {
			// The context party wins over the interlocutor, and getAlias and getChattable apply
			// the same choice.
			return this.mChatMessage.getContextJid() != null ? this.mChatMessage.getContextJid().getJidName() : this.mChatMessage.getInterlocutorJid().getJidName();
		}
		
		public String getAlias(Context context) {
			return this.mChatMessage.getContextJid() != null ? this.mChatMessage.getContextJid().getAlias(context) : this.mChatMessage.getInterlocutorJid().getAlias(context);
		}
		
		public Chattable getChattable() {
			return this.mChatMessage.getContextJid() != null ? this.mChatMessage.getContextJid() : this.mChatMessage.getInterlocutorJid();
		}
		
		public void replaceInterlocutorJid(ZenteraUser newInterlocutorJid) {
			// Changes the shared ChatMessage object itself, so every holder of that message sees
			// the new party.
			this.mChatMessage.setInterlocutorJid(newInterlocutorJid);
		}
		
		public void replaceContextJid(ContextualizableJid newContextJid) {
			this.mChatMessage.setContextJid(newContextJid);
		}

	}
