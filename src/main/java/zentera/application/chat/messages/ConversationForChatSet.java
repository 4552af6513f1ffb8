package zentera.application.chat.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one chat read from the database, and whether older ones remain to be loaded.
 */
public class ConversationForChatSet {

	private final List<ChatMessage> mMessages = new ArrayList<ChatMessage>();
	private boolean mExitesPrevious;

	public void put(ChatMessage chatMessage) {
		mMessages.add(chatMessage);
	}

	public List<ChatMessage> getMessages() {
		return mMessages;
	}

	public void setExitesPrevious(boolean exitesPrevious) {
		mExitesPrevious = exitesPrevious;
	}

	public boolean isExitesPrevious() {
		return mExitesPrevious;
	}
}
