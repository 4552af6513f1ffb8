package zentera.application.chat.messages;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The conversations read from the database, in cursor order, one for each chat, looked up by the
 * chat's jid name.
 */
public class ConversationsSet implements Iterable<Conversation> {

	private final Map<String, Conversation> mConversations = new LinkedHashMap<String, Conversation>();

	public void add(Conversation conversation) {
		mConversations.put(conversation.getJidName(), conversation);
	}

	public Conversation get(String jidName) {
		return mConversations.get(jidName);
	}

	public int size() {
		return mConversations.size();
	}

	@Override
	public Iterator<Conversation> iterator() {
		return mConversations.values().iterator();
	}
}
